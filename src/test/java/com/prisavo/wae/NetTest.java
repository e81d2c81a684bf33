/*
 * Exercises the network objects a page creates through the bridge (HTTP client, downloader, HLS
 * chooser, UDP socket, zip loader, HTTP server, device and network info) and the DownloadeUtil
 * helper against a local ContentServer that serves a temporary folder. Each test makes an object
 * by name and calls its methods with JSON-encoded arguments. It then waits for the event script
 * the object sends back to the page and matches a piece of its text. Event arguments arrive
 * URL-encoded, so a slash shows as %2F and a space as %20. The server and its files are rebuilt
 * before every test and closed after it, so tests share no state.
 */
package com.prisavo.wae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.prisavo.tools.net.DownloadeUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class NetTest extends PageTest {

    /**
     * Gives every test a fresh temporary folder, deleted afterwards, which holds both the served
     * root and every download target.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Folder the server serves from; the trailer, playlist and package tests add files here after
     * the server is built and still expect them to be served.
     */
    File root;
    ContentServer server;

    @Before
    public void serve() throws Exception {
        root = folder.newFolder("server");
        // Two small files with known bodies, so responses and downloaded copies can be compared
        // exactly.
        FileUtils.write(new File(root, "a.txt"), "alpha", StandardCharsets.UTF_8);
        FileUtils.write(new File(root, "b.txt"), "beta", StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port; tests append bare file names to server.url(),
        // so it ends with a slash.
        server = new ContentServer(root, 0);
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * Binds a free port and closes the socket at once, leaving a port nothing listens on: a
     * connection to it is refused, while init or startServer can bind it themselves.
     */
    static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void httpClientAnswersWithCompleteOrError() throws Exception {
        int client = make("Net.HttpClient2");
        // Three outcomes in turn: a served file gives onComplete with 200 and the body, a missing
        // file gives onError with 404, and a refused connection gives onError with -1 in place of
        // a status.
        call(client, "get", server.url() + "a.txt");
        assertTrue(awaitEvent("onComplete(").contains("200,'alpha'"));
        call(client, "get", server.url() + "none.txt");
        assertTrue(awaitEvent("].onError(").contains(",404,"));
        call(client, "get", "http://localhost:" + closedPort() + "/a.txt");
        assertTrue(awaitEvent("].onError(").contains(",-1,"));
    }

    @Test
    public void downloaderFetchesFilesOnceAndReportsFailures() throws Exception {
        int downloader = make("Net.Downloader");
        call(downloader, "setDownloadPath", folder.getRoot() + "/downloads");
        // Both downloads run together and their success events may come in either order, so both
        // are collected before each name is looked for.
        call(downloader, "download", server.url() + "a.txt");
        call(downloader, "download", server.url() + "b.txt");
        String both = awaitEvent("onSuccess(") + awaitEvent("onSuccess(");
        assertTrue(both.contains("%2Fa.txt") && both.contains("%2Fb.txt"));
        // getLocalPath returns a JSON string naming the file relative to the download path, so it
        // is parsed and joined to that folder before reading.
        String local = folder.getRoot() + "/downloads/" + new org.json.JSONTokener(call(downloader, "getLocalPath", server.url() + "b.txt")).nextValue();
        assertEquals("beta", FileUtils.readFileToString(new File(local), StandardCharsets.UTF_8));
        // Status of a download that already finished, compared as the exact JSON string.
        assertEquals("\"100::\"", call(downloader, "status", server.url() + "a.txt"));
        // Asking again for a file already fetched still ends in onSuccess; matching on the file
        // name picks whichever a.txt event comes first.
        call(downloader, "download", server.url() + "a.txt");
        assertTrue(awaitEvent("%2Fa.txt").contains("onSuccess("));
        call(downloader, "download", server.url() + "none.txt");
        assertTrue(awaitEvent("%2Fnone.txt").contains("onFailure("));
        // An empty URL is refused at once with a failure event whose message is URL-encoded.
        call(downloader, "download", "");
        assertTrue(awaitEvent("onFailure(").contains("url%20is%20invalid"));

        // Nested folders and a dot inside a folder name; here download itself returns the stored
        // path as a JSON string, used directly as a file path.
        FileUtils.write(new File(root, "shows/v2.1/trailer"), "gamma", StandardCharsets.UTF_8);
        String stored = new org.json.JSONTokener(call(downloader, "download", server.url() + "shows/v2.1/trailer")).nextValue().toString();
        assertTrue(awaitEvent("trailer").contains("onSuccess("));
        assertEquals("gamma", FileUtils.readFileToString(new File(stored), StandardCharsets.UTF_8));
    }

    @Test
    public void hlsChooserReportsTheRelayThatAnswersAPlaylist() throws Exception {
        FileUtils.write(new File(root, "live.m3u8"), "#EXTM3U\n#EXTINF:10,\nseg1.ts\n", StandardCharsets.UTF_8);
        int chooser = make("Net.HLSChooser");
        // Three relays in order: one answering 404, one on a refused port and one serving the
        // playlist; the response names the working URL with index 2, its zero-based position in
        // the order added.
        call(chooser, "add", server.url() + "missing.m3u8");
        call(chooser, "add", "http://localhost:" + closedPort() + "/live.m3u8");
        call(chooser, "add", server.url() + "live.m3u8");
        call(chooser, "choose");
        assertTrue(awaitEvent("onResponse(").contains("live.m3u8\"),2,"));

        // A socket that is bound and listening but never answers; the working relay, added first,
        // is chosen with index 0 without waiting for it.
        try (ServerSocket silent = new ServerSocket(0)) {
            call(chooser, "clear");
            call(chooser, "add", server.url() + "live.m3u8");
            call(chooser, "add", "http://localhost:" + silent.getLocalPort() + "/live.m3u8");
            call(chooser, "choose");
            assertTrue(awaitEvent("onResponse(").contains("live.m3u8\"),0,"));
            Thread.sleep(2000); // the silent relay fails at its 1 s read timeout
            // Once the silent relay has timed out and its work has run, no onError may follow: a
            // relay that fails after a choice was made is not reported.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(lastScript(), lastScript().contains("].onError("));
        }

        // With only a failing relay left, choosing ends in onError carrying 'Over'.
        call(chooser, "clear");
        call(chooser, "add", server.url() + "missing.m3u8");
        call(chooser, "choose");
        assertTrue(awaitEvent("].onError(").contains("'Over'"));
    }

    @Test
    public void udpSendsAndReceivesPackets() throws Exception {
        int udp = make("Net.Udp");
        // A free port for the object to bind; results such as init's come back as JSON true or
        // false.
        int port = closedPort();
        assertEquals("true", call(udp, "init", port));
        assertEquals("true", call(udp, "doRecv"));
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("localhost"))) {
            for (String text : new String[] {"one", "two"}) {
                byte[] data = text.getBytes(StandardCharsets.UTF_8);
                peer.send(new DatagramPacket(data, data.length, InetAddress.getByName("localhost"), port));
            }
            // Each packet arrives as its own onrecv event, and because awaitEvent only looks past
            // its last match, 'two' arriving before 'one' would fail the second wait.
            awaitEvent("onrecv( { arguments : ['one']");
            awaitEvent("onrecv( { arguments : ['two']");
            assertEquals("true", call(udp, "send", "localhost", peer.getLocalPort(), "back"));
            DatagramPacket packet = new DatagramPacket(new byte[64], 64);
            // The timeout keeps receive from blocking the test forever if the reply never comes.
            peer.setSoTimeout(5000);
            peer.receive(packet);
            assertEquals("back", new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
        }
        assertEquals("true", call(udp, "close"));
        // Once closed, send reports false and sends nothing.
        assertEquals("false", call(udp, "send", "localhost", port, "closed"));
    }

    @Test
    public void zipHtmlLoaderUnpacksThePackageAndLoadsItsIndex() throws Exception {
        // Builds a package with a single index.html entry; the loader is given the package URL
        // followed by the entry path.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(root, "app.wak")))) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("<html>zipped</html>".getBytes(StandardCharsets.UTF_8));
        }
        int loader = make("Net.ZipHtmlLoader");
        call(loader, "load", server.url() + "app.wak/index.html");
        LauncherTest.await(() -> LauncherTest.loaded(view).startsWith("file://"));
        File index = new File(LauncherTest.loaded(view).substring("file://".length()));
        assertEquals("<html>zipped</html>", FileUtils.readFileToString(index, StandardCharsets.UTF_8));

        // With the unpacked index deleted and the page reloaded, a second load writes the file
        // again.
        index.delete();
        view.loadUrl(PAGE);
        call(loader, "load", server.url() + "app.wak/index.html");
        LauncherTest.await(() -> LauncherTest.loaded(view).startsWith("file://"));
        assertTrue(index.isFile());
    }

    @Test
    public void httpServerServesFilesAndScriptUrls() throws Exception {
        int http = make("HttpServer");
        int port = closedPort();
        call(http, "setRoot", root.getPath());
        call(http, "setScriptPrefix", "/api/");
        // Maps one path under the script prefix to a fixed body that the server returns for it.
        call(http, "setContentMap", "/api/list", "[1,2]");
        assertEquals("true", call(http, "startServer", port));
        String base = "http://localhost:" + port;
        // startServer returns before the server listens, so the test polls with a file request
        // until it answers 200.
        LauncherTest.await(() -> {
            try {
                return ((HttpURLConnection) new URL(base + "/a.txt").openConnection()).getResponseCode() == 200;
            } catch (Exception e) {
                return false;
            }
        });
        HttpURLConnection file = (HttpURLConnection) new URL(base + "/a.txt").openConnection();
        assertEquals("text/plain", file.getContentType());
        assertEquals("alpha", IOUtils.toString(file.getInputStream(), StandardCharsets.UTF_8));
        // A script URL returns its mapped body, trimmed so a trailing line end does not matter,
        // and also tells the page through an onRequest event naming the path.
        assertEquals("[1,2]", IOUtils.toString(new URL(base + "/api/list").openStream(), StandardCharsets.UTF_8).trim());
        assertTrue(awaitEvent("onRequest(").contains("%2Fapi%2Flist"));
        assertEquals(404, ((HttpURLConnection) new URL(base + "/none.txt").openConnection()).getResponseCode());
        // The bare root is answered with 404, the same as a missing file.
        assertEquals(404, ((HttpURLConnection) new URL(base + "/").openConnection()).getResponseCode());
    }

    @Test
    public void devicesKeepTheDeviceNameInTheDeviceStore() {
        int devices = make("Devices");
        // The saved name starts empty and is returned after saving; string results come back
        // JSON-quoted, numbers bare.
        assertEquals("\"\"", call(devices, "getTalmefenDeviceName"));
        call(devices, "saveTalmefenDeviceName", "living-room");
        assertEquals("\"living-room\"", call(devices, "getTalmefenDeviceName"));
        assertEquals("\"Android\"", call(devices, "getOSPlatform"));
        assertEquals("35", call(devices, "getSDKVersion"));
    }

    @Test
    public void networkManagerTellsTheStatusAndItsChanges() throws Exception {
        int network = make("Net.NetworkManager");
        // Robolectric's connectivity service starts with an active network, so the status reports
        // it available.
        assertTrue(call(network, "getNetStatus").contains("isAvailable: true"));
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // One broadcast built from the current network info is sent twice: before
        // setNetListener(true) it yields no onNetChanged, and after it yields one with a CONNECTED
        // state.
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, connectivity.getActiveNetworkInfo());
        activity.sendBroadcast(change);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(String.valueOf(lastScript()).contains("onNetChanged("));
        call(network, "setNetListener", true);
        activity.sendBroadcast(change);
        assertTrue(awaitEvent("onNetChanged(").contains("state%3A%20CONNECTED"));
        assertFalse(call(network, "getLANInfo").startsWith("\"{{"));

        // With no active network the status takes its fixed none/unavailable form and the info
        // getters return empty strings.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("\"{type: none, isAvailable: false}\"", call(network, "getNetStatus"));
        assertEquals("\"\"", call(network, "getNetInfo"));
        assertEquals("\"\"", call(network, "getNetDhcoInfo"));
    }

    @Test
    public void downloadeUtilDownloadsToAFolderUnlessTheFileIsThere() throws Exception {
        String dir = folder.getRoot() + "/static";
        // The target folder does not exist yet; download creates it and writes the body under the
        // given name.
        assertTrue(DownloadeUtil.download(activity, server.url() + "a.txt", dir, "a.txt", false));
        assertEquals("alpha", FileUtils.readFileToString(new File(dir, "a.txt"), StandardCharsets.UTF_8));
        assertTrue(DownloadeUtil.download_simple(server.url() + "b.txt", dir, "b.txt"));
        assertEquals("beta", FileUtils.readFileToString(new File(dir, "b.txt"), StandardCharsets.UTF_8));
        // A 404 reports false.
        assertFalse(DownloadeUtil.download_simple(server.url() + "none.txt", dir, "none.txt"));
        // An existing target is left as it is: saving b.txt as a.txt reports false and a.txt keeps
        // 'alpha'.
        assertFalse(DownloadeUtil.download(activity, server.url() + "b.txt", dir, "a.txt", false));
        assertEquals("alpha", FileUtils.readFileToString(new File(dir, "a.txt"), StandardCharsets.UTF_8));

        // The instance form counts bytes written, 4 for 'beta', and reports a rate of 1.0 once all
        // of them are in.
        DownloadeUtil whole = new DownloadeUtil(server.url() + "b.txt", dir + "/c.txt");
        assertTrue(whole.start());
        assertEquals(4, whole.getWriteCount());
        assertEquals(1.0, whole.getDownloadRate(), 0);
        FileUtils.write(new File(dir, "d.txt.tmp "), "al", StandardCharsets.UTF_8);
        // start1 must leave the whole five-byte body in d.txt even though a short file was written
        // into the folder beforehand.
        assertTrue(new DownloadeUtil(server.url() + "a.txt", dir + "/d.txt").start1());
        assertEquals("alpha", FileUtils.readFileToString(new File(dir, "d.txt"), StandardCharsets.UTF_8));
    }

    @Test
    public void keyedDownloadsAreStoredScrambledAndServedPlain() throws Exception {
        int downloader = make("Net.Downloader");
        String dir = folder.getRoot() + "/keyed";
        call(downloader, "setDownloadPath", dir);
        // With a key set, a stored file keeps its length, 5 bytes for 'alpha', but does not read
        // as the plain text.
        call(downloader, "setKey", "secret");
        call(downloader, "download", server.url() + "a.txt");
        assertTrue(awaitEvent("%2Fa.txt").contains("onSuccess("));
        String local = (String) new org.json.JSONTokener(call(downloader, "getLocalPath", server.url() + "a.txt")).nextValue();
        File stored = new File(dir, local);
        assertTrue(FileUtils.readFileToByteArray(stored).length == 5 && !FileUtils.readFileToString(stored, StandardCharsets.UTF_8).equals("alpha"));
        // descryptCopy writes the plain bytes of a stored file into a new file.
        call(downloader, "descryptCopy", stored.getPath(), dir + "/plain.txt");
        assertEquals("alpha", FileUtils.readFileToString(new File(dir, "plain.txt"), StandardCharsets.UTF_8));
        int port = closedPort();
        // A local server answers with the plain body of a stored file, looked up by its relative
        // name; the test polls until it serves 'alpha'.
        call(downloader, "startDecryptServer", port);
        URL served = new URL("http://localhost:" + port + "/" + local);
        LauncherTest.await(() -> {
            try {
                return IOUtils.toString(served, StandardCharsets.UTF_8).equals("alpha");
            } catch (Exception e) {
                return false;
            }
        });
        // A Range request from byte 2 of a 5-byte body gets the last three bytes, 'pha', with an
        // inclusive end and the total: 2-4/5.
        HttpURLConnection ranged = (HttpURLConnection) served.openConnection();
        ranged.setRequestProperty("Range", "bytes=2-");
        assertEquals("bytes 2-4/5", ranged.getHeaderField("Content-Range"));
        assertEquals("pha", IOUtils.toString(ranged.getInputStream(), StandardCharsets.UTF_8));
    }
}
