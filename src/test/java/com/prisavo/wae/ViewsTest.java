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

    @SuppressWarnings("unchecked")
    <T extends View> T iview(int id) throws Exception {
        Field field = IView.class.getDeclaredField("iview");
        field.setAccessible(true);
        return (T) field.get(iwae.objectPool.get(id));
    }

    static String rows(int count) {
        JSONArray rows = new JSONArray();
        for (int i = 0; i < count; i++) {
            rows.put(new JSONArray().put("Row " + i).put("").put("").put("").put("ts" + i));
        }
        return rows.toString();
    }

    void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void press(View target, int keyCode) {
        target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle(20);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Makes the list, gives it rows and shows it focused on a 300 px tall strip. */
    int list(String name, String json) {
        int list = make(name);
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
        assertTrue(lv.getChildCount() < 8);

        press(lv, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(lastScript(), lastScript().contains("onKeydown( { arguments : [19,0]"));
        for (int i = 0; i < 7; i++) {
            press(lv, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        idle(200);
        assertEquals(7, lv.getSelectedItemPosition());
        assertTrue(lv.getFirstVisiblePosition() > 0);
        press(lv, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(lastScript(), lastScript().contains("onKeydown( { arguments : [20,7]"));
        press(lv, KeyEvent.KEYCODE_ENTER);
        assertTrue(lastScript(), lastScript().contains("onClick( { arguments : [7]"));

        call(list, "updateAt", 7, "{\"title\":\"Seven\"}");
        idle(20);
        assertEquals("Seven", text(lv.getChildAt(7 - lv.getFirstVisiblePosition()), R.id.itemtitle));
        assertEquals("null", call(list, "updateAt", 99, "{\"title\":\"x\"}"));

        call(list, "addDataByJson", "not json");
        call(list, "update");
        idle(20);
        assertEquals(8, lv.getAdapter().getCount());
        call(list, "addDataByJson", "[]");
        call(list, "update");
        idle(20);
        assertEquals("0", call(list, "getItemCount"));
    }
}
