package com.prisavo.wae.jsobject;

import android.util.Log;

import com.talmefen.net.TunnelServerNoSSL;
import com.talmefen.net.TunnelServerSSL;
import com.talmefen.p2p.AccelClient;
import com.talmefen.p2p.P2PManager;
import com.talmefen.p2p.Vkkp2pi;
import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaeApplication;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import net.fs.client.FSClient;

import org.apache.commons.io.IOUtils;

public class P2PController extends WaeAbstractJsObject
{

    /**
     * Static, so it is shared by every instance; when false, start returns false without touching
     * the manager.
     */
    public static boolean isSupportP2P = true;
    /**
     * Static and shared across instances; read only through supportAccelServer.
     */
    public static boolean mSupportAccelServer = true;

    public String getPath()
    {
        return P2PManager.get ().getPath ();
    }

    /**
     * Unlike the other getters, this guards against P2PManager.get() returning null and reports
     * false in that case.
     */
    public boolean isRunning()
    {
        if (P2PManager.get () == null) {
            return false;
        }
        return P2PManager.get ().isRunning ();
    }

    public boolean isCached()
    {
        return P2PManager.get ().isCached ();
    }

    public int getStatusCode()
    {
        return P2PManager.get ().getStatusCode ();
    }

    /**
     * Same result as isCached(); keepstartwithcache uses it to decide whether a running engine is
     * restarted.
     */
    public boolean checkCachePath()
    {
        if (!isCached ()) {
            return false;
        }
        return true;
    }

    public int getHttpPort()
    {
        return P2PManager.get ().getHttpPort ();
    }

    public String getCachedPath()
    {
        return P2PManager.get ().getCachePath ();
    }

    public String getPreCachedUrl(String url)
    {
        return P2PManager.get ().getPreCachePath (url);
    }

    public String getPossiblePreCachePath(String sha)
    {
        return P2PManager.get ().getPossiblePreCachePath (sha);
    }

    public void stop()
    {
        P2PManager.get ().stop ();
    }

    public void writeconfig(String u)
    {
        P2PManager.get ().writeconfig (u);
    }

    public String readVodConfig()
    {
        // The resource path comes from the package name, e.g. "com.prisavo.wae.jsobject" becomes
        // "/com/prisavo/wae/jsobject/vod.ini". A read error yields "".
        String uri = ("/" + getClass ().getPackage ().getName ()).replace ( ".", "/" ) + "/vod.ini";
        // Loaded through the class loader, so vod.ini has to be packaged beside this class.
        InputStream inputStream = getClass ().getResourceAsStream ( uri );
        String str = "";
        try {
            str = IOUtils.toString ( inputStream );
        }
        catch (IOException e) {
        }
        finally {
            // IOUtils.toString does not close the stream, so it is closed here, and any error from
            // close is ignored.
            try {
                inputStream.close ();
            }
            catch (IOException e) {
            }
        }
        return str;
    }

    /**
     * Looks for a directory named file under each mount point listed in /proc/mounts, then under
     * /sdcard, and returns its absolute path or null.
     */
    public String searchPath(String file)
    {
        try {
            List<String> mounts = IOUtils.readLines ( new FileInputStream ( "/proc/mounts" ) );
            int n = mounts.size ();
            // Walks the mount table from its last line backwards, so later mounts win; indexes 0
            // and 1 are not checked. For example, with 5 lines i runs 4, 3, 2.
            for (int i = n - 1; i > 1; i--) {
                String line = mounts.get ( i );
                // Field 1 of a /proc/mounts line is the mount point, e.g. "/dev/block/sda1
                // /mnt/usb vfat ..." gives "/mnt/usb", which is then tried as "/mnt/usb/vodcache".
                String[] parts = line.split ( "\\s+" );
                if (parts == null || parts.length == 0 || parts[1] == null) {
                    continue;
                }
                String dir = parts[1];
                dir = dir + "/" + file;
                File f = new File ( dir );
                if (f.isDirectory ())
                    return f.getAbsolutePath ();
            }
        }
        catch (IOException e) {
        }
        // Reached when no mount holds the directory or /proc/mounts cannot be read.
        File f = new File ( "/sdcard/" + file );
        if (f.isDirectory ())
            return f.getAbsolutePath ();
        else
            return null;
    }

    /**
     * Creates the manager through P2PManager.init2 with working directory <cacheDir>/vodpeer and
     * the vod.ini text as its config.
     */
    public void resetVodMode()
    {
        String strPath = view.activity.getCacheDir () + "/vodpeer";
        File p = new File ( strPath );
        if (!p.exists ()) {
            p.mkdir ();
        }
        String data = readVodConfig ();
        String cacheStr = searchPath ( "vodcache" );
        P2PManager manager = null;
        if (cacheStr != null) {
            // Only the first match is rewritten, e.g. with cacheStr "/mnt/usb/vodcache" the entry
            // "cache_path=cache/" becomes "cache_path=/mnt/usb/vodcache"; the manager is then
            // given the same path.
            data = data.replaceFirst ( "cache_path=cache/", "cache_path=" + cacheStr );
            manager = P2PManager.init2 ( strPath, data );
            manager.setCachePath ( cacheStr );
        }
        else
            manager = P2PManager.init2 ( strPath, data );
        // If the new manager already reports running, the native layer is shut down with
        // Vkkp2pi.fini and given one second before checkLib.
        if (manager.isRunning ())
        {
            Vkkp2pi.fini ();
            try {
                Thread.sleep ( 1000 );
            }
            catch (InterruptedException e) {
            }
        }
        // The result is not used here; start calls checkLib again and stops when it returns false.
        manager.checkLib ();
    }

    /**
     * Returns true when the engine is already running or has just been started, and false when P2P
     * support is off or checkLib fails.
     */
    public boolean start()
    {
        if (!isSupportP2P) {
            return false;
        }
        final P2PManager manager = P2PManager.get ();
        if (manager.isRunning ()) {
            return true;
        }

        boolean ret = manager.checkLib ();

        if (!ret) {
            return ret;
        }
        // Both callbacks are registered before manager.start() and forward the manager's current
        // status code to the page as an "Error" or "Success" event.
        manager.setErrorEvent ( new Runnable() {

            @Override
            public void run()
            {
                Log.d ( "P2PControll", "P2PControll onError " );
                MessageManager.sendMessage ( view, objectId, "Error", manager.getStatusCode () );
            }

        } );

        manager.setSuccessEvent ( new Runnable() {

            @Override
            public void run()
            {
                Log.d ( "P2PControll", "P2PControll onSuccess " );
                MessageManager.sendMessage ( view, objectId, "Success", manager.getStatusCode () );
            }

        } );

        manager.start ();
        return true;
    }

    /**
     * start repeats the running check, so a running engine is left as it is either way.
     */
    public void keepstart()
    {
        P2PManager manager = P2PManager.get ();
        if (manager.isRunning ()) {
            return;
        }
        this.start ();
    }

    /**
     * Starts the engine if it is stopped; if it is running but isCached() is false, it is stopped
     * and started again.
     */
    public void keepstartwithcache()
    {
        Log.d ( "P2PControll", "P2PControll keepstartwithcache " );
        P2PManager manager = P2PManager.get ();
        if (!manager.isRunning ()) {
            Log.d ( "P2PControll", "P2PControll keepstartwithcache is not running ,start " );
            this.start ();
            return;
        }
        if (!this.checkCachePath ()) {
            Log.d ( "P2PControll", "P2PControll keepstartwithcache checkCachePath false stop it " );
            this.stop ();
            this.start ();
        }
    }

    public void setDebug(boolean debug)
    {
        P2PManager manager = P2PManager.get ();
        manager.setDebug ( true );
    }

    /**
     * Only builds the URL; getInfo sends the same request on a worker thread.
     */
    public String getInfoUrl(String url)
    {
        return "http://127.0.0.1:" + this.getHttpPort () + "/vttcmd/downinfo.do?url=" + encodeParam ( url );
    }

    /**
     * String.valueOf turns null into "null" before encoding, e.g. "a b&c" becomes "a+b%26c". UTF-8
     * support is required of every Java runtime, so the catch is not expected to run.
     */
    private static String encodeParam(String value)
    {
        try {
            return URLEncoder.encode ( String.valueOf ( value ), "UTF-8" );
        }
        catch (UnsupportedEncodingException e) {
            throw new IllegalStateException ( e );
        }
    }

    /**
     * Blocking GET that returns the body for a 200 response and "" for any other status, a
     * malformed URL or an I/O error. It does network I/O, so callers run it inside
     * WaeApplication.execute.
     */
    private String httpget(String req_url)
    {
        URL url;
        try {
            url = new URL ( req_url );
            HttpURLConnection conn = (HttpURLConnection) url.openConnection ();
            conn.setRequestMethod ( "GET" );
            int code = conn.getResponseCode ();
            if (code != HttpURLConnection.HTTP_OK) {
                return "";
            }
            InputStream is = null;
            try {
                is = conn.getInputStream ();
                return IOUtils.toString ( is );
            }
            catch (IOException e) {
                e.printStackTrace ();
            }
            finally {
                if (is != null) {
                    try {
                        is.close ();
                    }
                    catch (IOException e) {
                        e.printStackTrace ();
                    }
                }
            }
        }
        catch (MalformedURLException e) {
            e.printStackTrace ();
        }
        catch (IOException e) {
            e.printStackTrace ();
        }

        return "";
    }

    public void addDownload(final String url, final String extra) {

        // The port is read when addDownload is called, not later when the task runs.
        final String req_url = "http://127.0.0.1:" + this.getHttpPort ()
                + "/vttcmd/downmanual_add.do?sha1=&filename=&autocache=0&url=" + encodeParam ( url );
        WaeApplication.execute ( new Runnable() {

            @Override
            public void run()
            {
                String result = httpget ( req_url );
                // The page gets the server's answer ("" on failure) together with the url and
                // extra it passed in, which lets it match the reply to its request.
                MessageManager.sendMessage ( view, objectId, "Add", result, url, extra );
            }

        } );
    }

    public void delDownload(final String url, final String extra)
    {
        final String req_url = "http://127.0.0.1:" + this.getHttpPort ()
                + "/vttcmd/downmanual_del.do?sha1=&systime=&sign=&url=" + encodeParam ( url );
        WaeApplication.execute ( new Runnable() {

            @Override
            public void run()
            {
                String result = httpget ( req_url );
                MessageManager.sendMessage ( view, objectId, "Del", result, url, extra );
            }

        } );
    }

    public void getInfo(final String url, final String extra)
    {
        final String req_url = "http://127.0.0.1:" + this.getHttpPort () + "/vttcmd/downinfo.do?url=" + encodeParam ( url );
        WaeApplication.execute ( new Runnable() {

            @Override
            public void run()
            {
                String result = httpget ( req_url );
                // Uses the same "Info" event name as getDownloadInfo, but this reply also carries
                // url and extra.
                MessageManager.sendMessage ( view, objectId, "Info", result, url, extra );
            }

        } );
    }

    public void getDownloadInfo()
    {
        final String req_url = "http://127.0.0.1:" + this.getHttpPort () + "/vttcmd/downmanual_inf.do";
        WaeApplication.execute ( new Runnable() {

            @Override
            public void run()
            {
                String result = httpget ( req_url );
                // Sends only the result, with no url or extra, under the same "Info" event that
                // getInfo uses.
                MessageManager.sendMessage ( view, objectId, "Info", result );
            }

        } );
    }

    public boolean supportAccelServer()
    {
        return mSupportAccelServer;
    }

    public void resetAccelUrl(String url)
    {
        String lower = url.toLowerCase ();
        if (lower.startsWith ( "http://" )) {
            try {
                FSClient.resetAccURL ( url );
            }
            catch (Exception e) {
            }
        }

    }
    /**
     * Fixed to the FSClient path of getAccelUrl1; script can still call getAccelUrl2 directly.
     */
    public String getAccelUrl(String url)
    {
        return this.getAccelUrl1(url);
    }
    
    public String getAccelUrl2(String url)
    {
        String lower = url.toLowerCase ();
        if (lower.startsWith ( "http://" ))
        {
            Log.d ( "wae p2p", "getAccelUrl2 " );
            try {
                url = AccelClient.getAccURL ( url );
                Log.d ( "wae p2p", "getAccelUrl2 get " + url );
            }
            catch (Exception e) {
                Log.d ( "wae p2p", "KClient.getAccURL: " + e.getLocalizedMessage () );
            }
        }
        return url;
    }

    public String getAccelUrl1(String url)
    {
        String lower = url.toLowerCase ();
        if (lower.startsWith ( "http://" )) {
            try {
                url = FSClient.getAccURL ( url );
            }
            catch (Exception e) {
                Log.d ( "wae p2p", "FSClient.getAccURL: " + e.getLocalizedMessage () );
            }
        }
        else if (lower.startsWith ( "https://" ))
        {
            url = TunnelServerSSL.getNoSSLURL ( url );
        }
        return url;
    }

    public String getHiddenURL(String url)
    {
        String lower = url.toLowerCase ();
        if (lower.startsWith ( "http://" )) {
            return (TunnelServerNoSSL.getHiddenURL ( url ));
        }
        else if (lower.startsWith ( "https://" ))
        {
            return TunnelServerSSL.getNoSSLURL ( url );
        }
        return url;
    }

    public String getPlayedUrl(String url )
    {
        return P2PManager.get ().getPlayedUrl( url );
    }
    
    public String getPlayedUrl0(String url, String playNow )
    {
        return P2PManager.get ().getPlayedUrl0( url ,playNow);
    }

    public String getPlayedUrl1(String url, String playNow )
    {
        return P2PManager.get ().getPlayedUrl1( url ,playNow);
    }

    public String getPlayedUrl2(final String url, final String playNow)
    {
        return P2PManager.get ().getPlayedUrl2( url ,playNow);
    }

    /**
     * On a worker thread it accelerates originalUrl, asks the local server to prepare it, waits
     * delay milliseconds, then sends "PlayedUrlReady" with playUrl, the sha text and the prepare
     * URL.
     */
    public void checkAccUrl(final String originalUrl, final String playNow, final int delay)
    {
        log ( "checkAccUrl: " + originalUrl );
        WaeApplication.execute ( new Runnable() {

            @Override
            public void run()
            {
                String url = getAccelUrl ( originalUrl );
                log ( "getAccelUrl: " + url );
                String originHead = url.replaceAll ( "playlist.m3u8.*$", "" );
                String prepareUrl = "";
                // When acceleration changed the url, getAccelUrl is called a second time to derive
                // the accel head; otherwise the accel head is passed as "".
                if (!url.equals ( originalUrl )) {
                    String accelHead = getAccelUrl ( originalUrl );
                    accelHead = accelHead.replaceAll ( "playlist.m3u8.*$", "" );
                    prepareUrl = P2PManager.get ().getPrepareUrl ( url, "", originHead, accelHead, "", playNow );
                }
                else
                {
                    prepareUrl = P2PManager.get ().getPrepareUrl ( url, "", originHead, "", "", playNow );
                }
                
                log ( "getPrepareUrl: " + prepareUrl );
                String sha = httpget ( prepareUrl );
                // The body of the prepare request is used as a path segment. If the request fails,
                // sha is "" and playUrl ends at "/playlist/play2a/".
                String playUrl = "http://127.0.0.1:" + P2PManager.get ().getHttpPort () + "/playlist/play2a/" + sha;
                log ( "getPrepareUrl get " + playUrl );
                // A delay of zero or less sends the message at once.
                if (delay > 0)
                {
                    try {
                        Thread.sleep ( delay );
                    }
                    catch (InterruptedException e) {
                    }
                }
                MessageManager.sendMessage ( view, objectId, "PlayedUrlReady", playUrl, sha, prepareUrl );
            }

        } );

    }

    public void resetAcc()
    {
        FSClient.reset ();
    }

    /**
     * Works like checkAccUrl, but asks FSClient for a url tied to port_list and opens it through
     * the local play2a/p.m3u8 endpoint with use_session and open_only set.
     */
    public void checkPlayedUrl( final String originalUrl, final String port_list )
    {
        log ( "checkZUrl, check url with zapping server, port_list : " + port_list );
        WaeApplication.execute ( new Runnable() {

            @Override
            public void run() {
                String url = originalUrl;

                // without a port list or a running manager the original url is played as is
                if ( port_list == null || port_list.isEmpty () )
                {
                    MessageManager.sendMessage ( view, objectId, "PlayedUrlReady", originalUrl, "", originalUrl );
                    return;
                }

                if ( P2PManager.get () == null )
                {
                    MessageManager.sendMessage ( view, objectId, "PlayedUrlReady", originalUrl, "", originalUrl );
                    return;
                }

                // Only reached when port_list is non-empty and a manager exists, so the
                // getHttpPort calls below have a manager to read from.
                url = FSClient.getAccUrlWithPort ( originalUrl, port_list );
                String originHead = "";
                // If FSClient returned the url unchanged (ignoring case), zap is sent empty,
                // giving "...&zap=&url=...".
                if ( !originalUrl.equalsIgnoreCase ( url ) )
                    originHead = url.replaceAll ( "playlist.m3u8.*$", "" );

                String netUrl = "http://127.0.0.1:" + P2PManager.get ().getHttpPort ()
                        + "/playlist/play2a/p.m3u8?use_session=yes&open_only=yes&zap="
                        + encodeParam ( originHead ) + "&url=" + encodeParam ( originalUrl );

                log ( "checkZUrl request " + netUrl );
                String sha = httpget ( netUrl );
                String playUrl = "http://127.0.0.1:" + P2PManager.get ().getHttpPort () + "/playlist/play2a/" + sha;
                log ( "getPrepareUrl get " + playUrl );
                // Here the third value is the request URL, while the early returns above send
                // originalUrl in both url slots with an empty sha.
                MessageManager.sendMessage ( view, objectId, "PlayedUrlReady", playUrl, sha, netUrl );
            }

        } );
    }
    
    public String getVODUrl(String url)
    {
        return url;
    }

    /**
     * Nothing to set up here; the engine state lives in P2PManager.
     */
    @Override
    protected void init()
    {
    }

}
