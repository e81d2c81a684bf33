/*
 * Lets a page claim key codes on its view through rawKeyMap and receive them as KeyDown messages
 * that carry this object's id.
 */
package com.prisavo.wae.jsobject;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

/**
 * Takes keys before the page does: each added key code goes to this object's KeyDown event
 * instead of the page.
 */
public class RawKey extends WaeAbstractJsObject {

    @Override
    protected void init() {
    }

    public void add(int keyCode) {
        // One owner per key code: a later add from another RawKey takes the code over.
        view.rawKeyMap.put(keyCode, this);
    }

    public void remove(int keyCode) {
        // The code is removed whichever object holds it.
        view.rawKeyMap.remove(keyCode);
    }

    public void onkeydown(int keyCode) {
        MessageManager.sendMessage(view, objectId, "KeyDown", keyCode);
    }

    @Override
    public void destory() {
        // Removes by identity every code this object holds, so the view sends no keys to it once
        // it is destroyed.
        view.rawKeyMap.values().removeIf(key -> key == this);
        super.destory();
    }
}
