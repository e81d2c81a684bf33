/*
 * Derives a device identifier for an Android device by trying several sources in a configurable
 * order: a cached value, a stored preference, a content provider, the Ethernet and Wi-Fi MAC
 * addresses, a random or hardware-derived hash, and the MAC of the interface used for an outbound
 * TCP connection. getDeviceID first honours an external override and a stored extern id. Otherwise
 * getMacAddress walks the static deviceid_order array, stops at the first non-empty result and
 * saves it to the default SharedPreferences. The order array and the cached id are static, so all
 * instances share them, and a setter must run before a lookup for a new order to apply. MAC-based
 * sources put "m" in front of their result and the random UUID source puts "u".
 */
package com.prisavo.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class DeviceIDUtil {

    private static final String TAG = "DeviceIDUtil";
    /**
     * Source codes held in deviceid_order; getMacAddress switches on them, and the two setters map
     * names such as "lan" or "uuid" to them. Any other value, like the -1 stored for an unknown
     * name, is skipped.
     */
    public static final int DEVICEID_USE_CACHE = 0;
    public static final int DEVICEID_USE_PREF = 1;
    public static final int DEVICEID_USE_LOCALBOSS = 2;
    public static final int DEVICEID_USE_LAN = 3;
    public static final int DEVICEID_USE_WLAN = 4;
    public static final int DEVICEID_USE_UUID = 5;
    public static final int DEVICEID_USE_TVAID = 6; 
    public static final int DEVICEID_USE_NETCONNECTION = 7;    

    /**
     * Default lookup order: the cached id from this process, then eth0, then wlan0. The array is
     * static, so replacing it through either setter changes the order for every instance.
     */
    public static int [] deviceid_order = {DEVICEID_USE_CACHE,DEVICEID_USE_LAN,DEVICEID_USE_WLAN};

    /**
     * When non-null, getMacAddress returns this value at once and ignores every source; the value
     * is never written to preferences.
     */
    static String debug_id = null;
    public static void setDebugID(String s){
    	debug_id=s;
    }
    
    /**
     * Preference key written after each successful lookup and by updateMacByConnection; it is read
     * back only when "pref" is in the lookup order.
     */
    public static final String KEY_SHARE_MACID = "KEY_SHARE_MACID";
    /**
     * Preference key for an id set from outside; getDeviceID returns it ahead of any lookup when
     * it is non-empty.
     */
    public static final String KEY_EXTERN_MACID = "KEY_EXT_MACID";
    /**
     * Last value produced by getMacAddress, shared across calls and instances; the "cache" source
     * tests it as it stands, so that source only succeeds after an earlier lookup in the same
     * process.
     */
    static String macid = "";
    /**
     * Endpoint used by getMacFromNetwork(); only the local end of the connection matters, so any
     * reachable TCP host serves.
     */
    public static String getMacFromNetwork_Host = "www.baidu.com";
    public static int getMacFromNetwork_Port = 80;
    
    
    
    /**
     * sysfs files that hold each interface's MAC as a line of text, read by the file-based
     * lookups.
     */
    private String wlanMacPath = "/sys/class/net/wlan0/address";
    private String ethMacPath = "/sys/class/net/eth0/address";

    private Context mContext;

    public DeviceIDUtil(Context context) {
        mContext = context;
    }
    /**
     * 根据传入的优先级获取macid
     *
     * @return
     */
    private String getMacAddress() {
    	// The debug override short-circuits the whole search, including the preference write.
    	if (debug_id !=null){
    		Log.d("DeviceInfo","Device is in debug mode ! device id is "+debug_id);
    		return debug_id;    		
    	}
    	
        // A source that yields null or "" overwrites macid with that value and the loop moves on,
        // so if every source fails the last source's empty value is returned. Example: with order
        // {cache, lan, wlan}, no eth0 file and a wlan0 address aa:bb:cc:dd:ee:ff, the cache and
        // lan steps give "" and the wlan step returns "maabbccddeeff".
        for (int i = 0 ; i < deviceid_order.length;i++){
            int dev_id_order = deviceid_order[i];
            
            log("deviceid_order[i]: " + dev_id_order);
            switch (dev_id_order) {
            // No lookup here: the static macid left by an earlier successful call is tested as is.
            case DEVICEID_USE_CACHE:
            	log("getMacAddress DEVICEID_USE_CACHE " + macid);
            	break;
            case DEVICEID_USE_PREF:
                macid = PreferenceManager.getDefaultSharedPreferences(mContext).getString(KEY_SHARE_MACID, "");
                log("getMacAddress DEVICEID_USE_PREF " + macid);
            	break;
			case DEVICEID_USE_LOCALBOSS:
                macid = getLocalBossMacid();
                log("getMacAddress DEVICEID_USE_LOCALBOSS " + macid);
            	break;
			case DEVICEID_USE_LAN:
                macid = getEthMac();
                log("getMacAddress DEVICEID_USE_LAN " + macid);
				break;
			case DEVICEID_USE_WLAN:
				macid = getWlanMac7();
				log("getMacAddress DEVICEID_USE_WLAN " + macid);
				break;
			case DEVICEID_USE_UUID:
				macid = getUUID();
                log("getMacAddress DEVICEID_USE_UUID " + macid);
				break;
			case DEVICEID_USE_TVAID:
				macid = getTvaDeviceID(mContext);
                log("getMacAddress DEVICEID_USE_TVAID " + macid);
				break;
			case DEVICEID_USE_NETCONNECTION:
				macid = getMacFromNetwork();
                log("getMacAddress DEVICEID_USE_NETCONNECTION " + macid);
				break;				
            // Unknown codes also skip the success check, so they can never end the loop.
            default:
            	continue;            	
            }
            
            // Success means any non-null, non-empty string; commit writes it synchronously, so a
            // later "pref" lookup, even in a new process, can return it.
            if (macid != null && !"".equals(macid)) {
                //if we get mac, then save it to preference
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                editor.putString(KEY_SHARE_MACID, macid);
                editor.commit();
                
                break;
            }
        }
        return macid;
    }

    /**
     * 主动更新MACID
     * 在有网络的情况下，可以主动更新MACID
     */
    public void updateMacByConnection(){
    	// Runs on a new thread because getMacFromNetwork opens a blocking socket. The result goes
    	// only to preferences, not to the static macid, so this process sees it only through the
    	// "pref" source.
    	new Thread (new Runnable(){
    		@Override
			public void run() {
				log("updateMacByConnection ...");
				String mNetworkMac = "";
				mNetworkMac = getMacFromNetwork();
				log("updateMacByConnection , get macid : " + mNetworkMac);
				if (mNetworkMac != null && !mNetworkMac.isEmpty()) {
					//if we get mac, then save it to preference
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
					editor.putString(KEY_SHARE_MACID, mNetworkMac);
					editor.commit();
				}
			}    		
    	}).start();
    }
    
    

	/**
	 * Finds the local interface that owns the given address and prints its hardware address as
	 * upper-case hex without separators; for example, bytes 00 1A 2B 3C 4D 5E give "001A2B3C4D5E".
	 * Any exception, including no matching interface or no hardware address, is caught and gives
	 * "".
	 */
	public static String getMacAddressFromIp(InetAddress inetAddr) {
    	String macString = "";
		try {
			byte[] macAddr = NetworkInterface.getByInetAddress(
					inetAddr).getHardwareAddress();
			StringBuilder sb = new StringBuilder();
			for (byte b:macAddr){
				sb.append(String.format("%02X", b));
			}
			macString = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return macString;
	}
    
	/**
	 * Opens a TCP connection only to learn which local address the system routes through, closes
	 * it, and maps that address back to its interface MAC. Returns "m" plus the hex MAC, or ""
	 * when the connection or the lookup fails.
	 */
	public static String getMacFromNetwork(String hostName, int port) {
		String macString = "";
		try {
			Socket socket = new Socket(hostName, port);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			InetAddress inetAddr = socket.getLocalAddress();
			log("checkDeviceId get my address " + inetAddr.getHostAddress());
			socket.close();
			macString = getMacAddressFromIp(inetAddr);
			log("checkDeviceId get my address macstr :" + macString + "!");
			if (!macString.isEmpty()) {
				return "m" + macString;
			}
		} catch (Exception e) {
			log("getMacFromNetwork meet " + e.getLocalizedMessage());
		}

		return "";
	}
	
	public static String getMacFromNetwork() {
		return getMacFromNetwork(getMacFromNetwork_Host,
				getMacFromNetwork_Port);
	}
	
	


	/**
	 * Gives a new random id on every call. A random UUID is MD5-hashed and the first 12 hex
	 * characters are kept behind a "u", 13 characters in all. Because the value never repeats, it
	 * only stays stable through the preference write in getMacAddress. If MD5 is unavailable, the
	 * raw 36-character UUID is returned without the prefix.
	 */
	public String getUUID(){
		String uuid = UUID.randomUUID().toString();
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			byte[] bytes = messageDigest.digest(uuid.getBytes());
			String tmp = "";
			for (byte b : bytes) {
				// Masking with 0xff turns negative bytes into 0–255 (-1 becomes "ff"), and the
				// padding keeps every byte at two characters.
				String str = Integer.toHexString(b & 0xff);
				if (str.length() == 1) {
					str = "0" + str;
				}
				tmp += str;
			}
			return "u" + tmp.substring(0, 12);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return uuid;
	}
    /**
     * 获取localboss的mac地址
     *
     * @return
     */
    public String getLocalBossMacid() {
        // Returns column 0 of the first row from a content provider. It returns "" when the
        // provider gives a null cursor or has no rows, and the finally block closes the cursor
        // even on the early return.
        String mac = "";
        Cursor cursor = mContext.getContentResolver().query(Uri.parse("content://com.talmefen.db.localboss.providers/macid"), null, null, null, null);
        if (cursor == null) {
            return mac;
        }
        try {
            while (cursor.moveToNext()) {
                return cursor.getString(0);
            }
        } finally {
            cursor.close();
        }

        return mac;
    }

    /**
     * Reads the system setting "udrm_sn" and returns null when it is absent.
     */
    private String getSN() {
        Context context = mContext;
        String localJrtPath = Settings.System.getString(context
                .getContentResolver(), "udrm_sn");
        if (localJrtPath != null) {
            return localJrtPath;
        } else {
            return null;
        }
    }
    
    /**
     * Stored extern id, or "" when none has been set.
     */
    public String getKeyExternMacid(){
        return PreferenceManager.getDefaultSharedPreferences(mContext).getString(KEY_EXTERN_MACID, "");
    }
    
    /**
     * Stores the extern id synchronously; storing "" makes getDeviceID fall back to the lookup
     * order again.
     */
    public void setKeyExternMacid(String s){
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(KEY_EXTERN_MACID, s).commit();
    }

    /**
     * Highest-priority override for getDeviceID: when non-null it beats the stored extern id and
     * every lookup, and like deviceid_order it is shared by all instances.
     */
    public static String external_device_id = null;
    /**
     * Returns the device id: the external override if set, otherwise the stored
     * extern macid, otherwise the id found by the configured lookup order.
     */
    public String getDeviceID() {
        // if external_device_id is set , then returns it 
    	if (external_device_id != null) {
    		Log.d("DeviceID","return device id changed by extneral config function : " + external_device_id );
    		return external_device_id;
    	}
    	// if KEY_EXTERN_MACID is present, then return the KEY_EXTERN_MACID
    	String s_key_extern_macid = getKeyExternMacid();
    	if (s_key_extern_macid != null && !s_key_extern_macid.isEmpty()){
    		return s_key_extern_macid;
    	}
    	
        return getMacAddress();
    }

    
    /**
     * 得到设备号
     * @param context
     * @return 
     */
    public  String getTvaDeviceID(Context context) {
        // Joins IMEI, Android ID, serial and the build-derived UUID with "|", skipping null or
        // empty parts, hashes the result with SHA-1 and returns the first 12 upper-case hex
        // characters without a prefix. The value stays the same while those inputs do.
        String imeiStr = getIMEI(context);
        String androidIDStr = getAndroidId(context);
        String SERIALstr = getSERIAL();
        String uuidStr = getDeviceUUID().replace("-", "");
        StringBuilder longDeviceIDSb = new StringBuilder();
        
        // A "|" is appended only after a part that is present, so a missing IMEI just shortens the
        // string.
        if(imeiStr != null && imeiStr.length() >0){
            longDeviceIDSb.append(imeiStr);
            longDeviceIDSb.append("|");
         }
        if(androidIDStr != null && androidIDStr.length() >0){
            longDeviceIDSb.append(androidIDStr);
            longDeviceIDSb.append("|");
        }
        if(SERIALstr != null && SERIALstr.length() >0){
            longDeviceIDSb.append(SERIALstr);
            longDeviceIDSb.append("|");
        }
        if(uuidStr != null && uuidStr.length() >0){
            longDeviceIDSb.append(uuidStr);
        }
        try {
            String sha1Str = bytesToHex(getHashByString(longDeviceIDSb.toString()));
            // If hashing failed, getHashByString returned an empty array and bytesToHex gives "",
            // so control falls to the random fallback below, which differs on every call. SHA-1
            // yields 40 hex characters, so substring(0, 12) is always in range.
            if(sha1Str!=null&&sha1Str.length()>0){
                return sha1Str.substring(0, 12);
            } 
        } catch (Exception e) {
            e.printStackTrace();
        }
        String uuid = UUID.randomUUID().toString().replace("-", "");
        return uuid.substring(0, 12);
    }
    
    /**
     * Returns the 20-byte SHA-1 of the UTF-8 bytes, or an empty array on any exception, so callers
     * get an empty hex string instead of an error.
     */
    public static byte[] getHashByString(String s) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
            messageDigest.reset();
            messageDigest.update(s.getBytes("UTF-8"));
            return messageDigest.digest();
        } catch (Exception e) {
            return "".getBytes();
        }
    }
    
    /**
     * Writes two hex digits per byte, then upper-cases them with a fixed locale so the result does
     * not depend on the device's default locale; for example, {0x0A, -1} gives "0AFF".
     */
    static String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            if (hex.length() == 1) {
                builder.append("0");
            }
            builder.append(hex);
        }
        return builder.toString().toUpperCase(Locale.CHINA);
    }
   /**
    * 得到设备号
    * @param context
    * @return
    */
   public static String getIMEI(Context context) {
       // Returns the telephony device id. It returns "" when the call throws, such as without the
       // phone-state permission, and null if the service reports no id.
       String imei = "";
       try {
           TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
           imei = telephonyManager.getDeviceId();
       } catch (Exception e) {
           e.printStackTrace();
       }
       return imei;
   }
   /**
    * 得到AndroidId
    * @param context
    * @return
    */
   public static String getAndroidId(Context context) {
       // Returns ANDROID_ID from secure settings, or "" when reading it throws.
       String androidId = "";
       try {
           androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
       } catch (Exception e) {
           e.printStackTrace();
       }
       return androidId;
   }
   /**
    *得到序列号
    * @return
    */
   public static String getSERIAL() {
       // Returns Build.SERIAL, or "" if reading it throws.
       String serialstr = "";
       try {
           serialstr = Build.SERIAL;
       } catch (Exception e) {
           e.printStackTrace();
       }
       return serialstr;
   }
   /**
    *生成UUID
    * @return
    */
   public static String getDeviceUUID() {
       // Deterministic for a given build: a fixed digit prefix is followed by eight digits, each
       // the length of a Build field modulo 10 (a BOARD of 7 characters adds "7"). The hashCode of
       // that string and of Build.SERIAL become the two halves of the UUID. Returns "" if reading
       // any field throws.
       String deviceId = "";
       try {
           // 硬件信息相关字符串长度的伪随机数
           String longId = "3883756" + Build.BOARD.length()%10 + Build.BRAND.length()%10 + Build.DEVICE.length()%10 + Build.HARDWARE.length()%10 + Build.ID.length()%10 + Build.MODEL.length()%10 + Build.PRODUCT.length()%10 + Build.SERIAL.length()%10;
           // 获取UUID
           UUID uuid = new UUID(longId.hashCode(), Build.SERIAL.hashCode());
           deviceId = uuid.toString();
       } catch (Exception e) {
           e.printStackTrace();
       }
       return deviceId;
   }    

    /**
     * 获取WiFi的mac
     *
     * @return
     */
    private String getWlanMac() {
        // Asks WifiManager for the MAC of the current connection and normalizes it through
        // getHandleMac; a null address gives "".
        String wifiMac = "";

        try {
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            wifiMac = wifiInfo.getMacAddress();
            //对mac的一些处理
            if (wifiMac == null) {
                return "";
            }
            wifiMac = getHandleMac(wifiMac);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return wifiMac;
    }

    /**
     * 得到实际可用的mac
     *
     * @param mac
     * @return
     */
    private String getHandleMac(String mac) {
        // Strips the colons, puts "m" in front and keeps the input's case, so "aa:bb:cc:dd:ee:ff"
        // becomes "maabbccddeeff". A null input throws, and every caller catches it.
        return ("m" + mac.replace(":", "")).trim();
    }

    /**
     * 从文件中获取wifimac
     *
     * @return
     */
    public String getWlanMac2() {
        // Reads the first line of the wlan0 sysfs file and normalizes it. It returns "" when the
        // file is missing, empty or unreadable; for an empty file readLine gives null and
        // getHandleMac then throws.
        String wifiMac = "";
        BufferedReader reader1 = null;

        try {
            File file1 = new File(wlanMacPath);
            if (!file1.exists()) {
                return "";
            }

            reader1 = new BufferedReader(new FileReader(file1));
            wifiMac = reader1.readLine();
            wifiMac = getHandleMac(wifiMac);
        } catch (Exception e) {
            e.printStackTrace();
            wifiMac = "";
        } finally {
            if (reader1 != null) {
                try {
                    reader1.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return wifiMac;
    }

    /**
     * Scans the interfaces for one named wlan0 in any case and formats its hardware address as
     * lower-case hex behind "m". Returns "" when there is no wlan0, it has no hardware address, or
     * the scan throws.
     */
    public String getWlanMac7() {
        String wifiMac = "";
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {
                if (networkInterface.getName().equalsIgnoreCase("wlan0")) {
                    byte[] mac = networkInterface.getHardwareAddress();
                    if (mac == null) {
                        return "";
                    }
                    StringBuilder buf = new StringBuilder();

                    for (byte aMac : mac) {
                        buf.append(String.format("%02x", aMac));
                    }
                    // The placeholder address 02:00:00:00:00:00 is rejected.
                    if(buf.toString().indexOf("020000000000")>= 0){
                        return "";
                    }
                    wifiMac = "m" + buf.toString();
                    break;
                }
            }

        } catch (Exception ignored) {
        }
        return wifiMac;
    }
    

    /**
     * Switches log() on; when false, every message sent through log() is dropped.
     */
    public static boolean DeviceID_Debug = true;
    
    
    public static void log(String s ){
    	if ( ! DeviceID_Debug )
    		return;
    	Log.d("DeviceID", s );
    }

    /**
     * Reads the eth0 mac address from sysfs; if that fails, falls back to the
     * first network interface with a usable hardware address.
     *
     * @return
     */
    private String getEthMac() {
    	
        // A missing eth0 file returns "" at once without the interface scan; only a failed read
        // reaches the scan. The scan takes the first interface with a usable address, which need
        // not be eth0. Its result is upper case, while the file result keeps the file's case.
        String eth0mac = "";
        BufferedReader reader1 = null;

        try {
            File file1 = new File(ethMacPath);
            if (!file1.exists()) { 
                return "";
            }

            // A null first line makes getHandleMac throw, which lands in the catch and goes on to
            // the interface scan.
            reader1 = new BufferedReader(new FileReader(file1));
            eth0mac = reader1.readLine();
            eth0mac = getHandleMac(eth0mac);
            return eth0mac;
        } catch (Exception e) {
            log("getEthMac meet exception " + e.getLocalizedMessage());
        } finally {
            if (reader1 != null) {
                try {
                    reader1.close();
                } catch (IOException e) {
                }
            }
        }
        
    	try {
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			while(en.hasMoreElements()) {
			      NetworkInterface nif = en.nextElement();
			      
			      byte[] macBytes = nif.getHardwareAddress();
			      if(macBytes == null || macBytes.length == 0) {
			          continue;
			       }
			       final StringBuilder builder = new StringBuilder();
			       for(byte b:macBytes) {
			           // Builds "00:1A:2B:...:" and then drops the trailing colon, so the
			           // placeholder check below compares the colon form; getHandleMac later
			           // removes the colons.
			           builder.append(String.format("%02X:", b));
			       }
			       if(builder.length() > 0) {
			           builder.deleteCharAt(builder.length() - 1);
			       }
			               String mac = builder.toString();
			               log("---mac interfaceName=" + nif.getName() + ", mac=" + mac);
			               if("02:00:00:00:00:00".equalsIgnoreCase(mac)){
			                   continue;
			               }
			               
			               return getHandleMac(mac);
			}
		} catch (SocketException e) {						
			log("getEthMac meet SocketException " + e.getLocalizedMessage());
		}

        log("getEthMac failed! " );
        return "";
    }
    
    /**
     * Reads the raw eth0 mac address from sysfs; if that fails, falls back to
     * the first network interface with a usable hardware address.
     *
     * @return
     */
    public String getNativeLanMac() {
        // Same search as getEthMac, but the address is returned without a prefix and as read: the
        // sysfs line as is, or upper-case and colon-separated from the scan. A missing file still
        // returns "" at once, and an empty file returns null.
        String eth0mac = "";
        BufferedReader reader1 = null;

        try {
            File file1 = new File(ethMacPath);
            if (!file1.exists()) { 
                return "";
            }

            reader1 = new BufferedReader(new FileReader(file1));
            eth0mac = reader1.readLine();           
            return eth0mac;
        } catch (Exception e) {
            log("getEthMac meet exception " + e.getLocalizedMessage());
        } finally {
            if (reader1 != null) {
                try {
                    reader1.close();
                } catch (IOException e) {
                }
            }
        }
        
    	try {
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			while(en.hasMoreElements()) {
			      NetworkInterface nif = en.nextElement();
			      
			      byte[] macBytes = nif.getHardwareAddress();
			      if(macBytes == null || macBytes.length == 0) {
			          continue;
			       }
			       final StringBuilder builder = new StringBuilder();
			       for(byte b:macBytes) {
			           builder.append(String.format("%02X:", b));
			       }
			       if(builder.length() > 0) {
			           builder.deleteCharAt(builder.length() - 1);
			       }
			               String mac = builder.toString();
			               log("---mac interfaceName=" + nif.getName() + ", mac=" + mac);
			               if("02:00:00:00:00:00".equalsIgnoreCase(mac)){
			                   continue;
			               }
			               
			               return mac;
			}
		} catch (SocketException e) {						
			log("getEthMac meet SocketException " + e.getLocalizedMessage());
		}

        log("getEthMac failed! " );
        return "";
    }
    
    /**
     * Reads the raw wlan0 mac address from sysfs; if that fails, asks the
     * WifiManager for it.
     *
     * @return
     */
    public String getNativWlanMac() {
        // Same pattern for wlan0: a missing file returns "", an empty file returns null, and the
        // WifiManager fallback runs only when reading the existing file throws. Its value is
        // returned without normalization.
        String ret_mac = "";
        BufferedReader reader1 = null;

        try {
            File file1 = new File(wlanMacPath);
            if (!file1.exists()) { 
                return "";
            }

            reader1 = new BufferedReader(new FileReader(file1));
            ret_mac = reader1.readLine();        
            return ret_mac;
        } catch (Exception e) {
            log("getEthMac meet exception " + e.getLocalizedMessage());
        } finally {
            if (reader1 != null) {
                try {
                    reader1.close();
                } catch (IOException e) {
                }
            }
        }
        
        try {
    		WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            ret_mac = wifiInfo.getMacAddress();
            if (ret_mac == null) {
                return "";
            }
            
            return ret_mac;
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return "" ;
    }
     
    /**
     * Parses a comma-separated, case-insensitive list of source names into deviceid_order. Names
     * are not trimmed, so in "lan, wlan" the entry " wlan" becomes -1 and is skipped. For example,
     * "pref,lan,uuid" becomes {1, 3, 5}.
     */
    public void setDeivceIDType(String prority){    	
    	// Clears the cached id so that a "cache" entry cannot return an id found under the old
    	// order.
    	macid = "";
    	// An empty argument splits into one empty name, so the order becomes {-1} and
    	// getMacAddress returns the just-cleared "".
    	String[] s_s = prority.split(",");
    	int [] device_priority = new int[s_s.length];
    	for (int i = 0; i < s_s.length; i++ ){
    		if ( "cache".compareToIgnoreCase(s_s[i])==0){
    			device_priority[i] = DEVICEID_USE_CACHE;
    		}
    		else if ("pref".compareToIgnoreCase(s_s[i])==0){
    			device_priority[i] = DEVICEID_USE_PREF;
    		}
    		else if ("lb".compareToIgnoreCase(s_s[i])==0){
    			device_priority[i] = DEVICEID_USE_LOCALBOSS;
    		}
    		else if ("lan".compareToIgnoreCase(s_s[i])==0){
    			device_priority[i] = DEVICEID_USE_LAN;
    		}
    		else if ("wlan".compareToIgnoreCase(s_s[i])==0){
    			device_priority[i] = DEVICEID_USE_WLAN;
    		}
    		else if ("uuid".compareToIgnoreCase(s_s[i])==0){
    			device_priority[i] = DEVICEID_USE_UUID;
    		}
    		else if ("tvaid".compareToIgnoreCase(s_s[i])==0){
    			device_priority[i] = DEVICEID_USE_TVAID;
    		}    		
    		else if ("connection".compareToIgnoreCase(s_s[i])==0){
    			device_priority[i] = DEVICEID_USE_NETCONNECTION;
    		}
    		else{ 
    			// unknown symbol
    			device_priority[i] = -1; 
    		}    		
    	}
    	// Assigns the shared static array, which affects every instance.
    	deviceid_order = device_priority;
    }
    
    /**
     * Static twin of setDeivceIDType that leaves macid untouched, so a "cache" entry still returns
     * the id found earlier in the process.
     */
    public static void setDeivceIDType2(String prority){   	
    	String[] s_s = prority.split(",");
    	int [] device_priority = new int[s_s.length];
    	for (int i = 0; i < s_s.length; i++ ){
    		if ( "cache".compareToIgnoreCase(s_s[i])==0){
    			device_priority[i] = DEVICEID_USE_CACHE;
    		}
    		else if ("pref".compareToIgnoreCase(s_s[i])==0){
    			device_priority[i] = DEVICEID_USE_PREF;
    		}
    		else if ("lb".compareToIgnoreCase(s_s[i])==0){
    			device_priority[i] = DEVICEID_USE_LOCALBOSS;
    		}
    		else if ("lan".compareToIgnoreCase(s_s[i])==0){
    			device_priority[i] = DEVICEID_USE_LAN;
    		}
    		else if ("wlan".compareToIgnoreCase(s_s[i])==0){
    			device_priority[i] = DEVICEID_USE_WLAN;
    		}
    		else if ("uuid".compareToIgnoreCase(s_s[i])==0){
    			device_priority[i] = DEVICEID_USE_UUID;
    		}
    		else if ("tvaid".compareToIgnoreCase(s_s[i])==0){
    			device_priority[i] = DEVICEID_USE_TVAID;
    		}
    		else if ("connection".compareToIgnoreCase(s_s[i])==0){
    			device_priority[i] = DEVICEID_USE_NETCONNECTION;
    		}    		
    		else{ 
    			// unknown symbol
    			device_priority[i] = -1; 
    		}    		
    	}
    	deviceid_order = device_priority;    	
    }
}
