/*
 * Exposes several key-value stores to JavaScript running in a WaeWebView: the launching intent's
 * extras, copied once into a local Bundle; a SharedPreferences file held in a static field; two
 * InnerFlashSharedPeference handles on one configuration file, opened with different modes; a
 * "content provider" group that forwards to the SharedPreferences methods; and a static in-memory
 * session map. Edits made through the flash handles are staged in their editor and are written
 * only by a commit method or a WithAutoCommit variant. destory drops the cached handles and the
 * static preferences reference, so the next call reopens them.
 */
package com.prisavo.wae.jsobject.DATA;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.prisavo.tools.data.PropertyContentProviderUtil;
import com.prisavo.tools.file.InnerFlashSharedPeference;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaePersistentJsObject;
import com.prisavo.wae.WaeWebView;

import java.util.HashMap;

public class Parameters extends WaePersistentJsObject{

	public static final String SP_TAG = "JS_CONFIG";
	/**
	 * Static, so every instance shares one handle; getJsSharedPreferences and addPersistence set
	 * it lazily, and destory sets it back to null.
	 */
	public static SharedPreferences jsConfig_SP = null;
	public static final String CONFIGURATION_FILE_NAME = "TALMEFEN_CONFIGURATION";// for
																				// flash
	public static HashMap<String, String> session = new HashMap<String, String>();// session
																					// var

	private InnerFlashSharedPeference innerPrivateFlashSharedPeference = null;
	/**
	 * Both flash handles use the same CONFIGURATION_FILE_NAME and differ only in the mode flags
	 * they are opened with; each is created on first use by its getter.
	 */
	private InnerFlashSharedPeference innerSharedFlashSharedPeference = null;

	// lazily filled from the activity intent's extras
	Bundle params = null;

	/**
	 * Opens the JS_CONFIG file with MODE_MULTI_PROCESS on first use and caches it in the static
	 * field, so later calls ignore the context they are given.
	 */
	private SharedPreferences getJsSharedPreferences(Context context) {
		if (Parameters.jsConfig_SP == null) {
			Parameters.jsConfig_SP = context.getSharedPreferences(SP_TAG, Context.MODE_MULTI_PROCESS);
		}
		return Parameters.jsConfig_SP;
	}

	private InnerFlashSharedPeference getInnerPrivateFlashSharedPeference() {
		if (this.innerPrivateFlashSharedPeference == null) {
			// Opens the configuration file as world-readable only, unlike the shared handle below.
			this.innerPrivateFlashSharedPeference = InnerFlashSharedPeference.getInnerFlashSharedPeference(view.activity, CONFIGURATION_FILE_NAME, Context.MODE_WORLD_READABLE);
		}
		return this.innerPrivateFlashSharedPeference;
	}

	private InnerFlashSharedPeference getInnerSharedFlashSharedPeference() {
		if (this.innerSharedFlashSharedPeference == null) {
			// The same two flags that letSharedInnerFlashPersistenceCanbeWritedEveryone combines
			// with a bitwise OR; for these distinct bit flags the sum gives the same value.
			this.innerSharedFlashSharedPeference = InnerFlashSharedPeference.getInnerFlashSharedPeference(view.activity, CONFIGURATION_FILE_NAME, Context.MODE_WORLD_WRITEABLE + Context.MODE_WORLD_READABLE);
		}
		return this.innerSharedFlashSharedPeference;
	}

	/*
	 * 注意，params只在第一次调用时从intent读取，之后不会刷新。
	 */
	boolean init_params() {

		// Once params exists this returns at once, so extras added to the intent later are never
		// seen.
		if (params != null)
			return true;
		// params is assigned before any early return, so after the first call it is never null,
		// even when the intent is null; the null checks in the callers therefore never fire.
		params = new Bundle();

		Intent intent = view.activity.getIntent();
		log("init_param get intent " + intent);
		if (intent == null)
			return false;
		Bundle b = intent.getExtras();
		log("init_param get intent Bundle " + b + " : ");
		if (b != null)
			params.putAll(b);
		return true;
	}

	@JavascriptInterface
	public String getData() {
		String data = "";
		try {
			// Returns "" when the intent has no data URI, because the exception is caught and only
			// logged.
			data = view.activity.getIntent().getData().toString();
		} catch (Exception e) {
			Log.w("wae", "Parameters : getData: meet excetion: " + e.getLocalizedMessage());
		}
		return data;

	}

	@JavascriptInterface
	public String getType() {
		return view.activity.getIntent().getType();
	}

	@JavascriptInterface
	public String get(String key) {
		return get(key, "");
	}

	@JavascriptInterface
	public String get(String key, String v) {
		init_params();
		log("Parameter get " + key + " obj is " + this.hashCode());
		if (params == null)
			return v; // it`s impossiable.
		// Extras of any type come back through toString; an int extra of 5, for example, is
		// returned as "5".
		Object obj = params.get(key);
		if (obj == null)
			return v;
		return obj.toString();
	}

	@JavascriptInterface
	public void remove(String key) {
		init_params();
		if (params == null)
			return; // it`s impossiable.
		// Changes only the local copy made by putAll, leaving the intent's own extras as they
		// were.
		params.remove(key);
	}

	@JavascriptInterface
	public void clear() {
		init_params();
		if (params == null)
			return; // it`s impossiable.
		params.clear();
	}

	@JavascriptInterface
	public String getPersistence(String key) {
		// Only this overload guards against a null activity; the two-argument form does not.
		if (view.activity == null)
			return "";
		return getJsSharedPreferences(view.activity).getString(key, "");
	}

	@JavascriptInterface
	public String getPersistence(String key, String defValue) {
		return getJsSharedPreferences(view.activity).getString(key, defValue);
	}

	@JavascriptInterface
	public void addPersistence(String key, String value) {
		// Repeats the lazy setup of getJsSharedPreferences inline, then writes synchronously with
		// commit.
		if (Parameters.jsConfig_SP == null)
			Parameters.jsConfig_SP = view.activity.getSharedPreferences(SP_TAG, Context.MODE_MULTI_PROCESS);
		Parameters.jsConfig_SP.edit().putString(key, value).commit();
	}

	@JavascriptInterface
	public void removePersistence(String key) {
		SharedPreferences.Editor editor = getJsSharedPreferences(view.activity).edit();
		editor.remove(key).commit();
	}

	@JavascriptInterface
	public void clearPersistence() {
		SharedPreferences.Editor editor = getJsSharedPreferences(view.activity).edit();
		editor.clear().commit();
	}

	@JavascriptInterface
	public void addPrivateInnerFlashPersistence(String key, String value) {
		// Staged in the editor only; nothing is written until commitPrivateInnerFlashPersistence
		// or an auto-commit call runs.
		this.getInnerPrivateFlashSharedPeference().editor.putString(key, value);
	}

	@JavascriptInterface
	public void addPrivateInnerFlashPersistenceWithAutoCommit(String key, String value) {
		this.getInnerPrivateFlashSharedPeference().editor.putString(key, value).commit();
	}

	@JavascriptInterface
	public String getPrivateInnerFlashPersistence(String key) {
		return this.getPrivateInnerFlashPersistence(key, "");
	}

	@JavascriptInterface
	public String getPrivateInnerFlashPersistence(String key, String defValue) {
		return this.getInnerPrivateFlashSharedPeference().getString(key, defValue);
	}

	@JavascriptInterface
	public void removePrivateInnerFlashPersistence(String key) {
		this.getInnerPrivateFlashSharedPeference().editor.remove(key);
	}

	@JavascriptInterface
	public void clearPrivateInnerFlashPersistence() {
		this.getInnerPrivateFlashSharedPeference().editor.clear();
	}

	@JavascriptInterface
	public void commitPrivateInnerFlashPersistence() {
		this.getInnerPrivateFlashSharedPeference().editor.commit();
	}

	@JavascriptInterface
	public void letSharedInnerFlashPersistenceCanbeWritedEveryone() {
		// Replaces the cached shared handle with a new one whatever was cached before, so edits
		// staged on the old handle's editor can no longer be reached through this object.
		this.innerSharedFlashSharedPeference = InnerFlashSharedPeference.getInnerFlashSharedPeference(view.activity, CONFIGURATION_FILE_NAME, Context.MODE_WORLD_READABLE | Context.MODE_WORLD_WRITEABLE);
	}

	@JavascriptInterface
	public void addSharedInnerFlashPersistence(String key, String value) {
		this.getInnerSharedFlashSharedPeference().editor.putString(key, value);
	}

	@JavascriptInterface
	public void addSharedInnerFlashPersistenceWithAutoCommit(String key, String value) {
		this.getInnerSharedFlashSharedPeference().editor.putString(key, value).commit();
	}

	@JavascriptInterface
	public String getSharedInnerFlashPersistence(String key) {
		return this.getSharedInnerFlashPersistence(key, "");
	}

	@JavascriptInterface
	public String getSharedInnerFlashPersistence(String key, String defValue) {
		return this.getInnerSharedFlashSharedPeference().getString(key, defValue);
	}

	@JavascriptInterface
	public void removeSharedInnerFlashPersistence(String key) {
		this.getInnerSharedFlashSharedPeference().editor.remove(key);
	}

	@JavascriptInterface
	public void clearSharedInnerFlashPersistence() {
		this.getInnerSharedFlashSharedPeference().editor.clear();
	}

	@JavascriptInterface
	public void commitSharedInnerFlashPersistence() {
		this.getInnerSharedFlashSharedPeference().editor.commit();
	}

	// /////////////////ContentProvider的模式部分

	private PropertyContentProviderUtil getPropertyContentProviderUtil() {
		return PropertyContentProviderUtil.getPropertyContentProviderUtil(view.activity);
	}

	@JavascriptInterface
	public void addContentProviderPersistenceWithAutoCommit(String key, String value) {
		// Writes only when dbMode is 1 or 2 and otherwise does nothing; the value goes into the
		// same JS_CONFIG file as addPersistence, so getPersistence can read it.
		if (WaeActivity.dbMode == 1
				|| WaeActivity.dbMode == 2) {
			this.addPersistence(key, value);
		}
	}

	@JavascriptInterface
	public String getContentProviderPersistence(String key) {
		String returns = "";
		if (WaeActivity.dbMode == 1
				|| WaeActivity.dbMode == 2) {
			returns = this.getPersistence(key);
		}

		// Gives "" for a missing key, for a stored empty value, and whenever dbMode is neither 1
		// nor 2.
		if (returns != null && returns.length() > 0)
			return returns;

		return "";
	}

	@JavascriptInterface
	public String getContentProviderPersistence(String key, String defaultValue) {
		String value = this.getContentProviderPersistence(key);
		// Falls back to defaultValue both when the key is missing and when the stored value is
		// empty.
		if (value != null && value.length() > 0)
			return value;
		return defaultValue;
	}

	@JavascriptInterface
	public void removeContentProviderPersistenceWithAutoCommit(String key) {
		// Unlike add and get, this and the clear method act regardless of dbMode.
		this.removePersistence(key);
	}

	@JavascriptInterface
	public void clearContentProviderPersistenceWithAutoCommit() {
		// Clears the whole JS_CONFIG file, including values stored through addPersistence.
		this.clearPersistence();
	}

	// /////////////////////Session 变量集合
	@JavascriptInterface
	public void sput(String key, String value) {
		// The map is static, so values persist across instances for the life of the process; it is
		// a different map from Session.session.
		session.put(key, value);
	}

	@JavascriptInterface
	public String sget(String key) {
		// Returns null rather than "" for a missing key; a key mapped to null also gives null.
		if (session.containsKey(key))
			return session.get(key);
		return null;
	}

	@JavascriptInterface
	public boolean shas(String key) {
		if (session.containsKey(key))
			return true;
		return false;
	}

	@JavascriptInterface
	public void sremove(String key) {
		session.remove(key);
	}

	@JavascriptInterface
	public void sclear() {
		session.clear();
	}

	@Override
	protected void init() {
		// Calls the static close on InnerFlashSharedPeference before this object is used.
		InnerFlashSharedPeference.close();
	}
	
	
	@JavascriptInterface 
	public void sseteexit(){
		view.activity.forceExitOnBack=true;
	}

	public Parameters() {
		super();
	}

	@Override
	public void destory() {
		// Clearing the cached handles makes the lazy getters reopen the file on next use.
		this.innerPrivateFlashSharedPeference = null;
		this.innerSharedFlashSharedPeference = null;
		InnerFlashSharedPeference.close();
		this.getPropertyContentProviderUtil().close();
		// Clearing the static reference makes the next getJsSharedPreferences call reopen
		// JS_CONFIG.
		if(Parameters.jsConfig_SP!=null)Parameters.jsConfig_SP=null;
		super.destory();
	}

	public Parameters(WaeWebView view) {
		super(view);
	}

}
