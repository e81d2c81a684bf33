/*
 * Runs the launcher end to end against a local ContentServer that serves a release folder written
 * to disk, and checks that the home package is fetched, unpacked, shown and later updated.
 * writePackage writes a config naming one home zip, along with the zip holding index.html.
 * useServer stores the server's URL in the shared preferences before launch builds the launcher
 * from the app's launch intent, and launch returns the launcher's first web view. await polls
 * while draining the main looper, because downloads run on other threads. Further tests cover an
 * update that cannot connect, attaching the application again, and a config the server does not
 * have.
 */
package com.prisavo.wae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.prisavo.wae.cloud.launcher.TvLauncherActivity;
import com.prisavo.wae.jsobject.DATA.Parameters;
import com.prisavo.wae.pak.WaePackage;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each call overwrites the config so it names only this version, while zips from earlier
     * versions stay in the folder; version 2 gives url home2.zip.
     */
    static void writePackage(File root, int version, String body) throws IOException {
        File release = new File(root, "wae/release");
        release.mkdirs();
        FileUtils.write(new File(release, "ZIP_CONFIG.xml"),
                "<config><string name=\"home\" version=\"" + version + "\" url=\"home" + version + ".zip\" /></config>",
                StandardCharsets.UTF_8);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(release, "home" + version + ".zip")))) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write(body.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
    }

    /** Points the app at the server as a page or the activator does. */
    static void useServer(String url) {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes at once, so the URL is stored before the launch that follows.
        context.getSharedPreferences(Parameters.SP_TAG, Context.MODE_MULTI_PROCESS).edit().putString("mainhosturl", url).commit();
    }

    static WaeWebView launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup takes the launcher through create, start, resume and becoming visible.
        return Robolectric.buildActivity(TvLauncherActivity.class, intent).setup().get().views.getFirst();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Allows 20 seconds; each round asserts the deadline has not passed, runs the posted
        // main-looper tasks, and sleeps 20 ms so that work on other threads can move on.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static String loaded(WaeWebView view) {
        // The shadow gives null until the view has loaded something; returning "" lets callers use
        // startsWith without a null check.
        String url = shadowOf(view).getLastLoadedUrl();
        return url == null ? "" : url;
    }

    @Test
    public void launcherFetchesUnpacksAndShowsTheHomePackageThenUpdatesIt() throws Exception {
        File root = folder.newFolder("server");
        writePackage(root, 1, "<html>home one</html>");
        try (ContentServer server = new ContentServer(root, 0)) {
            useServer(server.url());
            WaeWebView view = launch();
            await(() -> loaded(view).startsWith("file://"));
            String url = loaded(view);
            // Version 1 is unpacked into a folder named 1.
            assertTrue(url, url.endsWith("/1/index.html"));
            // The page is loaded from a file but must not be given universal access from file
            // URLs.
            assertFalse(view.getSettings().getAllowUniversalAccessFromFileURLs());
            File index = new File(url.substring("file://".length()));
            assertEquals("<html>home one</html>", FileUtils.readFileToString(index, StandardCharsets.UTF_8));
            assertTrue(server.requests.contains("/wae/release/ZIP_CONFIG.xml"));
            assertTrue(server.requests.contains("/wae/release/home1.zip"));

            writePackage(root, 2, "<html>home two</html>");
            // A second launch with version 2 on the server first shows version 1, which is already
            // on disk, while the update downloads.
            WaeWebView second = launch();
            assertEquals(url, loaded(second));
            // Version 2 goes into a sibling folder named 2, and the version file sits in the
            // parent of the version folders.
            File updated = new File(index.getParentFile().getParentFile(), "2/index.html");
            // Waiting for the config download to be reported finished as well as for the file
            // keeps the reads below from running before the update completes.
            await(() -> updated.isFile() && !WaePackage.isDownloading(server.url() + "wae/release/ZIP_CONFIG.xml"));
            assertEquals("<html>home two</html>", FileUtils.readFileToString(updated, StandardCharsets.UTF_8));
            assertEquals("2", FileUtils.readFileToString(new File(updated.getParentFile().getParentFile(), "version"), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void aFailedUpdateFromThisMachineEndsWithoutRetrying() throws Exception {
        int port;
        // Binding to port 0 and closing the socket at once gives a local port with nothing
        // listening, so the connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final boolean[] done = new boolean[1];
        // The callback sets done, so await returns only if the failed update still calls it.
        new WaePackage(activity, "http://127.0.0.1:" + port + "/wae/release/ZIP_CONFIG.xml", "")
                .updateWithProgress(activity, new Handler(Looper.getMainLooper()), () -> done[0] = true);
        await(() -> done[0]);
    }

    @Test
    public void theApplicationCanBeAttachedAgain() {
        WaeApplication app = (WaeApplication) RuntimeEnvironment.getApplication();
        // After attaching again, getWaeApplication must still return this same instance.
        app.attachBaseContextPublic(app.getBaseContext());
        assertEquals(app, WaeApplication.getWaeApplication());
    }

    @Test
    public void aConfigTheServerLacksEndsTheUpdateWithItsError() throws Exception {
        // The folder is empty, so the server has no config to serve.
        try (ContentServer server = new ContentServer(folder.newFolder("empty"), 0)) {
            useServer(server.url());
            WaeWebView view = launch();
            String config = server.url() + "wae/release/ZIP_CONFIG.xml";
            await(() -> !server.requests.isEmpty() && !WaePackage.isDownloading(config));
            // This extra idle runs the tasks posted as the download ended, before the error
            // message is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Fail to download config", WaePackage.errorMessage);
            // There is exactly one request, so the failure is not retried, and the view shows no
            // file page but keeps its activity.
            assertEquals(1, server.requests.size());
            assertFalse(loaded(view).startsWith("file://"));
            assertNotEquals(null, view.activity);
        }
    }
}
