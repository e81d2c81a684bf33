/*
 * Hosts a web app in a WaeWebView whose start page comes from the launching intent. A full URL in
 * the "url" extra is loaded as is; otherwise a tva URL is built from the server address,
 * config_name and a page path. onCreate also handles the "stop", "type" and "viewport" extras,
 * enables debug mode when a debug folder exists, and sizes the page through setInitialUIMode.
 * onNewIntent repeats the URL building for a running instance and reloads the same WebView, so web
 * must already be set by onCreate. The static fields are shared by every instance and change how
 * later instances build their URL and handle back.
 */
package com.prisavo.wae.tvapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.talmefen.ott.v2017.R;
import com.talmefen.tools.MyToast;
import com.prisavo.db.InitDefaultDBService;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.cloud.launcher.TvLauncherActivity;
import com.prisavo.wae.jsobject.UI.UISettings;
import com.prisavo.wae.pak.WaePackage;

import java.io.File;

public class TvAppActivity extends WaeActivity
{
/**
 * 允许外置存储权限请求码
 */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * 权限数组
     */
    public static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE" };

    /**
     * Copied into backAction on each onCreate, so a change affects only activities created
     * afterward.
     */
    static public WaeSettings.BackAction appBackAction = WaeSettings.BackAction.EXIT_LAST;

    /**
     * File name placed after wae/release/ in every URL built by onCreate and onNewIntent.
     */
    static public String config_name = "ZIP_CONFIG.xml";
    /**
     * When non-empty, the whole built URL is replaced by app_url followed by mIntentUrl, dropping
     * the server address, config_name and separator.
     */
    static public String app_url = null;

    public String mUrl = "";

    /**
     * Holds the "url" extra. A full address is loaded directly; a page path is put after the
     * separator of the built URL.
     */
    public String mIntentUrl = "";

    WaeWebView web = null;

    public static final int FAIL = 0;
    public static final int SUCCESS = 1;

    public int k = 0;
    public boolean mark = false;

    /**
     * Debug mode is on only when the directory debugPath/tva/debug exists. The permission request
     * is asynchronous, so the method goes on to set the package debug root and enable toasts
     * without waiting for the user's answer.
     */
    public static boolean checkDebug(Activity activity) {
        File debugConfig = new File(TvLauncherActivity.debugPath+"/tva/debug");

        Log.d("Wae", "checkDebug: "+debugConfig.getAbsolutePath());
        if (debugConfig != null && debugConfig.isDirectory()) {
            if (ActivityCompat.checkSelfPermission(activity,
                    "android.permission.WRITE_EXTERNAL_STORAGE")
                    != PackageManager.PERMISSION_GRANTED) {
                //申请WRITE_EXTERNAL_STORAGE权限
                ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE,
                        REQUEST_EXTERNAL_STORAGE);
            }
            WaePackage.setDebugRootPath(debugConfig.getAbsolutePath());
            Toast.makeText(activity, "Debug Mode Opened", Toast.LENGTH_SHORT).show();
            MyToast.isShowToast = true;
            return true;
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // A "stop" extra equal to force, in any letter case, ends the activity at once.
        // super.onCreate still runs first because Android requires it before finish.
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            String url = extras.getString("url");
            if (url != null) {
                this.mIntentUrl = url;
            }
            if ("force".equalsIgnoreCase(extras.getString("stop"))) {
                super.onCreate(savedInstanceState);
                this.finish();
                return;
            }
        }
        Log.d("wae", "mIntentUrl>>>>" + mIntentUrl);
        // Both static settings are set before super.onCreate runs.
        WaePackage.UPDATE_MAX_TRIES = 4;
        if (checkDebug(this)) {
            WaeSettings.isOutputConsoleMessage = true;
        }

        super.onCreate(savedInstanceState);

        // The localized download failure texts go into WaePackage statics, which every package
        // shares.
        WaePackage.downloadFailMsg1 = this.getString(R.string.downloadfail1);
        WaePackage.downloadFailMsg2 = this.getString(R.string.downloadfail2);
        WaePackage.downloadFailMsg3 = this.getString(R.string.downloadfail3);
        
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        String defUrlPermissions = WaeSettings.s().permissions.get("default");
        String cfgPermission = values.get("PERMISSIONS_CONFIG");
        WaeSettings.s().permissions.put("file://", defUrlPermissions +cfgPermission);
        WaeSettings.s().permissions.put("default", defUrlPermissions +cfgPermission);

        backAction = appBackAction;

        if (mIntentUrl == null || (mIntentUrl.indexOf("://") <= 0 && mIntentUrl.indexOf("file:") < 0)) {

            String url = getServerAddr(this);

            // Fallback order is the configured server address, then the default server URL, then
            // the init_url resource with # appended. Replacing http also turns https into tvas.
            if (url == null || url.length() == 0) {
                url = InitDefaultDBService.mDefaultServerUrl;
            }

            if (url != null) {
                url = url.replace("http", "tva");
            } else {
                url = this.getString(R.string.init_url)+"#";
            }

            String divis = "#";
            url = url + "wae/release/" + config_name;
            // SYNC load mode separates the config URL from the page with ## instead of #.
            if (WaeSettings.s().loadmode == WaeSettings.LOADMODE.SYNC) {
                divis = "##";
            }

            // A "type" extra selects a subfolder page, so movie gives movie/index.html. Without it
            // the page is index.html.
            String type = extras != null ? extras.getString("type") : null;
            String name = "index.html";
            if (type != null && !type.isEmpty()) {
                name = type + "/" + "index.html";
            }
            log("type is " + type + " page is " + name);
            
            if (mIntentUrl != null && !mIntentUrl.equals(""))
                mUrl = url + divis + mIntentUrl;
            else
                mUrl = url + divis + name;
            
            if (app_url != null && app_url.length() > 0)
            	mUrl = app_url + mIntentUrl;
        } else {
            mUrl = mIntentUrl;
        }

        web = this.startWebView(R.layout.main, R.id.main, mUrl);

        // Bundle.getInt returns 0 for a missing viewport and no extras pass -1. Both make
        // setInitialUIMode choose the width from the UI mode setting.
        setInitialUIMode(extras != null ? extras.getInt("viewport") : -1);

        web.hookJsKey();

        if (WaeSettings.s().disableIM) getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    /**
     * Sets the WebView's initial scale so a page laid out vp pixels wide fills the screen, so it
     * must run after web is created. A positive viewport is used directly. Otherwise SKIP returns
     * without touching the scale, and AUTO picks 1280 when the saved resolution is 720 and 1920
     * for anything else. UI1080 and UI720 fix 1920 and 1280.
     */
    public void setInitialUIMode(int viewport) {
        int vp = viewport;

        if (viewport <= 0) {
            if (WaeSettings.s().uimode == WaeSettings.FORCE_TV_UI.SKIP) {
                return;
            } else if (WaeSettings.s().uimode == WaeSettings.FORCE_TV_UI.AUTO) {
                //check UI setings
                String mode = UISettings.getSavedResolution(this);
                Log.d("UISetting", "UISettings.getSavedResolution " + mode);
                if (mode.equals("720")) {
                    vp = 1280;
                } else {
                    vp = 1920;
                }
            } else if (WaeSettings.s().uimode == WaeSettings.FORCE_TV_UI.UI1080) {
                vp = 1920;
            } else if (WaeSettings.s().uimode == WaeSettings.FORCE_TV_UI.UI720) {
                vp = 1280;
            }
        }

        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.d("Tvluancher",
                "launcher tvapp get ui resolution metrics "
                + "density: " + metrics.density
                + " densityDpi: " + metrics.densityDpi
                + " scaledDensity: " + metrics.scaledDensity
        );
        // Integer percent first, then divided by scaledDensity and truncated. A 1920-pixel screen,
        // vp 1280 and scaledDensity 1.5 give 192000/1280 = 150, then 150/1.5 = 100. A 1280-pixel
        // screen, vp 1920 and density 1.0 give 66.
        int scale = (metrics.widthPixels * 100 / vp);
        Log.d("Tvluancher",
                "launcher get ui setting resolution scale rate " + scale +
                        " : " + vp +
                        " metrics.widthPixels: " + metrics.widthPixels +
                        " metrics.scaledDensity : " + metrics.scaledDensity
        );
        scale = (int) (scale / metrics.scaledDensity);
        Log.d("Tvluancher", "launcher get ui setting resolution scale rate 2 " + scale);
        web.setInitialScale(scale);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        Log.d("wae" , "TvAppActivity onNewIntent");
        super.onNewIntent(intent);

        if (intent == null)
            return;
        Bundle bundle = intent.getExtras();
        if (bundle == null)
            return;
        // mIntentUrl is replaced even when the extra is absent, and nothing is reloaded unless the
        // new value is non-empty.
        this.mIntentUrl = bundle.getString("url");
        if ("force".equalsIgnoreCase(bundle.getString("stop"))) {
            this.finish();
            return;
        }
        if (mIntentUrl != null && mIntentUrl != "") {
            Log.d("wae", "TvAppActivity onNewIntent mIntentUrl>>>>" + mIntentUrl);
            // Unlike onCreate, only "://" marks a full URL here, and the separator is always a
            // single # whatever the load mode.
            if (mIntentUrl.indexOf("://") <= 0) {

                String url = getServerAddr(this);

                if (url == null || url.length() == 0) {
                    url = InitDefaultDBService.mDefaultServerUrl;
                }
                if (url != null) {
                    url = url.replace("http", "tva");
                } else {
                    url = this.getString(R.string.init_url)+"#";
                }

                url = url + "wae/release/" + config_name;
                String type = bundle.getString("type");
                String name = "index.html";
                if (type != null && !type.isEmpty()) {
                    name = type + "/" + "index.html";
                }

                log("type is " + type + " page is " + name);

                if (mIntentUrl != null && !mIntentUrl.equals("")) {
                    mUrl = url + "#" + mIntentUrl;
                } else {

                    mIntentUrl = name;
                    mUrl = url + "#" + name;
                }
                if (app_url != null && app_url.length() > 0)
                	mUrl = app_url + mIntentUrl;
            } else {
                mUrl = mIntentUrl;
            }
            Log.d("wae", "TvAppActivity onNewIntent mUrl>>>" + mUrl);
            web.clearHistory();
            web.loadUrl(mUrl);
        }
    }

    protected void onResume() {
        Log.d("TVapp", "onResume");
        super.onResume();
    }

    /**
     * Only shows a toast and sets mark; no network check runs in this method.
     */
    public void checkInter() {
        Toast.makeText(this,"Starting check network...", Toast.LENGTH_LONG).show();
        mark=true;
    }


    /**
     * Asks for confirmation. OK dismisses the dialog and calls finish, which also plays the slide
     * transition, while Cancel only dismisses.
     */
    public void dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Exit?");
        builder.setTitle("Message");
        builder.setPositiveButton("OK",
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        TvAppActivity.this.finish();
                    }
                });
        builder.setNegativeButton("Cancel",
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * overridePendingTransition must follow finish directly to replace the default exit animation.
     * It also applies on the force-stop paths in onCreate and onNewIntent.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(com.prisavo.wae.R.anim.base_slide_right_in, com.prisavo.wae.R.anim.base_slide_remain);
    }

    protected void onPause()
    {
        Log.i("TVAPP", "onPause()");
        super.onPause();
    }

}
