/*
 * Gives page script access to license and server-URL handling. A license line has the form
 * id:checksum:host, where the checksum is a SHA-1 hex of the id, a fixed tag and the host. At
 * setup, crypt_license_file writes such lines from a host file and a device list. The use_*
 * methods and checkLicense_by_url_old scan a license file or download for a line whose id is a
 * prefix of this device's ID and whose checksum verifies, then store its host under mainhosturl
 * and its checksum under auth_chksum in the JS_CONFIG preferences. checkLicense_by_url checks a
 * server-side MD5 token instead and reports its result asynchronously through MessageManager.
 */
package com.prisavo.wae.jsobject;

import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.prisavo.tools.DeviceIDUtil;
import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class Activator extends WaeAbstractJsObject {

    /**
     * Both timeouts are in seconds and are multiplied by 1000 when applied to the HTTP
     * connections.
     */
    int connectTimeout = 5; //超时5秒
    int readTimeout = 5;

    /**
     * License generation runs during setup and its boolean result is ignored, so missing input
     * files simply mean nothing is written.
     */
    protected void init(){
        crypt_license_file();
    }

    /**
     * Reads /proc/mounts, where the second whitespace-separated field of each line is the mount
     * point. Returns the first mount point that holds a readable file with the given name. Returns
     * null if none does or if /proc/mounts can't be read.
     */
    public String searchPathOnUSB(String licfilename) {
        List<String> mounts = null;


        try {
            FileInputStream i = new FileInputStream("/proc/mounts");
            mounts = IOUtils.readLines(i);
            i.close();
        } catch (FileNotFoundException e) {
            Log.d("TvaConfig", "TvaConfig searchPathOnUSB: " + e.getLocalizedMessage());
        } catch (IOException e) {
            Log.d("TvaConfig", "TvaConfig searchPathOnUSB: " + e.getLocalizedMessage());
        }

        if (mounts == null) return null;
        for (String item : mounts) {
            String[] records = item.split("\\s+");
            // Lines with fewer than three fields, or with an empty mount point, are skipped.
            if (records.length <= 2 || records[1].isEmpty()) continue;
            String headurl = records[1];
            File lic = new File(headurl + "/" + licfilename);
            if (lic.canRead()) {
                return headurl;
            }
        }
        return null;
    }

    /**
     * Returns the lowercase SHA-1 hex, always 40 characters, of host followed by a fixed tag and
     * then url. Because the tag includes getClass().getSimpleName(), a subclass would produce
     * different checksums than this class.
     */
    String chksum(String host, String url){
        String baseline = getClass().getSimpleName();
        String tag = "talmefen." + baseline;
        String da = host + tag + url;

        String result = null;
        MessageDigest msgDigest = null;
        try {
            msgDigest = MessageDigest.getInstance("SHA-1");
            msgDigest.reset();
            // getBytes uses the platform default charset, so non-ASCII ids or hosts hash according
            // to that charset.
            msgDigest.update(da.getBytes());
            byte[] bytes = msgDigest.digest();
            StringBuffer md5Buffer = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                // Masking gives 0..255, so negative bytes don't turn into sign-extended hex. A
                // single-digit value gets a leading zero, e.g. byte 0x0A becomes "a" and then
                // "0a".
                int tmp = bytes[i] & 0xFF;
                String str = Integer.toHexString(tmp);
                if (str.length() < 2) {
                    md5Buffer.append(0);
                }
                md5Buffer.append(str);
            }

            result = md5Buffer.toString();
        } catch (Exception e) {
            Log.d("TvaConfig", "TvaConfig : system don't support SHA1 , exception is " + e.getLocalizedMessage());
            return null;
        }

        return result;
    }

    // 把tva_host.txt, tva_devlist.txt 生成tva_lic.lst
    public boolean crypt_license_file() {
        // Mounted filesystems are searched before the fixed system directories. The host file and
        // device list must sit in the same directory, and tva_lic.lst is written there too.
        String headurl = searchPathOnUSB("tva_host.txt");
        if (headurl == null) {
            headurl = searchPathOnSys("tva_host.txt");
        }

        if (headurl == null) {
            return false;
        }
        // read tva_host.txt
        String final_host;
        try {
            FileInputStream i = new FileInputStream(headurl + "/tva_host.txt");
            final_host = IOUtils.toString(i);
            // All whitespace is removed from the host, including inner spaces and the trailing
            // newline.
            final_host = final_host.replaceAll("\\s+", "");
        } catch (FileNotFoundException e) {
            Log.e("TvaConfig", "TvaConfig: read hostfile meet " + e.getLocalizedMessage());
            return false;
        } catch (IOException e) {
            Log.e("TvaConfig", "TvaConfig: read hostfile meet " + e.getLocalizedMessage());
            return false;
        }

        // read mac list
        List<String> devlist;
        try {
            FileInputStream i = new FileInputStream(headurl + "/tva_devlist.txt");
            devlist = IOUtils.readLines(i);
        } catch (FileNotFoundException e) {
            Log.e("TvaConfig", "TvaConfig: read maclist meet " + e.getLocalizedMessage());
            return false;
        } catch (IOException e) {
            Log.e("TvaConfig", "TvaConfig: read maclist meet " + e.getLocalizedMessage());
            return false;
        }

        // write out file
        try {
            FileOutputStream os = new FileOutputStream(headurl + "/tva_lic.lst");
            for (String da : devlist) {
                // The length check runs before whitespace is stripped, so a line such as "ab  " (4
                // characters) is kept and becomes "ab".
                if (da.length() < 4) {
                    continue;
                }
                da = da.replaceAll("\\s+", "");
                da = da.toLowerCase();
                // For device "aabbcc" and host "H", the checksum uses "h" while the written line
                // is "aabbcc:<sha1>:H" followed by CRLF.
                String sha = chksum(da, final_host.toLowerCase());
                da += ":" + sha + ":" + final_host;
                da += "\r\n";
                os.write(da.getBytes());
            }

            os.close();

        } catch (FileNotFoundException e) {
            Log.e("TvaConfig", "TvaConfig: write out file meet " + e.getLocalizedMessage());
            return false;
        } catch (IOException e) {
            Log.e("TvaConfig", "TvaConfig: write out file meet " + e.getLocalizedMessage());
            return false;
        }

        return true;

    }


    /**
     * Checks a fixed list of directories in order and returns the first one holding a readable
     * file with the given name, or null. Joining a directory that already ends in "/" gives a
     * doubled slash, which file paths accept. The app files entry requires view.activity to be
     * set.
     */
    public String searchPathOnSys(String licfilename) {
        String[] headers = new String[]{
                Environment.getExternalStorageDirectory().getPath() + "/tva/",
                view.activity.getFilesDir().getAbsolutePath() + "/tva/" ,
                "/mnt/sdcard/tva/",
                "/mnt/sdcard/",
                "/data/etc/tva/",
                "/syste/etc/tva/",
                "/system/etc/"};
        for (String headurl: headers) {
            File lic = new File(headurl + "/" + licfilename);
            if (lic.canRead()) {
                return headurl;
            }
        }

        return null;
    }


    /**
     * Reports whether tva_lic.lic is readable in any of the system directories. The found path is
     * logged at error level even when it is null.
     */
    public boolean has_default_setting(){
        String headurl = searchPathOnSys("tva_lic.lic");
        Log.e("TvaConfig", "TvaConfig: find licfile at "+headurl);
        if (headurl == null) {
            return false;
        }
        return true;
    }

    /**
     * Verifies tva_lic.lic from the system directories against this device. The device ID is
     * lowercased and its first character dropped, e.g. "X00AABB" becomes "00aabb", which matches a
     * line starting with "00aa:". The first line whose id is such a prefix and whose checksum
     * equals chksum(id, host) gets its host and checksum stored in JS_CONFIG, and the method
     * returns true.
     */
    public boolean use_default_setting(){
        String headurl = searchPathOnSys("tva_lic.lic");
        Log.e("TvaConfig", "TvaConfig: find licfile at "+headurl);
        if (headurl == null) {
            return false;
        }
        String mboxid = new DeviceIDUtil(view.activity).getDeviceID().toLowerCase();
        mboxid = mboxid.substring(1);
        FileInputStream i = null;
        BufferedReader reader = null;

        try {
            i = new FileInputStream(headurl + "/tva_lic.lic");
            reader = new BufferedReader(new InputStreamReader(i));
            String da = reader.readLine();
            while (da != null) {
                if (da.length() < 4) {
                    da = reader.readLine();
                    continue;
                }
                String[] items = da.split("[:\\s]+", 3);
                if (items.length < 3) {
                    da = reader.readLine();
                    continue;
                }

                if (mboxid.startsWith(items[0])){
                    String sha = chksum(items[0], items[2]);
                    // A prefix match with a wrong checksum doesn't end the search; later lines are
                    // still tried.
                    if (sha.equals(items[1])) {
                        String mainhost = items[2];
                        SharedPreferences settings = view.activity.getSharedPreferences("JS_CONFIG", android.content.Context.MODE_MULTI_PROCESS);
                        // Host and checksum are written in two separate synchronous commits, host
                        // first.
                        settings.edit().putString("mainhosturl", mainhost).commit();
                        settings.edit().putString("auth_chksum", sha).commit();
                        reader.close();
                        i.close();
                        return true;
                    }
                }
                da = reader.readLine();
            }
            try {
                reader.close();
                i.close();
            } catch (IOException e) {
            }
            // Returns false when no line both matches the device and verifies.
            return false;
        } catch (FileNotFoundException e) {
            Log.e("TvaConfig", "TvaConfig: open lic file meet " + e.getLocalizedMessage());
            return false;
        } catch (IOException e) {
            Log.e("TvaConfig", "TvaConfig: read lic file meet " + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Stores the URL with an empty checksum, unlike the use_* methods, which store the verified
     * license checksum.
     */
    public boolean set_serverurl(String url){
        SharedPreferences settings = view.activity.getSharedPreferences("JS_CONFIG", android.content.Context.MODE_MULTI_PROCESS);


        settings.edit().putString("mainhosturl", url).commit();
        settings.edit().putString("auth_chksum", "").commit();


        return true;
    }
    /**
     * Stores the URL together with whatever checksum the caller passes.
     */
    public boolean set_serverurl_2(String url, String md5){
        SharedPreferences settings = view.activity.getSharedPreferences("JS_CONFIG", android.content.Context.MODE_MULTI_PROCESS);


        settings.edit().putString("mainhosturl", url).commit();
        settings.edit().putString("auth_chksum", md5).commit();


        return true;
    }

    /**
     * Stores the URL with the literal checksum "onetime".
     */
    public boolean set_serverurl_onetime(String url){
        SharedPreferences settings = view.activity.getSharedPreferences("JS_CONFIG", android.content.Context.MODE_MULTI_PROCESS);


        settings.edit().putString("mainhosturl", url).commit();
        settings.edit().putString("auth_chksum", "onetime").commit();


        return true;
    }


    /**
     * Reports whether any mounted filesystem holds a readable tva_lic.lic.
     */
    public boolean has_usb(){
        String headurl = searchPathOnUSB("tva_lic.lic");
        Log.e("TvaConfig", "TvaConfig: find licfile at "+headurl);
        if (headurl == null) {
            return false;
        }
        return true;
    }
    /**
     * Uses the same parsing and verification as use_default_setting, but reads the license from
     * the first mounted filesystem that holds one.
     */
    public boolean use_usb(){
        String headurl = searchPathOnUSB("tva_lic.lic");
        Log.e("TvaConfig", "TvaConfig: find licfile at "+headurl);
        if (headurl == null) {
            return false;
        }
        String mboxid = new DeviceIDUtil(view.activity).getDeviceID().toLowerCase();
        mboxid = mboxid.substring(1);
        FileInputStream i = null;
        BufferedReader reader = null;

        try {
            i = new FileInputStream(headurl + "/tva_lic.lic");
            reader = new BufferedReader(new InputStreamReader(i));
            String da = reader.readLine();
            while (da != null) {
                if (da.length() < 4) {
                    da = reader.readLine();
                    continue;
                }
                String[] items = da.split("[:\\s]+", 3);
                if (items.length < 3) {
                    da = reader.readLine();
                    continue;
                }

                if (mboxid.startsWith(items[0])){
                    String sha = chksum(items[0], items[2]);
                    if (sha.equals(items[1])) {
                        String mainhost = items[2];
                        SharedPreferences settings = view.activity.getSharedPreferences("JS_CONFIG", android.content.Context.MODE_MULTI_PROCESS);
                        settings.edit().putString("mainhosturl", mainhost).commit();
                        settings.edit().putString("auth_chksum", sha).commit();
                        reader.close();
                        i.close();
                        return true;
                    }

                }
                da = reader.readLine();

            }
            try {
                reader.close();
                i.close();
            } catch (IOException e) {
            }
            return false;
        } catch (FileNotFoundException e) {
            Log.e("TvaConfig", "TvaConfig: open lic file meet " + e.getLocalizedMessage());
            return false;
        } catch (IOException e) {
            Log.e("TvaConfig", "TvaConfig: read lic file meet " + e.getLocalizedMessage());
            return false;
        }

    }

    /**
     * Tests only that the file exists, not that it can be read, and only at the fixed /sdcard/tva/
     * path.
     */
    public boolean has_last_lic(){
        String headurl = "/sdcard/tva/";
        File file = new File(headurl+"tva_lic.lic");
        if(file.exists()){
            return true;
        }
        return false;

    }
    /**
     * Uses the same parsing and verification as use_default_setting, reading the fixed
     * /sdcard/tva/tva_lic.lic with no directory search.
     */
    public boolean use_last_lic(){

        String headurl = "/sdcard/tva/";
        Log.e("TvaConfig", "TvaConfig: find licfile at "+headurl+"tva_lic.lic");
        String mboxid = new DeviceIDUtil(view.activity).getDeviceID().toLowerCase();
        mboxid = mboxid.substring(1);
        FileInputStream i = null;
        BufferedReader reader = null;

        try {
            i = new FileInputStream(headurl + "tva_lic.lic");
            reader = new BufferedReader(new InputStreamReader(i));
            String da = reader.readLine();
            while (da != null) {
                if (da.length() < 4) {
                    da = reader.readLine();
                    continue;
                }
                String[] items = da.split("[:\\s]+", 3);
                if (items.length < 3) {
                    da = reader.readLine();
                    continue;
                }

                if (mboxid.startsWith(items[0])){
                    String sha = chksum(items[0], items[2]);
                    if (sha.equals(items[1])) {
                        String mainhost = items[2];
                        SharedPreferences settings = view.activity.getSharedPreferences("JS_CONFIG", android.content.Context.MODE_MULTI_PROCESS);
                        settings.edit().putString("mainhosturl", mainhost).commit();
                        settings.edit().putString("auth_chksum", sha).commit();
                        return true;
                    }

                }
                da = reader.readLine();

            }
            try {
                reader.close();
                i.close();
            } catch (IOException e) {
            }
            return false;
        } catch (FileNotFoundException e) {
            Log.e("TvaConfig", "TvaConfig: open lic file meet " + e.getLocalizedMessage());
            return false;
        } catch (IOException e) {
            Log.e("TvaConfig", "TvaConfig: read lic file meet " + e.getLocalizedMessage());
            return false;
        }

    }

    @Override
    public void log(String msg) {
        // Messages are dropped unless console output is enabled in WaeSettings.
        if (!WaeSettings.isOutputConsoleMessage) return;
        Log.d("Activator", msg);
    }

    /**
     * Returns the MD5 of the string's default-charset bytes as 32 lowercase hex digits, or null if
     * MD5 is unavailable. A signum of 1 makes BigInteger read the hash as positive, but leading
     * zero bytes vanish from toString(16). For example, a hash starting with 0x0F gives 31 digits,
     * and the loop below pads it to 32.
     */
    public static String stringToMD5(String str) {
        byte[] hash;

        try {
            hash = MessageDigest.getInstance("md5").digest(str.getBytes());
        } catch (NoSuchAlgorithmException e) {
            return null;
        }


        StringBuilder hex = new StringBuilder(new BigInteger(1,hash).toString(16));

        // left-pad with zeros to the full 32 hex digits
        while (hex.length() < 32) {
            hex.insert(0, "0");
        }

        return hex.toString();
    }

    /**
     * Returns at once. A new thread downloads server_url + "/tva_server.lic" and accepts the
     * server only if the trimmed body equals, ignoring case, the MD5 of that URL with "?v=1"
     * appended. Success stores server_url and sends Success. A non-200 status, an empty body or a
     * mismatch sends Fail, and any URL or I/O exception ends in a single Error message, all
     * addressed to objectId.
     */
    public void checkLicense_by_url(final String server_url){
        log("checkLicense_by_url:"+server_url);
        final String licurl = server_url+"/tva_server.lic";
        log("checkLicense_by_url::::"+licurl);
        new DeviceIDUtil(view.activity).getDeviceID().toLowerCase().substring(1);
        // Android forbids network access on the main thread, so the request runs on its own
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(licurl);

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(connectTimeout*1000);
                    conn.setReadTimeout(readTimeout*1000);

                    conn.setRequestMethod("GET");

                    // getResponseCode performs the actual request, so connection failures surface
                    // here as IOException.
                    int responseCode = conn.getResponseCode();
                    log("responseCode::::"+responseCode);
                    if(responseCode!=200){
                        MessageManager.sendMessage(view, objectId, "Fail", "No license file for server!");
                        return;
                    }

                    InputStream inputStream = conn.getInputStream();
                    log("inputStream::::"+inputStream);
                    if(inputStream==null){
                        MessageManager.sendMessage(view, objectId, "Fail", "No license file for server or network failed!");
                        return;
                    }

                    String content = IOUtils.toString(inputStream);
                    log("content::::"+content);
                    if(content==null || content.isEmpty()){
                        MessageManager.sendMessage(view, objectId, "Fail", "No license file for server ");
                        return;
                    }

                    // Trimming drops trailing newlines that would otherwise make the comparison
                    // fail.
                    content = content.trim();

                    String md5 = stringToMD5(server_url+"/tva_server.lic"+"?v=1");

                    log("server_url: "+server_url+":"+md5+":"+content);

                    if(!md5.equalsIgnoreCase(content)){
                        MessageManager.sendMessage(view, objectId, "Fail", "Invalid license file for server ");
                        return;
                    }

                    // The URL is saved with an empty checksum because no per-device license is
                    // involved.
                    set_serverurl(server_url);
                    MessageManager.sendMessage(view, objectId, "Success", server_url);

                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                    return;

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (ProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Reached only after an exception, because every other path returns earlier.
                MessageManager.sendMessage(view, objectId, "Error", "Server connect failed!");


            }
        }).start();

    }


    /**
     * Downloads a license list from the given URL and applies the same id:checksum:host check to
     * each line against this device's ID. The first verified line's host and checksum are stored
     * through set_serverurl_2 and reported as Success. A 200 response with no matching line gives
     * Fail. A non-200 status or any exception gives Error.
     */
    public void checkLicense_by_url_old(final String licurl){
        log("checkLicense_by_url"+licurl);
        // The device ID is read on the calling thread and captured as final for the worker thread.
        final String deviceid = new DeviceIDUtil(view.activity).getDeviceID().toLowerCase().substring(1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                BufferedReader reader = null;
                InputStream inputStream = null;
                try {
                    URL url = new URL(licurl);
                    log(" TvaConfig: check lic from: "+licurl);

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(connectTimeout*1000);
                    conn.setReadTimeout(readTimeout*1000);

                    conn.setRequestMethod("GET");

                    // A non-200 status skips this block and ends in the Error message below.
                    if (conn.getResponseCode() == 200) {
                        inputStream = conn.getInputStream();

                        if(inputStream != null){
                            reader = new BufferedReader(new InputStreamReader(inputStream));
                            String da = reader.readLine();
                            while (da != null) {
                                log("TvaConfig: check lic: "+da+":"+da.length());
                                if (da.length() < 4) {
                                    da = reader.readLine();
                                    continue;
                                }
                                String[] items = da.split("[:\\s]+", 3);
                                if (items.length < 3) {
                                    da = reader.readLine();
                                    continue;
                                }
                                log(" TvaConfig: check dev id :"+items[0]+":"+deviceid+":");
                                // Matching uses the same lowercased device ID with its first
                                // character dropped as the file-based methods.
                                if (deviceid.startsWith(items[0])){
                                    String sha = chksum(items[0], items[2]);
                                    log("TvaConfig: check chksum :"+items[1]+":"+sha+":"+items[2]+":");
                                    if (sha.equals(items[1])) {
                                        log("TvaConfig: found lic for " + items[0]);
                                        String mainhost = items[2];
                                        set_serverurl_2(mainhost, sha);
                                        MessageManager.sendMessage(view, objectId, "Success", mainhost);
                                        reader.close();
                                        inputStream.close();
                                        return;
                                    }

                                }
                                da = reader.readLine();

                            }
                            try {
                                reader.close();
                                inputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            MessageManager.sendMessage(view, objectId, "Fail", "No license for device!");
                            return;

                        }
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (ProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                MessageManager.sendMessage(view, objectId, "Error", "Server connect failed!");
            }
        }).start();
    }

}
