/*
 * Launches TvAppActivity on a fixed page before each test and keeps its first web view and that
 * view's object helper. Subclasses make and call objects as the page's bridge would. Events from
 * Java to the page are scripts recorded by ScriptRecordingWebView. awaitEvent walks those scripts
 * with a cursor and runs the main looper until one matches.
 */
package com.prisavo.wae;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.prisavo.wae.jsobject.DATA.Parameters;
import com.prisavo.wae.tvapp.TvAppActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

/** A TvAppActivity showing a page; objects are made and called through iwae as the page does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecordingWebView.class)
public abstract class PageTest {

    /**
     * Page address put in the launch intent; tests also load it again to reset the view.
     */
    public static final String PAGE = "http://localhost/page/index.html";

    protected WaeActivity activity;
    protected WaeWebView view;
    protected WaeJsObjectHelper iwae;

    /**
     * Subclasses may override this to launch with another action or extras.
     */
    protected Intent intent() {
        return new Intent("com.talmefen.cloud.wae.OPEN").putExtra("url", PAGE);
    }

    @Before
    public void open() {
        Parameters.jsConfig_SP = null; // the app's process outlives one test's preferences
        // setup() takes the activity through create, start and resume before any test code runs.
        activity = Robolectric.buildActivity(TvAppActivity.class, intent()).setup().get();
        view = activity.views.getFirst();
        iwae = view.jsObjectHelper;
    }

    /**
     * An id above zero means the object was created; the name serves as the failure message.
     */
    protected int make(String name) {
        int id = iwae.create(name);
        assertTrue(name, id > 0);
        return id;
    }

    /**
     * Arguments go over as one JSON array string, the form the page sends; the result is the
     * JSON-encoded return value.
     */
    protected String call(int id, String method, Object... args) {
        return iwae.call(id, method, new JSONArray(Arrays.asList(args)).toString());
    }

    /**
     * Runs page calls as a real WebView does, on a thread of their own, then runs what they posted;
     * fails when the bridge logged a call that threw.
     */
    protected void fromPage(Runnable calls) throws InterruptedException {
        // Counts the bridge's log entries first, so only the ones written during these calls are
        // checked.
        int logged = ShadowLog.getLogsForTag("wae").size();
        Thread page = new Thread(calls);
        page.start();
        page.join();
        // Runs the main-thread work the page thread posted before it ended.
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("wae").subList(logged, ShadowLog.getLogsForTag("wae").size())) {
            assertNull(item.msg, item.throwable);
        }
    }

    /**
     * Index of the first recorded script awaitEvent has not yet passed; each match moves it beyond
     * the match, so an event is never returned twice and scripts before a match are skipped for
     * good.
     */
    private int seen = 0;

    /**
     * Runs the main looper task by task until a script sent to the page after the last event
     * taken holds the text; gives that event.
     */
    protected String awaitEvent(String text) throws InterruptedException {
        List<String> scripts = ((ScriptRecordingWebView) Shadow.extract(view)).scripts;
        // Waits at most 20 seconds of wall time.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            for (int i = seen; i < scripts.size(); i++) {
                if (scripts.get(i).contains(text)) {
                    seen = i + 1;
                    return scripts.get(i);
                }
            }
            assertTrue("no event " + text + " in " + scripts.subList(seen, scripts.size()), System.currentTimeMillis() < end);
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            // An idle looper means the awaited work is still on other threads, so it sleeps
            // briefly; otherwise it runs one task and checks again, so a match is found as soon as
            // it is posted.
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
            }
        }
    }

    /** The last script the Java side ran in the page (events arrive as scripts). */
    protected String lastScript() {
        return shadowOf(view).getLastEvaluatedJavascript();
    }
}
