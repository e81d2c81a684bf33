/*
 * Opens a zip archive from a file path, reads one entry as text and logs every entry name. open
 * must succeed first; until it does, read returns "" and dump does nothing, because both check for
 * a null zf.
 */
package com.prisavo.wae.jsobject.DATA;

import com.prisavo.wae.WaePersistentJsObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

public class ZipUtil  extends WaePersistentJsObject{
	ZipFile zf = null;
	String zipfilename = null;
	
	public boolean open(String path){
		try {
			// zipfilename is set only after the ZipFile opens, so a failed open leaves any earlier
			// values in place.
			zf = new ZipFile(path);
			zipfilename = path;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	public String read(String filename){
		if(zf == null){
			return "";
		}
		ZipEntry ze = zf.getEntry(filename);
		if(ze == null){
			return "";
		}
		try {
			InputStream is = zf.getInputStream(ze);
			if(is == null)
				return "";
			// IOUtils.toString without a charset argument decodes the bytes with the platform
			// default charset.
			String ret = IOUtils.toString(is);
			is.close();
			return ret;
		} catch (IOException e) {
			// After an IOException the method falls through to "", so callers cannot tell it apart
			// from a missing entry.
			e.printStackTrace();
		}
		
		return "";
	}
	public void dump(){
		if(zf == null)
			return;
		 Enumeration<?> entries = zf.entries();
		 while (entries.hasMoreElements()) {
	        ZipEntry entry = (ZipEntry)entries.nextElement();
	        String name = entry.getName();
	        // Output goes only to the log; nothing is returned to the caller.
	        log("ZipUtil dump zip file "+zipfilename+" : "+name);
	     }
	}
	@Override
	protected void init() {
	}

}
