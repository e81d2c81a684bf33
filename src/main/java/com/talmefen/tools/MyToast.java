/*
 * Wraps an Android Toast so that it is shown only when a marker file named by MyToastDebugFile
 * exists in the external storage root; otherwise show() just logs the message. The check runs
 * once, lazily on the first makeText, and its result is kept in static flags shared by all
 * instances.
 */
package com.talmefen.tools;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

public class MyToast {
    Toast toast = null;
    String msg;

    public void show() {
        if (toast == null) return;

        if (!isShowToast) {
            Log.i("ShowToast", "MyToast is disable: " + msg);
            return;
        }
        toast.show();
    }

    public static boolean hasInitized = false;
    /**
     * Starts true, but init() replaces it with whether the marker file exists.
     */
    public static boolean isShowToast = true;

    public static String MyToastDebugFile = "tva_toast.debug";
    public static void init() {
        // Locks on the shared String object so concurrent init calls do not interleave the
        // existence check and flag updates.
        synchronized (MyToastDebugFile) {
            File f = new File(Environment.
                    getExternalStorageDirectory().getPath() + "/" +
                    MyToastDebugFile
            );

            if(f.exists()) {
                isShowToast = true;
            } else isShowToast = false;

            hasInitized = true;
        }
    }

    public static MyToast makeText(Context c, String msg, int showType) {
        if (!hasInitized) {
            init();
        }
        // The Toast is always built, even when display is disabled, so show() can log the message
        // instead.
        MyToast myToast = new MyToast();

        myToast.toast =  Toast.makeText(c, msg, showType);
        myToast.msg = msg;
        return myToast;
    }
}
