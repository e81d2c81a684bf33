/*
 * Decides which named permissions the current page has. It reads a colon-separated list from
 * WaeSettings, keyed by the scheme-and-host part of the page URL. update parses the list lazily
 * into permissions on the first can, size or at call. onPageInitialized discards the parsed list,
 * so each new page rereads the entry for its own URL.
 */
package com.prisavo.wae.jsobject.WAE;

import android.util.Log;

import com.prisavo.wae.WaePersistentJsObject;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebView;

import java.util.ArrayList;

public class Permission extends WaePersistentJsObject {

    /**
     * Null means the list has not been parsed for the current page yet; every accessor calls
     * update first in that case.
     */
    ArrayList<String> permissions = null;
    private String permissionList = null;

    public Permission(WaeWebView view) {
        super(view);
    }

    @Override
    protected void onPageInitialized() {
        Log.v("wae", "reset permission for different url!");
        permissions = null;
    }

    @Override
    protected void init() {

    }

    public static String getPermission (String url) {
        int pos = url.indexOf('/', url.indexOf("://") + 3);
        if (pos > 0) {
            url = url.substring(0, pos);
        }
        Log.v("wae", "permission base url is " + url);
        String permission = WaeSettings.s().permissions.get(url);
        if (permission == null) {
            Log.v("wae", "permission factor is default");
            permission = WaeSettings.s().permissions.get("default");
        }
        Log.v("wae", "permission is " + permission);
        return permission;
    }

    private void update() {
        permissions = new ArrayList<String>();
        permissionList = getPermission(view.getUrl());
        // Leading, trailing or doubled colons produce empty pieces, which are skipped;
        // ":net:file:" gives net and file.
        String pers[] = permissionList.split(":");
        for (int i = 0;i < pers.length;i++) {
            String p = pers[i];
            if (p != null && p.length() > 0) {
                permissions.add(pers[i]);
            }
        }
    }

    public boolean can(String name) {
        if( name == null || name.length() <= 0 ){
            return false;
        }
        if ( permissions == null) {
            update();
        }
        Log.d("wae", "The Permission List:" + permissionList);
        if (permissionList == null) {
            return false;
        }
        // Tests the raw string rather than the parsed list, so a name counts only when colons
        // surround it. "net" matches ":net:file:" but not "net:file".
        if (permissionList.indexOf(":" + name + ":") >= 0) {
            return true;
        }
        return false;
    }

    public int size() {
        if(permissions == null){
            update();
        }
        return permissions.size();
    }

    public String at(int index) {
        if(permissions == null){
            update();
        }
        // An index outside the list yields the empty string rather than an exception.
        if(index >= 0 && index < permissions.size()){
            return permissions.get(index);
        }
        return "";
    }
}
