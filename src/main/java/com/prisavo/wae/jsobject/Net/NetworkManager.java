/*
 * Gives the caller text descriptions of the device's network state. Queries first look up the
 * active connection through ConnectivityManager and then branch: Wi-Fi reads WifiManager, and any
 * other type runs shell commands ("ifconfig eth0", "getprop", a native "getmac" binary) and parses
 * their output. init registers a connectivity broadcast receiver, and while setNetListener(true)
 * is in effect each broadcast is formatted by getNetworkInfo and pushed as a "NetChanged" message.
 * The static lastReceiver is shared by all instances, so a new instance removes the receiver an
 * older one left registered. init must run before any query, because the queries use the manager
 * fields it sets.
 */
package com.prisavo.wae.jsobject.Net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

import com.prisavo.db.dao.GlobalDeviceInfoDAO;
import com.prisavo.db.domain.DeviceInfo;
import com.prisavo.tools.CommandExecutor;
import com.prisavo.tools.file.FileOperateUtil;
import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.commons.io.IOUtils;

public class NetworkManager extends WaeAbstractJsObject {
    private static final String LOG_TAG = "NetworkManager";
    public static int NOT_REACHABLE = 0;
    public static int REACHABLE_VIA_CARRIER_DATA_NETWORK = 1;
    public static int REACHABLE_VIA_WIFI_NETWORK = 2;
    static public final String WIFI = "wifi";
    static public final String WIMAX = "wimax";
    static public final String TYPE_UNKNOWN = "unknown";
    static public final String TYPE_NONE = "none";
    static public final String TYPE_WIFI = "wifi";
    /**
     * Both managers are assigned only in init. getWifiDhcpInfo and getWifiInfo call wifiManager
     * without a null check.
     */
    WifiManager wifiManager = null;
    ConnectivityManager sockMan;

    /**
     * Last NetworkInfo seen. Both getNetStatus and the broadcast receiver overwrite it.
     */
    private NetworkInfo mNetworkInfo = null;

    /**
     * Starts false, so connectivity broadcasts are ignored until setNetListener(true) is called.
     */
    private boolean mIsListeningNetChange = false;

    @Override
    protected void init() {
        sockMan = (ConnectivityManager) view.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The Wi-Fi service is fetched through the application context rather than the activity.
        wifiManager = (WifiManager) view.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // receiver is null only on this instance's first init. A repeated init on the same
        // instance registers nothing new.
        if (receiver == null) {
            // unregister previously registered receivers...
            if (lastReceiver != null) {
                try {
                    // lastReceiver is static, so this unregisters a receiver left by an earlier
                    // instance. A failure is only logged, and the reference is still cleared.
                    view.activity.unregisterReceiver(lastReceiver);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Error unregisterReceiver network receiver: " + e.getMessage(), e);
                }
                lastReceiver = null;
            }
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Broadcasts keep arriving while the flag is false, but they are dropped and
                    // mNetworkInfo is not touched.
                    if (mIsListeningNetChange) {
                        // If the extra is absent this is null, and getNetworkInfo then reports
                        // type none.
                        mNetworkInfo = (NetworkInfo) intent
                                .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                        sendUpdate(mNetworkInfo);
                    }
                }
            };


            try {
                // lastReceiver is updated only when registration succeeds, so a failed register
                // leaves nothing for later instances to unregister.
                view.activity.registerReceiver(receiver, intentFilter);
                // save historical receiver reference
                lastReceiver = receiver;
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error registerReceiver network receiver: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Process-wide record of the most recently registered receiver, shared by all instances.
     */
    static BroadcastReceiver lastReceiver;
    BroadcastReceiver receiver;

    @Override
    public void destory() {
        // Unregisters only if this instance still owns the last registration. If a newer
        // instance's init already removed this receiver, the call is skipped rather than
        // unregistering twice.
        if (lastReceiver == receiver) {
            view.activity.unregisterReceiver(lastReceiver);
            lastReceiver = null;
        }
        super.destory();
    }

    /**
     * Returns "" when no "TALMEFEN_NET_STATUS_NAME" record exists.
     */
    public String getTalmefenNetworkInfo() {
        DeviceInfo dInfo = GlobalDeviceInfoDAO.getGlobalDeviceInfoDAO(view.activity).find("TALMEFEN_NET_STATUS_NAME");
        if (dInfo == null) {
            Log.w("wae", "can't find the talmefen network info ");
            return "";
        }
        return dInfo.statusDetailInfo;
    }


    public String getNetStatus() {
        String strNetStatus = "";
        // Queries the system directly, so the result does not depend on the listener flag. It also
        // refreshes the field that the receiver writes.
        mNetworkInfo = sockMan.getActiveNetworkInfo();
        if (mNetworkInfo == null) {
            strNetStatus = getNetworkInfo(null);
        } else {
            strNetStatus = getNetworkInfo(mNetworkInfo);
        }

        return strNetStatus;
    }

    public void setNetListener(boolean isListener) {
        // Only gates forwarding. The receiver stays registered either way.
        mIsListeningNetChange = isListener;
    }

    public String getNetDhcoInfo() {
        // Returns "" when init has not run or no network is active.
        if (null == sockMan || null == sockMan.getActiveNetworkInfo()) {
            return "";
        }

        // Every non-Wi-Fi type, mobile included, takes the eth0 shell path.
        if (sockMan.getActiveNetworkInfo().getType() != ConnectivityManager.TYPE_WIFI) {
            return getLANDhcpInfo();
        } else {
            return getWifiDhcpInfo();
        }
    }

    public String getNetInfo() {
        if (null == sockMan || null == sockMan.getActiveNetworkInfo()) {
            return "";
        }
        if (sockMan.getActiveNetworkInfo().getType() != ConnectivityManager.TYPE_WIFI) {
            return getLANInfo();
        } else {
            return getWifiInfo();
        }
    }

    public String getWifiDhcpInfo() {
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        StringBuffer sb = new StringBuffer();

        sb.append("{");
        sb.append("IPADDR:").append(intToInetAddress(dhcpInfo.ipAddress)).append(",");
        sb.append("GATEWAY:").append(intToInetAddress(dhcpInfo.gateway)).append(",");
        sb.append("NETMASK:").append(intToInetAddress(dhcpInfo.netmask)).append(",");
        sb.append("DNS1:").append(intToInetAddress(dhcpInfo.dns1)).append(",");
        sb.append("DNS2:").append(intToInetAddress(dhcpInfo.dns2)).append(",");
        sb.append("DHCPServer:").append(intToInetAddress(dhcpInfo.serverAddress)).append(",");
        sb.append("LEASE:").append(dhcpInfo.leaseDuration).append("}");

        return sb.toString();
    }

    public String getLANInfo() {
        StringBuilder sb = new StringBuilder();

        String line;
        String ip = null;
        try {
            InputStream inputStream = CommandExecutor.getCommandConsoleWithBlock("ifconfig eth0");
            line = IOUtils.toString(inputStream);
            String[] arrs = line.split(" ");
            for (int i = 0; i < arrs.length; i++) {
                if (arrs[i].equalsIgnoreCase("ip")) {
                    i++;
                    ip = arrs[i];
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The value returned is the "m"-prefixed id built by getMacAddress, not a colon-separated
        // MAC.
        String mac = getMacAddress();

        // These Wi-Fi-only fields have no eth0 source, so they are filled with the literal text
        // "null".
        String ssid = "null";
        String mBSSID = "null";
        String mSupplicantState = "null";
        String mRssi = "null";
        String mLinkSpeed = "null";
        String mNetworkId = "null";
        sb.append("{");

        sb.append("IPADDR: ").append(ip).append(",")
                .append("SSID: ").append(ssid).append(", ")
                .append("BSSID: ").append(mBSSID).append(", ")
                .append("MAC: ").append(mac).append(", ")
                .append("Supplicant state: ").append(mSupplicantState).append(", ")
                .append("RSSI: ").append(mRssi).append(", ")
                .append("Link speed: ").append(mLinkSpeed).append(", ")
                .append("Net ID: ").append(mNetworkId).append("}");

        return sb.toString();
    }

    /**
     * Runs the "getmac" binary under the native root path. It strips colons from the output and
     * prefixes "m": "00:11:22:33:44:55" becomes "m001122334455". If the output is null or contains
     * "get error", it uses the Wi-Fi MAC instead. userData gets a "mac" prefix but is only logged.
     */
    private String getMacAddress() {
        String nativePath = FileOperateUtil.getFileOperateUtil(view.activity).getRootNativePath();
        String getmacPath = nativePath + "/getmac";
        String userID = null;
        String userData = null;
        if ("".equals(getmacPath)) {
            return userID;
        } else {
            String macStr = null;
            try {
                macStr = IOUtils.toString(CommandExecutor.getCommandConsoleWithBlock(getmacPath));
                Log.i("wae", "getmac:--->" + macStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (macStr == null || macStr.contains("get error")) {
                WifiManager wifiManager2 = (WifiManager) view.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager2.getConnectionInfo();
                // Fallback source whenever the native binary fails or reports its error text.
                macStr = wifiInfo.getMacAddress();
                Log.w("wae", "Socket get Mac occur Error , so we will return Wifi Mac Addr : " + macStr);
                userID = "m".concat(macStr.replace(":", "")).trim();
                userData = "mac".concat(macStr.replace(":", "")).trim();
                Log.i("wae", "wify userID--->" + userID + "userdata--->" + userData);

            } else {
                userID = "m".concat(macStr.replace(":", "")).trim();
                userData = "mac".concat(macStr.replace(":", "")).trim();
                Log.i("wae", "getmac  userID--->" + userID + "userdata--->" + userData);
            }
        }
        System.out.println("DeviceIDUtil--userID-->" + userID + "---userData-->" + userData);
        return userID;
    }

    public String getLANDhcpInfo() {
        StringBuffer sb = new StringBuffer();
        String line;
        String ip = null;
        String mask = null;
        try {
            // Same parsing as getLANInfo, but it also takes the token that follows "mask".
            InputStream inputStream = CommandExecutor.getCommandConsoleWithBlock("ifconfig eth0");
            line = IOUtils.toString(inputStream);
            String[] arrs = line.split(" ");
            for (int i = 0; i < arrs.length; i++) {
                if (arrs[i].equalsIgnoreCase("ip")) {
                    i++;
                    ip = arrs[i];
                } else if (arrs[i].equalsIgnoreCase("mask")) {
                    i++;
                    mask = arrs[i];
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        // DNS values are the raw command output, or null if the command throws.
        String dns1 = getProp("getprop net.dns1");
        String dns2 = getProp("getprop net.dns2");

        sb.append("{");
        sb.append("IPADDR:").append(ip).append(",");
        String gateway = "null";
        if (ip != null) {
            gateway = ip.substring(0, ip.lastIndexOf(".")) + ".1";
        }
        sb.append("GATEWAY:").append(gateway).append(",");
        sb.append("NETMASK:").append(mask).append(",");
        sb.append("DNS1:").append(dns1).append(",");
        sb.append("DNS2:").append(dns2).append(",");
        sb.append("DHCPServer:").append("null").append(","); //无法获取该值
        sb.append("LEASE:").append("null").append("}"); //无法获取该值

        return sb.toString();
    }

    /**
     * Returns the whole console output of the command, or null on IOException.
     */
    private String getProp(String command) {
        String result = null;
        try {
            InputStream is = CommandExecutor.getCommandConsoleWithBlock(command);
            result = IOUtils.toString(is);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public String getWifiInfo() {
        // Unlike the other getters, this returns null rather than "" when there is no connection
        // info.
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        if (wifiInfo == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        final String none = "<none>";

        String mSSID = wifiInfo.getSSID();
        String mBSSID = wifiInfo.getBSSID();
        String mMacAddress = wifiInfo.getMacAddress();
        SupplicantState mSupplicantState = wifiInfo.getSupplicantState();
        int mRssi = wifiInfo.getRssi();
        int mLinkSpeed = wifiInfo.getLinkSpeed();
        int mNetworkId = wifiInfo.getNetworkId();
        int mIpAddressInt = wifiInfo.getIpAddress();
        String mIpAddress = intToInetAddress(mIpAddressInt);
        Formatter.formatIpAddress(12);
        if (mSSID != null) {
            // Android reports the SSID wrapped in double quotes. They are removed here because the
            // builder below adds its own quotes.
            mSSID = mSSID.replace("\"", "");
        }

        sb.append("{");

        sb.append("IPADDR: \"").append(mIpAddress).append("\",")
                .append("SSID: \"").append(mSSID == null ? none : mSSID).append("\", ")
                .append("BSSID: \"").append(mBSSID == null ? none : mBSSID).append("\", ")
                .append("MAC: \"").append(mMacAddress == null ? none : mMacAddress).append("\", ")
                .append("SupplicantState: \"").append(mSupplicantState != null ? mSupplicantState : none).append("\", ")
                .append("RSSI: ").append(mRssi).append(", ")
                .append("LinkSpeed: \"").append(mLinkSpeed).append("\", ")
                .append("NetID: \"").append(mNetworkId).append("\"}");

        return sb.toString();
    }

    private void sendUpdate(NetworkInfo networkInfo) {
        // Same format as getNetStatus, sent to this object's id under the event name "NetChanged".
        String info = getNetworkInfo(networkInfo);
        MessageManager.sendMessage(view, this.objectId, "NetChanged", info);

    }

    /**
     * A null NetworkInfo, no active network, gives type none. Empty or null
     * subtype, reason and extra are replaced with placeholders.
     */
    private String getNetworkInfo(NetworkInfo info) {
        // Example of a populated result: "{type: WIFI, detailtype: none, state:
        // CONNECTED/CONNECTED, reason: unspecified, extra: none, roaming: false, failover: false,
        // isAvailable: true}".
        if (info == null) {
            return "{type: " + TYPE_NONE + ", isAvailable: false}";
        }
        StringBuffer strbuf = new StringBuffer();

        strbuf.append("{");

        strbuf.append("type: ").append(info.getTypeName());
        strbuf.append(", ");
        String subType = info.getSubtypeName();
        // Both a null and an empty subtype name become "none".
        if (subType == null || subType.equals("")) {
            subType = "none";
        }
        strbuf.append("detailtype: ").append(subType);
        strbuf.append(", ");

        strbuf.append("state: ").append(info.getState()).append("/").append(info.getDetailedState());
        strbuf.append(", ");

        String reason = info.getReason();
        if (reason == null) {
            reason = "unspecified";
        }
        strbuf.append("reason: ").append(reason);
        strbuf.append(", ");

        String extraInfo = info.getExtraInfo();
        if (extraInfo == null) {
            extraInfo = "none";
        }
        strbuf.append("extra: ").append(extraInfo);

        strbuf.append(", ");
        strbuf.append("roaming: ").append(info.isRoaming());
        strbuf.append(", ");
        strbuf.append("failover: ").append(info.isFailover());
        strbuf.append(", ");
        strbuf.append("isAvailable: ").append(info.isAvailable());
        strbuf.append("}");
        return strbuf.toString();
    }

    /**
     * Separate from destory: this unregisters this instance's receiver whatever lastReceiver
     * holds. It swallows any exception and nulls receiver, but it leaves the static reference
     * untouched.
     */
    public void destroy() {

        if (receiver != null) {
            try {
                view.activity.unregisterReceiver(receiver);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error unregistering network receiver: " + e.getMessage(), e);
            }
            receiver = null;
        }
    }

    private String intToInetAddress(int address) {
        return (address & 0xFF) + "." + (0xFF & address >> 8) + "." + (0xFF & address >> 16) + "."
                + (0xFF & address >> 24);
    }

    /**
     * Returns the first address, IPv4 or IPv6, that is neither loopback nor link-local, in
     * interface enumeration order. Returns "" if there is none or if enumeration throws
     * SocketException.
     */
    public static String getLocalIpAddress() {
        String ipaddress = "";
        try {
            Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface nif = en.nextElement();
                Enumeration<InetAddress> inet = nif.getInetAddresses();
                while (inet.hasMoreElements()) {
                    InetAddress ip = inet.nextElement();
                    if (!ip.isLoopbackAddress() && !ip.isLinkLocalAddress()) {
                        return ip.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("wae", "WifiPreference IpAddress ex: " + ex.toString());
        }
        return ipaddress;
    }
}
