/*
 * Drives the P2P controller as a page would: it starts the engine, queues and removes downloads,
 * then asks for a played URL and checks that the URL redirects to the original playlist.
 */
package com.prisavo.wae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;

public class P2PTest extends PageTest {

    /**
     * The test never fetches these playlist URLs; it only checks what the engine records and
     * returns for them.
     */
    static final String MOVIE = "http://localhost:9/movies/one/playlist.m3u8";
    static final String SHOW = "http://localhost:9/shows/two/playlist.m3u8";

    @Test
    public void theEngineKeepsDownloadsAndGivesPlayedUrls() throws Exception {
        int p2p = make("P2PController");
        // The VOD config text must contain http_port; the mode is reset before start, which
        // answers true and later sends onSuccess.
        assertTrue(call(p2p, "readVodConfig").contains("http_port"));
        call(p2p, "resetVodMode");
        assertEquals("true", call(p2p, "start"));
        awaitEvent("onSuccess(");
        assertEquals("true", call(p2p, "isRunning"));

        call(p2p, "addDownload", MOVIE, "m");
        assertTrue(awaitEvent("onAdd(").contains("ok"));
        call(p2p, "addDownload", SHOW, "s");
        assertTrue(awaitEvent("onAdd(").contains("'s'"));
        call(p2p, "getInfo", MOVIE, "m");
        assertTrue(awaitEvent("onInfo(").contains("queued"));
        // After the movie is deleted, the download list names only the show.
        call(p2p, "delDownload", MOVIE, "m");
        assertTrue(awaitEvent("onDel(").contains("ok"));
        call(p2p, "getDownloadInfo");
        String list = awaitEvent("onInfo(");
        assertTrue(list, list.contains("shows") && !list.contains("movies"));

        call(p2p, "checkAccUrl", MOVIE, "1", 0);
        String ready = awaitEvent("onPlayedUrlReady(");
        // The played URL sits URL-encoded in the event, from http%3A up to the closing quote and
        // bracket, and is decoded before use.
        String played = ready.substring(ready.indexOf("http%3A"), ready.indexOf("\")"));
        HttpURLConnection relay = (HttpURLConnection) new URL(java.net.URLDecoder.decode(played, "UTF-8")).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be checked.
        relay.setInstanceFollowRedirects(false);
        assertEquals(302, relay.getResponseCode());
        assertEquals(MOVIE, relay.getHeaderField("Location"));

        call(p2p, "stop");
        assertEquals("false", call(p2p, "isRunning"));
    }
}
