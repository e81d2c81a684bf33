/*
 * Reports device and environment facts to page script as strings, numbers or small JSON objects.
 * Sources include screen metrics, Build constants, Settings.Secure, the Wi-Fi and connectivity
 * services, Java network interfaces, a local device-info DAO, a content provider and
 * TelephonyManager. The static fields and static network helpers are shared by every instance and
 * work without a view. The screen size is cached once per process, and TelephonyManager is fetched
 * lazily through initTM, which every phone getter calls first.
 */
package com.prisavo.wae.jsobject;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TableLayout;

import com.prisavo.db.dao.GlobalDeviceInfoDAO;
import com.prisavo.db.domain.DeviceInfo;
import com.prisavo.tools.DeviceIDUtil;
import com.prisavo.tools.data.DeviceInfoContentProviderUtil;
import com.prisavo.wae.WaeAbstractJsObject;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Devices extends WaeAbstractJsObject {

    public static final String TAG = "Device";

    /**
     * Public mutable statics are shared by all instances; code outside this class can reassign
     * them, and the getters return whatever they hold at call time.
     */
    public static String platform = "Android"; // 平台

    public static String uuid = null; // 设备唯一ID

    /**
     * Holds the JSON screen size after the first getSystemDisplayInfo call, shared across
     * instances and never reset.
     */
    private static String screenInfo = null; // 屏幕信息

    public static String waeBuildConfig = "{}";

    public static String waeVersion="1.3.0";

    @Override
    protected void init() {
    }

    public String getWaeBuildConfig() {
        return waeBuildConfig;
    }

    public String getSystemDisplayInfo() {

        // Computed once per process, so a later rotation or display change still reports the first
        // width and height.
        if (screenInfo == null) {
            DisplayMetrics metrics = new DisplayMetrics();
            view.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            JSONObject json = new JSONObject();
            try {
                json.put("width", metrics.widthPixels);
                json.put("height", metrics.heightPixels);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            screenInfo = json.toString();
        }
        return screenInfo;
    }

    public String getAppDisplayInfo() {
        JSONObject json = new JSONObject();
        try {
            // Reports the root view's current laid-out size, which is 0 by 0 if it has not been
            // laid out yet.
            json.put("width", view.activity.getRootView().getWidth());
            json.put("height", view.activity.getRootView().getHeight());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * 全屏浏览下, 应用的宽高
     */
    public String getFullScreenViewSizeInfo() {
        JSONObject json = new JSONObject();

        View placeholderView = new View(view.activity);
        placeholderView.setLayoutParams(new TableLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        placeholderView.setVisibility(View.GONE);
        try {
            // Measures the same root view as getAppDisplayInfo, so it gives the same numbers at
            // the same moment.
            json.put("width", view.activity.getRootView().getWidth());
            json.put("height", view.activity.getRootView().getHeight());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public int getStatusBarHeight() {

        Resources res = view.activity.getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        // Assumes a fixed 25 dp status bar rather than measuring it: density 1.5 gives 37.5,
        // rounded up to 38 px; density 2 gives 50 px.
        return (int) (Math.ceil(25f * metrics.density));
    }

    // 获取平台
    public String getOSPlatform() {
        return platform;
    }

    
    public String getWaeVersion() {
        return waeVersion;
    }
    
    public String getUuid() {
        // Reads the platform ANDROID_ID each call.
        return Settings.Secure.getString(view.activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getModel() {
        return android.os.Build.MODEL;
    }

    public String getProductName() {
        return android.os.Build.PRODUCT;
    }
    
    public String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public int getSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    public String getTimeZoneID() {
        TimeZone tz = TimeZone.getDefault();
        return tz.getID();
    }

    /**
     * 获取开机到现在的时间
     * 
     * @return 开机到现在的时间(ms)
     */
    public Long getElapsedRealtime() {
        // Includes time spent in deep sleep; it is returned boxed as a Long.
        return SystemClock.elapsedRealtime();
    }
    
    public String getTalmefenDeviceID()
    {
    	GlobalDeviceInfoDAO dao = GlobalDeviceInfoDAO.getGlobalDeviceInfoDAO(view.activity);
    	// Looks up the record stored under the device-ID key; a missing record logs a warning and
    	// yields "".
    	DeviceInfo deviceInfo = dao.find("TALMEFEN_DEVICE_ID_NAME");
    	if(deviceInfo == null)
    	{
    	    Log.w("wae", "can't find the talmefen devices id");
    	    return "";
    	}
    	return deviceInfo.statusDetailInfo;
    }

    public void setDeivceIDType(String s) {
        // Each call creates a new DeviceIDUtil, so the ID type setting has to be kept by that
        // class, not by this object.
        DeviceIDUtil idUtil = new DeviceIDUtil(view.activity);
        idUtil.setDeivceIDType(s);
    }
    
    public String getDeviceID() {
        DeviceIDUtil idUtil = new DeviceIDUtil(view.activity);
        Log.d("wae", "getDeviceID return " + idUtil.getDeviceID());
        return idUtil.getDeviceID();
    }

    public String getEthernetAddress() {
        DeviceIDUtil idUtil = new DeviceIDUtil(view.activity);
        return idUtil.getNativeLanMac();
    }

    public String getWifiAddress() {
        DeviceIDUtil idUtil = new DeviceIDUtil(view.activity);
        return idUtil.getNativWlanMac();
    }

    public boolean isWifiUp() {
        WifiManager wifiManager = (WifiManager) view.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // True when the Wi-Fi radio is on, even with no network joined; isWifiConnected checks the
        // connection instead.
        return wifiManager.isWifiEnabled();
    }

    public boolean isWifiConnected(){
        ConnectivityManager connManager = (ConnectivityManager) view.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return mWifi.isConnected();
    }
    
    private String intToIp(int i) {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "."
                + ((i >> 24) & 0xFF);
    }

    public String getWifiIP() {
        WifiManager wi = (WifiManager) view.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!(wi.isWifiEnabled())) {
            return "";
        }
        WifiInfo wifiinfo = wi.getConnectionInfo();
        return intToIp(wifiinfo.getIpAddress());
    }

    public static boolean isLanUp() {

        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                if (intf.isLoopback()) {
                    continue;
                }
                // The first non-loopback interface whose name contains "eth" anywhere decides the
                // result, even if it is down and a later one is up.
                if (intf.getName().lastIndexOf("eth") >= 0) {
                    return intf.isUp();
                }
            }
        } catch (SocketException e) {
            Log.e("WifiPreference", e.toString());
        }
        return false;
    }

    public static String getLanIP() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                if (intf.isLoopback()) {
                    continue;
                }
                // Only an interface named exactly eth0, ignoring case, is considered.
                if (!intf.getName().equalsIgnoreCase("eth0")) {
                    continue;
                }
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
                        .hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Skips loopback and link-local addresses (such as 169.254.x.x or fe80::); the
                    // first remaining address is returned, IPv4 or IPv6 depending on enumeration
                    // order.
                    if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException e) {
            Log.e("WifiPreference", e.toString());
        }

        return "";
    }

    public static String getLocalIp() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                // Unlike getLanIP, any interface qualifies, so the result depends on the order the
                // system lists interfaces in.
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
                        .hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException e) {
            Log.e("WifiPreference", e.toString());
        }

        return "";
    }

    
    /**
     * 查询本机的LocalBoss设备ID
     */
    public String getLocalBossDeviceId() {
        ContentResolver localBossResolver = view.activity.getContentResolver();
        
        Uri uri = Uri.parse("content://com.talmefen.db.localboss.providers/deviceid");

        // A null cursor, for example when no provider is registered for this URI, yields "".
        Cursor localBossCursor = localBossResolver.query(uri, null, null, null, null);
        if (localBossCursor == null)
        {
            return "";
        }
        try { 
            // Returns column 0 of the first row; an empty cursor yields "".
            while (localBossCursor.moveToNext()) {
                return localBossCursor.getString(0);
            }
        } finally {
            // Runs even when the loop returns, so the cursor is always closed once obtained.
            localBossCursor.close();
        }
        return "";
    }
    
    public String getTalmefenDeviceName()
    {
        GlobalDeviceInfoDAO dao = GlobalDeviceInfoDAO.getGlobalDeviceInfoDAO(view.activity);
        // Reads the name through the DAO, while saveTalmefenDeviceName writes through the
        // content-provider utility under the same key.
        DeviceInfo deviceInfo = dao.find("TALMEFEN_DEVICE_UNIQUENESS_NAME");
        if(deviceInfo == null)
        {
            Log.w("wae", "can't find the talmefen devices name");
            return "";
        }
        return deviceInfo.statusDetailInfo;
    }
    
    public void saveTalmefenDeviceName(String newName)
    {
        DeviceInfoContentProviderUtil deviceInfoCPUtil = DeviceInfoContentProviderUtil.getDeviceInfoContentProviderUtil(view.activity);
        // Writes the name under the same key that getTalmefenDeviceName reads.
        deviceInfoCPUtil.putString("TALMEFEN_DEVICE_UNIQUENESS_NAME", newName);
    }
    
    
    public String getTalmefenRemoteControlStatus()
    {
        return "";
    }
    
    TelephonyManager mTm=null;
    
    /**
     * 按需获取TelephonyManager
     */
    public void initTM()
    {
    	// Fetched once and reused; every phone getter calls this first so that mTm is set.
    	if( mTm != null )
    		return;
    	mTm =  (TelephonyManager)view.activity.getSystemService(Context.TELEPHONY_SERVICE);
    }
    
    public String getPhoneDeviceId()
    {
    	initTM();
        // TelephonyManager enforces the phone-state permission on these getters and throws
        // SecurityException without it; a missing value comes back as null.
        return mTm.getDeviceId();
    }
    
    /**
     * 返回SIM卡序列号
     */
    public String getIMEI()
    {
    	initTM();
        return mTm.getSimSerialNumber();
    }
    
    /**
     * 获取用户IMSI IMSI是国际移动用户识别码(IMSI：International Mobile Subscriber Identification Number)是区别移动用户的标志， 
     * 储存在SIM卡中，可用于区别移动用户的有效信息。IMSI由MCC、MNC组成，
     * 其中MCC为移动国家号码，由3位数字组成， 唯一地识别移动客户所属的国家，我国为460；
     * MNC为网络id，由2位数字组成， 用于识别移动客户所归属的移动网络，中国移动为00，中国联通为01,中国电信为03
     */
    public String getIMSI()
    {
    	initTM();
        return mTm.getSubscriberId();
    }
    
    /**
     * 获取手机号
     */
    public String getPhoneNumer()
    {
    	initTM();
        // The SIM often does not store a line number, so this may return null or an empty string.
        return mTm.getLine1Number();
    }

    /**
	 * Build.BRAND 定制厂商
	 */
    public String getBrand() {
        // These Build values are fixed in the system image and need no permission.
        return Build.BRAND;
    }
    /**
     * Build.BOARD 主板
     */
    public String getBOARD() {
        return Build.BOARD;
    }
    /**  
	  * 软件ROM开发商信息
	  * Build.FINGERPRINT原始格式 
	  */  
    public String getFINGERPRINT() {
        return Build.FINGERPRINT;
    }
    /**
	 * Build.MANUFACTURER 硬件厂商信息
	 */
    public String getMANUFACTURER() {
        return Build.MANUFACTURER;
    }

}
