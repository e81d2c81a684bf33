/*
 * Performs HTTP(S) GET requests that return the response body as text. The static httpget blocks,
 * and get() runs on the application executor and reports "Complete" or "Error" messages. For
 * HTTPS, TrustAnyHostnameVerifier looks up a SHA-256 public-key pin for the host or its parent
 * domains in the static sslPin map and accepts the session if any certificate in the chain
 * matches. Timeouts, encoding and an optional byte range are instance settings, read when a
 * request runs.
 */
package com.prisavo.wae.jsobject.Net;

import android.util.Base64;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaeApplication;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;
import javax.security.cert.X509Certificate;

import org.apache.commons.io.IOUtils;

public final class HttpClient2 extends WaeAbstractJsObject {

	public static class TrustAnyTrustManager implements X509TrustManager {
	    public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
	    }

	    public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
	    }

	    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
	        return new java.security.cert.X509Certificate[]{};
	    }
	}
	/**
	 * Maps a host or parent domain to the Base64 SHA-256 of a certificate's encoded public key; it
	 * is static and shared by all connections.
	 */
	public static HashMap<String, String> sslPin = new HashMap<>();
	/**
	 * When true, a host without a pin passes without default verification, and a pinned host
	 * passes even when no key matches.
	 */
	public static boolean skip_all_hostname_veryfy = false;
    public static class TrustAnyHostnameVerifier implements HostnameVerifier {
        /**
         * Strips one leading label per loop: "a.b.example.com" tries itself, then "b.example.com",
         * "example.com" and "com", and the next step yields "", which falls back to the flag or
         * the default verifier.
         */
        public boolean verify(String hostname, SSLSession session) {
        	// 依次向上级域名查找证书公钥指纹
        	String pin = sslPin.get(hostname); 
        	String domain = hostname;
        	while(pin == null ){
        		domain = domain.replaceFirst("^[^\\.]+\\.*", "");
        		if(domain != null && domain.length() >= 3 && !hostname.equalsIgnoreCase(domain)){
        			pin = sslPin.get(domain);
        		}else{
        			return skip_all_hostname_veryfy
        					|| HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        		}
        	}
        	
        	try {
				// Every certificate in the chain is checked, so the pin may match the leaf or any
				// issuer key.
				X509Certificate certificate[] = session.getPeerCertificateChain();
				for(int i = 0 ; i < certificate.length; i ++){
					X509Certificate cert = certificate[i];
					MessageDigest md = MessageDigest.getInstance("SHA-256");
					byte[] publickey = cert.getPublicKey().getEncoded();
					md.update(publickey, 0, publickey.length);
					
					String sha256 = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
					if(sha256.compareToIgnoreCase(pin) == 0){
						return true;
					}					
				}

	        		
			} catch (SSLPeerUnverifiedException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
        	
        	// Reached on no match or an exception; the result is the flag alone.
        	return skip_all_hostname_veryfy;
        }
     }
	
	private int mConnectionTimeOut = 30;
	private int mReadTimeOut = 60;
	private String mEncoding = "UTF-8";
	
	/**
	 * -1 means no range; the header goes out only when start >= 0 and end > start, so
	 * setRange(0,1023) sends "bytes=0-1023" while setRange(5,5) sends none.
	 */
	int mStartPos = -1;
	int mEndPos = -1;

	public void setConnectionTimeOut(int timeOut) {
		this.mConnectionTimeOut = timeOut;
	}

	public void setReadTimeOut(int timeOut) {
		this.mReadTimeOut = timeOut;
	}

	public void setEncoding(String encoding) {
		this.mEncoding = encoding;
	}
	
	public void setRange(int start,int end) {
		this.mStartPos = start;
		this.mEndPos = end;
	}

	@Override
	protected void init() {
	}
	
	static class HttpClientException extends Exception {

		private static final long serialVersionUID = 7707217313044052742L;
		
		public int responseCode;
		
		public HttpClientException(int code) {
			responseCode = code;
		}
	}

	/** Synchronous GET of the body as text; a status other than 200 or 206 throws IOException. */
	public static String httpget(String url, int connctionTimeOut, int readTimeOut, String encoding)
			throws IOException, NoSuchAlgorithmException, KeyManagementException {
		// A fresh instance means the Charset header is "UTF-8" and no Range is sent, whatever
		// other instances hold; the status code is carried into the IOException text.
		try {
			return new HttpClient2().getWithSyncInner(url, connctionTimeOut, readTimeOut, encoding);
		} catch (HttpClientException e) {
			throw new IOException("HTTP status " + e.responseCode);
		}
	}

	private String getWithSyncInner(String url, int connctionTimeOut, int readTimeOut,
			String encoding) throws UnknownHostException,  HttpClientException, MalformedURLException, ProtocolException, IOException, NoSuchAlgorithmException, KeyManagementException {
		URL u = new URL(url);
		log("HttpClient URL-->" + url + " : " + u.getHost());

		HttpURLConnection urlConn = (HttpURLConnection) u.openConnection();
		urlConn.setUseCaches(false);
		urlConn.setDefaultUseCaches(false);

		if (urlConn instanceof HttpsURLConnection) {
			// Initialising with nulls uses the default key and trust managers, so normal chain
			// validation still applies alongside the pin check.
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection httpSSLConn = (HttpsURLConnection) urlConn;
			httpSSLConn.setSSLSocketFactory(sc.getSocketFactory());
			httpSSLConn.setHostnameVerifier(new TrustAnyHostnameVerifier());
		}

		// mEncoding is only sent as a header; the body is decoded with the encoding parameter, or
		// with the IOUtils default when it is blank.
		urlConn.setRequestProperty("Charset", this.mEncoding);
		if(this.mStartPos >= 0 && this.mEndPos > this.mStartPos ){
			urlConn.setRequestProperty("Range", "bytes=" + this.mStartPos + "-" + this.mEndPos);
		}
		

		urlConn.setConnectTimeout(connctionTimeOut * 1000);
		urlConn.setReadTimeout(readTimeOut * 1000);
		urlConn.setRequestMethod("GET");

		urlConn.connect();
		
		int responseCode = urlConn.getResponseCode();
		log("HttpClient URL-->" + url + " : " + responseCode);
		// 206 is accepted so ranged requests succeed.
		if (responseCode  != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL)
			throw new HttpClientException(responseCode);

		InputStream input = urlConn.getInputStream();
		if (input == null) {
			log("HttpClient URL-->" + url + " inputStream is null ");
			// -1 marks a missing stream, not an HTTP status.
			throw new HttpClientException(-1);
		}

		if (encoding != null && encoding.trim().length() > 0) {
			log("HttpClient get result ..." + encoding);
			return IOUtils.toString(input, encoding);
		} else {
			log("HttpClient get result ...");
			return IOUtils.toString(input);
		}
	}
	/**
	 * 异步 http(s) get 请求，结果通过 Complete / Error 消息返回
	 * 
	 * @param url
	 *            目标的url 地址
	 * 
	 * @return 0
	 */
	public int get(final String url) {

		// The task reads mConnectionTimeOut, mReadTimeOut and mEncoding when it runs, not at call
		// time; messages are sent from the worker thread.
		WaeApplication.execute(new Runnable() {
			@Override
			public void run() {
				String result = null;
				long start = System.currentTimeMillis();

					try {
						log("getWithAsync: start ... " + url);
						result = getWithSyncInner(url, mConnectionTimeOut, mReadTimeOut,
													mEncoding);
						long timer = System.currentTimeMillis() - start;
				
						// Reports 200 even when the server answered 206.
						MessageManager.sendMessage(view, objectId, "Complete", url, 200, result, (int)timer);
					} catch (UnknownHostException e){
						MessageManager.sendMessage(view, objectId, "Error", url,-1,
								"Connection Failed", e.getLocalizedMessage());
					} catch (IOException e) {
						MessageManager.sendMessage(view, objectId, "Error", url,-1,
								"Connection Failed", e.getLocalizedMessage());
					} catch ( HttpClientException e) {
						MessageManager.sendMessage(view, objectId, "Error", url,e.responseCode, "ResponseCode Error");
					} catch (KeyManagementException e) {
						MessageManager.sendMessage(view, objectId, "Error", url,-10, "KeyManagementException Error");
					} catch (NoSuchAlgorithmException e) {
						MessageManager.sendMessage(view, objectId, "Error", url,-10, "NoSuchAlgorithmException Error");
					} catch (Exception e){
						MessageManager.sendMessage(view, objectId, "Error", url,-10,
								"Exception Error");
					}
			}
		});

		return 0;
	}

	/**
	 * 设置连接与读取超时后发起异步 get 请求
	 * 
	 * @param url
	 *            目标Url
	 * @param connctionTimeOut
	 *            超时（秒）
	 */
	@Deprecated
	public void get(String url, int connctionTimeOut) {
		get(url, connctionTimeOut, this.mEncoding);
	}

	/**
	 * 设置超时与编码后发起异步 get 请求
	 * 
	 * @param url
	 *            目标的url 地址
	 * @param connctionTimeOut
	 *            超时（秒）
	 * @param encoding
	 *            目标编码
	 */
	@Deprecated
	public void get(String url, int connctionTimeOut, String encoding) {
		// Overwrites the instance settings, so later get(url) calls reuse them, and the read
		// timeout becomes equal to the connect timeout.
		this.mConnectionTimeOut = connctionTimeOut;
		this.mReadTimeOut = connctionTimeOut;
		this.mEncoding = encoding;

		this.get(url);
	}


	


}
