/*
 * Checks two helpers against Robolectric's shadows, using the activity that PageTest supplies.
 * MyToast is expected to show nothing until a debug marker file exists on external storage. Its
 * hasInitized flag is reset before each attempt so that the marker is looked for again.
 * ActivityIntentUtil is expected to return true and start the component when it resolves, and to
 * return false with nothing started when it does not. The start flags and the type of the player
 * intent are checked along the way.
 */
package com.prisavo.wae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.widget.Toast;

import com.prisavo.tools.component.ActivityIntentUtil;
import com.prisavo.wae.tvapp.TvAppActivity;
import com.talmefen.tools.MyToast;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class HelpersTest extends PageTest {

    @Test
    public void myToastShowsOnlyInItsDebugMode() throws Exception {
        // After the reset MyToast looks for the marker again; it does not exist yet, so no toast
        // text is recorded.
        MyToast.hasInitized = false;
        MyToast.makeText(activity, "hidden", Toast.LENGTH_SHORT).show();
        assertNull(ShadowToast.getTextOfLatestToast());
        // Creating the marker in the shadow external storage is what turns showing on, once the
        // flag is reset again.
        new File(Environment.getExternalStorageDirectory(), MyToast.MyToastDebugFile).createNewFile();
        MyToast.hasInitized = false;
        MyToast.makeText(activity, "shown", Toast.LENGTH_SHORT).show();
        assertEquals("shown", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void activityIntentUtilStartsWhatExistsAndTellsWhatDoesNot() throws Exception {
        // Starting this app's own TvAppActivity by package and class name succeeds, and the shadow
        // records it as the next started activity.
        assertTrue(ActivityIntentUtil.startActivity(activity, activity.getPackageName(), TvAppActivity.class.getName()));
        assertEquals(new ComponentName(activity, TvAppActivity.class), shadowOf(activity).getNextStartedActivity().getComponent());
        // For a package with no activity installed the helper returns false and records no start.
        assertFalse(ActivityIntentUtil.startActivity(activity, "org.example.none"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(ActivityIntentUtil.startActivityForResult(activity, "org.example.none", "org.example.none.Main", 3));
        assertTrue(ActivityIntentUtil.startActivityForResult(activity, TvAppActivity.class, 3));
        ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3, forResult.requestCode);
        // A start for a result from an activity must not carry FLAG_ACTIVITY_NEW_TASK.
        assertEquals(0, forResult.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // With activity checking on, Robolectric fails starts of activities that cannot be
        // resolved, and the helpers are expected to report this as false instead of letting it
        // escape.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(ActivityIntentUtil.startActivity(activity, "org.example.none", "org.example.none.Main"));
        assertFalse(ActivityIntentUtil.startActivityByAnim(activity, ActivityIntentUtil.createIntent("org.example.none", "org.example.none.Main")));

        // goTo runs from the application context, which is not an activity, so its launch intent
        // needs FLAG_ACTIVITY_NEW_TASK; the start is recorded on the application's shadow.
        new ActivityIntentUtil(activity.getApplicationContext()).goTo(activity.getPackageName());
        Intent launch = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent player = ActivityIntentUtil.getPlayerIntent("/sdcard/movie.mp4");
        assertEquals("video/*", player.getType());
        ComponentName viewer = new ComponentName("org.example.player", "org.example.player.Play");
        IntentFilter views = new IntentFilter(Intent.ACTION_VIEW);
        views.addCategory(Intent.CATEGORY_DEFAULT);
        views.addCategory(Intent.CATEGORY_BROWSABLE);
        views.addDataType("video/*");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, views);
        assertEquals(viewer.getClassName(), activity.getPackageManager().resolveActivity(player, 0).activityInfo.name);
    }
}
