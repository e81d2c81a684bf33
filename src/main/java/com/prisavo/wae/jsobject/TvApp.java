/*
 * Builds one Intent aimed at TvAppActivity in this app's own package and lets page script fill in
 * its data, type and string extras before launching it. init creates that Intent, so it has to run
 * before any other method. The same Intent is reused, so extras from earlier calls stay set on
 * later launches. startViewport resolves a relative url against the current page and adds a
 * viewport width; start and open fix that width at 1920, while start_app passes the url as given
 * and adds FLAG_ACTIVITY_NEW_TASK.
 */
package com.prisavo.wae.jsobject;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.tvapp.TvAppActivity;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

public class TvApp extends WaeAbstractJsObject {

	@Override
	protected void init() {
		it = new Intent();
		it.setComponent(new ComponentName(
				view.activity.getPackageName(),
				TvAppActivity.class.getName()));
		it.setAction("com.talmefen.cloud.wae.OPEN");
	}
	

	protected Intent it = null;
	
	public void setDataAndType ( String uri, String type)
	{
		it.setDataAndType(Uri.parse(uri), type);
	}

	public void putExtra (String k, String v)
	{
		it.putExtra(k, v);
	}
	
	public void addData (String k, String v)
    {
        it.putExtra(k, v);
    }

	public void startViewport (final String url, final int viewwidth)
	{
		view.activity.runOnUiThread(new Runnable() {
			public void run() {
			    String targetUrl = url;
			    try {
			        // resolve the url relative to the current page, without its query
	                String pageUrl = view.getUrl ().replaceAll ( "\\?.*$", "" );
                    URL base = new URL (pageUrl );
                    targetUrl = base.toURI ().resolve ( url.replace ( " ", "+" ) ).toString ();
                    it.putExtra("url", targetUrl);
                    it.putExtra("viewport", viewwidth );
                }
                catch (URISyntaxException | IllegalArgumentException e) {
                    Log.d ( "Tvapp" , "set url curl URISyntaxException " + e.getLocalizedMessage () );
                    e.printStackTrace();
                    // On a parse failure the url is passed unresolved and no viewport extra is set
                    // by this call.
                    it.putExtra("url", targetUrl);
                }
                catch (MalformedURLException e) {
                    it.putExtra("url", targetUrl);
                    e.printStackTrace();
                }
				
				Log.d ( "Tvapp" , "start app  " + it );
				view.activity.startActivity(it);
			}
		});
		
	}
	

	public void start (String url)
	{
		startViewport( url , 1920);
	}
	
	public void open (String url)
    {
        start( url );
    }

	public void start_app (final String url)
	{
        view.activity.runOnUiThread(new Runnable() {
            public void run() {
            
                it.putExtra("url", url);
                // The flag stays on the shared Intent for every later launch as well.
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                view.activity.startActivity(it);
            }
        });
	}

}
