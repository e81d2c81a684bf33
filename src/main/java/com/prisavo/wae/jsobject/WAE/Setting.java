/*
 * Lets page scripts change process-wide behaviour: saving and loading WaeSettings, the activity's
 * back-key action, image cache locations and console message output. Every setter writes straight
 * into a shared singleton, a static field or the activity, so the change is seen beyond this
 * object.
 */
package com.prisavo.wae.jsobject.WAE;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebviewCache;

public class Setting extends WaeAbstractJsObject {

	@Override
	protected void init() {
	}
	
	public void save(){
		WaeSettings.s().save();
	}
	
	public void load(){
		WaeSettings.s().load();
	}
	
	public void setBackAction(String action){
		// Matching ignores case. A word other than skip, confirm, exit_last or exit leaves
		// backAction as it was.
		if("skip".compareToIgnoreCase(action) == 0){
			this.view.activity.backAction = WaeSettings.BackAction.SKIP;
		}
		if("confirm".compareToIgnoreCase(action) == 0){
			this.view.activity.backAction = WaeSettings.BackAction.CONFIRM;
		}
		if("exit_last".compareToIgnoreCase(action) == 0){
			this.view.activity.backAction = WaeSettings.BackAction.EXIT_LAST;
		}
		if("exit".compareToIgnoreCase(action) == 0){
			this.view.activity.backAction = WaeSettings.BackAction.EXIT;
		}
	}

	public void setUseLocalImageCache(boolean use){
		WaeSettings.s().useLocalImageCache = use;
	}

	public void setImageCacheRoot(String root) {
		WaeWebviewCache waeWebviewCache = WaeWebviewCache.getWaeWebviewCache();
		// The first call creates the cache with this root; later calls only move the root of the
		// existing cache.
		if (waeWebviewCache == null) {
			WaeWebviewCache.initWaeWebviewCache(root);
		}else{
			waeWebviewCache.setCacheRoot(root);
		}
	}

	
	public void setListImageCacheRoot(String root) {
		// Stored separately from the WaeWebviewCache root set by setImageCacheRoot.
		WaeSettings.s().localImageCacheRoot = root;
	}

	public void setImageCacheDebugLog(String v) {
	}

	public void setConsoleLog(boolean enable){
		WaeSettings.isOutputConsoleMessage = enable;
	}

	
}
