package com.prisavo.tools.net;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.IOUtils;

public class DownloadeUtil {

	/**
	 * Gates Logd only; start() logs through Log.d regardless of this flag.
	 */
	public static boolean isDebug = false;
	public static void Logd(String tag,String msg){
		if(!isDebug) return;
		android.util.Log.d(tag, msg);
	}
	/**
	 * Both timeouts are in seconds and multiplied by 1000 when applied, so 40 means 40000 ms.
	 */
	static int connectTimeout = 40;
	static int readTimeout = 40;
	public static boolean download(Context context , String url ,String toDir,String newName,Boolean overwrite) throws IOException{
		Logd("Downloader", "Downloading "+url+" into "+toDir+"/"+newName);
		File path = new File(toDir);
		if(!path.exists()){
			Logd("Downloader","directory "+toDir+" created");
			path.mkdirs();
		}
		File file = new File(toDir,newName);
		if(!overwrite&&file.exists()){
			Logd("DownloaderPlugin", "File already exist,we don't overwrite it!");
			return false;
		}
		// The output file is created or truncated here, before the source has been opened, so a
		// failed copy leaves an empty or partial file at that path.
		FileOutputStream os = new FileOutputStream(file);
		
		  if(url.startsWith("file:///android_asset/")){
	            String assetPath = url.substring(22);
	            InputStream ins =  context.getAssets().open(assetPath);
	            try{
	                IOUtils.copy(ins,os );
	            }finally{
	                os.close();
	                ins.close();
	            }
	            return true;
	        }else if(url.startsWith("file://")){
	            // new File(URI) accepts only an absolute, hierarchical file URI and throws
	            // IllegalArgumentException for anything else.
	            InputStream ins = new  FileInputStream(new File(URI.create(url)));
	            try{	             
	                IOUtils.copy(ins,os);
	            }finally{
	                os.close();
	                ins.close();
	            }
	            return true;
	        }
	        try {
			    URL connectURL = new URL(url);
                HttpURLConnection conn;

                conn = (HttpURLConnection) connectURL.openConnection();
                conn.setUseCaches(false);
                conn.setDefaultUseCaches(false);
                if(conn instanceof HttpsURLConnection){
                    // 使用系统默认的证书与主机名校验
                    SSLContext sslcontext = SSLContext.getInstance("SSL");
                    sslcontext.init(null, null, new java.security.SecureRandom());
                    ((HttpsURLConnection) conn).setSSLSocketFactory(sslcontext.getSocketFactory());
                    ((HttpsURLConnection) conn).setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
                }
                conn.setConnectTimeout(connectTimeout*1000);
                conn.setReadTimeout(readTimeout*1000);
                conn.setRequestMethod("GET");

                
				// Any status other than 200, including 206 and redirects that were not followed,
				// falls through to the close and false at the end.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream inputStream = conn.getInputStream();

					if (inputStream == null) {
						os.close();
						return false;
					}
					try {
						IOUtils.copy(inputStream, os );
					} finally {
						inputStream.close();
						os.close();
					}
					return true;
				}
			} catch (IOException | NoSuchAlgorithmException
					| KeyManagementException e) {
				e.printStackTrace();
			}
	        os.close();
	        return false;
	}

    /**
     * Same as the first download but with no Context and no overwrite check: an existing file is
     * always truncated, asset URLs are handled as plain file URLs, and every failure is printed
     * and turned into false instead of thrown.
     */
    public static boolean download_simple(String url ,String toDir,String newName){
        Logd("Downloader", "Downloading "+url+" into "+toDir+"/"+newName);
        File path = new File(toDir);
        if(!path.exists()){
            Logd("Downloader","directory "+toDir+" created");
            path.mkdirs();
        }
        File file = new File(toDir,newName);
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        if(url.startsWith("file://")){
            InputStream ins = null;
            try{
                ins = new  FileInputStream(new File(URI.create(url)));
                IOUtils.copy(ins,os);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }finally{
                // One finally closes the output whichever catch returned; ins is still null when
                // opening the source failed.
                try {
                    os.close();
                    if(ins!=null)
                        ins.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }else{
            try {
                URL connectURL = new URL(url);
                HttpURLConnection conn;

                conn = (HttpURLConnection) connectURL.openConnection();
                conn.setUseCaches(false);
                conn.setDefaultUseCaches(false);
                if(conn instanceof HttpsURLConnection){
                    // 使用系统默认的证书与主机名校验
                    SSLContext sslcontext = SSLContext.getInstance("SSL");
                    sslcontext.init(null, null, new java.security.SecureRandom());
                    ((HttpsURLConnection) conn).setSSLSocketFactory(sslcontext.getSocketFactory());
                    ((HttpsURLConnection) conn).setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
                }
                conn.setConnectTimeout(connectTimeout*1000);
                conn.setReadTimeout(readTimeout*1000);
                conn.setRequestMethod("GET");


                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = conn.getInputStream();

                    if (inputStream == null) {
                        os.close();
                        return false;
                    }
                    try {
                        IOUtils.copy(inputStream, os );
                    } finally {
                        inputStream.close();
                        os.close();
                    }
                    return true;
                }
            } catch (IOException | NoSuchAlgorithmException
                    | KeyManagementException e) {
                e.printStackTrace();
            }
            // Reached on a non-200 status or a caught error; a close failure here is only printed.
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return false;
    }
	
	/**
	 * 
	 * @param context  上下文
	 * @param url  下载地址
	 * @param toDir 下载到文件夹
	 * @param newName  文件名
	 * @param overwrite   强制下载
	 * @param listener  下载进度回调
	 * @return 是否下载成功
	 * @throws IOException 无法创建或读取文件时
	 */
	public static boolean download(Context context , String url ,String toDir,String newName,Boolean overwrite, DownloadListener listener) throws IOException{
		// Follows the first download's steps but sends a User-Agent header and copies the body in
		// block_size chunks, calling the listener after each chunk. listener must be non-null
		// because its block_size is read before the loop.
		Logd("Downloader", "Downloading "+url+" into "+toDir+"/"+newName);
		File path = new File(toDir);
		if(!path.exists()){
			Logd("Downloader","directory "+toDir+" created");
			path.mkdirs();
		}
		File file = new File(toDir,newName);
		if(!overwrite&&file.exists()){
			Logd("Downloader", "File already exist,we don't overwrite it!");
			return false;
		}
		FileOutputStream os = new FileOutputStream(file);
		  if(url.startsWith("file:///android_asset/")){
	            String assetPath = url.substring(22);
	            InputStream ins =  context.getAssets().open(assetPath);
	            try{
	                IOUtils.copy(ins,os );
	            }finally{
	                os.close();
	                ins.close();
	            }
	            return true;
	        }else if(url.startsWith("file://")){
	            InputStream ins = new  FileInputStream(new File(URI.create(url)));
	            try{	             
	                IOUtils.copy(ins,os );
	            }finally{
	                os.close();
	                ins.close();
	            }
	            return true;
	        }
		try {
			URL connectURL = new URL(url);
			HttpURLConnection conn = (HttpURLConnection)connectURL.openConnection();
			conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 6.0; ZTE BA520 Build/MRA58K; wv)");
			conn.setUseCaches(false);
			conn.setDefaultUseCaches(false);
			if(conn instanceof HttpsURLConnection){
				// 使用系统默认的证书与主机名校验
				SSLContext sslcontext = SSLContext.getInstance("SSL");
				sslcontext.init(null, null, new java.security.SecureRandom());
				((HttpsURLConnection) conn).setSSLSocketFactory(sslcontext.getSocketFactory());
				((HttpsURLConnection) conn).setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
			}
			conn.setConnectTimeout(connectTimeout*1000);
			conn.setReadTimeout(readTimeout*1000);
			conn.setRequestMethod("GET");


			// The status is read once and logged before the 200 check.
			int responseCode = conn.getResponseCode();
			Logd("Downloader", "getResponseCode: "+responseCode);
			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = conn.getInputStream();

				if (inputStream == null) {
					os.close();
					return false;
				}
				try {
					// Sets both the read request size and the copy buffer, 10240 bytes by default.
					int block_size = listener.block_size;
					long contentLength = 0;
					try {
						// getContentLength gives -1 when the server sends no usable length, which
						// the percent step treats as unknown.
						contentLength = conn.getContentLength();
						Logd("Download", "Download get Header total: " + contentLength );
					}catch (Exception e) {
						Logd("Download", "Download meet : " + e.getLocalizedMessage() );
					}
					byte[] buffer = new byte[block_size];
					int count = 0;
					long total = 0;
					count = inputStream.read(buffer);
					float percent=0;
					// The loop ends when read returns -1 at the end of the stream; each pass
					// writes exactly the bytes just read.
					while (count > 0) {
						os.write(buffer, 0, count);
					
						total += count;
						// 总长度未知时进度记为0
						percent = contentLength > 0 ? 10000*total/contentLength : 0;
						// The long division keeps hundredths of a percent and this step turns them
						// into a percentage with two decimals: 512 of 2048 bytes gives
						// 10000*512/2048 = 2500, then 25.0.
						percent = percent/100;

						// current is the running byte total and total is the header length, which
						// may be -1.
						listener.onDownload(percent, total, contentLength);
						count = inputStream.read(buffer);
					}
					inputStream.close();
				} finally {
					inputStream.close();
					os.close();
				}
				return true;
			}
		} catch (IOException | NoSuchAlgorithmException
				| KeyManagementException e) {
			e.printStackTrace();
		}
		os.close();
		return false;
	}

	public static class TrustAnyTrustManager implements X509TrustManager {

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[] {};
		}
	}

	public static class TrustAnyHostnameVerifier implements HostnameVerifier {
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	}
	
	
	/**
	 * Subclass it and override onDownload to receive progress; the default only logs. Calls come
	 * on the thread that runs download.
	 */
	public static class DownloadListener{
		/**
		 * Bytes requested per read, also the size of the copy buffer.
		 */
		public int block_size ;
		
		public DownloadListener() {
			this.block_size = 1024*10 ; // 10k
		}
		
		public void onDownload(float percent , long current , long total){
	            Log.d("DownloadUtil", "Download rate " + percent +"%, current " + current + "/" + total);
	        
		}
	}
	
	
	
	
	/**
	 * XOR key applied by start and start1; null means bytes are written unchanged.
	 */
	byte[] key = null;

	public DownloadeUtil(String url, String path) {
		this.mUrl = url;
		this.mPath = path;
	}

	/**
	 * A null or empty argument leaves the previous key in place; otherwise a copy is kept, so
	 * later changes to the caller's array have no effect.
	 */
	public void setKey(byte[] key) {
		if (key != null && key.length != 0) {
			this.key = key.clone();
		}
	}

	String mUrl;
	String mPath;
	/**
	 * -1 until a download reads a length header; start1 adds the resumed byte count so it covers
	 * the whole file.
	 */
	long contentLength = -1;
	/**
	 * Bytes written in the current call only; in start1 it does not include the bytes already in
	 * the .tmp file.
	 */
	long writeCount = 0;
	long startTime = 0;
	public long getContentLength() {
		return contentLength;
	}

	public long getWriteCount() {
		return writeCount;
	}

	public long getStartTime() {
		return startTime;
	}

	public double getDownloadSpeed() {
		return downloadSpeed;
	}

	/**
	 * Set by start1_simple in bytes per second and by start1 in thousands of bytes per second;
	 * start leaves it unchanged.
	 */
	double downloadSpeed = -1;

	/**
	 * Fraction from 0 to 1, e.g. 512 written of 2048 gives 0.25; -1 when the length is unknown.
	 */
	public double getDownloadRate(){
		if(contentLength<=0){
			return -1;
		}
		return 1.0*writeCount/contentLength;
	}

	/**
	 * Deletes any existing target and .tmp file first, then writes the body straight to mPath; any
	 * status below 300 counts as success.
	 */
	public boolean start1_simple(){
		File f = new File(mPath);
		if(f.exists()) f.delete();
		final File fTmp = new File(mPath+".tmp ");
		if(fTmp.exists()) fTmp.delete();
		Logd("Downloader", " start download ["+ mUrl+"]");
		try {
			URL connectURL = new URL(mUrl);
			HttpURLConnection conn = (HttpURLConnection)connectURL.openConnection();
			conn.setRequestMethod("GET");
			conn.setDoOutput(false);
			
			conn.connect();

			int responseCode = conn.getResponseCode();
			Logd("Downloader", "Download start , getResponseCode is "+responseCode );
			if (responseCode < 300) {

				InputStream inputStream = conn.getInputStream();
				contentLength = conn.getContentLength();
				FileOutputStream  os = new FileOutputStream(mPath);

				writeCount = 0;
				startTime = System.currentTimeMillis();
				int block_size = 1024*100 ; // 100k
				byte [] buffer = new byte[block_size];
				int read = inputStream.read(buffer);
				
				while(read >= 0){
					writeCount += read ;
					os.write(buffer, 0, read);
					long current = System.currentTimeMillis(); 
					// Average bytes per second since startTime, e.g. 204800 bytes after 2000 ms
					// gives 102400.0.
					downloadSpeed=1000.0*writeCount/(current-startTime);
					Logd("Downloader", "Downloader wrteCount "+writeCount+" total:"+contentLength+" speed: "+downloadSpeed+" bytes/s");
					read = inputStream.read(buffer);
				}
				os.close();
				inputStream.close();
				fTmp.renameTo(f);
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns true at once when mPath already exists, without contacting the server. Otherwise it
	 * resumes from the size of mPath + ".tmp " and renames that file to mPath once the whole body
	 * is written; a failure leaves the .tmp file for the next call to continue from.
	 */
	public boolean start1(){
		File f = new File(mPath);
		if(f.exists()){
			Logd("Downloader", "File "+mPath+" has downloaded!");
			return true;
		}
		File fTmp = new File(mPath+".tmp ");
		long bytesHas = 0 ;
		

		if(fTmp.exists()){
			bytesHas = fTmp.length();
		}
		Logd("Downloader", " start download ["+ mUrl+"] , current size " +bytesHas );
		try {
			URL connectURL = new URL(mUrl);
			HttpURLConnection conn = (HttpURLConnection)connectURL.openConnection();
			conn.setRequestMethod("GET");
			// Asks for the bytes from bytesHas to the end, e.g. "bytes=1000-" when 1000 bytes are
			// kept.
			if(bytesHas>0)
				conn.setRequestProperty("RANGE", "bytes="+bytesHas+"-");
			conn.setRequestProperty("User-Agent", "Wae-Downloader");
			conn.setDoOutput(false);
			conn.connect();

			int responseCode = conn.getResponseCode();
			Logd("Downloader", "Download start , getResponseCode is "+responseCode );
			if (responseCode < 300) {
				// A server that ignores the range sends the whole file, written from the start.
				if (responseCode != HttpURLConnection.HTTP_PARTIAL) {
					bytesHas = 0;
				}

				InputStream inputStream = conn.getInputStream();
				contentLength = conn.getContentLength();
				// With a known length, the partial body is offset by the kept bytes: 1000 kept
				// plus a 4000-byte 206 reply gives 5000; after a reset to 0 nothing is added.
				if(contentLength>0){
					contentLength += bytesHas;
				}
				// Opened in "rw" mode without truncation, so the kept bytes stay and writing
				// starts at bytesHas, or at 0 after a reset.
				RandomAccessFile os = new RandomAccessFile(fTmp,"rw");

				os.seek(bytesHas);
				writeCount = 0;
				startTime = System.currentTimeMillis();
				int block_size = 1024*100 ; // 100k
				byte [] buffer = new byte[block_size];
				int read = inputStream.read(buffer);
				
				while(read >= 0){
					if(key!=null&&key.length > 0){
						// 按文件内的绝对位置取密钥字节
						for (int i = 0; i < read; i++) {
							// i+bytesHas+writeCount is the byte's offset in the whole file: with a
							// 16-byte key, 1000 bytes kept and nothing yet written in this call,
							// the first byte uses key[1000 % 16] = key[8], so resumed output
							// matches a single uninterrupted run.
							buffer[i] = (byte) (buffer[i] ^ key[(int) ((i+bytesHas+writeCount) % key.length)]);
						}
					}
					writeCount += read ;
					os.write(buffer, 0, read);
					// Adding 1 ms keeps the divisor non-zero on a very fast first chunk.
					long elapsed = System.currentTimeMillis()-startTime+1; 
					long speed=1000*writeCount/elapsed;
					// Rounds down to two decimals of thousands of bytes per second: 123456 B/s
					// gives floor(12345.6)/100 = 123.45.
					downloadSpeed=Math.floor(speed/10.0)/100.0;
					Logd("Downloader", "Downloader  writeCount "+writeCount+"/"+bytesHas+" total:"+contentLength+" speed: "+downloadSpeed+" kbytes/s");
					read = inputStream.read(buffer);
				}
				os.close();
				inputStream.close();
				fTmp.renameTo(f);
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Full download without resume: deletes mPath, writes from offset 0 and counts any status
	 * below 300 as success; unlike start1 it uses no .tmp file.
	 */
	public boolean start() {
		
		File f = new File(mPath);
		if(f.exists()) f.delete();
		
		Log.d("Download", " start download 111 "+mUrl);
		try {
			URL connectURL = new URL(mUrl);
			HttpURLConnection conn = (HttpURLConnection)connectURL.openConnection();

			conn.setUseCaches(false);
	        conn.setDefaultUseCaches(false);
	        if(conn instanceof HttpsURLConnection){
	            // 使用系统默认的证书与主机名校验
	            SSLContext sslcontext = SSLContext.getInstance("SSL");
	            sslcontext.init(null, null, new java.security.SecureRandom());
	            ((HttpsURLConnection) conn).setSSLSocketFactory(sslcontext.getSocketFactory());
	            ((HttpsURLConnection) conn).setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
	        }
	        conn.setConnectTimeout(connectTimeout*1000);
	        conn.setReadTimeout(readTimeout*1000);
	        conn.setRequestMethod("GET");
			
	        // getHeaderField makes the request before the status is read, so every connection
	        // setting must be applied above this line.
	        Logd("Downloader", "redirectURL: "+conn.getHeaderField("Location"));
			
			int responseCode = conn.getResponseCode();
			if (responseCode < 300) {

				InputStream inputStream = conn.getInputStream();
				contentLength = conn.getContentLength();
				FileOutputStream os = new FileOutputStream(mPath);

				writeCount = 0;
				startTime =System.currentTimeMillis();

				int block_size = 1024 * 100; // 100k
				byte[] buffer = new byte[block_size];
				int read = inputStream.read(buffer);

				while (read >= 0) 
				{
					if (key != null && key.length > 0) 
					{
						for (int i = 0; i < read; i++)
						 {
							// writeCount advances per byte here, so it is the byte's file offset
							// and the key index wraps every key.length bytes, the same offsets
							// start1 uses for a fresh file.
							buffer[i] = (byte) (buffer[i] ^ key[(int) (writeCount % key.length)]);
							writeCount++;
						}
					} else {
						// Without a key the whole chunk is counted at once.
						writeCount += read;
					}
					os.write(buffer, 0, read);

					read = inputStream.read(buffer);
					
				}
				
				
				os.close();
				inputStream.close();
				return true;
			}
			
		} catch (IOException | NoSuchAlgorithmException
				| KeyManagementException e) {
			e.printStackTrace();
		}
		return false;
	}

}
