/*
 * Keeps a zipped web-app package on local storage up to date. It reads a small XML config, either
 * bundled in the app assets or fetched from a URL, that names a version, a zip URL and an app
 * name. It then downloads and unzips that zip into a directory named after the version under a
 * per-config root, and records the active version in a "version" file. The constructor derives the
 * root from an MD5 of the package name and config URL and reads the stored version. doUpdating
 * tries the bundled package first, then the remote config and package. updateWithProgress and
 * updateOnBg run it off the UI thread through update_pkg and post results to a Handler; static
 * fields carry progress and timing across instances.
 */
package com.prisavo.wae.pak;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.Toast;

import com.talmefen.tools.MyToast;
import com.prisavo.tools.MD5Util;
import com.prisavo.tools.file.FileOperateUtil;
import com.prisavo.wae.WaeApplication;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.uiAcceleration.nodes.CircleProgressDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WaePackage {

    /**
     * Config URLs whose update is in progress, keyed by the URL after the "|" split; values are
     * always "". update_pkg adds the key before doUpdating and removes it after, and isDownloading
     * checks only the key.
     */
    static public HashMap<String,String> urlPak = new HashMap<String, String>();
    /**
     * Static, so each new instance overwrites it with its constructor's third argument.
     */
    static public String lastUrl = null;
    /**
     * Download percentage divided by 1.1, so a rate of 55 becomes 50 and the ceiling is about 90;
     * it is written only while a size listener is attached.
     */
    static public int update_rate = 0;
    /**
     * Read by updateByLocal: when true the asset path is "apps" followed by the URI path as is;
     * when false a "/" is inserted if the path lacks one.
     */
    static public boolean useHostPortOnAssetPath = false;

    /**
     * Reset to null at the start of each doUpdating and set to a text naming the step that failed.
     */
    static public String errorMessage = null;

    /**
     * Posted to the UI handler when updateWithProgress ends in failure and a version is already
     * installed, and immediately for a loopback config URL.
     */
    static public Runnable downloadFailRunnable = null;
    /**
     * Run directly on the worker thread after each failed attempt, before the 15 second wait.
     */
    static public Runnable downloadFailRunnableFast = null;
    /**
     * Used in place of downloadFailRunnable when a failed update leaves no installed version at
     * all.
     */
    static public Runnable initFailRunnable = null;
    /**
     * The instance whose updateWithProgress started last; an older retry loop stops once it sees
     * another instance here, and a successful update clears it.
     */
    static WaePackage currentUpdateing = null;

    static public View.OnKeyListener updateKeyListener = null;

    /**
     * Logged when a retry loop is abandoned because another instance took over.
     */
    static public String downloadFailMsg1 = "Download Stopped , Another Process is Downloading!";
    /**
     * Shown as a toast with the attempt number from the third retry on.
     */
    static public String downloadFailMsg2 = "Download Failed and Retry! ";
    static public String downloadFailMsg3 = "Download Failed！";

    /**
     * Refreshed at every step of a download or update; getUpdateTime and getIdleTime report the
     * milliseconds since, so a caller can see whether work is still progressing.
     */
    public static long lastUpdateTime = 0;
    /**
     * -1 until the first HTTP body starts, then the Content-Length of that response, which is
     * itself -1 when the server sends none.
     */
    public static long download_total = -1;
    public static long download_size = -1;
    public static int download_rate = 0;

    /**
     * Success codes returned by doUpdating and update_pkg: installed from assets, already up to
     * date, or installed from the network.
     */
    public static final int UPDATE_LOCAL = 0;
    public static final int UPDATE_SAME = 1;
    public static final int UPDATE_NETWORK = 2;

    /**
     * updateWithProgress retries while the result is UPDATE_FAIL; updateOnBg waits 30 seconds and
     * retries while it is UPDATE_DOWNCONFIG_FAIL.
     */
    public static final int UPDATE_FAIL = -1;
    public static final int UPDATE_DOWNCONFIG_FAIL = -2;
    /**
     * Counts retries after the first attempt, so updateWithProgress makes at most 11 attempts.
     */
    public static int UPDATE_MAX_TRIES = 10;

    /**
     * Bytes the HTTP stream reported as available right after connecting; it is only logged.
     */
    public long aviable;

    /**
     * updateWithProgress clears this once its retry loop ends, so the next update retries again.
     */
    boolean skip_update_retry_since_404 = false;//set when a download gets 404, stops the retry loop

    /**
     * Pause after each 10 KB chunk written while unzipping; at 100 ms a 1 MB entry of about 103
     * chunks adds roughly 10 seconds. updateWithProgress sets it to 0 for its run and restores it
     * afterwards.
     */
    int unzip_sleep_ms = 100;

    /**
     * Receives the download percentage computed in downloadFileTo, which stays below 100 and drops
     * to 0 once the bytes read reach the declared length or the length is unknown.
     */
    interface FileSizeListener{
        public void onSizeRateChanged(int rate);
    }
    Context context = null;
    String appName = "";
    /**
     * Primary config URL, the part before "|" when the constructor argument contains one.
     */
    String configUrl;
    /**
     * Null unless the constructor argument has a "|" after its first character.
     */
    String localConfigUrl;//fallback config url
    /**
     * Installed version read from the version file; "" when the file is missing or the directory
     * it names does not exist.
     */
    String currentVersion = "";
    /**
     * Filled from the "version", "url" and "name" attributes of the first "string" element of the
     * last config parsed.
     */
    String updateVersion = "";
    String updateUrl = "";
    String targetPath;
    String rootPath;

    /**
     * Static so only one progress dialog is tracked; a new updateWithProgress dismisses the
     * previous one.
     */
    static CircleProgressDialog mpDialog = null;

    /**
     * Fixed file locations under rootPath: stored version, stored app name, downloaded config and
     * the temporary package zip.
     */
    String currentVersionPath;
    String appNamePath;
    String updateConfigPath;
    String updatePackagePath;
    /**
     * Held for callers through set_load_url_idx and get_load_url_idx; the update logic does not
     * read it.
     */
    int load_url_idx = -1;

    onloadurlfinish monloadurlfinish;

    /**
     * Reset to false at the start of every updateWithProgress.
     */
    private boolean updateHasCanceled = false;

    public interface onloadurlfinish {
        public void loadurl(String url);
    }
    public void set_load_url_idx(int idx){
        load_url_idx = idx;
    }
    public int get_load_url_idx(){
        return load_url_idx;
    }
    FileSizeListener mOnFileSizeListener = null;

    /**
     * updateWithProgress installs a listener here that forwards each rate to the dialog on the UI
     * thread.
     */
    public void setOnFileSzieLisener(FileSizeListener l){
        mOnFileSizeListener = l;
    }

    /**
     * Sums file lengths recursively, so a directory with a 10-byte file and a subdirectory holding
     * a 5-byte file gives 15; the argument must be a directory.
     */
    public long getFileSize(File file) throws Exception {
        long size = 0;
        File flist[] = file.listFiles();
        for (int i = 0; i < flist.length; i++) {
            if (flist[i].isDirectory()) {
                size = size + getFileSize(flist[i]);
            } else {
                size = size + flist[i].length();
            }
        }
        return size;
    }

    private boolean flag = true;
    /**
     * Download state reused by every downloadFileTo on this instance: the declared length, the
     * bytes read so far, the last chunk length and a 100 KB read buffer.
     */
    private long size = 1;
    private long hasRead = 0;
    private int len = 0;
    private byte[] buffer = new byte[1024 * 100];
    private int index = 0;


    public boolean downloadFileTo(String url, String targetPath){

        log("download " + url + "\t\t save to " + targetPath);
        log("url>>>>>>>>>>>>>>>>xxxxx"+url);
        lastUpdateTime = System.currentTimeMillis();

        InputStream inputStream = null;
        FileOutputStream outputStream = null;

        try {
            if (url.startsWith("file:///android_asset/")){
                String assetPath = url.substring("file:///android_asset/".length());
                inputStream = context.getAssets().open(assetPath);
            }else {
                URL new_url = new URL(url);
                log("before connect " + url);
                HttpURLConnection urlConn = (HttpURLConnection) new_url.openConnection();

                // HTTPS connections get a socket factory from a new "SSL" context; null key and
                // trust managers make JSSE use its installed defaults.
                if (urlConn instanceof HttpsURLConnection) {
                    log("check ssl: connect is https " + url);
                    SSLContext sc = SSLContext.getInstance("SSL");
                    sc.init(null, null, new SecureRandom());
                    ((HttpsURLConnection) urlConn).setSSLSocketFactory(sc.getSocketFactory());
                }
                // 15 s to connect and 30 s between reads, so a stalled server fails the attempt
                // instead of blocking the retry loop.
                urlConn.setConnectTimeout(15 * 1000);
                urlConn.setReadTimeout(30 * 1000);
                urlConn.setRequestMethod("GET");
                log("prepare send ...  ... ");

                // getResponseCode blocks until headers arrive, so the timestamp is refreshed on
                // both sides of it to keep idle time meaningful.
                lastUpdateTime = System.currentTimeMillis();
                int responseCode = urlConn.getResponseCode();
                lastUpdateTime = System.currentTimeMillis();
                log("get response code is: " + responseCode);
                // A non-200 status leaves inputStream null and the method returns false; only 404
                // also sets the flag that stops updateWithProgress from retrying.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    inputStream = null;
                    if (responseCode == 404){
                        skip_update_retry_since_404 = true;
                        log("get 404 for config url, skip retry ");
                    }
                }else {
                    // Content-Length, or -1 when the server does not send one.
                    size = urlConn.getContentLength();
                    inputStream = urlConn.getInputStream();
                    aviable = inputStream.available();

                    log("aviable <<<<<<<<<>>>>>>>" + aviable+ ">>>>>>>>>>>>>>>" + size);
                }
            }
            log("get inputStream :  " + inputStream);
            if (inputStream != null) {
                File file = new File(targetPath);
                // Any earlier file at the target is removed before the new stream truncates it.
                if (file.exists()) {
                    file.delete();
                }
                hasRead = 0;
                int read_rate = 0;
                outputStream = new FileOutputStream(file);
                download_total = size;
                while ((len = inputStream.read(buffer)) != -1) {

                    outputStream.write(buffer, 0, len);
                    // Progress is tracked only after downloadPackage has set mark; nothing here
                    // sets it back to false.
                    if (!mark) {
                        continue;
                    }
                    hasRead += len;
                    // For example, a size of 2,000,000 and 500,000 bytes read give 25; once
                    // hasRead reaches size, or size is -1, the rate is 0.
                    if (size > hasRead) {
                        read_rate = (int) (hasRead * 100 / size);
                    } else {
                        read_rate = 0;
                    }
                    log("has read:" + hasRead + " size:" + size + " index:" + index);

                    download_size = hasRead;
                    download_rate = read_rate;

                    // update_rate and the timestamp move only while a listener is attached, so a
                    // download without one still counts as idle.
                    if (mOnFileSizeListener != null){
                        mOnFileSizeListener.onSizeRateChanged(read_rate);
                        update_rate = (int)((double) read_rate/1.1);
                        lastUpdateTime = System.currentTimeMillis();
                    }
                }
                lastUpdateTime = System.currentTimeMillis();
                log("Download Success!!!");
                return true;
            } else {
                log("downloadFile Failed");
            }
        } catch (IOException e) {
            log("downloadFileTo false IOException : " + e.getLocalizedMessage());
        }catch (NoSuchAlgorithmException eb){
            log("downloadFileTo false NoSuchAlgorithmException : " + eb.getLocalizedMessage());
        }catch (KeyManagementException ec){
            log("downloadFileTo false KeyManagementException : " + ec.getLocalizedMessage());
        }catch (Exception ea){
            log("downloadFileTo false Exception : " + ea.getLocalizedMessage());
        }finally {
            log("downloadFileTo finally!");
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
    /**
     * True only while update_pkg is running for exactly this config URL string.
     */
    public static boolean isDownloading(String url){
        log("isDownloading check key : " + url + " : " + urlPak.containsKey(url));

        if (urlPak.containsKey(url)){
            return true;
        }
        return false;
    }
    /**
     * Set when doUpdating installed the package from the bundled assets.
     */
    public boolean isUpdateByLocal = false;
    /**
     * Parses the config file and stops at the first element named "string", taking its version,
     * url and name attributes. It returns true there, and false if no such element exists or
     * parsing fails.
     */
    public boolean loadConfig(String configPath){

        log("configPath ::::::::::::::::" + configPath);
        XmlPullParser pullParser = Xml.newPullParser();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(configPath);
            pullParser.setInput(fis, "UTF-8");
            int evenType = pullParser.getEventType();
            while (evenType != XmlPullParser.END_DOCUMENT){
                switch (evenType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if (pullParser.getName().equals("string")) {
                            updateVersion = pullParser.getAttributeValue(null, "version");
                            updateUrl = pullParser.getAttributeValue(null, "url");
                            if (updateUrl.indexOf("://") < 0){
                                URL url = new URL(configUrl);
                                URL updateUrlFull = new URL(url, updateUrl);
                                updateUrl = updateUrlFull.toString();
                            }
                            appName = pullParser.getAttributeValue(null, "name");

                            return true;
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        break;
                }
                evenType = pullParser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (fis != null){
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Same parsing as loadConfig(String), but it reads an already open stream and resolves a
     * relative url against the configPath the caller supplies. The stream is closed before
     * returning.
     */
    public boolean loadConfig(InputStream is, String configPath){

        log("loadConfig from input stream");
        XmlPullParser pullParser = Xml.newPullParser();
        try {
            pullParser.setInput(is, "UTF-8");
            int evenType = pullParser.getEventType();
            while (evenType != XmlPullParser.END_DOCUMENT){
                switch (evenType) {
                    case XmlPullParser.START_TAG:
                        if (pullParser.getName().equals("string")) {
                            updateVersion = pullParser.getAttributeValue(null, "version");
                            updateUrl = pullParser.getAttributeValue(null, "url");
                            if (updateUrl.indexOf("://") < 0){
                                // relative package url is resolved against the config location
                                URL url = new URL(configPath);
                                URL updateUrlFull = new URL(url, updateUrl);
                                updateUrl = updateUrlFull.toString();
                            }
                            appName = pullParser.getAttributeValue(null, "name");

                            return true;
                        }
                        break;
                }
                evenType = pullParser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (is != null){
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Splits the optional "primary|fallback" config URL and derives a root directory from
     * MD5("packageName:configUrl"). Under the internal home the full hash is used in the
     * app-private dir; otherwise only the first 8 hex chars are used under the configured home,
     * and a debug root takes 5. It then loads the stored version and app name.
     */
    public WaePackage(Context context, String configUrl,String url) {
        this.context = context;

        this.lastUrl = url;
        String packName = context.getApplicationContext().getPackageName();
        int index = configUrl.indexOf("|");
        log("configure url end pos = "+index);
        if (index > 0) {
            this.configUrl = configUrl.substring(0, index);
            localConfigUrl = configUrl.substring(index+1);
            log("lu"+localConfigUrl);
            log("tva_config=" + this.configUrl + ",local_config=" + localConfigUrl);
        }else{
            this.configUrl = configUrl;
        }

        log("configUrl: "+this.configUrl);
        FileOperateUtil.getFileOperateUtil(context);

        log("waepack: configUrl >>>" + this.configUrl);
        // The hash keys the storage directory, so each config URL gets its own versions and the
        // same URL maps to the same directory across launches.
        String configMd5 = MD5Util.getMD5Str(packName + ":" + this.configUrl);
        log("waepack: configUrl md5: " + configMd5);

        if(debug_root_path == null) {
            File rootFilePath = context.getDir(context.getPackageName(), Context.MODE_PRIVATE);
            if ( WaeSettings.s().getHomeType() == WaeSettings.TVA_HOME_TYPE.INTERNAL){
                targetPath = rootFilePath.getAbsolutePath() + "/assets/tva_" + configMd5;
            }else {
                targetPath = WaeSettings.s().getTVAHOME(context) + "/tva_" + configMd5.substring(0, 8);

                File tvaHome = new File(targetPath);
                if (!tvaHome.isDirectory()) {
                    tvaHome.mkdirs();
                }
            }
            rootPath = targetPath;
        }else{
            // The debug root path set through setDebugRootPath replaces the normal location.
            rootPath = debug_root_path + "/" +configMd5.substring(0, 5);
        }
        log("waepack: rootpath >>>" + rootPath);

        File rootDirectory = new File(rootPath);
        if (!rootDirectory.exists()) {
            rootDirectory.mkdirs();
        }

        currentVersionPath = rootPath + "/version";
        appNamePath = rootPath + "/name";
        updateConfigPath = rootPath + "/update_config.xml";
        updatePackagePath = rootPath + "/wae_update.zip";
        try {
            // Whitespace is stripped, so a file holding "12\n" yields "12"; a missing file leaves
            // currentVersion at "".
            currentVersion = IOUtils.toString(new FileInputStream(currentVersionPath)).replaceAll("\\s+","");
            if (!"".equals(currentVersion)) {
                // A version whose directory is gone is treated as nothing installed, which makes
                // the next update install a fresh copy.
                if (!new File(rootPath + "/" + currentVersion).exists()) {
                    currentVersion = "";
                }
            }
        } catch (IOException e) {
        }
        try {
            log("oepn for appName" + appNamePath);
            appName = IOUtils.toString(new FileInputStream(appNamePath)).replaceAll("\\s+","");
            log("appName" + appName);
        } catch (IOException e) {
        }
        log("package version is: " + currentVersion);
    }

    /**
     * Fetches the config to updateConfigPath with a timestamp query that forces a fresh copy. It
     * tries the fallback URL only when the primary fails and a fallback exists, then parses the
     * result into updateVersion, updateUrl and appName.
     */
    public boolean downloadConfig(){
        if (!downloadFileTo(configUrl + "?nocache=" + System.currentTimeMillis(), updateConfigPath)) {
            log("downloadFileTo , error for " + configUrl);
            if (localConfigUrl == null) {
                return false;
            }
            if (!downloadFileTo(localConfigUrl + "?nocache=" + System.currentTimeMillis(), updateConfigPath)) {
                return false;
            }
        }
        if (!loadConfig(updateConfigPath)){
            return false;
        }

        log("download config sucess!");
        return true;
    }

    /**
     * Extracts every entry of the zip file under targetPath. Entries are listed through a
     * ZipInputStream, but their bytes are read through ZipFile. An entry resolving outside
     * targetPath aborts with false and leaves the files already written in place.
     */
    private boolean UnZipFileTo(String zipPath, String targetPath){
        log(zipPath + " UnZipFileTo " + targetPath);
        File file = new File(targetPath);
        if (!file.exists()){
            log("mkdirs " + targetPath);
            file.mkdirs();
            log("mkdirs " + targetPath);
        }

        File zipFileObject = new File(zipPath);
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(zipPath);
            ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFileObject));
            ZipEntry zipEntry = null;
            while ((zipEntry = zipInputStream.getNextEntry()) != null){
                String filename = zipEntry.getName();
                String fullFilePath = targetPath + "/" + filename;
                // Rejects entries such as "../x" whose canonical path lies outside the target
                // directory.
                if (!isInsideDirectory(file, new File(fullFilePath))){
                    throw new IOException("zip entry outside target directory: " + filename);
                }
                if (zipEntry.isDirectory()){
                    log("mkdir - " + filename);
                    File directory = new File(fullFilePath);
                    if (!directory.exists()){
                        directory.mkdirs();
                    }
                    continue;
                }
                // Parent directories are created from the part before the last "/", since a zip
                // need not list directory entries before the files inside them.
                int index = fullFilePath.lastIndexOf("/");
                String realDir = fullFilePath.substring(0, index);
                File realFile = new File(realDir);
                if (!realFile.exists()){
                    realFile.mkdirs();
                }

                File targetFile = new File(fullFilePath);
                if (!targetFile.exists()){
                    targetFile.createNewFile();
                }

                FileOutputStream fileOutputStream = new FileOutputStream(targetFile);
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                BufferedInputStream bufferedInputStream = new BufferedInputStream(zipFile.getInputStream(zipEntry));
                int b;
                byte[] buffer = new byte[1024 * 10];
                while ((b = bufferedInputStream.read(buffer)) != -1){
                    bufferedOutputStream.write(buffer, 0, b);
                    if (unzip_sleep_ms > 0){
                        try {
                            Thread.sleep(unzip_sleep_ms);
                        } catch (InterruptedException e) {
                        }
                    }
                }
                bufferedOutputStream.close();
                fileOutputStream.close();
            }
            zipFile.close();
            return true;
        } catch (FileNotFoundException e1) {
            log("WaePackage FileNotFoundException>>>>>>>>>>>>>>" + e1.getLocalizedMessage());
            return false;
        }catch (IOException e2){
            log("WaePackage IOException " + e2.getLocalizedMessage());
            return false;
        }
    }
    /**
     * Stream variant used for bundled packages: it reads entry bytes straight from the
     * ZipInputStream, closes each entry before moving on and closes the wrapped stream on success.
     * It applies the same containment check and throttling.
     */
    private boolean UnZipFileTo(InputStream is, String targetPath){
        log("UnZipFileTo " + targetPath + " from inputstream");
        File file = new File(targetPath);
        if (!file.exists()){
            log("UnZipFileTo mkdirs : " + targetPath);
            file.mkdirs();
            log("UnZipFileTo mkdirs : " + targetPath);
        }

        try {
            ZipInputStream zipInputStream = new ZipInputStream(is);
            ZipEntry zipEntry = null;
            while ((zipEntry = zipInputStream.getNextEntry()) != null){
                String filename = zipEntry.getName();
                String fullFilePath = targetPath + "/" + filename;
                if (!isInsideDirectory(file, new File(fullFilePath))){
                    throw new IOException("zip entry outside target directory: " + filename);
                }
                if (zipEntry.isDirectory()){
                    log("mkdir - " + filename);
                    File directory = new File(fullFilePath);
                    if (!directory.exists()){
                        directory.mkdirs();
                    }
                }else {
                    int index = fullFilePath.lastIndexOf("/");
                    String realDir = fullFilePath.substring(0, index);
                    File realFile = new File(realDir);
                    if (!realFile.exists()) {
                        realFile.mkdirs();
                    }

                    File targetFile = new File(fullFilePath);
                    if (!targetFile.exists()) {
                        targetFile.createNewFile();
                    }

                    FileOutputStream fileOutputStream = new FileOutputStream(targetFile);
                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                    int b;
                    byte[] buffer = new byte[1024 * 10];
                    while ((b = zipInputStream.read(buffer)) != -1) {
                        bufferedOutputStream.write(buffer, 0, b);
                        if (unzip_sleep_ms > 0){
                            try {
                                Thread.sleep(unzip_sleep_ms);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                    bufferedOutputStream.close();
                    fileOutputStream.close();
                }
                zipInputStream.closeEntry();
            }
            zipInputStream.close();
            return true;
        } catch (FileNotFoundException e1) {
            log("WaePackage FileNotFoundException>>>>>>>>>>>>>>" + e1.getLocalizedMessage());
            return false;
        }catch (IOException e2){
            log("WaePackage IOException" + e2.getLocalizedMessage());
            return false;
        }
    }
    /**
     * Compares canonical paths with a separator appended to the base, so "/data/app10/x" is not
     * counted as inside "/data/app1"; the base itself also counts as inside.
     */
    private static boolean isInsideDirectory(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }
    /**
     * Set by downloadPackage to turn on progress tracking in downloadFileTo.
     */
    private boolean mark = false;
    /**
     * Downloads the zip at updateUrl to updatePackagePath and unzips it into
     * rootPath/updateVersion. The zip file is deleted whether this succeeds or fails. Version and
     * URL are checked only when the installed version differs from the config's, and doUpdating
     * has already returned before reaching here when they match.
     */
    public boolean downloadPackage(){
        if (currentVersion.equals("") || !currentVersion.equals(updateVersion)){
            if (updateVersion.equals("")) {
                log("update version is empty!");
                return false;
            }
            if (updateUrl.equals("")) {
                log("update url is empty!");
                return false;
            }
        }
        File file = new File(updatePackagePath);
        if (file.exists()){
            file.delete();
        }
        mark = true;

        if (!downloadFileTo(updateUrl + "?nocache=" + System.currentTimeMillis(), updatePackagePath)){
            log("download file failed: " + updateUrl);
            if (file.exists()){
                file.delete();
            }
            return false;
        }
        if (!UnZipFileTo(updatePackagePath, rootPath + "/" + updateVersion)){
            log("unzip file failed: " + updateUrl);
            if (file.exists()){
                file.delete();
            }
            return false;
        }
        if (file.exists()){
            file.delete();
        }
        return true;
    }
    /**
     * Deletes every subdirectory of rootPath except those named currentVersion and updateVersion;
     * plain files such as version, name and update_config.xml stay. With current "3", update "4"
     * and directories 2, 3 and 4, only 2 is removed.
     */
    void deleteUselessRes(){
        File rootDirectory = new File(rootPath);
        File[] directories = rootDirectory.listFiles();
        if (directories == null){
            log(" deleteUselessRes listFiles is null ");
            return;
        }else{
            log(" deleteUselessRes ");

        }
        for (File file : directories){
            if (file.isDirectory()){
                if (!file.getName().equals(currentVersion) &&
                    !file.getName().equals(updateVersion)){
                    try {
                        FileUtils.deleteDirectory(file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    /**
     * Must be called before constructing an instance, since the constructor reads debug_root_path
     * to choose rootPath.
     */
    public static void setDebugRootPath(String new_path){
        debug_root_path = new_path;
    }
    public static String debug_root_path = null;

    public void setOnLoadUrlFinish(WaePackage.onloadurlfinish finish){
        this.monloadurlfinish = finish;
    }
    public boolean updateByLocal(){
        String assetPath;
        try {
            URI uri = new URI(this.configUrl);
            if (useHostPortOnAssetPath){
                int port = uri.getPort();
                if (port <= 0){
                    this.configUrl.indexOf("https://");
                }
                assetPath = "apps" + uri.getPath();

            }else {
                String new_path = uri.getPath();
                if (new_path.startsWith("/")) {
                    assetPath = "apps" + new_path;
                } else {
                    assetPath = "apps/" + new_path;
                }
            }
        } catch (URISyntaxException e) {
            log("e>>>>>>>>>: " + e.getLocalizedMessage());
            return false;
        }
        log("local zip file name in assert : " + assetPath + " for " + this.configUrl);

        String dataPath = null;
        try {
            InputStream is = context.getResources().getAssets().open(assetPath);
            log("open local zip conifg name in assert : " + assetPath + " get " + is );
            if (is == null){
                return false;
            }
            boolean is_load = loadConfig(is, "file:///" + assetPath);
            log("load local config " + assetPath + " get result: " + is_load);
            if (!is_load){
                return false;
            }
            dataPath = updateUrl.substring("file:///".length());

            log("local config file name in assert : version: " + updateVersion  + " current: " +currentVersion + " ,data " + dataPath);
        } catch (IOException e) {
            log("IOException >>>>>>>>>: " + e.getLocalizedMessage());
            return false;
        }

        // Versions must parse as integers: bundled "5" against installed "7" returns false and
        // leaves the network path to run; a non-numeric version also returns false.
        if (currentVersion != null && !currentVersion.equals("")){

            try{
                int update = Integer.parseInt(updateVersion);
                int current = Integer.parseInt(currentVersion);
                if (update <= current){
                    log("update version is same or smaller " + update + "/" +current);
                    return false;
                }
            }catch (NumberFormatException e){
                log("update version or current version is not number " );
                return false;
            }

        }

        try {
            InputStream is = context.getResources().getAssets().open(dataPath);
            if (is == null){
                log("open local zip file failed " + dataPath);
                return false;
            }
            // DESTDIR is set before unzipping, so other code sees the new directory even when
            // extraction then fails.
            WaeApplication.DESTDIR = rootPath + "/" + updateVersion;
            log("updateByLocal    WaeApplication.DESTDIR: "+WaeApplication.DESTDIR);
            if (!this.UnZipFileTo(is, WaeApplication.DESTDIR)) {
                return false;
            }
            try {
                // A failed version write is only logged and the method still returns true, so the
                // next launch reads the old version file.
                FileUtils.write(new File(currentVersionPath), updateVersion);
                currentVersion = updateVersion;
            } catch (IOException e) {
                log("e>>>>>>>>>: " + e.getLocalizedMessage());
            }
            return  true;

        } catch (IOException e) {
            log("e>>>>>>>>>: " + e.getLocalizedMessage());
        }

        return false;
    }
    /**
     * Runs doUpdating while the config URL is listed in urlPak, which lets isDownloading report
     * the update in progress.
     */
    public int update_pkg(){
        lastUpdateTime = System.currentTimeMillis();
        log(" updating ..." + this.configUrl);

        urlPak.put(this.configUrl,"");

        int result = doUpdating();
        urlPak.remove(this.configUrl);
        log(" remove config in update() for " + this.configUrl);

        return result;
    }

    public boolean isUpdateHasCanceled() {
        return updateHasCanceled;
    }

    public void setUpdateHasCanceled(boolean updateHasCanceled) {
        this.updateHasCanceled = updateHasCanceled;
    }

    /**
     * Returns true at once when nothing is installed. Otherwise it downloads and parses the
     * config, which overwrites updateVersion, updateUrl, appName and update_config.xml, and
     * returns true only for a different, non-empty version with a non-empty URL.
     */
    public boolean needUpdate(){

        if (currentVersion != null && !currentVersion.equals("")) {
            if (downloadConfig()){
                if (updateVersion.equals("")) {
                    return false;
                }
                if (updateVersion.equals(currentVersion)){
                    return false;
                }
                if (updateUrl.equals("")) {
                    return false;
                }
                return true;

            }else {
                return false;
            }

        }
        return true;
    }
    // 0 - local ; 1 - same version; 2 - network
    public int doUpdating(){
        // Tries, in order: the bundled package; the "local_cache_only" shortcut; the remote
        // config; then the version checks and the package download. It then prunes other version
        // directories and records the new version and name.
        errorMessage = null;

        log("wae pak update ...");
        if (updateByLocal()){
            isUpdateByLocal = true;
            return UPDATE_LOCAL;
        }
        // A config URL containing "local_cache_only" never touches the network and reports
        // UPDATE_LOCAL, keeping whatever is already stored.
        if (configUrl.contains("local_cache_only")){
            return UPDATE_LOCAL;
        }

        lastUpdateTime = System.currentTimeMillis();

        log("wae pak download config  ...");
        if (!downloadConfig()){
            log(" false == downloadConfig()");
            errorMessage = "Fail to download config";
            return UPDATE_FAIL;
        }
        lastUpdateTime = System.currentTimeMillis();

        log("update version is "+ updateVersion + " : "+ currentVersion);
        if (updateVersion.equals("")) {
            log("update version is empty!");
            errorMessage = "Config Error, update version is empty!";
            return UPDATE_FAIL;
        }
        if (updateVersion.equals(currentVersion)){
            log("update version is same!");
            return UPDATE_SAME;
        }
        try {
            // Numeric versions are compared as numbers: update "9" against current "10" gives
            // UPDATE_SAME. If either is non-numeric, including an empty current version, the
            // exception is ignored and the download proceeds.
            if (Long.parseLong(updateVersion) <= Long.parseLong(currentVersion)) {
                log("update version is smaller!");
                return UPDATE_SAME;
            }
        }catch(Exception e){
        }
        if (updateUrl.equals("")) {
            log("update url is empty!");
            errorMessage = "Config Error, update url is empty!";
            return UPDATE_FAIL;
        }
        lastUpdateTime = System.currentTimeMillis();

        if (!downloadPackage()){
            errorMessage = "Config Error, download package error!";
            return UPDATE_FAIL;
        }

        // Pruning runs before currentVersion changes, so both the old and the new version
        // directories survive it.
        deleteUselessRes();

        try {
            // The version file is rewritten only after the package is unzipped, so an interrupted
            // download leaves it pointing at an intact directory.
            FileUtils.write(new File(currentVersionPath), updateVersion);
            currentVersion = updateVersion;
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            FileUtils.write(new File(appNamePath), appName);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return UPDATE_NETWORK;
    }
    /**
     * Directory of the installed version, or "" when none is installed.
     */
    public String getCurrentPath(){
        if (currentVersion.equals("")){
            return "";
        }
        return rootPath + "/" + currentVersion;
    }
    static public void setDownloadFailRunnable(Runnable run){

        WaePackage.downloadFailRunnable = run;
    }
    static public void setDownloadFailRunnableFast(Runnable run){

        WaePackage.downloadFailRunnableFast = run;
    }
    static public void setInitFailRunnable(Runnable run){
        WaePackage.initFailRunnable = run;
    }

    /**
     * Milliseconds since the last recorded activity; the first call with no activity yet starts
     * the clock and returns 0.
     */
    static public int getUpdateTime(){
        if (lastUpdateTime == 0){
            lastUpdateTime = System.currentTimeMillis();
            return 0;
        }
        return (int)(System.currentTimeMillis() - lastUpdateTime);
    }
    /**
     * Same computation as getUpdateTime.
     */
    static public int getIdleTime(){
        if (lastUpdateTime == 0){
            lastUpdateTime = System.currentTimeMillis();
            return 0;
        }
        return (int)(System.currentTimeMillis() - lastUpdateTime);
    }

    /**
     * Replaces any earlier progress dialog and routes download progress to it through uiHandler.
     * It then runs update_pkg on a new thread with up to UPDATE_MAX_TRIES retries 15 seconds
     * apart. The fail runnables and onFinishCallBack are posted when it ends.
     */
    public void updateWithProgress(final Context context, final Handler uiHandler, final Runnable onFinishCallBack) {
        log("updateWithProgress ... ");

        this.setUpdateHasCanceled(false);

        lastUpdateTime = System.currentTimeMillis();
        if (mpDialog != null){
            log("found old dialog ....");

            try {
                if (mpDialog != null) {
                    mpDialog.Dismiss();
                }
            }catch(Exception e){
                log("dialog dismiss error! : " + e.getLocalizedMessage());
            }
            mpDialog = null;
        }
        final CircleProgressDialog cpdialog = new CircleProgressDialog(context);
        mpDialog = cpdialog;
        cpdialog.setProgress(0);
        if (updateKeyListener!= null){
            cpdialog.setKeyListener(updateKeyListener);
        }

        final WaePackage self = this;

        this.setOnFileSzieLisener(new FileSizeListener() {
            @Override
            public void onSizeRateChanged(final int rate) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A rate of 99 shows as 90, matching the 1.1 scaling of update_rate.
                        cpdialog.setProgress((int) ((double) rate / 1.1));
                    }
                });
            }
        });
        if (!WaeSettings.s().hideTvaUpdateProgress) {
            cpdialog.Show();
        }
        lastUpdateTime = System.currentTimeMillis();
        // Marks this instance as the active one, so a retry loop started earlier by another
        // instance gives up.
        currentUpdateing = self;

        new Thread(new Runnable() {
            @Override
            public void run() {

                int tries = 0;
                int update_res = 0;

                // Unzip throttling is off during a foreground update and restored when the worker
                // finishes.
                int savedUnzipSleepMs = unzip_sleep_ms;
                unzip_sleep_ms = 0;

                update_res = self.update_pkg();

                // Retries only on UPDATE_FAIL and stops after a 404, since a missing file will not
                // appear by retrying.
                while ( !skip_update_retry_since_404 && update_res == UPDATE_FAIL ){
                    if (tries >= UPDATE_MAX_TRIES){
                        break;
                    }
                    tries ++;
                    // A loopback config URL is not retried; the fail runnable is posted at once.
                    if (configUrl.contains("127.0.0.1")){
                        log("WaePackage don't retry by url is 127.0.0.1 !");
                        if (uiHandler != null && downloadFailRunnable != null) {
                            uiHandler.post(downloadFailRunnable);
                        }
                        break;
                    }
                    final int tryNumber = tries;
                    log("WaePackage update_pkg:  " + update_res + " downloadFailRunnableFast: " + downloadFailRunnableFast);

                    if (update_res == UPDATE_FAIL && downloadFailRunnableFast != null){
                        log("WaePackage waepackage download file failed and run downloadFailRunnableFast ");
                        downloadFailRunnableFast.run();
                    }
                    try {
                        // Ten retries add at least 150 seconds of waiting on top of the download
                        // time.
                        Thread.sleep(15000);
                    } catch (InterruptedException e) {
                    }

                    if (currentUpdateing != self){
                        log("wae_pak " + downloadFailMsg1);
                        break;
                    }
                    // The toast appears from the third retry on, so early transient failures stay
                    // silent.
                    if (tries > 2) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                MyToast.makeText(context, downloadFailMsg2 + " [ " + tryNumber + " ]", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    update_res = self.update_pkg();
                }

                skip_update_retry_since_404 = false;

                unzip_sleep_ms = savedUnzipSleepMs;
                log("update res: " + (update_res!=UPDATE_FAIL?"sucess":"failed"));

                // The dialog is dismissed only if it still belongs to this call; a newer
                // updateWithProgress has already dismissed and replaced it otherwise.
                if (cpdialog.isShowing() && mpDialog == cpdialog) {
                    log("cancel dialog!!!!");
                    try {
                        cpdialog.Dismiss();
                    }catch(Exception e){
                        log("process dialog dismiss error: " + e.getLocalizedMessage());
                    }
                    mpDialog = null;
                }else{
                    log("dialog has canceled, so skip toast and reload!");
                }
                // On failure the init runnable handles the case with nothing installed and the
                // download runnable the rest. currentUpdateing stays set on failure and is cleared
                // only on success.
                if (UPDATE_FAIL == update_res) {
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if ("".equals(currentVersion) && initFailRunnable != null) {
                                    initFailRunnable.run();
                                } else if (downloadFailRunnable != null) {
                                    log("WaePackage  waepackage download file , in TvLauncher ");
                                    downloadFailRunnable.run();
                                }
                            }
                        });
                    }
                }else{
                    currentUpdateing = null;
                }
                log("call callback! " + uiHandler + " : " + onFinishCallBack);
                // The finish callback is posted in every outcome, after any failure runnable, so
                // the page reloads with whatever version is present.
                if (uiHandler != null && onFinishCallBack != null) {
                    log("try call callback to reload page!");
                    uiHandler.post(onFinishCallBack);
                }

            }
        }).start();
    }
    /**
     * Runs update_pkg on WaeApplication's executor without a dialog, so unzipping keeps its
     * per-chunk pause. It retries every 30 seconds while the result is UPDATE_DOWNCONFIG_FAIL and
     * posts the callback only for a network install. An exception from execute is ignored.
     */
    public void updateOnBg(final Handler mUIHandler, final Runnable onFinishCallBack){
        final WaePackage self = this;
        Runnable run = new Runnable() {
            @Override
            public void run() {
                log("updateOnBg , start updating ... ");

                int retval = self.update_pkg();
                log("updateOnBg , start update return " + retval);
                while (retval == UPDATE_DOWNCONFIG_FAIL) {
                    log("updateOnBg , downbload config error, wait 30 second and then retry  ");

                    try {
                        Thread.sleep(30 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    retval = self.update_pkg();
                }
                if (retval == UPDATE_FAIL) {
                    return;
                }
                //only a network update triggers the callback
                if (retval == UPDATE_NETWORK && onFinishCallBack != null && mUIHandler != null) {
                    mUIHandler.post(onFinishCallBack);
                }
            }
        };
        try {
            WaeApplication.execute(run);
        }catch(Exception e){}

    }
    /**
     * Writes to logcat under the tag "WaePackage", and only when console output is enabled in
     * WaeSettings.
     */
    public static void log(String msg){
        if (!WaeSettings.isOutputConsoleMessage) {
            return;
        }
        Log.d("WaePackage",msg);
    }
}
