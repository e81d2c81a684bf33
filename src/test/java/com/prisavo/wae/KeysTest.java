/*
 * Checks how key presses on the page's web view, and back presses on its activity, reach the page
 * through objects the page creates. Each test makes an object with PageTest's make, sets it up
 * with call, then presses keys and reads the last script the view ran. A key-down is dispatched to
 * the view for presses, while back goes straight to the activity's onKeyDown.
 */
package com.prisavo.wae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class KeysTest extends PageTest {

    private void press(int keyCode) {
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private void back() {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void aRegisteredKeyReachesThePageAsAKeyEvent() {
        int listener = make("EventListener");
        // The key code is given as a string padded with spaces, and the press below shows it is
        // still taken as 19, the up key.
        call(listener, "add", " 19 ");
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(lastScript(), lastScript().contains("wae[" + listener + "].onKeyEvent( { arguments : [19]"));
        // An empty code returns "null" and leaves no entry for code 0 in keyJSMap.
        assertEquals("null", call(listener, "add", ""));
        assertFalse(view.keyJSMap.containsKey(0));

        // A key bound with addJs runs its script as given, instead of an onKeyEvent call to the
        // object.
        call(listener, "addJs", KeyEvent.KEYCODE_MENU, "openMenu()");
        press(KeyEvent.KEYCODE_MENU);
        assertEquals("openMenu()", lastScript());

        // After 19 is removed and the listener made inactive, pressing 1 runs no new script, so
        // the last script is still the menu one.
        call(listener, "remove", "19");
        call(listener, "inactive");
        call(listener, "addCurKey", KeyEvent.KEYCODE_1);
        press(KeyEvent.KEYCODE_1);
        assertEquals("openMenu()", lastScript());

        // A page starting to load clears the key-to-script bindings.
        view.getWebViewClient().onPageStarted(view, PAGE, null);
        assertFalse(view.keyJSMap.containsKey(KeyEvent.KEYCODE_MENU));
    }

    @Test
    public void rawKeysGoToTheirObjectFirst() {
        int raw = make("RawKey");
        // A RawKey object is called with onKeyDown and the code, 21 for left, instead of
        // onKeyEvent.
        call(raw, "add", KeyEvent.KEYCODE_DPAD_LEFT);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(lastScript(), lastScript().contains("wae[" + raw + "].onKeyDown( { arguments : [21]"));
    }

    @Test
    public void heldKeysGoToTheHoldingView() {
        int listener = make("EventListener");
        call(listener, "holdKey", true);
        // holdKey makes the activity's HoldKeyView this view, and false clears it back to null.
        assertEquals(view, activity.HoldKeyView);
        call(listener, "holdKey", false);
        assertEquals(null, activity.HoldKeyView);
    }

    @Test
    public void aSecondBackInTimeExits() {
        int listener = make("EventListener");
        call(listener, "enableDblBackExit", true);
        call(listener, "setDblBackExitMessage", "Press again to exit");
        // The first back shows the set message as a toast and leaves the activity open; a second
        // back right after finishes it.
        back();
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }
}
