/*
 * Lets script change how the host activity presents itself: custom alert dialogs, page scale for a
 * 720 or 1080 layout, window flags, back-key behaviour, soft input and overlay permission. It also
 * reports view size. The dialog setters replace the static WaeDialog.customAlertDialog, so the
 * last call applies to every later alert. set720P and set1080P rescale on the UI thread and also
 * save the choice under the "resolution" key, which getSavedResolution reads back; the _Once forms
 * only rescale. Window and view changes are posted with runOnUiThread, so they take effect after
 * the call returns.
 */
package com.prisavo.wae.jsobject.UI;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.prisavo.wae.R;
import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaeDialog;
import com.prisavo.wae.WaeSettings;

import java.lang.reflect.Method;
import java.net.URI;

public class UISettings extends WaeAbstractJsObject {
    @Override
    protected void init() {

    }

    public void setHtmlAlertDialog(String filePath,final int style,final int position){
        // A null or empty path sets customAlertDialog back to null instead of installing a dialog.
        if (filePath == null || filePath.isEmpty()){
            WaeDialog.customAlertDialog = null;
            return;
        }
        WaeDialog.customAlertDialog = new WaeDialog.CustomDialog() {
            @Override
            public void show(Context context, String message, WaeDialog.OnCloseListener onCloseListener) {
                // The dialog shows a web view loaded with empty HTML. Pressing its neutral button
                // reports "ok" to the close listener.
                WebView dialogWebView = new WebView(context);
                dialogWebView.loadData("","text/html","utf-8");
                AlertDialog.Builder dialog = new AlertDialog.Builder(context,WaeDialog.mTheme)
                        .setTitle("Title")
                        .setView(dialogWebView)
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface clicked, int which) {
                                onCloseListener.onClose(context, "ok");
                            }
                        });

                dialog.show();
            }
        };
    }

    public void setHtmlAlertDialog1(final String htmlFile, final int width, final int height) {
        if (htmlFile == null || htmlFile.isEmpty()) {
            WaeDialog.customAlertDialog = null;
            return;
        }

        WaeDialog.customAlertDialog = new WaeDialog.CustomDialog() {

            @Override
            public void show(Context context, String message, WaeDialog.OnCloseListener onCloseListener) {
                new WaeDialog.CustomDialogMessage(context,message);
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);

                LayoutInflater inflater = LayoutInflater.from(context);
                View customDialogView = inflater.inflate(R.layout.htmldialog, null);
                // The file is named relative to the page, and the alert's text shows above it.
                ((WebView) customDialogView.findViewById(R.id.htmldialog)).loadUrl(URI.create(view.getUrl()).resolve(htmlFile).toString());
                builder.setMessage(message);
                builder.setView(customDialogView);
                builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onCloseListener.onClose(context, "ok");
                    }
                });
                // new Handler() binds to the looper of the thread calling show, so that thread
                // must have one. The dialog then appears about 1000 ms later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        builder.show();
                    }
                },1000);

            }
        };
    }

    public static final String PrefName = "Talmefen.WAE.UISettings";
    public static final String Resolution = "resolution";
    /**
     * Returns "720", "1080" or an empty string when neither setter has saved a value yet.
     */
    public static String getSavedResolution(Activity activity){
        SharedPreferences sp =  activity.getSharedPreferences(PrefName,Context.MODE_PRIVATE);
        String value = sp.getString(Resolution,"");
        Log.d("UISetting","UISetting read resolution "+ value+ " in Ott");
        return value;
    }
    public void set720P(){
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DisplayMetrics dm = new DisplayMetrics();
                if(view!=null && view.activity!=null) {
                    view.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                    // Integer division comes first, then division by scaledDensity. For example, a
                    // width of 1920 with scaledDensity 1.5 gives 1920*100/1280 = 150, then 150/1.5
                    // = 100.
                    int scale = (int) (dm.widthPixels * 100 / 1280 / dm.scaledDensity);
                    Log.d("Tvluancher", "launcher set720P scale rate 3: " + scale);
                    view.setInitialScale(scale);
                }
            }
        });

        // This runs on the calling thread and may finish before the posted rescale. commit writes
        // synchronously, so the saved value exists as soon as the method returns.
        SharedPreferences sp =  view.activity.getSharedPreferences(PrefName,Context.MODE_PRIVATE);
        Log.d("UISetting","UISetting write resolution 720 in TvLauncher");
        SharedPreferences.Editor editor= sp.edit();
        editor.putString(Resolution,"720");
        editor.commit();
    }
    public void set1080P(){
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DisplayMetrics dm = new DisplayMetrics();
                if(view!=null && view.activity!=null) {
                    view.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                    // Same calculation against a 1920 base. For example, a width of 1920 with
                    // scaledDensity 1 gives 100.
                    int scale = (int) (dm.widthPixels * 100 / 1920 / dm.scaledDensity);
                    Log.d("Tvluancher", "launcher set1080P scale rate 3: " + scale);
                    view.setInitialScale(scale);
                }
            }
        });

        SharedPreferences sp =  view.activity.getSharedPreferences(PrefName,Context.MODE_PRIVATE);
        Log.d("UISetting","UISetting write resolution 1080 in TvLauncher");
        SharedPreferences.Editor editor= sp.edit();
        editor.putString(Resolution,"1080");
        editor.commit();
    }

    /**
     * Nothing is saved here, so getSavedResolution still returns whatever set720P or set1080P last
     * stored.
     */
    public void set720P_Once(){
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DisplayMetrics dm = new DisplayMetrics();
                view.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                int scale = (int) (dm.widthPixels * 100 / 1280 / dm.scaledDensity);
                Log.d("Tvluancher", "launcher set720P_Once scale rate 3: " + scale);
                view.setInitialScale(scale);
            }
        });
    }

    public void set1080P_Once(){
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DisplayMetrics dm = new DisplayMetrics();
                view.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                int scale = (int) (dm.widthPixels * 100 / 1920 / dm.scaledDensity);
                Log.d("Tvluancher", "launcher set1080P_Once scale rate 3: " + scale);
                view.setInitialScale(scale);
            }
        });
    }
    public void setFullScreen(boolean enable) {
        setWindowFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN, enable);
    }
    /**
     * Toggles FLAG_TURN_SCREEN_ON through the same helper as setFullScreen.
     */
    public void set(boolean enable) {
        setWindowFlag(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, enable);
    }

    /** Sets or clears one window flag, on the UI thread. */
    private void setWindowFlag(final int flag, final boolean enable) {
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (enable) {
                    // Using the flag as its own mask sets only that bit and leaves the other
                    // window flags unchanged.
                    view.activity.getWindow().setFlags(flag, flag);
                } else {
                    view.activity.getWindow().clearFlags(flag);
                }
            }
        });
    }

    public void setExitType(String action){
        // Any other string, including null, leaves backAction unchanged, because the literal's
        // equals returns false.
        if ("SKIP".equals(action)){
            view.activity.backAction = WaeSettings.BackAction.SKIP;
        }else if("EXIT".equals(action)){
            view.activity.backAction = WaeSettings.BackAction.EXIT;
        }else if("EXIT_LAST".equals(action)){
            view.activity.backAction = WaeSettings.BackAction.EXIT_LAST;
        }else if("CONFIRM".equals(action)){
            view.activity.backAction = WaeSettings.BackAction.CONFIRM;
        }
    }
    public void disableInputMothed(){
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The soft keyboard is kept hidden whenever the window gains focus.
                view.activity.getWindow().setSoftInputMode (
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                );
            }
        });
    }

    public void hideSystembar(){

    }

    /**
     * Opens the system overlay-permission screen for this package through a "package:" URI. Any
     * exception, such as a missing settings activity, is logged and not rethrown.
     */
    public void openFloatingSetting(){
        try {
            Intent intent = new Intent();
            intent.setAction("android.settings.action.MANAGE_OVERLAY_PERMISSION");
            Uri uri = Uri.parse("package:" + view.activity.getPackageName());
            intent.setData(uri);
            view.activity.startActivity(intent);
        } catch (Exception e) {
            Log.w("wae", "openFloatingSetting " + e.getLocalizedMessage());
        }
    }

    /**
     * On Android M and later this asks Settings.canDrawOverlays. From KitKat up to M it uses the
     * reflective op check. Below KitKat it reports true without checking.
     */
    public boolean checkFloatWindowPermission() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d("wae", "checkFloatWindowPermission ... before Build.VERSION_CODES.M ");
            result = Settings.canDrawOverlays(view.activity);
            Log.d("wae", "checkFloatWindowPermission ... get "+result);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            result = checkOps();
        }
        return result;
    }

    // Queries the overlay op (24) through AppOpsManager.checkOp via reflection
    private boolean checkOps() {
        // Starts false, so a missing service or any exception during the reflective call gives
        // false. The check passes only when the mode equals MODE_ALLOWED.
        boolean result = false;
        try {
            Object appOps = view.activity.getSystemService(Context.APP_OPS_SERVICE);
            if (appOps == null) {
                return result;
            }
            Class opsClass = appOps.getClass();
            Class[] paramTypes = new Class[3];
            paramTypes[0] = Integer.TYPE;
            paramTypes[1] = Integer.TYPE;
            paramTypes[2] = String.class;
            Method method = opsClass.getMethod("checkOp", paramTypes);
            if (method == null) {
                return result;
            }
            Object[] args = new Object[3];
            args[0] = Integer.valueOf(24);
            // Outside a Binder transaction, getCallingUid returns this process's own uid.
            args[1] = Binder.getCallingUid();
            args[2] = view.activity.getApplication().getPackageName();
            int mode = ((Integer) method.invoke(appOps, args)).intValue();
            result = mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Both getters return the host view's layout size in pixels, before any scale is applied.
     */
    public int getWidth(){
        return view.getWidth();
    }

    public int getHeight(){
        return view.getHeight();
    }

    public float getScaledWidth(){
        // Multiplies the layout size by the view's scale factor. For example, a width of 1280 with
        // scaleX 1.5 gives 1920.0.
        return view.getWidth()*view.getScaleX();
    }
    public float getScaledHeight(){
        return view.getHeight()*view.getScaleY();
    }
}
