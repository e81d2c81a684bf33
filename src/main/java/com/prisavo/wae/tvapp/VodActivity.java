/*
 * Opens the vod.xml web app from the configured server in a full-screen WebView after the same
 * checks TVApp2Activity makes. No server address sends the user to StartActivity, and a missing
 * portal.json restarts the app's launcher entry. The "name" extra is looked up in portal.json, and
 * a positive dataUrl replaces the intent's DATA extra before super.onCreate runs. After that,
 * permissions, back handling, debug mode, scale and key hooks are set up.
 */
package com.prisavo.wae.tvapp;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.cloud.launcher.TvLauncherActivity;
import com.prisavo.wae.pak.WaePackage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VodActivity extends WaeActivity
{
    public String mUrl = "";
    WaeWebView web = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        String url = getServerAddr(this);
        Log.d("wae", "server url is " + url);
        // super.onCreate runs before finish because Android requires it even for an activity that
        // closes at once.
        if (url == null || url.length() == 0) {
            Intent it = new Intent();
            it.setClassName(this.getApplicationContext(), "com.prisavo.wae.cloud.settings.StartActivity");
            startActivity(it);
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        url = url.replace("http", "tva");
        url = url.replace("https", "tvas");
        mUrl = url + "wae/release/vod.xml";
        mUrl += "#index.html";

        Intent it = getIntent();
        log("!!app use name is " + it.getStringExtra("name"));
        // getIntExtra logs -1 when no DATA extra was passed.
        log("!!app use DATA is " + it.getIntExtra("DATA", -1));

        String config = checkPortalConfig();
        if (config == null) {
            Intent intent =getPackageManager().getLaunchIntentForPackage(getPackageName());
            startActivity(intent);
            super.onCreate(savedInstanceState);
            finish();
            return;
        }

        // Only a positive value is written back, so the -1 of a failed lookup leaves DATA as it
        // was.
        int data = getConfByName(config, it.getStringExtra("name"));
        if (data > 0) {
            it.putExtra("DATA", data);
            log("app change DATA to " + it.getIntExtra("DATA", -1));
        }

        super.onCreate(savedInstanceState);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        String defUrlPermissions = WaeSettings.s().permissions.get("default");
        String cfgPermission = values.get("PERMISSIONS_CONFIG");
        WaeSettings.s().permissions.put("file://", defUrlPermissions+cfgPermission);
        WaeSettings.s().permissions.put("default", defUrlPermissions+cfgPermission);

        backAction = WaeSettings.BackAction.EXIT_LAST;

        if (TvLauncherActivity.checkDebug(this)) {
            WaeSettings.isOutputConsoleMessage = true;
        }
        web = this.startWebView(R.layout.main, R.id.main, mUrl);

        web.getSettings().setUseWideViewPort(false);
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Percent scale for a 1920-pixel layout, multiplied by scaledDensity. A 1920-pixel screen
        // at scaledDensity 1.0 gives 100.
        web.setInitialScale((int)(metrics.widthPixels*100*metrics.scaledDensity/1920.0F));
        web.hookJsKey();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    /**
     * Returns base/portal/portal.json, where base is the WaePackage current path for
     * download/ZIP_CONFIG.xml. Returns null when base is empty or the file is missing.
     */
    public String checkPortalConfig()
    {
        String base;
        String url = getServerAddr(this);
        url += "download/ZIP_CONFIG.xml";
        log("checkPortalConfig url: " + url);

        WaePackage pack = new WaePackage(this, url, "portal/portal.json");
        base = pack.getCurrentPath();

        if (base == null || base.isEmpty()) {
            return null;
        }
        log("checkPortalConfig: base: " + base);

        String jsonConf = base + "/portal/portal.json";
        File file = new File(jsonConf);
        if (!file.exists()) {
            return null;
        }

        return jsonConf;
    }

    /**
     * Finds the portallist entry whose name equals name, ignoring case, and returns its dataUrl as
     * an int. A null name, no match, an IO error or bad JSON return -1. A non-numeric dataUrl is
     * not caught here, so its NumberFormatException reaches onCreate.
     */
    public int getConfByName(String filename, String name)
    {
        try {
            FileInputStream in = new FileInputStream(filename);
            String content = IOUtils.toString(in);
            JSONObject obj = new JSONObject(content);
            JSONArray appList = obj.getJSONArray("portallist");
            for (int i = 0; i < appList.length(); i++) {
                JSONObject portal = appList.getJSONObject(i);
                log("getConfByName portallist " + i + " : " + name + " : " + portal.getString("name"));
                if (name != null && name.equalsIgnoreCase(portal.getString("name"))) {
                    return Integer.parseInt(portal.getString("dataUrl"));
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }
}
