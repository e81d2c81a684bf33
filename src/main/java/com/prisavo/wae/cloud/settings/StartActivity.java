/*
 * Opens the settings screen. It loads config.xml from the app assets before the base activity's
 * onCreate runs, then sets up a title-less window that keeps the screen on and shows a web view at
 * the settings URL. In debug mode, a local settings/index.html under the debug root replaces the
 * URL from string resources, but only when that file exists.
 */
package com.prisavo.wae.cloud.settings;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.cloud.launcher.TvLauncherActivity;
import com.prisavo.wae.pak.WaePackage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class StartActivity extends WaeActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Config is loaded before super.onCreate is called. If the asset can't be opened or read,
        // the error is only printed and startup carries on.
        try {
            InputStream input = getAssets().open("config.xml");
            initConfig(input);
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onCreate(savedInstanceState);


        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // EXIT_LAST is set before the web view starts, so it applies for the whole life of this
        // screen.
        backAction = WaeSettings.BackAction.EXIT_LAST;

        boolean debug = TvLauncherActivity.checkDebug(this);
        String url = getString(R.string.setting_url);

        if (debug) {

            File file = new File(WaePackage.debug_root_path + "/settings/index.html");
            // The local page replaces the resource URL only if the file is actually present, so a
            // debug build without it still loads the normal settings page.
            if (file.exists()) {
                url = "file://" + WaePackage.debug_root_path + "/settings/index.html";
            }
        }
        log("setting url: " + url);

        startWebView(R.layout.main, R.id.main, url);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
