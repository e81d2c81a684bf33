/*
 * Starts each activity under Robolectric and checks where it goes. With no server address,
 * VodActivity and TVApp2Activity open StartActivity. With a server but no portal config, they
 * restart TvLauncherActivity. With both, they load their own packages. A local ContentServer
 * serves the package files, and LauncherTest helpers set the server, write packages and wait for
 * page loads. Static fields a test changes are put back so later tests start clean.
 */
package com.prisavo.wae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.prisavo.wae.cloud.launcher.TvLauncherActivity;
import com.prisavo.wae.cloud.settings.StartActivity;
import com.prisavo.wae.jsobject.DATA.Parameters;
import com.prisavo.wae.pak.WaePackage;
import com.prisavo.wae.tvapp.TVApp2Activity;
import com.prisavo.wae.tvapp.TvAppActivity;
import com.prisavo.wae.tvapp.VodActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Parameters.jsConfig_SP is static and outlives an activity, so it is cleared before every
     * start to keep one activity's value from reaching the next.
     */
    private static Activity start(Class<? extends Activity> type, Intent intent) {
        Parameters.jsConfig_SP = null;
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void withoutAServerVodAndTvApp2OpenTheSettings() {
        LauncherTest.useServer(null);
        for (Class<? extends Activity> type : Arrays.asList(VodActivity.class, TVApp2Activity.class)) {
            Activity app = start(type, new Intent());
            // The activity hands over by starting StartActivity and finishes itself rather than
            // staying behind it.
            assertEquals(StartActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            assertTrue(app.isFinishing());
        }
    }

    @Test
    public void aForcedStopFinishesTvApp() {
        // A stop extra of force makes TvAppActivity finish during setup.
        assertTrue(start(TvAppActivity.class, new Intent().putExtra("stop", "force")).isFinishing());
    }

    @Test
    public void withoutThePortalConfigTvApp2AndVodRestartTheApp() {
        // A server address is set but no portal config has been fetched, so both activities
        // restart TvLauncherActivity and finish.
        LauncherTest.useServer("http://localhost:9/");
        for (Activity app : Arrays.asList(start(TVApp2Activity.class, new Intent().putExtra("appname", "news")), start(VodActivity.class, new Intent()))) {
            assertEquals(TvLauncherActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            assertTrue(app.isFinishing());
        }
    }

    @Test
    public void vodAndTvApp2LoadTheirPackagesWithThePortalsData() throws Exception {
        File root = folder.newFolder("server");
        File download = new File(root, "download");
        download.mkdirs();
        // This config lists the portal package at version 1, served as portal.zip in the same
        // folder.
        FileUtils.write(new File(download, "ZIP_CONFIG.xml"), "<c><string name=\"portal\" version=\"1\" url=\"portal.zip\"/></c>", StandardCharsets.UTF_8);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(download, "portal.zip")))) {
            zip.putNextEntry(new ZipEntry("portal/portal.json"));
            // The portal list has one entry, movies, whose dataUrl 42 is expected later as
            // VodActivity's DATA parameter.
            zip.write("{\"portallist\":[{\"name\":\"movies\",\"dataUrl\":\"42\"}]}".getBytes(StandardCharsets.UTF_8));
        }
        LauncherTest.writePackage(root, 1, "<html>vod</html>");
        File release = new File(root, "wae/release");
        // writePackage leaves ZIP_CONFIG.xml in wae/release; copies named vod.xml and news.xml let
        // the two activities find the same package under the names they request.
        FileUtils.copyFile(new File(release, "ZIP_CONFIG.xml"), new File(release, "vod.xml"));
        FileUtils.copyFile(new File(release, "ZIP_CONFIG.xml"), new File(release, "news.xml"));
        try (ContentServer server = new ContentServer(root, 0)) {
            LauncherTest.useServer(server.url());
            Context context = RuntimeEnvironment.getApplication();
            // The portal package is fetched first through WaePackage because both activities read
            // its portal.json; the update is expected to report UPDATE_NETWORK.
            assertEquals(WaePackage.UPDATE_NETWORK, new WaePackage(context, server.url() + "download/ZIP_CONFIG.xml", "").update_pkg());

            // The name extra Movies differs in case from the portal entry movies, yet it still
            // picks that entry's dataUrl, as the next assertion shows.
            WaeWebView vod = ((WaeActivity) start(VodActivity.class, new Intent().putExtra("name", "Movies"))).views.getFirst();
            assertEquals("42", vod.waeparams.get("DATA"));
            LauncherTest.await(() -> LauncherTest.loaded(vod).startsWith("file://"));
            assertTrue(server.requests.contains("/wae/release/vod.xml"));

            // TVApp2Activity takes its package name from the appname extra, news, and so requests
            // news.xml.
            WaeWebView news = ((WaeActivity) start(TVApp2Activity.class, new Intent().putExtra("appname", "news"))).views.getFirst();
            LauncherTest.await(() -> LauncherTest.loaded(news).startsWith("file://"));
            assertTrue(server.requests.contains("/wae/release/news.xml"));
        }
    }

    @Test
    public void startActivityShowsTheDebugSettingsPageWithTheConfigsPermissions() throws Exception {
        // debugPath is static, so its old value is kept and put back in finally; pointing it at
        // the temporary folder makes StartActivity load tva/debug/settings/index.html from there.
        String before = TvLauncherActivity.debugPath;
        TvLauncherActivity.debugPath = folder.getRoot().getPath();
        File page = new File(folder.getRoot(), "tva/debug/settings/index.html");
        FileUtils.write(page, "<html>settings</html>", StandardCharsets.UTF_8);
        try {
            StartActivity settings = (StartActivity) start(StartActivity.class, new Intent());
            assertEquals("file://" + page.getPath(), LauncherTest.loaded(settings.views.getFirst()));
            // With no permissions config present the value is the empty string, and the back
            // action is EXIT_LAST.
            assertEquals("", settings.values.get("PERMISSIONS_CONFIG"));
            assertEquals(WaeSettings.BackAction.EXIT_LAST, settings.backAction);
        } finally {
            TvLauncherActivity.debugPath = before;
            // debug_root_path is cleared as well, so no later test sees a debug root inside this
            // folder.
            WaePackage.debug_root_path = null;
        }
    }
}
