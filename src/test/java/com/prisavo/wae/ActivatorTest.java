/*
 * Checks the Activator page object against several cases: no licence, a licence file that does not
 * fit, a licence server that refuses or cannot be reached, and a server set by the page. Every
 * licence case ends with no stored server address. The last case shows that a server set through
 * set_serverurl is the one a newly started TvAppActivity fetches its package from. Page objects
 * come from make and call, which give results as JSON text, so booleans read as bare "true" and
 * "false".
 */
package com.prisavo.wae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.prisavo.wae.tvapp.TvAppActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

/** The licence checks stay in force: no test makes a licence that passes. */
public class ActivatorTest extends PageTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void withoutALicenceNothingPassesAndNoServerIsKept() {
        int activator = make("Activator");
        assertEquals("false", call(activator, "has_default_setting"));
        assertEquals("false", call(activator, "use_default_setting"));
        assertEquals("false", call(activator, "has_last_lic"));
        assertEquals("false", call(activator, "use_usb"));
        // A null getServerAddr shows that none of the checks stored a server.
        assertNull(WaeActivity.getServerAddr(activity));
    }

    @Test
    public void aLicenceLineForAnotherDeviceIsRefused() throws Exception {
        File licence = new File(Environment.getExternalStorageDirectory(), "tva/tva_lic.lic");
        // The file sits where has_default_setting looks, so that check turns true, but its
        // contents do not fit this device, so use_default_setting stays false.
        FileUtils.write(licence, "zz0000000000:0123456789abcdef0123456789abcdef01234567:http://localhost:9/\n", StandardCharsets.UTF_8);
        int activator = make("Activator");
        assertEquals("true", call(activator, "has_default_setting"));
        assertEquals("false", call(activator, "use_default_setting"));
        assertNull(WaeActivity.getServerAddr(activity));
    }

    @Test
    public void theRefusingLicenceServerStoresNothing() throws Exception {
        File root = folder.newFolder("server");
        int activator = make("Activator");
        try (ContentServer server = new ContentServer(root, 0)) {
            // Folder a holds no tva_server.lic, so the server answers 404 and the page is told
            // through onFail with a URL-encoded message; await polls because the answer arrives
            // later.
            call(activator, "checkLicense_by_url", server.url() + "a");
            LauncherTest.await(() -> lastScript() != null && lastScript().contains("onFail("));
            assertTrue(lastScript(), lastScript().contains("No%20license%20file%20for%20server%21"));

            // Folder b has a licence file whose contents fail the check, which gives the Invalid
            // license file message instead.
            FileUtils.write(new File(root, "b/tva_server.lic"), "not the checksum", StandardCharsets.UTF_8);
            call(activator, "checkLicense_by_url", server.url() + "b");
            LauncherTest.await(() -> lastScript().contains("Invalid%20license%20file"));
        }
        int closed;
        // Binding port 0 takes a free port, and closing the socket leaves nothing listening there,
        // so the next check cannot connect and reports onError rather than onFail.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        call(activator, "checkLicense_by_url", "http://localhost:" + closed);
        LauncherTest.await(() -> lastScript().contains("onError("));
        // None of the three failures stored a server.
        assertNull(WaeActivity.getServerAddr(activity));
    }

    @Test
    public void theServerThePageSetsIsTheOneTheNextStartFetchesFrom() throws Exception {
        File root = folder.newFolder("server");
        LauncherTest.writePackage(root, 1, "<html>set by page</html>");
        try (ContentServer server = new ContentServer(root, 0)) {
            int activator = make("Activator");
            // set_serverurl answers true; the new TvAppActivity then requests ZIP_CONFIG.xml under
            // wae/release from this server and loads the unpacked page from a file URL.
            assertEquals("true", call(activator, "set_serverurl", server.url()));
            WaeWebView next = Robolectric.buildActivity(TvAppActivity.class, new Intent()).setup().get().views.getFirst();
            LauncherTest.await(() -> LauncherTest.loaded(next).startsWith("file://"));
            assertTrue(server.requests.contains("/wae/release/ZIP_CONFIG.xml"));
        }
    }
}
