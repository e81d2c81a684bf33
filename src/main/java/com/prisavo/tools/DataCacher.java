/*
 * Process-wide singleton that fills the default server URL from the app's resources the first time
 * it is asked.
 */
package com.prisavo.tools;

import android.content.Context;

import com.prisavo.db.InitDefaultDBService;
import com.talmefen.ott.v2017.R;

/**
 * Loads the app's default data once at start.
 */
public class DataCacher {

    private static DataCacher dataCacher = null;
    private final Context context;

    private DataCacher(Context context) {
        this.context = context;
    }

    public static DataCacher getDataCacher(Context context) {
        if (dataCacher == null) {
            // Keeping the application context means the singleton never holds the activity that
            // first asked.
            dataCacher = new DataCacher(context.getApplicationContext());
        }
        return dataCacher;
    }

    public void initCacheData() {
        // A URL already set elsewhere is kept.
        if (InitDefaultDBService.mDefaultServerUrl == null) {
            InitDefaultDBService.mDefaultServerUrl = context.getString(R.string.server_url);
        }
    }
}
