/*
 * Holds a static, process-wide key remapping table and the combination key that goes with it.
 */
package com.prisavo.wae.jsobject;

import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Key codes that a WaeWebView re-sends as other keys (with mCombinationKey held, when not 0).
 */
public class EventTransition {

    public static Map<Integer, Integer> keysTransition = new HashMap<Integer, Integer>();
    public static int mCombinationKey = 0;

    /** Gamepad buttons act as the remote's OK and back keys. */
    public static void openDefaultJsKeyTransition() {
        // The map is static and shared by every view; calling this again only rewrites the same
        // two keys.
        keysTransition.put(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_DPAD_CENTER);
        keysTransition.put(KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BACK);
    }
}
