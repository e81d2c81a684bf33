/*
 * Turns Java values into JavaScript argument lists and delivers them to `wae` objects inside a
 * WaeWebView. sendMessage injects a guarded call to `wae[id].on<fun>` right away. postMessage and
 * castMessage instead append the message text to the queue of the pooled MessageManager and ask
 * the page-side instance to run `checkMessage`. getMessage hands queued entries out oldest first.
 * The hasExceJs flag decides whether that page-side instance must first be created with
 * `wae.create`, and onPageInitialized resets the queue and the flag for each new page.
 */
package com.prisavo.wae.jsobject.WAE;

import android.util.Log;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaePersistentJsObject;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebView;

import java.util.LinkedList;
import java.util.NoSuchElementException;

public class MessageManager extends WaePersistentJsObject {
	/**
	 * Pending message object texts: postMessage and castMessage append to the tail, and getMessage
	 * removes from the head.
	 */
	public LinkedList<String> messageQueue = new LinkedList<String>();
    /**
     * False until the page has been told to create this object. While false, the next post uses
     * `wae.create`; afterwards posts address the object by its id.
     */
    boolean hasExceJs = false;

	@Override
	protected void init() {
	}

	@Override
	protected void onPageInitialized(){
		// A new page has no page-side instance yet, so stale messages are dropped and the flag is
		// cleared; the next post then creates the instance again.
		messageQueue.clear();
		this.hasExceJs = false;
	}
	
	/**
	 * Builds a JavaScript array literal. Numbers and booleans use toString, page-known objects
	 * become `wae[objectId]` references, and any other type, including null, becomes `null`. For
	 * example {3, true, null} gives [3,true,null], and an empty array gives [].
	 */
	public static String toJson(Object[] arguments_) {
	
        String arguments_str = "[";

        for (int i = 0; i < arguments_.length; i++) {
            Object obj = arguments_[i];
            if (obj instanceof Integer || obj instanceof Long || obj instanceof Float || obj instanceof Double || obj instanceof Boolean) {
                arguments_str += arguments_[i].toString();
            } else if (obj instanceof String) {
                // If WaeSettings.encodeURIComponent leaves the string unchanged, it is emitted as
                // a single-quoted literal. Otherwise the encoded text is wrapped in a
                // decodeURIComponent call, so the page rebuilds the original characters.
                String str = WaeSettings.encodeURIComponent((String) obj);
                if (str.compareTo(arguments_[i].toString()) == 0) {
                    arguments_str += ("'" + str + "'");
                } else {
                    arguments_str += ("decodeURIComponent(\"" + str + "\")");
                }
            } else if (obj instanceof WaeAbstractJsObject) {
                arguments_str += ("wae[" + ((WaeAbstractJsObject) arguments_[i]).getObjectId() + "]");
            } else {
                arguments_str += "null";
            }
            if (i != arguments_.length - 1) {
                arguments_str += ",";
            }
        }
        arguments_str += "]";
        
        return arguments_str;
	}
	
    /**
     * For example, id 5 and fun Downloaded run `wae[5].onDownloaded({ arguments : [...], type :
     * 'Downloaded', id : 5 })`. Nothing runs when no such handler is defined, and a thrown error
     * is logged and passed to `wae.onError(5, e)`.
     */
    public static void sendMessage(WaeWebView webView, int id, String fun, Object... arguments_) {
        if (webView == null) {
            return;
        }
        String arguments_str = toJson(arguments_);
        arguments_str = "{ arguments : " + arguments_str;
        arguments_str += (", type : '" + fun + "', id : " + id + " }");
        webView.execScriptLineAsync("try{ if( typeof(wae[" + id + "].on" + fun + ") != 'undefined' ) { wae[" + id + "].on" + fun + "( "
                + arguments_str + " ); } } catch(e){ console.log('Error:: " + fun + ": ' +e); wae.onError(" + id + ", e); } ");
    }

    public static void postMessage(WaeWebView webView, int id, String fun, Object... arguments_) {
        if (webView == null) {
            return;
        }
        // Removing the package prefix leaves WAE.MessageManager, which is both the pool key and
        // the class name the page passes to `wae.create`.
        String className = MessageManager.class.getName().replaceAll("com.prisavo.wae.jsobject.", "");
        Object pooled = webView.jsObjectHelper.persistentObjectPool.get(className);
        MessageManager manager;
        if (pooled != null && pooled instanceof MessageManager) {
            manager = (MessageManager) pooled;
        } else {
            // With no pooled MessageManager, a new one is created here and bound to this view.
            manager = new MessageManager();
            manager.setWebView(webView);
        }
        String arguments_str = toJson(arguments_);
        arguments_str = "{ arguments : " + arguments_str;
        arguments_str += (", type : '" + fun + "', id : " + id + " }");
        manager.messageQueue.addLast(arguments_str);
        if(!manager.hasExceJs){
        	webView.execScriptLineAsync("wae.create('" + className + "').checkMessage();");
        	manager.hasExceJs = true;
        }else{
        	webView.execScriptLineAsync("wae[" + manager.getObjectId() +"].checkMessage();");
        }
    }
    
    /**
     * Follows the same queue-and-notify path as postMessage, but the message carries id 0 plus a
     * `dst` naming the target page instead of an object id.
     */
    public static void castMessage(WaeWebView webView, String toPage, String fun, Object... arguments_) {
        if (webView == null) {
            return;
        }
        String className = MessageManager.class.getName().replaceAll("com.prisavo.wae.jsobject.", "");
        Object pooled = webView.jsObjectHelper.persistentObjectPool.get(className);
        MessageManager manager;
        if (pooled != null && pooled instanceof MessageManager) {
            manager = (MessageManager) pooled;
        } else {
            manager = new MessageManager();
            manager.setWebView(webView);
        }
        String arguments_str = toJson(arguments_);
        arguments_str = "{ arguments : " + arguments_str;
        arguments_str += (", type : '" + fun + "', id: 0, dst : '" + toPage + "' }");
        manager.messageQueue.addLast(arguments_str);
        if(!manager.hasExceJs){
        	webView.execScriptLineAsync("wae.create('" + className + "').checkMessage();");
        	manager.hasExceJs = true;
        }else{
        	webView.execScriptLineAsync("wae[" + manager.getObjectId() +"].checkMessage();");
        }
    }
    
    public String getMessage(){
    	// An empty queue yields the empty string. The catch also returns it if the list empties
    	// between the size check and remove.
    	if(this.messageQueue.size() == 0){
    		return "";
    	}
    	try {
			return this.messageQueue.remove();
		} catch (NoSuchElementException e) {
			Log.v("wae", "meet NoSuchElementException:" + e.getMessage());
			return "";
		}
    }
}
