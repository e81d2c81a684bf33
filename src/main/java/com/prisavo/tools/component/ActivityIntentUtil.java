/*
 * Launches activities from a package name, a package plus class name, an activity class or a ready
 * Intent, with every form passing into one Intent-taking method that checks the target before
 * starting it. The instance goTo methods use the Context given at construction and report nothing.
 * The static startActivity, startActivityByAnim and startActivityForResult variants take the
 * caller's context or activity and return whether the target resolved. Each check asks the
 * PackageManager to resolve the Intent before launching. createIntent and getPlayerIntent only
 * build Intents for the caller to launch.
 */
package com.prisavo.tools.component;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

public class ActivityIntentUtil {

    private static final String TAG = "ActivityIntentUtil";
    /**
     * Used both for package lookups and for launches; whether it is an Activity decides if
     * goTo(Intent) forces a new task.
     */
    private Context context;

    public ActivityIntentUtil(Context ctx){
        this.context = ctx;
    }

    /**
     * getLaunchIntentForPackage yields null when the package is missing or has no launcher entry,
     * which goTo(Intent) logs and drops.
     */
    public void goTo(String packageName){
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        goTo(intent);
    }

    /**
     * Builds an explicit Intent for a component that may live in another app; className is the
     * full class name, not one relative to packageName.
     */
    public void goTo(String packageName , String className){
        ComponentName cName = new ComponentName(packageName, className);//请注意packageName和我们的包名是不一样的！
        Intent intent = new Intent().setComponent(cName);
        goTo(intent);
    }

    public void goTo(Class<? extends Activity> activity){
        Intent intent = new Intent(context,activity);
        goTo(intent);
    }

    /**
     * Returns silently when no activity matches, so callers cannot tell success from failure;
     * startActivity(Context, Intent) reports the same outcome as a boolean.
     */
    public void goTo(Intent intent){
        if(intent==null){
            Log.e(TAG, "intent is null ");
            return;
        }
        // setFlags replaces every flag the caller already set on the Intent rather than adding to
        // them.
        if (!(context instanceof Activity)) {
            // 非Activity上下文需在新任务中启动
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Flags 0 asks for the best matching activity for the Intent; a null result means nothing
        // installed can handle it.
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);
        if(resolveInfo==null){
            Log.i("JumpHelper", "goto 跳转到本地工程时不成功，可能工程并不存在！");
        }else{
            context.startActivity(intent);
        }
    }

    public static boolean startActivity(Context context,String packageName){
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        return startActivity(context,intent);
    }

    public static boolean startActivity(Context context, String packageName , String className){
        ComponentName cName = new ComponentName(packageName, className);//请注意packageName和我们的包名是不一样的！
        Intent intent = new Intent().setComponent(cName);
        return startActivity(context,intent);
    }

    public static boolean startActivity(Context context, Class<? extends Activity> activity){
        Intent intent = new Intent(context,activity);
        return startActivity(context,intent);
    }

    /**
     * Returns true only when resolveActivity found a match and the launch was made; an
     * ActivityNotFoundException from that launch is not caught.
     */
    public static boolean startActivity(Context context, Intent intent){
        if(intent==null){
            Log.e(TAG, "intent is null ");
            return false;
        }
        if (!(context instanceof Activity)) {
            // 非Activity上下文需在新任务中启动
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);
        // Even when resolution fails the launch is still attempted, with a missing target caught
        // and logged, and the method returns false either way.
        if(resolveInfo==null){
            Log.i("JumpHelper", "goto 跳转到本地工程时不成功，可能工程并不存在！" + intent);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "no activity for " + intent);
            }
            return false;
        }else{
            context.startActivity(intent);
            return true;
        }
    }

    /**
     * Same flow as startActivity(Context, Intent) but starts with a scene transition, whose
     * options must be built from an Activity.
     */
    public static boolean startActivityByAnim(Activity context, Intent intent){
        if(intent==null){
            Log.e(TAG, "intent is null ");
            return false;
        }
        if (!(context instanceof Activity)) {
            // 非Activity上下文需在新任务中启动
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);
        if(resolveInfo==null){
            Log.i("JumpHelper", "goto 跳转到本地工程时不成功，可能工程并不存在！" + intent);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "no activity for " + intent);
            }
            return false;
        }else{
            // makeSceneTransitionAnimation exists only from API 21, so older devices start without
            // transition options.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                context.startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(context).toBundle());
            } else {
                context.startActivity(intent);
            }
            return true;
        }
    }

    public static boolean startActivityForResult(Activity activity,String packageName, int requestCode){
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        return startActivityForResult(activity,intent,requestCode);
    }

    public static boolean startActivityForResult(Activity activity,String packageName , String className, int requestCode){
        ComponentName cName = new ComponentName(packageName, className);//请注意packageName和我们的包名是不一样的！
        Intent intent = new Intent().setComponent(cName);
        return startActivityForResult(activity,intent,requestCode);
    }

    public static boolean startActivityForResult(Activity activity,Class<? extends Activity> targetClass, int requestCode){
        Intent intent = new Intent(activity,targetClass);
        return startActivityForResult(activity,intent,requestCode);
    }

    /**
     * Returns false without launching when nothing resolves; otherwise the result comes back to
     * onActivityResult of this activity with requestCode.
     */
    public static boolean startActivityForResult(Activity activity,Intent intent, int requestCode){
        if(intent==null){
            Log.e(TAG, "intent is null ");
            return false;
        }
        // No new task: a result comes back only to the same task.
        ResolveInfo resolveInfo = activity.getPackageManager().resolveActivity(intent, 0);
        if(resolveInfo==null){
            Log.i("JumpHelper", "goto 跳转到本地工程时不成功，可能工程并不存在！");
            return false;
        }else{
            activity.startActivityForResult(intent, requestCode);
            return true;
        }
    }


    /**
     * Only builds the explicit Intent; no resolution check or flags are applied.
     */
    public static Intent createIntent(String packageName , String className){
        ComponentName cName = new ComponentName(packageName, className);//请注意packageName和我们的包名是不一样的！
        return new Intent().setComponent(cName);
    }

    /**
     * videoFilePath is parsed as a URI string, so a bare path such as /sdcard/a.mp4 becomes a URI
     * with no scheme; the caller launches the result.
     */
    public static Intent getPlayerIntent(String videoFilePath){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        Uri uri = Uri.parse(videoFilePath);
        // setDataAndType sets both fields together, since calling setData and setType separately
        // would clear the other one.
        intent.setDataAndType(uri, "video/*");
        return intent;
    }
}
