/*
 * Manages one locally installed applet package, chosen by appname. Under getPath it keeps a
 * version file with the installed number, one directory per unpacked version, and update.bin as
 * download scratch. updateFromServer reads a JSON manifest and, when the offered version is newer,
 * calls update. update downloads with up to three tries, extracts the zip into the new version's
 * directory, records the version, tells the page and removes other version directories.
 * updateFromLocal unpacks a bundled asset as version 1. Outcomes reach the page through
 * MessageManager.sendMessage events addressed to this object's id.
 */
package com.prisavo.wae.jsobject.WAE;

import android.content.Context;

import com.prisavo.tools.MD5Util;
import com.prisavo.wae.WaeApplication;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeSingletonJsObject;
import com.prisavo.wae.jsobject.Net.HttpClient2;
import com.prisavo.wae.pak.WaePackage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TvaApplet extends WaeSingletonJsObject {

	String appname = "";
	/**
	 * Cached installed version; 0 means the version file has not been read yet, so getVersion
	 * reads it.
	 */
	int version = 0;

	@Override
	protected void init() {
	}
	
	public void load(String name){
		this.setAppName(name);
	}
	
	/**
	 * Installed means a non-empty path and a positive version. getVersion returns -1 when the
	 * version file is absent or unreadable.
	 */
	public boolean hasInstalled(){
		String localpath = this.getPath();
		if (localpath != null && localpath != ""&& this.getVersion()>0) {
			return true;
		}else{
			return false;
		}
	}

    public void setAppName(String name) {
        this.appname = name;
        // Versions belong to one app, so the cache is cleared to force getVersion to read the new
        // app's version file.
        this.version = 0; // read again for this app
    }
    
    public String getAppname() {
        return this.appname;
    }

	public String getPath() {
		if(this.appname == null)
			return "";
		// A debug root, when set, replaces the whole computed location with
		// debug_root_path/appname.
		if(WaePackage.debug_root_path == null){
			File f = this.view.activity.getDir(this.view.activity.getPackageName(), Context.MODE_PRIVATE);

			String basepath = "00000000";
			String baseurl = WaePackage.lastUrl;
			if(baseurl != null){
				// The first eight hex digits of the MD5 of WaePackage.lastUrl give each distinct
				// last URL its own subtree; the fixed fallback is used when no URL is known.
				basepath = MD5Util.getMD5Str(baseurl).substring(0, 8); // md5 : 8
			}
			
			log("getPath use base url " + basepath + " : " + baseurl);
			
			String directory = "";
			// INTERNAL keeps packages under the app's private directory. Otherwise they go under
			// getTVAHOME's tva<basepath> directory, which is created on demand.
			if(WaeSettings.s().getHomeType() == WaeSettings.TVA_HOME_TYPE.INTERNAL){
				directory = f.getAbsolutePath() + "/assets/" + basepath + "/";
			}else{
			    directory = WaeSettings.s().getTVAHOME(this.view.activity) + "/tva" + basepath + "/";

	            File d = new File(directory);
	            if (!d.isDirectory()) {
	                d.mkdirs();
	            }
			}

			return directory + "/" + this.appname;
		}else{
			return WaePackage.debug_root_path + "/" + this.appname;
		}
	}

    public int getVersion() {
    	
        // Only a positive version is cached. A missing, empty or unparsable file returns -1 each
        // time and is reread on the next call.
        if(this.version > 0){
        	return this.version;
        }
        String vpath = this.getPath() + "/version";

        log("getVersion: from file:" + vpath);
        String vcontent = com.prisavo.wae.jsobject.DATA.File.readAll(vpath);
        log("getVersion: " + vcontent);
        if (vcontent != null ) {
            if(vcontent.isEmpty()){
                return -1;
            }
            try {
            	// Trimming lets a file holding "3" followed by a newline parse as 3.
            	this.version = Integer.parseInt(vcontent.trim());
            	return this.version;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return -1;
            }
        }
        return -1;
    }

    public void updateVersion(int version) {
        // Writes the file before updating the cache, so later instances that read from disk see
        // the same number.
        com.prisavo.wae.jsobject.DATA.File.writeAll(this.getPath() + "/version", Integer.toString(version));
        this.version = version;
    }

    public void cleanCurrent(){
    	// Only the version file is removed. The version directories stay on disk, but getVersion
    	// now returns -1, so hasInstalled reports false.
    	com.prisavo.wae.jsobject.DATA.File.remove(this.getPath() + "/version");
    	this.version = 0;
    }

    public String getLocalURL(String url) {
        log("getLocalURL req: " + url);
        // Any ".." is refused, so the path cannot climb out of the version directory.
        if (url.indexOf("..") >= 0) {
            return "";
        }
        // For appname demo, version 3 and url index.html, this gives getPath()/3/index.html. A
        // file: URL is returned only when that is a regular file; otherwise the result is "".
        String vpath = this.getPath() + "/" + this.getVersion() + "/" + url;
        File ff = new File(vpath);
        if (ff.isFile()) {
            log("getLocalURL get: " + vpath);
            return "file://" + vpath;
        }else{
            log("getLocalURL local file is not file: " + vpath);
        }
        return "";
    }
    
	/**
	 * Downloads on the calling thread and reports through events on this object. Success sends
	 * Downloaded with code 0. A non-200 response sends Failure with that status code, a null body
	 * stream sends Failure with -1, and an I/O exception sends Failure with -2 plus the message.
	 * The boolean result mirrors these cases.
	 */
	public boolean downloadToBySync(final String downloadUrl, String localfile){
		int responseCode = 0;
        log("Downloading " + downloadUrl + " into " + localfile);
        String error_msg = null;
        
        File f = new File(localfile);
        // Any earlier file at the target is deleted before connecting, and missing parent
        // directories are created.
        if(f.exists()){
            f.delete();
        }
        
        File f_dir = f.getParentFile();
        if(f_dir != null && ! f_dir.exists()){
        	f_dir.mkdirs();
        }

        try {
            File file = new File(localfile);

            // 打开指定URL的远程对象的连接
            URL url = new URL(downloadUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            // 设置超时间为30秒
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);
            // 设置请求的方法为GET
            conn.setRequestMethod("GET");
            conn.setInstanceFollowRedirects(true);
            conn.setUseCaches(false);
            // 执行连接
            responseCode = conn.getResponseCode();
            log("Downloading " + downloadUrl + " responseCode: " + responseCode);
            // A 301 or 302 is followed by calling this method again with the Location header.
            // HttpURLConnection's own redirect following does not switch protocols, for example
            // from http to https.
            if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
                // 从头中取出转向的地址
                String location = conn.getHeaderField("Location");
                URL turl = new URL(location);
                String urlRedirected = turl.toString();
                return downloadToBySync(urlRedirected, localfile);
            }
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inStream = conn.getInputStream();
                if (inStream == null) {
                    responseCode = -1;
                    MessageManager.sendMessage(this.view, this.objectId, "Failure", downloadUrl, responseCode, localfile);
                    return false;
                }

                FileOutputStream outStream = new FileOutputStream(file);

                try {
                    IOUtils.copy(inStream, outStream);
                    inStream.close();
                    outStream.close();
                    MessageManager.sendMessage(this.view, this.objectId, "Downloaded", downloadUrl, 0, localfile);
                } finally {
                    inStream.close();
                }
                return true;
            }
            MessageManager.sendMessage(this.view, this.objectId, "Failure", downloadUrl, responseCode, localfile);
            log("Download failed , responseCode is " + responseCode);
            return false;
        } catch (FileNotFoundException e) {
            error_msg = e.getLocalizedMessage();
        } catch (IOException e) {
            error_msg = e.getLocalizedMessage();
        }

        log("Download failed , error_msg is " + error_msg);
        MessageManager.sendMessage(this.view, this.objectId, "Failure", downloadUrl, -2, localfile, error_msg);

        return false;

	}
	

	/**
	 * Both paths are made canonical, which resolves ".." and symbolic links. The entry must equal
	 * the base or lie under base plus a separator, so "/a/b2" is not taken as inside "/a/b". An
	 * entry such as "../x" throws, and the caller's IOException handler ends the extraction.
	 */
	private static void checkEntryPath(String base, String name) throws IOException {
		File baseDir = new File(base).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		if (!target.equals(baseDir) && !target.getPath().startsWith(baseDir.getPath() + File.separator)) {
			throw new IOException("Zip entry is outside of the target dir: " + name);
		}
	}

	/**
	 * Deletes every directory under getPath except the ones named after the old and new versions.
	 * The version file and update.bin are plain files, so they are kept. With old 3 and new 4, a
	 * directory named 2 is removed.
	 */
	void deleteUselessRes(int oldVersion, int newVersion){
        String path = this.getPath();
        File directory = new File(path); 

        File files[] = directory.listFiles();

        if(files == null){
        	log(" deleteUselessRes listFiles is null ");
        	return;
        }
        log(" deleteUselessRes ");

		for (File f : files) {
            if (f.isDirectory() && !f.getName().equals("" + oldVersion) && !f.getName().equals("" + newVersion)) {
            	try{
            		log("deleteUselessRes  " + f.getAbsolutePath());
            		FileUtils.deleteDirectory(f);
            	}catch (IOException e) {
            		log("deleteUselessRes  " + f.getAbsolutePath() + " meet :" + e.getLocalizedMessage());
				}
            }
		}
	}
	public void update(final String downloadUrl, final int newversion) {
    
        // Both paths are fixed on the calling thread, before the background task starts.
        final String localto = this.getPath() + "/" + newversion;
        final String localfile = this.getPath() + "/update.bin";

        log("update from " + localfile + " for " + newversion);
        
		WaeApplication.execute(new Runnable() {
			@Override
			public void run() {
        
		        // Read before anything changes, so cleanup can keep the version that was installed
		        // (-1 when none).
		        int oldVersion = TvaApplet.this.getVersion();

		        TvaApplet.this.log("start updating , download " + downloadUrl);
		        // Makes up to three attempts. Each failed attempt has already sent its own Failure
		        // event, and after the third failure the task stops without extracting.
		        boolean downloaded = TvaApplet.this.downloadToBySync(downloadUrl, localfile);
		        if (!downloaded) {
		            TvaApplet.this.log("downloaded failed  1 : " + downloadUrl);
		            downloaded = TvaApplet.this.downloadToBySync(downloadUrl, localfile);
		        }
		        if (!downloaded) {
		            TvaApplet.this.log("downloaded failed  2 : " + downloadUrl);
		            downloaded = TvaApplet.this.downloadToBySync(downloadUrl, localfile);
		        }
		        if (!downloaded) {
		            TvaApplet.this.log("downloaded failed  3 : " + downloadUrl);
		            return;
		        }
		        TvaApplet.this.log("downloaded : " + localfile);

		        File f = new File(localto);
		        if (!f.exists()) {
		            f.mkdirs();
		            TvaApplet.this.log("mkdirs " + localto);
		        }
                
		        try {
		            ZipFile zipFile = new ZipFile(localfile);
		            InputStream in = new FileInputStream(localfile);
		            ZipInputStream zin = new ZipInputStream(in);

		            ZipEntry zipEntry = null;
		            // Entry names come from the ZipInputStream, while each file's bytes are read
		            // from the ZipFile by entry.
		            while (true) {
		                zipEntry = zin.getNextEntry();

		                if (zipEntry == null) {
		                    break;
		                }
		                String szName = zipEntry.getName();
		                String fullFileName = localto + "/" + szName;
		                // Checked before any directory or file is created for the entry.
		                checkEntryPath(localto, szName);

		                if (zipEntry.isDirectory()) {
		                    TvaApplet.this.log("mkdir - " + szName);
		                    f = new File(fullFileName);
		                    if (!f.exists()) {
		                        f.mkdirs();
		                    }
		                    continue;
		                } else {
		                    TvaApplet.this.log("extract - " + szName);
		                    // The parent directory is made here as well, because an archive may
		                    // list a file without a separate directory entry.
		                    String pathdir = fullFileName.substring(0, fullFileName.lastIndexOf("/"));
		                    File pathf = new File(pathdir);
		                    if (!pathf.exists()) {
		                        pathf.mkdirs();
		                    }
		                    File file = new File(fullFileName);
		                    if (!file.exists()) {
		                        file.createNewFile();
		                    }
		                    FileOutputStream fout = new FileOutputStream(file);
		                    BufferedOutputStream bufferedOut = new BufferedOutputStream(fout);
		                    BufferedInputStream bufferedIn = new BufferedInputStream(zipFile.getInputStream(zipEntry));

		                    byte[] buffer = new byte[10240];
		                    int len = bufferedIn.read(buffer);
		                    while (len != -1) {
		                        bufferedOut.write(buffer, 0, len);
		                        len = bufferedIn.read(buffer);
		                    }
		                    bufferedOut.close();
		                    fout.close();
		                }
		            }
		            zipFile.close();
                    
                    // Order matters: the version file is written only after every entry is
                    // extracted, so an extraction failure leaves the old version current. Other
                    // version directories are deleted only after the page has been told about the
                    // update.
                    f = new File(localfile);
                    f.delete();

                    TvaApplet.this.updateVersion(newversion);

		            MessageManager.sendMessage(TvaApplet.this.view, TvaApplet.this.objectId, "Update", downloadUrl, localto);

		            TvaApplet.this.log("TvApplet update over to " + localto);
                    
                    TvaApplet.this.log("try clean path deleteUselessRes after updating ");
                    TvaApplet.this.deleteUselessRes(oldVersion, newversion);
                    return;

		        } catch (FileNotFoundException e) {
		            TvaApplet.this.log("TvaApplet FileNotFoundException>>>>>>>>>>>>>>" + e.getLocalizedMessage());
		        } catch (IOException e) {
		            TvaApplet.this.log("TvaApplet IOException " + e.getLocalizedMessage());
		        }

		        // Reached only after an exception during extraction, which includes an entry
		        // rejected by checkEntryPath.
		        MessageManager.sendMessage(TvaApplet.this.view, TvaApplet.this.objectId, "UpdateFailed", downloadUrl, localto);

		        TvaApplet.this.log("TvApplet update failed to " + localto);
                
			}																
		});

	}

	/**
	 * Returns false only for a null or empty URL. Otherwise it returns true as soon as the check
	 * is queued, and the result arrives later as an event.
	 */
	public boolean updateFromServer(String url) {
		if (url == null || url.isEmpty()) {
			return false;
		}else{
		    WaeApplication.execute(new Runnable() {
                @Override
                public void run() {
                    int v = -1;
                    String downloadUrl = null;
                    int timeoutConnection = 20;
                    int timeoutSocket = 20;
                    String charset = "utf-8";
                    try {
                        String response = HttpClient2.httpget(url, timeoutConnection, timeoutSocket, charset);

                        TvaApplet.this.log("TvaApplet req " + url + " get " + response);

                        final JSONObject json = new JSONObject(response);

                        // The manifest is expected as {"content":[{"version":N,"url":"..."}]}, and
                        // only the first element is used.
                        final JSONArray content = json.getJSONArray("content");
                        JSONObject obj = content.getJSONObject(0);

                        v = obj.getInt("version");
                        downloadUrl = obj.getString("url");

                        TvaApplet.this.log("TvaApplet get version: " + v + " url: " + downloadUrl);

                        // Equal or older versions send CheckOK. With nothing installed, getVersion
                        // is -1, so any version of 0 or more proceeds to update.
                        if (v <= TvaApplet.this.getVersion()) {
                            TvaApplet.this.log("TvaApplet neednot update, get version: " + v + " current version: " + TvaApplet.this.getVersion());
                            MessageManager.sendMessage(TvaApplet.this.view, TvaApplet.this.objectId, "CheckOK", v);
                            return;
                        }

                        // update queues its own background task, so Updating is sent at once,
                        // before the download has finished.
                        TvaApplet.this.update(downloadUrl, v);

                        MessageManager.sendMessage(TvaApplet.this.view, TvaApplet.this.objectId, "Updating");
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    } catch (KeyManagementException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Reached after any network, TLS or JSON error, including a missing content,
                    // version or url field.
                    MessageManager.sendMessage(TvaApplet.this.view, TvaApplet.this.objectId, "CheckFailed");
                    
                }
		    });
		}
		return true;
	}
	
	/**
	 * Runs on the calling thread and sends no events. It extracts the bundled asset
	 * widgets/<appname>.tva into the directory for version 1. Any I/O error returns false and
	 * leaves the version file untouched; version 1 is recorded only after every entry has been
	 * written.
	 */
	public boolean updateFromLocal() {
		String widgetpath = "widgets/" + this.appname + ".tva";
        log("updateLocal , local file: " + widgetpath);
    
        final String localto = this.getPath() + "/1";

        try {
            InputStream in = this.view.activity.getResources().getAssets().open(widgetpath);
            ZipInputStream zin = new ZipInputStream(in);

            ZipEntry zipEntry = null;
            while (true) {
                zipEntry = zin.getNextEntry();

                if (zipEntry == null) {
                    break;
                }
                String szName = zipEntry.getName();
                String fullFileName = localto + "/" + szName;
                checkEntryPath(localto, szName);

                if (zipEntry.isDirectory()) {
                    log("mkdir - " + szName);
                    File f = new File(fullFileName);
                    if (!f.exists()) {
                        f.mkdirs();
                    }
                    continue;
                } else {
                    log("extract - " + szName);
                    String pathdir = fullFileName.substring(0, fullFileName.lastIndexOf("/"));
                    File pathf = new File(pathdir);
                    if (!pathf.exists()) {
                        pathf.mkdirs();
                    }
                    File file = new File(fullFileName);
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    FileOutputStream fout = new FileOutputStream(file);
                    BufferedOutputStream bufferedOut = new BufferedOutputStream(fout);
                    // Reads straight from the ZipInputStream, which returns -1 at the end of the
                    // current entry. That stops the copy loop at each entry boundary.
                    BufferedInputStream bufferedIn = new BufferedInputStream(zin);

                    byte[] buffer = new byte[10240];
                    int len = bufferedIn.read(buffer);
                    while (len != -1) {
                        bufferedOut.write(buffer, 0, len);
                        len = bufferedIn.read(buffer);
                    }
                    bufferedOut.close();
                    fout.close();
                }
            }
            in.close();
        } catch (IOException e) {
            log("TvaApplet IOException " + e.getLocalizedMessage());
            return false;
        }
        
        this.updateVersion(1);

        return true;
	}

}
