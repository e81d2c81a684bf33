/*
 * Gives page script access to the host app's identity and lifecycle: package name, version, label
 * and icon, finishing or killing the activity, restarting the process, and checking the foreground
 * task. Every call goes through view.activity. Finish requests are posted to the UI thread, while
 * exits call System.exit directly. restartApplication depends on an alarm set before the process
 * dies, and the static NoSupportRestart flag switches it to a plain exit.
 */
package com.prisavo.wae.jsobject;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaeDialog;
import com.prisavo.wae.WaeSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class Application extends WaeAbstractJsObject {

    @Override
    protected void init() {
    	
    }
    
    public String getPackageName()
    {
    	return view.activity.getPackageName();
    }
    
    public String versionName()
    {
    	// Returns "" before touching the package manager when no activity is attached.
    	if(view.activity == null)
    	{
    		return "";
    	}
    	try{
			PackageInfo pi = view.activity.getPackageManager().getPackageInfo(view.activity.getPackageName(), 0);
			if(pi != null)
			{
				return  pi.versionName;
			}
		}catch(PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return "";
    }
    
    public int versionCode()
    {
    	// -1 stands for unknown, since real version codes are positive.
    	if(view.activity == null)
    	{
    		return -1;
    	}
    	try{
			PackageInfo pi = view.activity.getPackageManager().getPackageInfo(view.activity.getPackageName(), 0);
			if(pi != null)
			{
				return  pi.versionCode;
			}
		}catch(PackageManager.NameNotFoundException e)
		{
		}
		return -1;
    }
    
    public String appLabel()
    {
    	if(view.activity == null)
    	{
    		return "";
    	}
    	try
    	{
    		PackageManager pm = view.activity.getPackageManager();
    		// loadLabel resolves the label whether it is a resource or a literal string, and any
    		// failure is logged and turned into "".
    		return  view.activity.getPackageManager().getPackageInfo(view.activity.getPackageName(),  0).applicationInfo.loadLabel(pm).toString();
    	}catch(Exception e){
			e.printStackTrace();

		}
    	return "";
    }
    
    public void finishActivity() {
        // The finish is posted to the UI thread and runs later, so the runnable rechecks view and
        // activity at that time and quietly does nothing if either is gone.
        view.activity.runOnUiThread(new Runnable() {
			public void run() {
				if(view == null)
				{
					return;
				}
				if (view.activity == null) {
					return;
				}
				view.activity.finish();
			}
		});
    }
    
    public void finishWithResult(final String data)
    {
    	view.activity.runOnUiThread(new Runnable() {
			public void run() {
				Intent itt =new Intent();
				itt.putExtra("CONTENT", data);
				// The result code is RESULT_CANCELED even though data is attached; the calling
				// activity must read the "CONTENT" extra from the returned intent.
				view.activity.setResult(Activity.RESULT_CANCELED,itt);
				view.activity.finish();
			}
		});
    }
    
    public void exit() {

        Log.d("wae", "Application exit");

        // Uses the localized "TAG_EXIT" text, with "EXIT ?" when no translation is found.
        String msg = Internationalization.get("TAG_EXIT", "EXIT ?");
        // Only the CONFIRM back action asks the user first; any other setting exits at once.
        if (view.activity.backAction == WaeSettings.BackAction.CONFIRM) {
            WaeDialog.confirm(view.activity, "", msg,
                    new WaeDialog.OnCloseListener() {
                        @Override
                        public void onClose(Context context, String button_title) {
                            // The dialog answers "ok" for its OK button in every language.
                            if ("ok".equalsIgnoreCase(button_title)) {
                                // Answering anything but OK, or closing from a non-Activity
                                // context, leaves the app running.
                                if (context instanceof Activity) {
                                    System.exit(0);
                                }
                            }
                        }
                    });
        } else {
            exitSilent();
        }
    }
    
    
    public void exitSilent() {

        Log.d("wae", "Application exitSilent");

        // Kills the process without finishing activities or saving state.
        System.exit(0);
    }

    public void gotoAppDetails(String pkgName) {

        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The settings screen needs a URI of the form package:<name>; for example "com.example"
        // becomes package:com.example.
        intent.setData(Uri.fromParts("package", pkgName, null));
        view.activity.startActivity(intent);
    }

    public void clearHistory() {
        view.clearHistory();
    }

    
    /**
     * When true, a restart request only finishes and exits, with no relaunch scheduled.
     */
    public static boolean NoSupportRestart = false;
    
    public void restartApplication(){
    	
    	Log.d("wae", "Application restartApplication , NoSupportRestart :" + NoSupportRestart);
    	
    	if(NoSupportRestart){
    		finishActivity();
        	System.exit(0);
        	return;
    	}
    	
    	Context context = view.activity.getBaseContext();
        PackageManager mPackageManager = context.getPackageManager();
        Intent mIntent = mPackageManager.getLaunchIntentForPackage(context.getPackageName());
        // The launch intent is wrapped for a single firing, and the alarm is set to go off 300 ms
        // after now in wall-clock time. It must be registered before System.exit, because the new
        // process is started by the alarm, not by this code.
        PendingIntent mRestartIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, mIntent, PendingIntent.FLAG_ONE_SHOT); 
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 300, mRestartIntent); //重启应用，
        System.exit(0); //结束运行之前的应用程序 
    }
    
    public String getAppName()
    {
        if(view.activity == null)
    	{
    		return "";
    	}
    	try{
			PackageInfo pi = view.activity.getPackageManager().getPackageInfo(view.activity.getPackageName(), 0);
			if(pi != null)
			{
				// Resolves the label resource id through the activity's resources, so the name
				// follows the current locale; appLabel uses loadLabel instead.
				final int labelRid = pi.applicationInfo.labelRes;
				return  view.activity.getResources().getString(labelRid);
			}
		}catch(PackageManager.NameNotFoundException e)
		{
		}
		return "";
    }
    
    public String getIconPath() {
        // A logo.png that already exists in the files directory is reused as is; otherwise the app
        // icon is written there and that path is returned.
        File ico_file = new File(view.activity.getFilesDir() + "/logo.png");
         if (ico_file.isFile()) {
             return ico_file.getAbsolutePath();
         }

         if(view.activity == null)
         {
        	 return "";
         }

         PackageManager pm = null;
         ApplicationInfo appInfo = null;
         
         try {
			pm = view.activity.getApplicationContext().getPackageManager();
			appInfo = pm.getApplicationInfo(view.activity.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e1) {
		}
         
         // An adaptive or vector icon is drawn into a bitmap of its own size.
         Drawable icon = pm.getApplicationIcon(appInfo);
         Bitmap bitmap;
         // A bitmap icon is used directly; any other drawable is painted onto a canvas of its
         // intrinsic size.
         if (icon instanceof BitmapDrawable) {
             bitmap = ((BitmapDrawable) icon).getBitmap();
         } else {
             bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
             Canvas canvas = new Canvas(bitmap);
             icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
             icon.draw(canvas);
         }
         if (bitmap != null) {
             // Opening the stream already creates the file, so createNewFile is only a no-op here.
             // PNG output is lossless, so the quality value of 100 has no effect. Any IO failure
             // yields "".
             try (FileOutputStream out = new FileOutputStream(ico_file)) {
                 ico_file.createNewFile();
                 bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                 return ico_file.getAbsolutePath();
             } catch (IOException e) {
                 e.printStackTrace();
                 return "";
             }
         }
         return "";
    }
    
    public  String getCurrentPackageName(){
        ActivityManager am = (ActivityManager) view.activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Takes the top activity of the most recent task. On Android 5.0 and later this call
        // reports only the caller's own tasks, so the result is usually this app's package.
        ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
        return cn.getPackageName();
    }
    
    public  boolean isHome(){
        PackageManager pm = view.activity.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_HOME);
        // Returns true when the foreground package matches any package that offers a home
        // activity.
        List<ResolveInfo> appList = pm.queryIntentActivities(intent, 0);
        String cpkgName = getCurrentPackageName();
        for(int i=0;i<appList.size();i++){
            if(appList.get(i).activityInfo.packageName.equals(cpkgName))
                return true;
        }
        return false;
    }
    
}
