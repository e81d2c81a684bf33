/*
 * Lets page script choose which key codes the hosting view handles, by writing key-to-script
 * entries into the view's keyJSMap and curKeyJsMap, and forwards key presses back to the page as
 * "KeyEvent" messages. One static reference picks the instance that sendKeyEvent delivers to. The
 * constructor, init, active and addJs set it; inactive and a page initialization clear it, so keys
 * are dropped until a setter runs again. The remaining methods set key-hold and double-back-exit
 * fields on the view's activity.
 */
package com.prisavo.wae.jsobject;

import android.util.Log;
import android.view.View;

import com.prisavo.wae.WaePersistentJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

public class EventListener extends WaePersistentJsObject{
	/**
	 * Shared by all instances; only the instance that set it most recently receives keys.
	 */
	private static EventListener eventListener;

	@Override
	protected void onPageInitialized(){
		Log.d("EventListener", "EventListener onPageInitialized ");
		// Drops the previous page's key entries before the reference is cleared.
		clear();
		eventListener = null;
	}

	@Override
	protected void init() {
		eventListener = this;
	}

	public EventListener() {
		super();
		eventListener = this;
	}

	public void add(String keyCode) {
		// An empty script registers the key with no code; a non-numeric string makes parseInt
		// throw NumberFormatException.
		this.view.keyJSMap.put(Integer.parseInt(keyCode.trim()), "");
	}

	public void remove(String keyCode) {
		// Trimmed like add, so " 12" and "12" remove the same entry.
		this.view.keyJSMap.remove(Integer.valueOf(keyCode.trim()));
	}

	public void clear(){
		if (view.keyJSMap != null){
			view.keyJSMap.clear();
		}
		if (view.curKeyJsMap != null){
			view.curKeyJsMap.clear();
		}
		view.hookJsKey();
	}
	private void sendKeyEventInner(int keyCode) {

		Log.d("EventListener", "sendKeyEventInner : " + this.view.getVisibility() + ":" + (this.view.getVisibility() == View.VISIBLE) );
		MessageManager.sendMessage(view, objectId, "KeyEvent",keyCode);
	}

	public void active(){
		eventListener = this;
	}
	public void inactive(){
		eventListener = null;
	}

	public static void sendKeyEvent(int keyCode) {
		if (eventListener == null){
			return;
		}
		else{
			eventListener.sendKeyEventInner(keyCode);
		}
	}


	public void addJs(int keyCode, String js){
		// Calling init first makes this instance the target of sendKeyEvent before the key is
		// registered.
		init();
		this.view.keyJSMap.put(keyCode, js);
	}

	public void addCurJs(int keyCode, String js){
		Log.d("EventListener", "addCurJs ,don't use it, it will not clean the key after page reload!");
		this.view.curKeyJsMap.put(keyCode, js);
	}
	public void addCurKey(int keyCode){
		Log.d("EventListener", "addCurJs ,don't use it, it will not clean the key after page reload!");
		this.view.curKeyJsMap.put(keyCode, "");
	}

	public void holdKey(boolean on){
		if (on){
			view.activity.HoldKeyView = view;
		}
		else{
			view.activity.HoldKeyView = null;
		}
	}

	public void enableDblBackExit(boolean enable) {
		view.activity.forceExitOnDblBack = enable;
	}

	public void setDblBackExitMessage(String message) {
		view.activity.exitMessageOnDblBack = message;
	}

}
