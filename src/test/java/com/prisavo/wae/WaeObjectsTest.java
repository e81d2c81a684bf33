/*
 * Tests the WAE script objects against a Robolectric activity. It covers permissions granted per
 * page origin, the back action and the saved engine settings of Setting, the image cache behind
 * the WebView client's shouldInterceptRequest, and TvaApplet installing a mini app from a local
 * ContentServer. Tests that turn on a WaeSettings flag turn it off again at the end so later tests
 * do not see it.
 */
package com.prisavo.wae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.webkit.WebResourceResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONTokener;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class WaeObjectsTest extends PageTest {

    /**
     * TemporaryFolder gives each test fresh folders and deletes them afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void permissionListsWhatThePagesOriginMay() {
        // Grants are keyed by origin and listed as colon-separated names. ":Net:Media:" gives two
        // entries, Net at 0 and Media at 1, so at(2) is past the end and gives an empty string.
        WaeSettings.s().permissions.put("https://secure.example:8443", ":Net:Media:");
        view.loadUrl("https://secure.example:8443/app/index.html");
        int permission = make("WAE.Permission");
        assertEquals("true", call(permission, "can", "Media"));
        assertEquals("false", call(permission, "can", "Camera"));
        assertEquals("false", call(permission, "can", ""));
        assertEquals("2", call(permission, "size"));
        assertEquals("\"Net\"", call(permission, "at", 0));
        assertEquals("\"\"", call(permission, "at", 2));

        // A view in a second activity, opened at PAGE, gets false for Media, and asking there must
        // not change the first object's answer.
        WaeWebView other = org.robolectric.Robolectric.buildActivity(com.prisavo.wae.tvapp.TvAppActivity.class,
                intent().putExtra("url", PAGE)).setup().get().views.getFirst();
        assertEquals("false", other.jsObjectHelper.call(other.jsObjectHelper.create("WAE.Permission"), "can", "[\"Media\"]"));
        assertEquals("true", call(permission, "can", "Media"));

        // Starting a page at another origin drops the earlier grant, so the same object now
        // answers false.
        view.getWebViewClient().onPageStarted(view, PAGE, null);
        view.loadUrl(PAGE);
        assertEquals("false", call(permission, "can", "Media"));
    }

    @Test
    public void settingSetsTheBackActionTheBackKeyFollows() {
        int setting = make("WAE.Setting");
        call(setting, "setBackAction", "skip");
        // With the back action set to skip, BACK leaves the activity open; with exit, it finishes.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        call(setting, "setBackAction", "exit");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingSavesAndLoadsTheEngineSettings() {
        int setting = make("WAE.Setting");
        call(setting, "setUseLocalImageCache", true);
        call(setting, "save");
        // The flag is cleared in memory, so load must restore it from what save wrote.
        WaeSettings.s().useLocalImageCache = false;
        call(setting, "load");
        assertTrue(WaeSettings.s().useLocalImageCache);
        WaeSettings.s().useLocalImageCache = false;
    }

    @Test
    public void imagesComeFromTheCacheOnceFetched() throws Exception {
        File root = folder.newFolder("server");
        FileUtils.writeByteArrayToFile(new File(root, "img/a.png"), new byte[] {1, 2, 3});
        int setting = make("WAE.Setting");
        // The cache root is inside the temporary folder, so each run starts with an empty cache.
        call(setting, "setImageCacheRoot", folder.getRoot() + "/cache");
        call(setting, "setUseLocalImageCache", true);
        String url;
        try (ContentServer server = new ContentServer(root, 0)) {
            url = server.url() + "img/a.png";
            // A request for page.html is not intercepted and is left to the WebView.
            assertNull(view.getWebViewClient().shouldInterceptRequest(view, server.url() + "page.html"));
            // The first request for the image is fetched from the server: 3 bytes.
            assertEquals(3, IOUtils.toByteArray(view.getWebViewClient().shouldInterceptRequest(view, url).getData()).length);
        }
        // The server is closed by now, so this answer can come only from the cache, typed as
        // image/png.
        WebResourceResponse cached = view.getWebViewClient().shouldInterceptRequest(view, url);
        assertEquals("image/png", cached.getMimeType());
        assertEquals(3, IOUtils.toByteArray(cached.getData()).length);
        WaeSettings.s().useLocalImageCache = false;
    }

    @Test
    public void tvaAppletInstallsAMiniAppFromTheServer() throws Exception {
        File root = folder.newFolder("server");
        // applet.json points at the package by the server's URL, so it is written only after the
        // server has started.
        LauncherTest.writePackage(root, 3, "<html>applet</html>");
        try (ContentServer server = new ContentServer(root, 0)) {
            FileUtils.write(new File(root, "applet.json"),
                    "{\"content\":[{\"version\":3,\"url\":\"" + server.url() + "wae/release/home3.zip\"}]}", StandardCharsets.UTF_8);
            int applet = make("WAE.TvaApplet");
            // Creating the same name again gives back the same id.
            assertEquals(applet, iwae.create("WAE.TvaApplet"));
            call(applet, "load", "clock");
            assertEquals("false", call(applet, "hasInstalled"));
            // A missing update file makes the applet report CheckFailed, and await polls until
            // that script arrives.
            call(applet, "updateFromServer", server.url() + "missing.json");
            LauncherTest.await(() -> lastScript() != null && lastScript().contains("CheckFailed"));
            call(applet, "updateFromServer", server.url() + "applet.json");
            LauncherTest.await(() -> lastScript().contains("'Update'"));
            assertEquals("true", call(applet, "hasInstalled"));
            assertEquals("3", call(applet, "getVersion"));
            String local = (String) new JSONTokener(call(applet, "getLocalURL", "index.html")).nextValue();
            assertTrue(local, local.endsWith("/clock/3/index.html"));
            assertEquals("<html>applet</html>", FileUtils.readFileToString(new File(local.substring(7)), StandardCharsets.UTF_8));
            // A path that climbs out of the app's folder gives an empty string.
            assertEquals("\"\"", call(applet, "getLocalURL", "../index.html"));
            // Switching to an uninstalled name and back shows that installs are kept per name.
            call(applet, "load", "weather");
            assertEquals("false", call(applet, "hasInstalled"));
            call(applet, "load", "clock");
            assertEquals("3", call(applet, "getVersion"));
            // cleanCurrent removes the install of the applet now loaded.
            call(applet, "cleanCurrent");
            assertEquals("false", call(applet, "hasInstalled"));
        }
    }
}
