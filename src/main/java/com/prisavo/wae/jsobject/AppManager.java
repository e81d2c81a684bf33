/*
 * Exposes installed-app queries to page script, built on the platform package manager. Launcher
 * activities are enumerated into AppInfo records (package, label, version, cached icon path),
 * which are returned one at a time as JSON by index, or whole as XML through AppInfoXmlUtil. The
 * index-based calls share a list that is filled on first use and never rebuilt, while the XML
 * calls rescan on every call. Icons are written once per package as PNG files under the activity
 * cache directory, which init must create before any scan runs.
 */
package com.prisavo.wae.jsobject;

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

import com.prisavo.market.utils.AppInfoXmlUtil;
import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.utils.Market.AppInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppManager extends WaeAbstractJsObject { 

    /**
     * Filled lazily by the first getInstalledAppCount or getInstalledAppInfo call and kept for
     * this object's life, so apps installed or removed later are not reflected in count or index
     * lookups.
     */
    ArrayList<AppInfo> appinfolist = null;
    String ico_cache_path = "";
    
    @Override 
    protected void init() { 

        // Every icon file is written into this directory, so it must exist before getIconPath
        // writes there.
        ico_cache_path = view.activity.getCacheDir().getAbsolutePath() + "/icons";
        File ico_cache_dir  = new File(ico_cache_path);
        if (!ico_cache_dir.exists())
            ico_cache_dir.mkdirs();
    } 
    
    public int getInstalledAppCount()
    {
    	// Call this first, then walk indexes 0 to count-1 with getInstalledAppInfo; both read the
    	// same cached list, so the indexes stay consistent.
    	if (appinfolist == null)
    	    appinfolist = getInstalledAppsInner();
    	return appinfolist.size();
    }
    
    
    public String getInstalledAppInfo(int i)
    {
    	if (appinfolist == null)
    	    appinfolist = getInstalledAppsInner();
    	// An index outside the list, including any index when no launcher apps were found, yields
    	// the empty object "{}" rather than an exception.
    	if (i < 0 || i>= appinfolist.size())
    		return "{}";
    	AppInfo info = appinfolist.get(i);
    	JSONObject obj = new JSONObject();
		try {
			obj.put("apk_name", info.apk_name);
			// Both "apk_name" and "pkg_name" carry the package name, and both "cnName" and "name"
			// carry the label, so scripts may read either key.
			obj.put("pkg_name", info.apk_name);
			obj.put("cnName", info.cnName);
			obj.put("name", info.cnName);
			obj.put("version", info.version);
			obj.put("ver_code", info.ver_code);
			obj.put("ico", info.ico);
		} catch (JSONException e) {
			// If a put fails, the object built so far is still returned.
			e.printStackTrace();
		}
		return obj.toString();
    }
    
    public String getInstalledApps()
    {
    	return AppInfoXmlUtil.toXml(getInstalledAppsInner());
    }
    
    public String getUserApps()
    {
    	return AppInfoXmlUtil.toXml(getUserAppsInner());
    }
    
    /**
     * @return true for system app; false for user apps
     */
    public boolean isSystemApp(PackageInfo pInfo) {
        return ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    /**
     * @return true for system updated apps; false for factory default system
     * apps;
     */
    public boolean isSystemUpdateApp(PackageInfo pInfo) {
        return ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
    }
    
    
    public boolean isUserApp(PackageInfo pInfo)
    {
    	// An app counts as a user app only when neither the system flag nor the updated-system
    	// flag is set.
    	return !isSystemApp(pInfo) && !isSystemUpdateApp(pInfo);
    }

    
    public boolean isInstalled(String packageName)
    {
    	if (packageName == null || packageName.length() == 0) {
    		return false;
    	}
		try {
			// A missing package raises NameNotFoundException, which is caught and reported as
			// false.
			if (view.activity.getPackageManager().getApplicationInfo(packageName,
					0) != null) {
				return true;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
    }
    
    public void uninstall(String packageName)
    {
    	// Opens the system uninstall screen and returns at once; the result does not tell whether
    	// the user confirmed.
    	Uri packageURI = Uri.parse("package:"+packageName);    
    	Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);    
    	view.activity.startActivity(uninstallIntent); 
    }
    
    private ArrayList<AppInfo> getInstalledAppsInner(){
		ArrayList<AppInfo> list = new ArrayList<AppInfo>();
		// Only packages with a launcher activity are listed, and a package with several launcher
		// activities appears once per activity.
		Intent i = new Intent(Intent.ACTION_MAIN, null);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		PackageManager pm = view.activity.getPackageManager();
		List<ResolveInfo> al = pm.queryIntentActivities(i, 0);
		AppInfo ai = null;
		for (ResolveInfo r : al) {
			ai = new AppInfo();
			ai.apk_name = r.activityInfo.packageName;
			// Ampersands are stripped from the label, so "A&B" becomes "AB".
			ai.cnName = r.activityInfo.loadLabel(pm).toString()
					.replace("&", "");
			try {
				PackageInfo pi = pm.getPackageInfo(ai.apk_name,
						PackageManager.GET_ACTIVITIES);
				ai.version = pi.versionName;
				ai.ver_code = pi.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			ai.ico = getIconPath(ai.apk_name, pm, r);
			log("Name " + ai.apk_name+" icon: "+ai.ico);
			list.add(ai);
		}
		return list;
	}
    
    private ArrayList<AppInfo> getUserAppsInner(){
		ArrayList<AppInfo> list = new ArrayList<AppInfo>();
		Intent i = new Intent(Intent.ACTION_MAIN, null);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		PackageManager pm = view.activity.getPackageManager();
		List<ResolveInfo> al = pm.queryIntentActivities(i, 0);
		AppInfo ai = null;
		for (ResolveInfo r : al) {
			ai = new AppInfo();
			ai.apk_name = r.activityInfo.packageName;
			ai.cnName = r.activityInfo.loadLabel(pm).toString()
					.replace("&", "");
			try {
				PackageInfo pi = pm.getPackageInfo(ai.apk_name,
						PackageManager.GET_ACTIVITIES);
				// Packages with FLAG_SYSTEM are dropped here, before version or icon work; if
				// getPackageInfo throws, the filter cannot run and the entry is kept.
				if(isSystemApp(pi)){
					continue;
				}
				ai.version = pi.versionName;
				ai.ver_code = pi.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			ai.ico = getIconPath(ai.apk_name, pm, r);
			log("Name " + ai.apk_name+" icon: "+ai.ico);
			list.add(ai);
		}
		return list;
	}
    
    private String getIconPath(String pkgName, PackageManager pm,
			ResolveInfo r) {
		// The cache file is keyed only by package name, so once written it is returned on later
		// scans without redrawing.
		File cached_icon_path = new File(ico_cache_path + "/" + pkgName
				+ ".png");
		if (cached_icon_path.exists()) {
			return cached_icon_path.getAbsolutePath();
		} else {
			Drawable drawableIcon = r.loadIcon(pm);
			try {
				// A non-bitmap drawable makes this cast throw; the exception is swallowed and the
				// drawing path below is tried instead.
				Bitmap iconBitmap = ((BitmapDrawable) drawableIcon).getBitmap();
				if (iconBitmap != null) {
					cached_icon_path.createNewFile();
					try (FileOutputStream out = new FileOutputStream(cached_icon_path)) {
						iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					}
					return cached_icon_path.getAbsolutePath();
				}
			} catch (Exception e) {
			}
			try{
				// Renders the drawable at its intrinsic size; a drawable reporting no intrinsic
				// size (-1) makes createBitmap throw, which is caught and leads to the empty
				// result.
				Bitmap iconBitmap = Bitmap.createBitmap(drawableIcon.getIntrinsicWidth(),
				         drawableIcon.getIntrinsicHeight(),
				         Bitmap.Config.ARGB_8888);
				if(iconBitmap != null)
				{
					Canvas canvas = new Canvas(iconBitmap);
					drawableIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
					drawableIcon.draw(canvas);
					cached_icon_path.createNewFile();
					try (FileOutputStream out = new FileOutputStream(cached_icon_path)) {
						iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					}
					return cached_icon_path.getAbsolutePath();
				}
			}catch(Exception e)
		    {
		    	e.printStackTrace();
		    }
		}
		// An empty string means no icon file could be produced for this package.
		return "";
	}
}
