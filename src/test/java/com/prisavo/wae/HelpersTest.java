package com.prisavo.wae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.widget.Toast;

import com.prisavo.tools.component.ActivityIntentUtil;
import com.prisavo.wae.tvapp.TvAppActivity;
import com.talmefen.tools.MyToast;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class HelpersTest extends PageTest {

    @Test
    public void myToastShowsOnlyInItsDebugMode() throws Exception {
        MyToast.hasInitized = false;
        MyToast.makeText(activity, "hidden", Toast.LENGTH_SHORT).show();
        assertNull(ShadowToast.getTextOfLatestToast());
        new File(Environment.getExternalStorageDirectory(), MyToast.MyToastDebugFile).createNewFile();
        MyToast.hasInitized = false;
        MyToast.makeText(activity, "shown", Toast.LENGTH_SHORT).show();
        assertEquals("shown", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void activityIntentUtilStartsWhatExistsAndTellsWhatDoesNot() {
        assertTrue(ActivityIntentUtil.startActivity(activity, activity.getPackageName(), TvAppActivity.class.getName()));
        assertEquals(new ComponentName(activity, TvAppActivity.class), shadowOf(activity).getNextStartedActivity().getComponent());
        assertFalse(ActivityIntentUtil.startActivity(activity, "org.example.none"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(ActivityIntentUtil.startActivityForResult(activity, "org.example.none", "org.example.none.Main", 3));
        assertTrue(ActivityIntentUtil.startActivityForResult(activity, activity.getPackageName(), TvAppActivity.class.getName(), 3));
        assertEquals(3, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        new ActivityIntentUtil(activity.getApplicationContext()).goTo(activity.getPackageName());
        Intent launch = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent player = ActivityIntentUtil.getPlayerIntent("/sdcard/movie.mp4");
        assertEquals("video/*", player.getType());
    }
}
