/*
 * Keeps a static in-memory string map that JavaScript can put, get, test, remove and clear.
 * Because the map is static, all instances share its contents for the life of the process, and
 * nothing is written to storage.
 */
package com.prisavo.wae.jsobject.DATA;

import android.webkit.JavascriptInterface;

import com.prisavo.wae.WaeAbstractJsObject;

import java.util.HashMap;

public class Session extends WaeAbstractJsObject {

	public static HashMap<String, String> session = new HashMap<String, String>();// session
																					// var

	@JavascriptInterface
	public void put(String key, String value) {
		session.put(key, value);
	}

	@JavascriptInterface
	public String get(String key) {
		// Returns null, not "", when the key is absent.
		if (session.containsKey(key))
			return session.get(key);
		return null;
	}

	@JavascriptInterface
	public boolean has(String key) {
		if (session.containsKey(key))
			return true;
		return false;
	}

	@JavascriptInterface
	public void remove(String key) {
		session.remove(key);
	}

	@JavascriptInterface
	public void clear() {
		session.clear();
	}

	@Override
	protected void init() {
	}
}
