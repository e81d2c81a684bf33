/*
 * Downloads URLs to local files and reports each result to the script side as a "Success",
 * "Failure" or "Downloading" message. Each local name is the MD5 string of the URL, or of its
 * path, plus the extension of the last path segment. An existing file is reported at once without
 * a network call. Otherwise a DownloadeUtil is registered in the static manager map keyed by URL
 * and run on the application executor, and the worker removes it when finished. Status, speed,
 * rate and list queries read that map, and the key from setKey feeds new downloads, descryptCopy
 * and the decrypt server.
 */
package com.prisavo.wae.jsobject.Net;

import android.net.Uri;
import android.util.Log;

import com.talmefen.tools.MiniHttpServer;
import com.prisavo.tools.MD5Util;
import com.prisavo.tools.file.SystemStorageUtil;
import com.prisavo.tools.net.DownloadeUtil;
import com.prisavo.wae.WaeApplication;
import com.prisavo.wae.WaePersistentJsObject;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.jsobject.DATA.File;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public class Downloader extends WaePersistentJsObject {

    /**
     * Static, so all instances share it; it is created lazily by downloadTo, and an entry lives
     * only while its download runs, because the worker removes it after reporting. Query methods
     * answer -1, "-1::" or "" while it is still null.
     */
    public static HashMap<String, DownloadeUtil> manager;
    /**
     * Static; setDownloadPath changes it for every instance, and download, status and
     * startDecryptServer all read it.
     */
    public static String downloadPath = "/sdcard/tva/download";
    private static final String DOWNLOAD_FOLDER_NAME = "/sharedDownload";

    @Override
    protected void init() {
    }

    /**
     * Returns the target path at once, before any bytes arrive; completion is only signalled by
     * the message from downloadTo. A null or blank url sends "Failure" and returns "".
     */
    public String downloadToSharedInnerFlash(String url) {
        if (url == null || url.trim().length() <= 0) {
            MessageManager.sendMessage(view, objectId, "Failure", "", "");
            return "";
        }

        String sharedFolderPath = SystemStorageUtil.getSystemStorageUtil(
                view.activity).getRootFile()
                + DOWNLOAD_FOLDER_NAME;
        File.createDir(sharedFolderPath);

        // Hashing the whole URL gives one fixed file per URL, so a repeat request finds the
        // existing file and reports "Success" without downloading.
        String fileName = MD5Util.getMD5Str(url) + this.getSuffix(url);
        String storePath = sharedFolderPath + "/" + fileName;

        this.downloadTo(url, storePath);

        return storePath;
    }

    public String downloadToSdcard(String url) {
        if (url == null || url.trim().length() <= 0) {
            MessageManager.sendMessage(view, objectId, "Failure", "", "");
            return "";
        }

        String fileName = MD5Util.getMD5Str(url) + this.getSuffix(url);
        String storePath = "/sdcard/tva/" + "/" + fileName;

        this.downloadTo(url, storePath);

        return storePath;
    }

    private String getSuffix(String url) {
        // only the last path segment names the file
        String segment = Uri.parse(url).getLastPathSegment();
        int suffixPos = segment == null ? -1 : segment.lastIndexOf('.');
        if (suffixPos != -1)
            return segment.substring(suffixPos);

        return "";
    }

    /**
     * A regular file already at storePath is reported as "Success" and nothing is fetched; a URL
     * already in manager gets "Downloading" and no second task, even if storePath differs.
     */
    public void downloadTo(final String url, final String storePath) {
        if (manager == null) {
            manager = new HashMap<String, DownloadeUtil>();
        }
        log("download " + url);

        java.io.File file = new java.io.File(storePath);
        if (file.exists() && file.isFile()) {
            MessageManager.sendMessage(view, objectId, "Success", url, storePath);
            return;
        } else {
            // 正在下载
            if (manager.containsKey(url)) {
                MessageManager.sendMessage(view, objectId, "Downloading", url, storePath);
                return;
            }
        }

        WaeSettings.s();
        DownloadeUtil.isDebug = WaeSettings.isDebugMode;
        final DownloadeUtil downUtil = new DownloadeUtil(url, storePath);
        // Only a key set before this call reaches the new DownloadeUtil.
        if( this.encryptKey != null )
        	downUtil.setKey(this.encryptKey);
        // Registered before the task is queued, so a duplicate request arriving before the worker
        // starts already sees "Downloading".
        manager.put(url, downUtil);

        log("start download...");
        WaeApplication application = view.activity.application;

        application.execute(new Runnable() {
            @Override
            public void run() {

                log ("start download thread .... " );
                // Runs on an executor thread, so the message is sent from that thread; the entry
                // is removed only after the message.
                if(downUtil.start1())
                    MessageManager.sendMessage(view, objectId, "Success", url, storePath);
                else
                    MessageManager.sendMessage(view, objectId, "Failure", url, storePath);


                manager.remove(url);

            }
        });

    }

    /**
     * Drops only the tracking entry; the queued Runnable still holds its DownloadeUtil, so a
     * running download finishes and still sends its message.
     */
    public void clean(String url) {
        if (this.manager == null)
            return;

        if (this.manager.containsKey(url)) {
            this.manager.remove(url);
        }
    }

    /**
     * Rebuilds the same path that downloadToSharedInnerFlash uses, and marks that file for
     * deletion when the VM exits rather than deleting it now.
     */
    public void deleteCacheOnExit(String url) {
        String sharedFolderPath = SystemStorageUtil.getSystemStorageUtil(
                view.activity).getRootFile()
                + "/sharedDownload";
        String fileName = MD5Util.getMD5Str(url) + this.getSuffix(url);
        String filePath = sharedFolderPath + "/" + fileName;
        java.io.File deleteFile = new java.io.File(filePath);
        deleteFile.deleteOnExit();
    }

    /**
     * Every file in the shared folder is marked for deletion at VM exit except names starting with
     * "." and names starting with this URL's hashed file name.
     */
    public void cleanCacheExclude(String url) {
        String sharedFolderPath = SystemStorageUtil.getSystemStorageUtil(
                view.activity).getRootFile() + DOWNLOAD_FOLDER_NAME;
        String fileName = MD5Util.getMD5Str(url) + this.getSuffix(url);

        java.io.File sharedDownload = new java.io.File(sharedFolderPath);
        if (!sharedDownload.exists() || !sharedDownload.isDirectory())
            return;

        String[] files = sharedDownload.list();
        for (int i = 0; i < files.length; i++) {
            if (files[i].indexOf(".") == 0)
                continue;
            
            if (files[i].indexOf(fileName) == 0)
                continue;

            String filePath = sharedFolderPath + "/" + files[i];
            java.io.File delFile = new java.io.File(filePath);
            delFile.deleteOnExit();
        }
    }

    public double getDownloadSpeed(String url) {
        if (this.manager == null)
            return -1d;

        DownloadeUtil downUtil = this.manager.get(url);
        if (downUtil == null) {
            return -1d;
        }

        // Truncates to one decimal place: 12.37 becomes 123.7, is cast to 123, then divided back
        // to 12.3.
        double speed = (long) (downUtil.getDownloadSpeed() * 10);
        speed = speed / 10;
        return speed;
    }

    public double getDownloadRate(String url) {
        if (this.manager == null)
            return -1d;

        DownloadeUtil downUtil = this.manager.get(url);
        if (downUtil == null) {
            return -1d;
        }

        return downUtil.getDownloadRate();
    }

    /**
     * The 16-byte MD5 digest of the text given to setKey; it stays null until setKey succeeds.
     */
    byte[] encryptKey = null;

    /**
     * key must not be null; if digesting fails, the previous encryptKey is kept.
     */
    public void setKey(String key) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(key.getBytes("UTF-8"));
            encryptKey = md.digest();
        } catch (NoSuchAlgorithmException e) {
            Log.d("md5", "NoSuchAlgorithmException caught!");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * XORs each byte with the key, cycling through it; poskey keeps counting across 100 KiB reads,
     * so with a 16-byte key byte 16 of the file uses key[0] again even when it starts a new
     * buffer. Without a key this is a plain copy.
     */
    public void descryptCopy(String fromPath, String toPath) {
        try {
            FileInputStream fis = new FileInputStream(fromPath);
            FileOutputStream fos = new FileOutputStream(toPath);

            long poskey = 0;
            byte[] buf = new byte[100 * 1024];
            int read = fis.read(buf);
            while (read >= 0) {
                // 与密钥循环异或解密
                if (encryptKey != null && encryptKey.length > 0) {
                    for (int i = 0; i < read; i++) {
                        int pos = (int) (poskey % encryptKey.length);
                        buf[i] = (byte) (buf[i] ^ encryptKey[pos]);
                        poskey++;
                    }
                }
                fos.write(buf, 0, read);
                read = fis.read(buf);
            }

            fos.close();
            fis.close();

        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * One URL per line, each followed by "\n", for downloads still in the map; HashMap gives no
     * order.
     */
    public String getDownloadList() {
        if (manager == null) {
            return "";
        }

        String[] urls = manager.keySet().toArray(new String[0]);

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < urls.length; i++) {
            sb.append(urls[i]).append("\n");
        }

        return sb.toString();
    }

    public void setDownloadPath(String path) {
        downloadPath = path;
    }

    /**
     * Stores under downloadPath in a subfolder named by the first character of the hash, so files
     * spread over up to 16 folders; the path is returned before the download completes.
     */
    public String download(String url) {
        if (url == null || url.trim().length() <= 0) {
            MessageManager.sendMessage(view, objectId, "Failure", url, "url is invalid");
            return "";
        }

        java.io.File downpath = new java.io.File(downloadPath);
        if (!downpath.isDirectory()) {
            downpath.mkdirs();
        }

        String localPath = getLocalPath(url);
        java.io.File localdir = new java.io.File(downloadPath + "/" + localPath.substring(0, 1));
        if (!localdir.isDirectory()) {
            localdir.mkdirs();
        }

        String storePath = downloadPath + "/" + localPath;

        this.downloadTo(url, storePath);

        return storePath;
    }

    /**
     * Hashes only the URL's path, so the host and query string do not change the name; a tag
     * "ab12…" gives "a/b12…" plus the suffix. A malformed URL falls back to the flat hash of the
     * whole URL.
     */
    public String getLocalPath(String url) {
        String localPath;

        try {
            URL u = new URL(url);
            String tag = MD5Util.getMD5Str(u.getPath());
            localPath = tag.substring(0, 1) + "/" + tag.substring(1) + this.getSuffix(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();

            localPath = MD5Util.getMD5Str(url) + this.getSuffix(url);
        }

        return localPath;
    }

    /**
     * Answers "rate:speed:"; it is "100::" when the file exists, "-1::" before any download, and
     * "0::" for an untracked URL. Only paths built by download() are checked.
     */
    public String status(String url) {

        java.io.File dirFile = new java.io.File(downloadPath);
        String localPath = getLocalPath(url);
        java.io.File file = new java.io.File(dirFile, localPath);

        if (file.isFile()) {
            return "100::";
        } else {
            if (this.manager == null) {
                return "-1::";
            }
            DownloadeUtil downUtil = this.manager.get(url);
            if (downUtil == null) {
                return "0::";
            }

            return downUtil.getDownloadRate() + ":" + downUtil.getDownloadSpeed() + ":";
        }
    }

    /**
     * The server gets the current downloadPath and encryptKey at start time; the method returns
     * false whatever happens.
     */
    public boolean startDecryptServer(int port) {


        MiniHttpServer mini = new MiniHttpServer(port);
        mini.setRootPath(this.downloadPath);
        mini.setKey(this.encryptKey);
        mini.start();
        log("Downloader start download decrypt servr at port: " + port);

        return false;
    }
}
