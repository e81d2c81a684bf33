/*
 * Drives a WaeActivityGroup through flipper broadcasts under Robolectric and checks which page
 * view sits in the front container and what each page was told. Each page is a TvAppActivity whose
 * decor view stands in for a page view. A broadcast is sent and the main looper drained, then the
 * last URL each page's web view loaded shows whether the page was told it went to the background
 * or came to the foreground. The test fills the group's webs, web_front and web_back fields by
 * hand, so they must be set before the first broadcast.
 */
package com.prisavo.wae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.prisavo.wae.tvapp.TvAppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GroupTest {

    /**
     * Builds the activity through create, start and resume with the page given as a file URL in
     * the "url" extra, and returns its decor view.
     */
    private static View pageActivity(String page) {
        Intent intent = new Intent("com.prisavo.wae.tvapp.TvAppActivity").putExtra("url", "file:///" + page);
        return Robolectric.buildActivity(TvAppActivity.class, intent).create().start().resume().get().getWindow().getDecorView();
    }

    /**
     * Looks up the web view tagged "webview" inside the page view at that index and returns the
     * last URL it loaded, or "" if it has loaded none.
     */
    private static String loaded(WaeActivityGroup group, int index) {
        return LauncherTest.loaded((WaeWebView) group.webs.get(index).findViewWithTag("webview"));
    }

    private static void send(WaeActivityGroup group, Intent intent) {
        group.sendBroadcast(intent);
        // The receiver runs from the main looper, so without this idle it would not have run yet
        // when the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric's host can't run LocalActivityManager (startWebViewInNewFlipper), so the group
     * gets the decor views of its page activities as startWebViewInNewFlipper and addWeb lay them out.
     */
    @Test
    public void broadcastsFlipBetweenThePagesAndTellThem() {
        WaeActivityGroup group = Robolectric.buildActivity(WaeActivityGroup.class).setup().get();
        // The test expects addWeb to return false on this host, so the page list and both
        // containers are built by hand below.
        assertFalse(group.addWeb("com.prisavo.wae.tvapp.TvAppActivity"));
        group.webs = new ArrayList<View>();
        group.webs.add(pageActivity("one.html"));
        group.webs.add(pageActivity("two.html"));
        group.web_front = new RelativeLayout(group);
        group.web_back = new RelativeLayout(group);
        // Page 0 starts in front and web_back stays empty.
        group.web_front.addView(group.webs.get(0));

        // Moving on from page 0 should put page 1 in front, hide the back container, and run the
        // background hook on page 0 and the foreground hook on page 1.
        send(group, new Intent("com.talmefen.action.flipper.showNext"));
        assertEquals(group.web_front, group.webs.get(1).getParent());
        assertEquals(View.GONE, group.web_back.getVisibility());
        assertTrue(loaded(group, 0).contains("onNotifyBackgroundWebView()"));
        assertTrue(loaded(group, 1).contains("onNotifyForegroundWebView()"));

        // Index 5 is past the two pages, so the front page does not change.
        send(group, new Intent("com.talmefen.action.flipper.show").putExtra("index", 5));
        assertEquals(group.web_front, group.webs.get(1).getParent());

        send(group, new Intent("com.talmefen.action.flipper.show").putExtra("index", 0));
        assertEquals(group.web_front, group.webs.get(0).getParent());

        // With two pages, going back from page 0 wraps round to page 1.
        send(group, new Intent("com.talmefen.action.flipper.showPrevious"));
        assertEquals(group.web_front, group.webs.get(1).getParent());

        // Showing the page that is already in front still runs its foreground hook again.
        send(group, new Intent("com.talmefen.action.flipper.show").putExtra("index", 1));
        assertTrue(loaded(group, 1).contains("onNotifyForegroundWebView()"));
        // A negative index is ignored in the same way as one past the end.
        send(group, new Intent("com.talmefen.action.flipper.show").putExtra("index", -2));
        assertEquals(group.web_front, group.webs.get(1).getParent());
    }
}
