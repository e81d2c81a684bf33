/*
 * Wraps a private SharedPreferences file named by the static PreferencesName and offers string
 * put, get, has, remove and clear, with each write committed synchronously.
 */
package com.prisavo.wae.jsobject.DATA;

import android.content.Context;
import android.content.SharedPreferences;

import com.prisavo.wae.WaeAbstractJsObject;

public class Preferences extends WaeAbstractJsObject {

	public static String PreferencesName = "Preferences";
	SharedPreferences sp = null;

	@Override
	protected void init() {
		// sp stays null until init runs, so every method below relies on init having been called
		// first.
		sp = view.activity.getSharedPreferences(Preferences.PreferencesName, Context.MODE_PRIVATE);

	}

	public void put(String key, String value) {
		sp.edit().putString(key, value).commit();
	}

	public String get(String key) {
		// Returns null for an absent key, so a caller can tell a missing key from a stored "".
		if (sp.contains(key) == false)
			return null;
		return sp.getString(key, "");
	}

	public boolean has(String key) {
		if (sp.contains(key) == false)
			return false;
		return true;
	}

	public void remove(String key) {
		sp.edit().remove(key).commit();
	}

	public void clear() {
		sp.edit().clear().commit();
	}
}
