/*
 * Downloads a zip package named in a url, unpacks it into a folder under the app's files
 * directory, and shows its index page in the host web view. load splits the url into the zip
 * address and the index path, and hashes the whole url into the folder name. It shows any copy
 * already unpacked, then starts a timer task that fetches the zip, writes it, calls readByZipFile
 * to unpack it, broadcasts progress and reloads the index. The fields zipFileName and
 * decompressDir are set by load and read by readByZipFile and getDir, so load must run first.
 */
package com.prisavo.wae.jsobject.Net;

import android.content.Intent;
import android.os.Environment;

import com.prisavo.wae.WaeSingletonJsObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ZipHtmlLoader extends WaeSingletonJsObject {
	
	String zipFileName;
	File decompressDir;
	
	@Override
	protected void init() {
		
	}
	
	/**
	 * Runs the fetch task; the task cancels it from inside once the zip on disk is current.
	 */
	Timer download_timer;

	/**
	 * 加载url指向的zip包,并解压,然后从解压的文件中加载index文件[注意，url 参数需要按照规定的样式传过来]
	 * 
	 * @param url zip包地址，后接index文件的相对路径
	 */
	public boolean load(final String url) {
		
		// The hash covers the full url, index path included, so the same zip opened with two
		// different index paths gets two separate folders.
		String urlHash = md5(url);
		final String zip_url = getBasePath(url);
		final String index_name = getIndex(url);
		zipFileName = getZipName(zip_url);
		decompressDir  = new File(view.activity.getFilesDir(),"/talmefen/ziphtml/"+urlHash);
		final File zip_file = new File(decompressDir.getAbsolutePath(), zipFileName);
		final File index_file = new File(decompressDir.getAbsolutePath(), index_name);
		
		// A copy unpacked by an earlier call is shown at once; the fetch below still runs and
		// reloads the page if the server's copy differs in length.
		if (zip_file.exists() && index_file.exists()) {
			view.activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					view.loadUrl("file://" + index_file.getAbsolutePath());
				}
			});
		}
		
		//循环下载文件
		download_timer = new Timer();
		// Runs at once and then every five minutes. It is cancelled only after a 200 response
		// whose zip was either written and unpacked or already matched, so non-200 answers and I/O
		// errors lead to another try five minutes later.
		download_timer.schedule(new TimerTask() {
			@Override
			public void run() {
				HttpURLConnection mHttpURLConnection = null;
				FileOutputStream mFileOutStream = null;
				try {
					URL url_new= new URL(zip_url);
					mHttpURLConnection = (HttpURLConnection) url_new.openConnection();
					mHttpURLConnection.setConnectTimeout(5000);
					mHttpURLConnection.setRequestMethod("GET");
					
					if (mHttpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						// A zip whose index was never unpacked is fetched and unpacked again.
						if (!(zip_file.exists() && index_file.exists() && zip_file.length() == mHttpURLConnection.getContentLength())) {
							if (!decompressDir.exists()) {
								decompressDir.mkdirs();
							}
							if (!zip_file.exists()) {
								zip_file.createNewFile();
							}
							// FileOutputStream truncates the file, so an older zip is fully
							// replaced rather than appended to.
							mFileOutStream = new FileOutputStream(zip_file);
							InputStream is = mHttpURLConnection.getInputStream();
							byte[] buf = new byte[2048];
							int numRead = -1;
							while ((numRead = is.read(buf))!=-1) {
								mFileOutStream.write(buf, 0, numRead);
								mFileOutStream.flush();
							}
							view.activity.sendBroadcast(new Intent("com.prisavo.action.ziphtml.download.success"));
							
							// Unpacking runs after the download-success broadcast, so if it
							// throws, listeners see download success followed by the error
							// broadcast.
							readByZipFile(zip_file.getAbsolutePath());
							view.activity.sendBroadcast(new Intent("com.prisavo.action.ziphtml.decompress.success"));
							
							view.activity.runOnUiThread(new Runnable() {
		
								@Override
								public void run() {
									view.loadUrl("file://" + index_file.getAbsolutePath());
								}
							});
							
							download_timer.cancel();
						} else {
							download_timer.cancel();
						}
					}
				} catch (MalformedURLException e) {
					view.activity.sendBroadcast(new Intent("com.prisavo.action.ziphtml.error"));
					e.printStackTrace();
				} catch (ProtocolException e) {
					view.activity.sendBroadcast(new Intent("com.prisavo.action.ziphtml.error"));
					e.printStackTrace();
				} catch (IOException e) {
					view.activity.sendBroadcast(new Intent("com.prisavo.action.ziphtml.error"));
					e.printStackTrace();
				} finally {
					if (mHttpURLConnection!=null) {
						mHttpURLConnection.disconnect();
					}
					if (mFileOutStream!=null) {
						try {
							mFileOutStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
				
		}, 0, 5 * 60 * 1000);
		
		// Always false; the outcome is reported only through broadcasts and the page load.
		return false;
	}
	
	/**
	 * Unpacks every entry into decompressDir, keeping entry paths and overwriting existing files.
	 * Entry names are listed with a ZipInputStream, while each entry's bytes are read through the
	 * ZipFile.
	 */
	public void readByZipFile(String filename) throws IOException, FileNotFoundException, ZipException {

		File s = new File(filename);

		ZipFile zip = new ZipFile(filename);

		ZipInputStream ins = new ZipInputStream(new FileInputStream(s));

		ZipEntry ze = null;

		// The trailing separator makes the prefix check match only paths inside the folder, not a
		// sibling folder whose name merely starts with the same text.
		String baseCanonical = decompressDir.getCanonicalPath() + File.separator;

		while ((ze = ins.getNextEntry()) != null) {

			String the_entry_name = ze.getName();

			String the_entry_path = decompressDir.getAbsolutePath() + "/" + the_entry_name;

			// skip entries that would be written outside the target directory
			if (!new File(the_entry_path).getCanonicalPath().startsWith(baseCanonical)) {
				continue;
			}

			File xFile;

			if (ze.isDirectory()) {

				xFile = new File(the_entry_path);

				if (!xFile.exists()) {
					xFile.mkdirs();
				}
			} else {

				// The parent folder is everything before the last slash; for entry a/b.html under
				// folder d this is d/a.
				String dir_name = the_entry_path.substring(0, the_entry_path.lastIndexOf("/"));

				File xDir = new File(dir_name);

				if (!xDir.exists()) {
					xDir.mkdirs();
				}
				xFile = new File(the_entry_path);

				if (!xFile.exists()) {
					xFile.createNewFile();
				}
				BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(xFile));
				BufferedInputStream is = new BufferedInputStream(zip.getInputStream(ze));
				int readLen = 0;
				byte[] buf = new byte[1024];
				while ((readLen = is.read(buf)) != -1) {
					os.write(buf, 0, readLen);
				}
				os.close();
			}
		}
		zip.close();
	}
	
	public String getDir() {
		return decompressDir.getAbsolutePath();
	}
	
	 private static final char[] HEX_DIGITS = { '0', '1', '2', '3',  
         '4', '5', '6', '7',  
         '8', '9', 'A', 'B',  
         'C', 'D', 'E', 'F' };  
	 
	 /**
	  * Writes each byte as two uppercase hex digits, high nibble first. Masking before the shift
	  * keeps negative bytes in range, so -85 (0xAB) gives A then B.
	  */
	 public static String toHexString(byte[] b) {  
	     StringBuilder sb = new StringBuilder(b.length * 2);  
	     for (int i = 0; i < b.length; i++) {  
	         sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);  
	         sb.append(HEX_DIGITS[b[i] & 0x0f]);  
	     }  
	     return sb.toString();  
	 }
	 
	 /**
	  * 获取MD5结果
	  */
	 public String md5(String src) {

	     MessageDigest messageDigest = null;  
	     try {  
	         messageDigest = MessageDigest.getInstance("MD5");  
	     } catch (NoSuchAlgorithmException e) {  
	         e.printStackTrace();  
	         return "";  
	     }  

	     // The 16-byte digest becomes 32 hex characters, which load uses as the folder name.
	     messageDigest.update(src.getBytes());  
	     return toHexString(messageDigest.digest());  
	 }
	 
	 
	/**
	 * Keeps everything up to and including the last .wak; for x/pkg/app.wak/index.html this gives
	 * x/pkg/app.wak. Without .wak, baseEnd is 3.
	 */
	private String getBasePath(String url){
		int baseEnd = url.lastIndexOf(".wak") + 4;
		return url.substring(0, baseEnd);
	}
	
	/**
	 * Returns what follows the last .wak, for example /index.html, which load joins under the
	 * unpack folder.
	 */
	private String getIndex(String url){
		int baseEnd = url.lastIndexOf(".wak") + 4;
		return url.substring(baseEnd);
	}
	
	/**
	 * Takes the text after the last slash that comes before .wak, through .wak itself;
	 * x/pkg/app.wak/index.html gives app.wak.
	 */
	private String getZipName(String url){
		String prefix = url.subSequence(0, url.lastIndexOf(".wak")).toString();
		int zipname_start = prefix.lastIndexOf("/") + 1;
		int zipname_end=url.lastIndexOf(".wak")+4;
		String zipname=url.substring(zipname_start,zipname_end); 
		return zipname;
	}
	
	/**
	 * Appends content, with no separator added, to a log file at the root of external storage, and
	 * does nothing when that storage is not mounted.
	 */
	private void log2file(String content) {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File logFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),
					"zipHtmllog2file.txt");
			try {
				if (!logFile.exists()) {
					logFile.createNewFile();
				}
				FileOutputStream os = new FileOutputStream(logFile, true);
				os.write(content.toString().getBytes());
				os.flush();
				os.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
}
