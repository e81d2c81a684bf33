/*
 * Base for objects exposed to page JavaScript. Each instance takes a sequential id from a static
 * counter shared by all subclasses, and an interface name derived from its class. setWebView binds
 * the WaeWebView before it calls the subclass init, so init can use view; destory clears both the
 * view and the name.
 */
package com.prisavo.wae;

import android.util.Log;

public abstract class WaeAbstractJsObject {

    public static final int CATE_GENERAL = 0;
    public static final int CATE_SINGLETON = 1;
    public static final int CATE_PERSISTENT = 2;
    public static final int CATE_SHARED = 3;

    /**
     * Ids start at 1 and grow by one with each construction.
     */
    private static int totalObjectCount = 1;

    protected WaeWebView view = null;
    protected int objectId;
    protected String JsInterfaceName;

    public String getJsInterfaceName() {
        return JsInterfaceName;
    }

    public int getObjectId() {
        return objectId;
    }

    protected WaeAbstractJsObject() {
        objectId = totalObjectCount++;
        // Strips the package prefix, so com.prisavo.wae.jsobject.Media is exposed as "Media";
        // classes from other packages keep their full name.
        JsInterfaceName = this.getClass().getName().replaceAll("com.prisavo.wae.jsobject.", "");
        Log.v("wae", "Class is " + JsInterfaceName);
    }

    protected void setWebView(WaeWebView view) {
        this.view = view;
        init();
    }

    public void destory() {
        view = null;
        JsInterfaceName = null;
        Log.d("wae", this + " will be destoried ");
    }

    protected void finalize() throws Throwable {
        super.finalize();
    }

    abstract protected void init();

    protected void log(String msg) {
        if (!WaeSettings.s().isDebugMode) {
            return;
        }
        Log.d("WaeJs", getClass().getSimpleName() + "[" + objectId + "] : " + msg);
    }

    /**
     * Returns CATE_GENERAL unless a subclass overrides it.
     */
    public int cate() {
        return CATE_GENERAL;
    }

}
