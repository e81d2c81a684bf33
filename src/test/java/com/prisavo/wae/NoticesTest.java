/*
 * Checks the marquee dialog that shows a timed notice at a chosen position, and the queue that
 * orders, deduplicates and expires notices. The main looper's clock only moves when the test
 * advances it, so show and hide steps are reached by idling for set spans.
 */
package com.prisavo.wae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.talmefen.service.notification.DlgMarqueeNew;
import com.talmefen.service.notifiction.utils.NoticeItemInfo;
import com.talmefen.service.notifiction.utils.NoticesQueue;

import org.junit.Test;

import java.time.Duration;
import java.util.Date;

public class NoticesTest extends PageTest {

    /**
     * Builds a notice for the given position whose begin and end are offsets in milliseconds from
     * now, with fixed colours and half alpha so rendering can be checked.
     */
    private static NoticeItemInfo notice(int position, String content, long beginOffset, long endOffset) {
        NoticeItemInfo info = new NoticeItemInfo();
        info.position = position;
        info.title = "News: ";
        info.content = content;
        info.text_color = 0xFFFFEE00;
        info.bj_color = 0xFF112233;
        info.bj_alpha = 0.5f;
        long now = System.currentTimeMillis();
        info.begin = new Date(now + beginOffset);
        info.end = new Date(now + endOffset);
        return info;
    }

    /**
     * Advances the looper clock by the given seconds and runs every task that falls due in that
     * span, delayed hide steps included.
     */
    private static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void noticesScrollOneAfterTheOtherWhereTheyAsk() {
        DlgMarqueeNew marquee = new DlgMarqueeNew(activity);
        View strip = activity.findViewById(com.talmefen.service.notification.R.id.lint);
        // The strip views are added only when a notice is first shown.
        assertNull(strip);

        // Position 0 uses the side strip, lint2 and mytview2; shown for 5000 ms, it is playing
        // after 3 s and gone with its views removed after 6 s.
        marquee.popDialog(notice(0, "left side", 0, 60000), 5000);
        idle(3);
        TextView side = activity.findViewById(com.talmefen.service.notification.R.id.mytview2);
        assertTrue(marquee.isVisible());
        assertTrue(marquee.isPlaying());
        assertTrue(side.getText().toString().startsWith("News: left side"));
        assertEquals(View.VISIBLE, activity.findViewById(com.talmefen.service.notification.R.id.lint2).getVisibility());
        // Only the colour bits of the background are compared, since the alpha setting may change
        // the top byte.
        assertEquals(0xFF112233 & 0xFFFFFF, ((ColorDrawable) side.getBackground()).getColor() & 0xFFFFFF);
        assertEquals(0xFFFFEE00, side.getCurrentTextColor());
        idle(3);
        assertFalse(marquee.isPlaying());
        assertNull(activity.findViewById(com.talmefen.service.notification.R.id.lint2));

        // Position 3 uses the bottom strip, lint and mytview, and hides the side strip instead of
        // removing it.
        marquee.popDialog(notice(3, "at the bottom", 0, 60000), 5000);
        idle(3);
        TextView bottom = activity.findViewById(com.talmefen.service.notification.R.id.mytview);
        assertTrue(marquee.isVisible());
        assertTrue(bottom.getText().toString().startsWith("News: at the bottom"));
        assertEquals(View.VISIBLE, activity.findViewById(com.talmefen.service.notification.R.id.lint).getVisibility());
        assertEquals(View.GONE, activity.findViewById(com.talmefen.service.notification.R.id.lint2).getVisibility());
        idle(3);
        assertFalse(marquee.isVisible());

        // A 1000 ms notice has ended well within the 4 s idled.
        marquee.popDialog(notice(1, "brief", 0, 60000), 1000);
        idle(4);
        assertFalse(marquee.isPlaying());
    }

    @Test
    public void theQueueKeepsEachNoticeOnceAndDropsThoseOutOfTime() {
        NoticesQueue queue = new NoticesQueue();
        NoticeItemInfo past = notice(1, "past", -20000, -10000);
        NoticeItemInfo now = notice(1, "now", -10000, 10000);
        NoticeItemInfo later = notice(1, "later", 10000, 20000);
        queue.addNotice(past);
        queue.addNotice(now);
        // Matches the earlier 'now' in position and content, so it is not stored and the count
        // stays 3.
        queue.addNotice(notice(1, "now", 0, 5000));
        queue.addNotice(later);
        assertEquals(3, queue.getCount());
        // Successive peekNotice calls step through the queue in insertion order, and nothing is
        // removed, as the later clear and pop show.
        assertEquals(past, queue.peekNotice());
        assertEquals(now, queue.peekNotice());
        // Clearing at the current moment drops the past and the later notice, which lie outside
        // their windows, and returns 2; only 'now' is left to pop, then null.
        assertEquals(2, queue.clearNotices(System.currentTimeMillis()));
        assertEquals(now, queue.popNotice());
        assertNull(queue.popNotice());
    }
}
