/*
 * Uses the page bridge directly through WaeJsObjectHelper, on a TvAppActivity opened at a blank
 * page. Objects are made by their short class names, called with their arguments as a JSON array,
 * and answer with JSON text. It also checks what survives a new page load and how queued messages
 * reach a MessageManager.
 */
package com.prisavo.wae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.prisavo.wae.tvapp.TvAppActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    WaeWebView view;
    WaeJsObjectHelper iwae;

    @Before
    public void open() {
        Intent intent = new Intent("com.talmefen.cloud.wae.OPEN").putExtra("url", "file:///blank.html");
        view = Robolectric.buildActivity(TvAppActivity.class, intent).setup().get().views.getFirst();
        iwae = view.jsObjectHelper;
    }

    @Test
    public void aPageMakesAnObjectByItsShortNameAndCallsIt() {
        // An id above zero means the object was made; an unknown class name gives 0.
        int session = iwae.create("DATA.Session");
        assertTrue(session > 0);
        assertEquals("null", iwae.call(session, "put", "[\"user\",\"ann\"]"));
        assertEquals("\"ann\"", iwae.call(session, "get", "[\"user\"]"));
        assertEquals("true", iwae.call(session, "has", "[\"user\"]"));
        assertEquals(0, iwae.create("DATA.NoSuchClass"));
        // A missing argument gives null rather than an error.
        assertEquals("null", iwae.call(session, "get", "[]"));
    }

    @Test
    public void aNewPageKeepsPersistentObjectsAndDestroysGeneralOnes() {
        int manager = iwae.create("WAE.MessageManager");
        int session = iwae.create("DATA.Session");
        WaeAbstractJsObject general = iwae.objectPool.get(session);
        // Calling onPageStarted by hand acts as navigating to another page.
        view.getWebViewClient().onPageStarted(view, "file:///next.html", null);
        // The MessageManager keeps its id, while the Session loses its interface name; a new
        // Session gets another id, and the old id answers null.
        assertEquals(manager, iwae.create("WAE.MessageManager"));
        assertNull(general.getJsInterfaceName());
        assertNotEquals(session, iwae.create("DATA.Session"));
        assertEquals("null", iwae.call(session, "get", "[\"user\"]"));
    }

    @Test
    public void postMessageQueuesForTheManagerThePageGets() {
        // Posting before any MessageManager exists queues the message, and the manager made
        // afterwards reads it once; the text is URL-encoded inside decodeURIComponent, and the
        // drained queue then reads empty.
        com.prisavo.wae.jsobject.WAE.MessageManager.postMessage(view, 7, "Ready", "a b", 3);
        int manager = iwae.create("WAE.MessageManager");
        assertEquals("\"{ arguments : [decodeURIComponent(\\\"a%20b\\\"),3], type : 'Ready', id : 7 }\"",
                iwae.call(manager, "getMessage", "[]"));
        assertEquals("\"\"", iwae.call(manager, "getMessage", "[]"));
    }
}
