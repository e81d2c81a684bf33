/*
 * Exercises the UI view objects a page can create. Each test makes an object by name, drives it
 * through call as a page script would, then advances the paused main looper so posted work runs.
 * It then inspects the Android view behind the object, read by reflection, and checks the script
 * text last sent to the page for the expected event. Order matters: a view is moved, given data,
 * updated and shown before the idle. Each key press is followed by an idle so the handlers have
 * run before anything is asserted.
 */
package com.prisavo.wae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.prisavo.wae.jsobject.UI.IView;
import com.talmefen.ott.v2017.R;

import org.json.JSONArray;
import org.junit.Test;

import java.lang.reflect.Field;
import java.time.Duration;

public class ViewsTest extends PageTest {

    /**
     * Reads the private iview field of the object registered under id in iwae.objectPool. The cast
     * is unchecked, so a wrong T fails only where the caller uses the result. After _remove this
     * gives null, which the removal test checks.
     */
    @SuppressWarnings("unchecked")
    <T extends View> T iview(int id) throws Exception {
        Field field = IView.class.getDeclaredField("iview");
        field.setAccessible(true);
        return (T) field.get(iwae.objectPool.get(id));
    }

    /**
     * Builds a JSON array of count rows of five strings: "Row i", three empty fields and "ts" + i.
     * For example, rows(2) gives [["Row 0","","","","ts0"],["Row 1","","","","ts1"]], and the grid
     * cards show the fifth field in item_ts.
     */
    static String rows(int count) {
        JSONArray rows = new JSONArray();
        for (int i = 0; i < count; i++) {
            rows.put(new JSONArray().put("Row " + i).put("").put("").put("").put("ts" + i));
        }
        return rows.toString();
    }

    /**
     * Advances the paused main looper by the given time so delayed posts run. The tests wait 200
     * to 600 ms where a view reports selection or blur late.
     */
    void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Sends a down and then an up straight to the view, then idles 20 ms so anything the handlers
     * posted has run before the caller asserts.
     */
    void press(View target, int keyCode) {
        target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle(20);
    }

    /**
     * Throws ClassCastException if id is not a TextView, and NullPointerException if the row has
     * no such view.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Makes the list, gives it rows and shows it focused on a 300 px tall strip. */
    int list(String name, String json) {
        int list = make(name);
        // Coordinates are x, y, width and height on the 1920-wide page. The 300 height leaves
        // fewer than 8 rows on screen, which the scrolling checks need.
        call(list, "move", 100, 100, 800, 300);
        call(list, "addDataByJson", json);
        call(list, "update");
        call(list, "show", true);
        idle(100);
        return list;
    }

    @Test
    public void listShowsItsRowsScrollsAndReportsKeys() throws Exception {
        int list = list("UI.IList0", rows(8));
        ListView lv = iview(list);
        assertEquals(8, lv.getAdapter().getCount());
        assertEquals("Row 0", text(lv.getChildAt(0), R.id.itemtitle));
        // Fewer children than rows shows that the list recycles row views and that later presses
        // must scroll it.
        assertTrue(lv.getChildCount() < 8);

        // Up on row 0 cannot move, so the page gets onKeydown with key code 19 (DPAD_UP) and
        // position 0.
        press(lv, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(lastScript(), lastScript().contains("onKeydown( { arguments : [19,0]"));
        // Seven downs move from row 0 to row 7, the last row. The 200 ms idle lets scrolling
        // settle before the first visible row is checked.
        for (int i = 0; i < 7; i++) {
            press(lv, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        idle(200);
        assertEquals(7, lv.getSelectedItemPosition());
        assertTrue(lv.getFirstVisiblePosition() > 0);
        // One more down at the last row is reported as key 20 at position 7 instead of moving.
        press(lv, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(lastScript(), lastScript().contains("onKeydown( { arguments : [20,7]"));
        press(lv, KeyEvent.KEYCODE_ENTER);
        assertTrue(lastScript(), lastScript().contains("onClick( { arguments : [7]"));

        // updateAt past the end, here 99 of 8 rows, gives "null" to the page rather than throwing.
        assertEquals("null", call(list, "updateAt", 99, "{\"title\":\"x\"}"));

        // Unparsable JSON leaves the 8 rows in place, while an empty array leaves none, so
        // addDataByJson replaces the data rather than appending to it.
        call(list, "addDataByJson", "not json");
        call(list, "update");
        idle(20);
        assertEquals(8, lv.getAdapter().getCount());
        call(list, "addDataByJson", "[]");
        call(list, "update");
        idle(20);
        assertEquals("0", call(list, "getItemCount"));
    }

    @Test
    public void scrolledListsSelectFocusAndUpdateTheRowsAsked() throws Exception {
        // The same checks run on both list types, so both must keep the same select and focus
        // behaviour.
        for (String name : new String[] {"UI.IList0", "UI.IListBase2"}) {
            int list = list(name, rows(8));
            ListView lv = iview(list);
            for (int i = 0; i < 7; i++) {
                press(lv, KeyEvent.KEYCODE_DPAD_DOWN);
            }
            idle(200);
            int first = lv.getFirstVisiblePosition();
            assertTrue(name, first > 0);
            // Records where row first+1 (child 1) sits before it is selected. The check below then
            // proves that selecting a row already on screen leaves it where it was.
            int top = lv.getChildAt(1).getTop();
            call(list, "selectItem", first + 1);
            idle(50);
            // The child index is the position minus the current first visible position, because
            // the list may have scrolled.
            assertEquals(name, top, lv.getChildAt(first + 1 - lv.getFirstVisiblePosition()).getTop());

            first = lv.getFirstVisiblePosition();
            // offset is the distance from the first child's top to the third child's top, and
            // focusItem must put row first+2 at that top. For example, with 100 px rows and child
            // 0 at top 0, the row must land at 200.
            int offset = lv.getChildAt(2).getTop() - lv.getChildAt(0).getTop();
            call(list, "focusItem", first + 2);
            idle(50);
            assertEquals(name, offset, lv.getChildAt(first + 2 - lv.getFirstVisiblePosition()).getTop());

            // updateAt takes a JSON object of the fields to change, and the row on screen must be
            // rebound with the new title.
            call(list, "updateAt", first + 2, "{\"title\":\"Moved\"}");
            idle(20);
            assertEquals(name, "Moved", text(lv.getChildAt(first + 2 - lv.getFirstVisiblePosition()), R.id.itemtitle));
        }
    }

    @Test
    public void listsUnderAHeaderReportDataRowsAndLongPressesAndTakeFootersFromThePage() throws Exception {
        for (String name : new String[] {"UI.IList0", "UI.IListBase2"}) {
            int list = make(name);
            call(list, "move", 100, 100, 800, 300);
            call(list, "setHeaderText", "Channels");
            call(list, "addDataByJson", rows(2));
            call(list, "update");
            call(list, "show", true);
            idle(100);
            ListView lv = iview(list);
            press(lv, KeyEvent.KEYCODE_DPAD_DOWN);
            // The 300 ms idle lets the delayed onSelected reach the page; after one down press
            // both it and the following onClick carry index 1.
            idle(300);
            assertTrue(name + lastScript(), lastScript().contains("onSelected( { arguments : [1]"));
            press(lv, KeyEvent.KEYCODE_ENTER);
            assertTrue(name + lastScript(), lastScript().contains("onClick( { arguments : [1]"));
            // Builds a held ENTER: repeat count 1 and FLAG_LONG_PRESS. The list must report it as
            // onKeyLongPress with key code 66 (ENTER).
            lv.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
            assertTrue(name + lastScript(), lastScript().contains("onKeyLongPress( { arguments : [66,"));

            // Setting the footer twice through fromPage must leave only the second text, line
            // break included, in the last adapter item.
            fromPage(() -> call(list, "setFooterText", "1 channel"));
            idle(100);
            fromPage(() -> call(list, "setFooterText", "2 channels\nshown"));
            // The footer is the adapter's last item. getView with a null convertView builds it
            // fresh, so its text can be read even when it is off screen.
            View footer = lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
            assertEquals(name, "2 channels\nshown", ((TextView) footer).getText().toString());
        }
    }

    @Test
    public void listVariantsBindTheirRows() throws Exception {
        // These five list types bind the title into item5title rather than itemtitle.
        String[] names = {"UI.IList5u", "UI.IList5u2", "UI.IListUtv3", "UI.IListUtv4", "UI.IList5m"};
        for (String name : names) {
            ListView lv = iview(list(name, rows(5)));
            assertEquals(name, 5, lv.getAdapter().getCount());
            assertEquals(name, "Row 0", text(lv.getChildAt(0), R.id.item5title));
        }
        ListView base = iview(list("UI.IListBase2", rows(5)));
        assertEquals("Row 1", text(base.getChildAt(1), R.id.itemtitle));
        // Center rows are [title, image, flag]. A non-empty flag URL makes the flag view visible
        // with the URL as its tag, and an empty one sets it to GONE.
        ListView center = iview(list("UI.IListCenter1", "[[\"News\",\"\",\"\"],[\"Sports\",\"/srv/s.png\",\"/srv/flag-s.png\"]]"));
        assertEquals("Sports", text(center.getChildAt(1), R.id.itemtitle2));
        View flag = center.getChildAt(1).findViewById(R.id.itemflag);
        assertEquals(View.VISIBLE, flag.getVisibility());
        assertEquals("/srv/flag-s.png", flag.getTag());
        assertEquals(View.GONE, center.getChildAt(0).findViewById(R.id.itemflag).getVisibility());
    }

    @Test
    public void kandyListNumbersItsRows() throws Exception {
        int kandy = make("UI.IListKandy");
        call(kandy, "move", 0, 0, 600, 300);
        for (int i = 1; i <= 5; i++) {
            // addData appends one row from separate arguments, here the number i, an empty string
            // and the title. So the row at index 1 shows "2" in itemnum and "Channel 2" as its
            // title.
            call(kandy, "addData", i, "", "Channel " + i);
        }
        call(kandy, "update");
        call(kandy, "show", true);
        idle(100);
        ListView lv = iview(kandy);
        assertEquals(5, lv.getAdapter().getCount());
        assertEquals("2", text(lv.getChildAt(1), R.id.itemnum));
        assertEquals("Channel 2", text(lv.getChildAt(1), R.id.itemtitle));
        // Checks only that some background is set, not which one.
        assertTrue(lv.getBackground() != null);
    }

    /**
     * Unlike list(), this shows the grid before giving it data and then focuses it, so key presses
     * reach it. The area is 1200 by 500 page units.
     */
    int grid(String name, String json) {
        int grid = make(name);
        call(grid, "move", 0, 0, 1200, 500);
        call(grid, "show", true);
        call(grid, "addDataByJson", json);
        call(grid, "update");
        call(grid, "focus", true);
        idle(100);
        return grid;
    }

    @Test
    public void gridShowsCardsAndReportsEdgesAndClicks() throws Exception {
        int grid = grid("UI.IGridBase2", rows(12));
        GridView gv = iview(grid);
        assertEquals(12, gv.getAdapter().getCount());
        // IGridBase2 lays out 5 columns, so 12 cards fill three rows of 5, 5 and 2.
        assertEquals(5, gv.getNumColumns());
        assertEquals("Row 0", text(gv.getChildAt(0), R.id.item_title));
        assertEquals("ts0", text(gv.getChildAt(0), R.id.item_ts));
        // Left on the first card has nowhere to go, so it is reported as onKeydown with key 21 at
        // position 0.
        press(gv, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(lastScript(), lastScript().contains("onKeydown( { arguments : [21,0]"));
        press(gv, KeyEvent.KEYCODE_DPAD_RIGHT);
        // The 600 ms idle lets the delayed onSelected for card 1 arrive.
        idle(600);
        assertTrue(lastScript(), lastScript().contains("onSelected( { arguments : [1]"));
        press(gv, KeyEvent.KEYCODE_ENTER);
        assertTrue(lastScript(), lastScript().contains("onClick( { arguments : [1]"));
        // With 5 columns, card 11 sits on the last row (positions 10 and 11), so down is reported
        // as key 20 at 11 instead of moving.
        call(grid, "selectItem", 11);
        press(gv, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(lastScript(), lastScript().contains("onKeydown( { arguments : [20,11]"));
        // Bad JSON keeps the 12 cards.
        call(grid, "addDataByJson", "bad json");
        assertEquals("12", call(grid, "getItemCount"));

        press(gv, KeyEvent.KEYCODE_DPAD_LEFT);
        // Moving focus to another view must make the grid send onBlur once the idle has run.
        int label = make("UI.ITextview");
        call(label, "show", true);
        iview(label).requestFocus();
        idle(600);
        assertTrue(lastScript(), lastScript().contains("onBlur("));
        // clear after two addData calls in the same page call must leave getItemCount at 0.
        fromPage(() -> {
            call(grid, "addData", "A", "", "", "", "");
            call(grid, "addData", "B", "", "", "", "");
            call(grid, "clear");
        });
        assertEquals("0", call(grid, "getItemCount"));
    }

    @Test
    public void gridVariantsTakeTheirColumnsAndCards() throws Exception {
        GridView m = iview(grid("UI.IGridM", rows(8)));
        // IGridM lays out 6 columns with no horizontal gap between cards.
        assertEquals(6, m.getNumColumns());
        assertEquals(0, m.getHorizontalSpacing());
        assertEquals("Row 0", text(m.getChildAt(0), R.id.item_title));
        for (String name : new String[] {"UI.IGridMovie2b", "UI.IGridMovie2h"}) {
            // Only the first movie has all seven fields and the others carry just a title, so the
            // grids must also bind short rows.
            String movies = "[[\"Film\",\"\",\"1\",\"0\",\"ts\",\"HD\",\"2020\"],[\"Two\"],[\"Three\"]]";
            GridView gv = iview(grid(name, movies));
            assertEquals(name, 0, gv.getVerticalSpacing());
            View card = gv.getChildAt(0);
            assertEquals("HD", text(card, R.id.item_q));
            assertEquals("2020", text(card, R.id.item_y));
            assertEquals(View.VISIBLE, card.findViewById(R.id.item_lock).getVisibility());
            assertEquals(View.GONE, card.findViewById(R.id.item_fav).getVisibility());
        }
    }

    @Test
    public void textLabelShowsItsTextAndReportsClicks() throws Exception {
        int label = make("UI.ITextview");
        call(label, "move", 10, 10, 400, 100);
        call(label, "setText", "Hello");
        // The colour is given without alpha and must come out opaque: 0x00FF00 becomes 0xFF00FF00.
        call(label, "setTextColor", 0x00FF00);
        call(label, "show", true);
        idle(50);
        TextView tv = iview(label);
        assertEquals("Hello", tv.getText().toString());
        assertEquals(0xFF00FF00, tv.getCurrentTextColor());
        tv.performClick();
        assertTrue(lastScript(), lastScript().contains("onClick("));
    }

    @Test
    public void loadingBarShowsItsMessage() throws Exception {
        int bar = make("UI.ILoadingBar");
        call(bar, "setMessage", "Loading channels");
        call(bar, "show", true);
        idle(50);
        View strip = iview(bar);
        assertEquals(View.VISIBLE, strip.getVisibility());
        // The message may sit in a nested TextView, so findText walks the whole view tree.
        assertTrue(findText(strip, "Loading channels"));
        // hasTextSize compares raw pixels exactly, so a font size of 40 must reach some TextView
        // as exactly 40 px.
        fromPage(() -> call(bar, "setFontSize", 40));
        assertTrue(hasTextSize(strip, 40));
        // hide must make the strip GONE, not just INVISIBLE.
        call(bar, "hide");
        idle(50);
        assertEquals(View.GONE, strip.getVisibility());
    }

    /**
     * Depth-first search that is true when any TextView in the tree has exactly this pixel size.
     * The float compare is exact, so 40.5 does not match 40.
     */
    static boolean hasTextSize(View view, float size) {
        if (view instanceof TextView) {
            return ((TextView) view).getTextSize() == size;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasTextSize(group.getChildAt(i), size)) return true;
            }
        }
        return false;
    }

    /**
     * Depth-first search for a TextView whose whole text equals text. A partial match counts as a
     * miss.
     */
    static boolean findText(View view, String text) {
        if (view instanceof TextView) {
            return text.equals(((TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (findText(group.getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void childWebViewOpensItsPageAndReportsToTheParent() throws Exception {
        int child = make("UI.IWebview");
        call(child, "move", 0, 0, 960, 540);
        call(child, "open", "child/index.html");
        call(child, "show", true);
        idle(50);
        WaeWebView web = iview(child);
        assertEquals("http://localhost/page/child/index.html", LauncherTest.loaded(web));
        // The test calls the client's onPageFinished itself to make the object send onPageFinish
        // to the page.
        web.getWebViewClient().onPageFinished(web, "http://localhost/page/child/index.html");
        assertTrue(lastScript(), lastScript().contains("onPageFinish("));
        // close passes both arguments on to onClose, with the string quoted for the script.
        call(child, "close", 2, "done");
        assertTrue(lastScript(), lastScript().contains("onClose( { arguments : [2,'done']"));
    }

    @Test
    public void touchesGoToThePageWhileHeld() {
        int touch = make("UI.JTouchEvent");
        call(touch, "hold");
        // While held, a touch on the page's view at (40, 60) goes to the page as onDown with those
        // coordinates.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 40, 60, 0));
        assertTrue(lastScript(), lastScript().contains("onDown( { arguments : [40,60]"));
        // release must clear view.jTouchEvent.
        call(touch, "release");
        assertEquals(null, view.jTouchEvent);
    }

    @Test
    public void viewsMoveOnA1920WidePageShowHideAndJoinLayers() throws Exception {
        int label = make("UI.ITextview");
        assertTrue(lastScript(), lastScript().contains("onCreated("));
        View tv = iview(label);
        // Positions are given on a 1920-wide page and scaled by screen width / 1920. For example,
        // on a 1280 px screen the ratio is 2/3 and x 960 becomes 640.
        float ratio = activity.getResources().getDisplayMetrics().widthPixels / 1920f;
        call(label, "move", 960, 540, 480, 270);
        // onMove reports the scaled x and y but the width and height as given (480, 270). The view
        // keeps that size and is shrunk by scaleX = ratio instead.
        assertTrue(lastScript(), lastScript().contains("onMove( { arguments : [" + (int) (960 * ratio) + "," + (int) (540 * ratio) + ",480,270]"));
        android.widget.FrameLayout.LayoutParams lp = (android.widget.FrameLayout.LayoutParams) tv.getLayoutParams();
        assertEquals((int) (960 * ratio), lp.leftMargin);
        assertEquals(ratio, tv.getScaleX(), 0.001);
        call(label, "show");
        assertEquals(View.VISIBLE, tv.getVisibility());
        // A zero-size move must hide the view with GONE, even though it was shown.
        call(label, "move", 0, 0, 0, 0);
        idle(20);
        assertEquals(View.GONE, tv.getVisibility());

        // setLayerNum puts the view into layer 7, a parent view that the layer calls show or hide
        // as a whole.
        call(label, "setLayerNum", 7);
        assertTrue(lastScript(), lastScript().contains("onAddToLayer( { arguments : [7]"));
        View layer = (View) tv.getParent();
        call(label, "show");
        call(label, "showLayer", false);
        idle(20);
        // isLayerVisible must be true after showLayer, and hideLayer must then hide the parent
        // layer view, not just the label.
        assertEquals("true", call(label, "isLayerVisible"));
        call(label, "hideLayer");
        idle(20);
        assertEquals(View.GONE, layer.getVisibility());
    }

    @Test
    public void hidingOrRemovingAViewHandsBackFocusAndDropsLateCalls() throws Exception {
        int label = make("UI.ITextview");
        call(label, "move", 0, 0, 200, 100);
        call(label, "show", true);
        idle(20);
        // Makes the label the activity's topView. Hiding it must hand topView back to the page's
        // WebView.
        activity.topView = iview(label);
        call(label, "hide");
        idle(20);
        assertEquals(view, activity.topView);

        // setDimAmount must end up in the window's dimAmount.
        fromPage(() -> call(label, "setDimAmount", 0.5f));
        assertEquals(0.5f, activity.getWindow().getAttributes().dimAmount, 0.001);

        // A batchMove still pending and a call made after _remove must both be dropped. The 400 ms
        // idle runs any delayed work without failing, and the object's view is then null.
        call(label, "batchMove", 10, 10, 100, 50);
        call(label, "_remove");
        fromPage(() -> call(label, "setFocusable", true));
        idle(400);
        assertEquals(null, iview(label));
        int other = make("UI.ITextview");
        call(other, "batchMove", 10, 10, 100, 50);
        // destory with a batchMove still pending must likewise not fail while the idle runs.
        iwae.objectPool.get(other).destory();
        idle(400);
    }

    @Test
    public void wheelAndGesturesGoToTheirHolders() {
        int touch = make("UI.JTouchEvent");
        call(touch, "holdWheel");
        // Builds a mouse scroll event with one pointer whose vertical scroll axis is -1.
        android.view.MotionEvent.PointerProperties[] props = {new android.view.MotionEvent.PointerProperties()};
        android.view.MotionEvent.PointerCoords[] coords = {new android.view.MotionEvent.PointerCoords()};
        coords[0].setAxisValue(android.view.MotionEvent.AXIS_VSCROLL, -1f);
        activity.dispatchGenericMotionEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_SCROLL,
                1, props, coords, 0, 0, 1f, 1f, 0, 0, android.view.InputDevice.SOURCE_MOUSE, 0));
        // The first argument, 8, is the value of ACTION_SCROLL, and the last is the vertical axis
        // value -1.
        assertTrue(lastScript(), lastScript().contains("onWheel( { arguments : [8,0,-1]"));
        // Once holdGesture is on, a touch dispatched to the activity must reach the page as
        // onGestureDown.
        call(touch, "holdGesture", true);
        activity.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(lastScript(), lastScript().contains("onGestureDown("));
    }
}
