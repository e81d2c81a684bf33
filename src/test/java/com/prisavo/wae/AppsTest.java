/*
 * Drives the TvApp, Application, AppManager and IdleChecker page objects through make and call. It
 * checks what reaches Android: started intents, dialogs, the activity result and finishing. The
 * main looper is idled or advanced by hand wherever the objects post work or wait on time, so each
 * assertion follows the step that causes it. Installed apps come from Robolectric's shadow package
 * manager.
 */
package com.prisavo.wae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.prisavo.wae.tvapp.TvAppActivity;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;

public class AppsTest extends PageTest {

    @Test
    public void tvAppOpensAPageRelativeToThisOneInTvAppActivity() {
        int app = make("TvApp");
        call(app, "putExtra", "channel", "9");
        call(app, "startViewport", "other/index.html", 1280);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(activity, TvAppActivity.class), started.getComponent());
        assertEquals("com.talmefen.cloud.wae.OPEN", started.getAction());
        assertEquals("http://localhost/page/other/index.html", started.getStringExtra("url"));
        assertEquals(1280, started.getIntExtra("viewport", 0));
        assertEquals("9", started.getStringExtra("channel"));

        // start passes a URL that cannot be parsed through unchanged and adds no viewport extra.
        call(make("TvApp"), "start", "http://[broken");
        Intent raw = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://[broken", raw.getStringExtra("url"));
        assertFalse(raw.hasExtra("viewport"));
    }

    @Test
    public void applicationTellsAboutTheAppAndEndsTheActivity() throws Exception {
        int app = make("Application");
        // Strings come back JSON-quoted, so the expected values carry their quotes.
        assertEquals("\"com.talmefen.ott.v2017.mkilautv\"", call(app, "getPackageName"));
        assertEquals("\"5.6.5\"", call(app, "versionName"));
        assertEquals("\"WAE TV\"", call(app, "appLabel"));
        // The icon path is decoded from its JSON string and must name a non-empty file.
        String icon = (String) new JSONTokener(call(app, "getIconPath")).nextValue();
        assertTrue(icon, new java.io.File(icon).length() > 0);

        // With the CONFIRM back action, exit asks first, using the TAG_EXIT text set through
        // Internationalization.
        activity.backAction = WaeSettings.BackAction.CONFIRM;
        int texts = make("Internationalization");
        call(texts, "set", "TAG_EXIT", "Leave?");
        call(app, "exit");
        assertEquals("Leave?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        call(app, "finishWithResult", "done");
        // The looper is idled so any posted finish runs before the checks; the text given to
        // finishWithResult comes back in the CONTENT extra.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals("done", shadowOf(activity).getResultIntent().getStringExtra("CONTENT"));
    }

    @Test
    public void appManagerListsInstalledAppsAndUninstalls() throws Exception {
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        // The game gets a launcher activity with a MAIN and LAUNCHER filter so that it counts as
        // an installed app.
        PackageInfo game = new PackageInfo();
        game.packageName = "org.example.game";
        game.versionName = "2.1";
        packages.installPackage(game);
        ComponentName main = new ComponentName("org.example.game", "org.example.game.Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, filter);

        int apps = make("AppManager");
        int count = Integer.parseInt(call(apps, "getInstalledAppCount"));
        boolean found = false;
        // Apps are read by index in no fixed order, so every entry is scanned for the game's name
        // and version.
        for (int i = 0; i < count; i++) {
            JSONObject info = new JSONObject((String) new JSONTokener(call(apps, "getInstalledAppInfo", i)).nextValue());
            found |= info.getString("pkg_name").equals("org.example.game") && info.getString("version").equals("2.1");
        }
        assertTrue(found);
        // An index equal to the count is past the end and gives the JSON string of an empty
        // object.
        assertEquals("\"{}\"", call(apps, "getInstalledAppInfo", count));
        assertTrue(call(apps, "getInstalledApps").contains("apk_name=\\\"org.example.game\\\" cnName="));
        assertEquals("true", call(apps, "isInstalled", "org.example.game"));
        assertEquals("false", call(apps, "isInstalled", "org.example.none"));
        // uninstall does not remove the app itself; it starts ACTION_DELETE with a package: URI
        // for the system to handle.
        call(apps, "uninstall", "org.example.game");
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:org.example.game", uninstall.getDataString());
    }

    @Test
    public void idleCheckerAlarmsWhenThePageIdlesTooLong() {
        int checker = make("IdleChecker");
        // Moving lastActivedSecond back makes the page look idle longer. Moving it back 30 seconds
        // stays under the 60-second alarm; 30 plus 60 passes it, and getIdleTime then reports at
        // least 90. idleFor lets the checker's delayed checks run.
        call(checker, "setIdleAlarm", 60);
        activity.lastActivedSecond -= 30;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertFalse(String.valueOf(lastScript()).contains("IdleAlarm"));
        activity.lastActivedSecond -= 60;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(lastScript(), lastScript().contains("wae[" + checker + "].onIdleAlarm( { arguments : [false,"));
        assertTrue(Integer.parseInt(call(checker, "getIdleTime")) >= 90);
    }

    @Test
    public void theExitCountdownEndsTheActivityUnlessAKeyStopsIt() {
        int checker = make("IdleChecker");
        // {C} in the message is replaced by the seconds left; reading 25 after 5 seconds puts the
        // countdown start at 30.
        call(checker, "setMessage", "Closing in {C} s");
        call(checker, "showExitDialog");
        call(checker, "showExitDialog");
        android.app.ProgressDialog dialog = (android.app.ProgressDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("Closing in 25 s", shadowOf(dialog).getMessage().toString());
        // A key press on the dialog stops the countdown, so the activity is still open 40 seconds
        // later; a fresh dialog left alone for 31 seconds ends it.
        dialog.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_UP));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertFalse(activity.isFinishing());

        call(checker, "showExitDialog");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(activity.isFinishing());
    }
}
