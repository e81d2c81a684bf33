/*
 * Serves files from a configurable folder over a small embedded HTTP server, and hands requests
 * under a script prefix to the page. setRoot, setScriptPrefix and setContentMap should run before
 * traffic arrives, since the handler built in startServer reads those fields on every GET. A
 * prefixed URL is reported to the page as a "Request" message and answered with the content stored
 * for that exact URL, or with an empty body. Any other URL is resolved under the root, checked
 * with isUnderRoot and streamed back with a MIME type taken from the server.
 */
package com.prisavo.wae.jsobject;

import android.util.Log;

import com.talmefen.tools.MiniHttpServer;
import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class HttpServer extends WaeAbstractJsObject {

	MiniHttpServer server = null;
	String webroot = null;
	String scriptPrefix = null;
	/**
	 * Keyed by full URL: stored content is served only when the requested URL equals a key
	 * exactly.
	 */
	HashMap<String, String> contentMap = new HashMap<String, String>() ;

	public void setRoot(String root){
		webroot = root;
	}

	public void setScriptPrefix(String prefix){
		scriptPrefix = prefix;
	}

	public void setContentMap(String prefix, String jsonData){
		contentMap.put(prefix, jsonData);
	}

	public boolean startServer(int port){

		server = new MiniHttpServer(port) {
			@Override
			public boolean HandleGet(String global_url,ArrayList<String> params,OutputStream out){
				Log.d("HttpServer"," Server meet http request: " + global_url);

	    		// Checked before the file lookup, so a script URL never touches the file system.
	    		if(global_url.startsWith(scriptPrefix)){
	    			MessageManager.sendMessage(view, objectId, "Request", global_url);
	    			if (contentMap.containsKey(global_url)){
	    				sendResponse(out, 200, contentMap.get(global_url));
	    			}
	    			else{
	    				sendResponse(out, 200, "");
	    			}
	    			return true;
	        	}

	    		File file = new File(webroot + global_url);
	    		Log.d("HttpServer"," Server check file: " + file.getAbsolutePath());
	    		// A path that escapes the web root or is no file (a missing one or a folder) gets 404
	    		// before any header is written.
	    		if (!isUnderRoot(file) || !file.isFile()){
	    			sendResponse(out, 404, "Error, No file found!");
	    			return true;
			    }


	    		// start returning
	    		String mimeType = server.getMimeType(global_url);

				// Send HTTP headers
				StringBuffer httpHeaders =new StringBuffer();
				httpHeaders.append("HTTP/1.0 200" + "\n");
			    httpHeaders.append("Content-type: " + mimeType + "\n");
			    httpHeaders.append("Server-name: myserver" + "\n");

				httpHeaders.append("\n"); // Mark the end of the HTTP headers
				try {
					out.write(httpHeaders.toString().getBytes("UTF-8"));

					FileInputStream fin;
					fin = new FileInputStream(file);
					byte[] buffer = new byte[1024];
					int size = fin.read(buffer);
					// Copies in 1024-byte chunks until read returns -1 at end of file.
					while (size > 0) {
						out.write(buffer, 0, size);
						size = fin.read(buffer);
					}
					out.close();
					fin.close();
					return true;
					}
					catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					catch (IOException e) {
						e.printStackTrace();
					}


	    		// Reached only when opening or copying the file threw; returns false after writing
	    		// the 404.
	    		sendResponse(out, 404, "Error, No file found!");
				return false;
			}
		 };
		 server.start();

		 return true;
	}

	private boolean isUnderRoot(File file) {
		String root = String.valueOf(webroot);
		File base = new File(root.length() == 0 ? File.separator : root);
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.equals(basePath) || filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	protected void init() {
	}

}
