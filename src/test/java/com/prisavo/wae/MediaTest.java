/*
 * Drives the page's media objects, several video players, music players, a recorder and a camera,
 * by calls through PageTest. It checks them against Robolectric's media shadows and against the
 * events scripted back to the page. movie writes a tiny file and registers a duration for its path
 * with the metadata retriever. song also gives ShadowMediaPlayer that duration for the URI and
 * path forms of the same file. idle moves the paused main looper's clock, so playback time passes
 * only when a test asks for it, and results are read through awaitEvent and lastScript. Static
 * switches such as Force_1080P_Fullscreen and WaeSettings.useMuteOnPlayer are turned on only
 * around the call that reads them, so they do not carry over into later tests in the same process.
 */
package com.prisavo.wae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.WindowManager;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

public class MediaTest extends PageTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A media file the players' metadata says lasts the given time. */
    String movie(String name, int durationMs) throws Exception {
        File file = folder.newFile(name);
        // The four bytes are only there to make a file; the duration the players report comes from
        // the metadata registered for the path.
        FileUtils.writeByteArrayToFile(file, new byte[] {0, 0, 0, 24});
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        return file.getPath();
    }

    void idle(long millis) {
        // Moves the looper clock forward by the given time and runs what falls due, so playback
        // positions grow by about that much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void keepsTheScreenOn(int player) {
        // Clearing the flag first shows that keepScreenOn sets it itself; the window must not be
        // made fullscreen as a side effect.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        call(player, "keepScreenOn");
        int flags = activity.getWindow().getAttributes().flags;
        assertFalse((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    /** The page's calls on a destroyed player are dropped, not run on a released one. */
    void ignoresCallsOnceDestroyed(int player, String... methods) throws InterruptedException {
        // The listed methods are then called with no arguments, and seekTo with 0, all made
        // through fromPage as the page would make them.
        call(player, "destory");
        fromPage(() -> {
            for (String method : methods) {
                call(player, method);
            }
            call(player, "seekTo", 0);
        });
    }

    @Test
    public void exoPlayerPlaysPausesSeeksAndEnds() throws Exception {
        int player = make("Media.VideoPlayerExo");
        // move sizes the player's view to 960 by 540, read back from its private iview field.
        call(player, "move", 0, 0, 960, 540);
        android.view.View screen = (android.view.View) org.robolectric.util.ReflectionHelpers.getField(iwae.find(player), "iview");
        assertEquals(960, screen.getLayoutParams().width);
        assertEquals(540, screen.getLayoutParams().height);
        String path = movie("movie.mp4", 10000);
        call(player, "setDataSource", path);
        // The page is told prepared, with the path, then the buffering and ready states, then
        // render start, awaited in that order.
        assertTrue(awaitEvent("onPrepared(").contains("movie.mp4"));
        awaitEvent("'buffering'");
        awaitEvent("'ready'");
        awaitEvent("onRenderStart(");
        assertEquals("1", call(player, "getAudioTrackLength"));
        // After 2000 ms on the clock, the position must lie in the range from 2000 up to but not
        // including 3000.
        idle(100);
        assertEquals("true", call(player, "isPlaying"));
        idle(2000);
        int position = Integer.parseInt(call(player, "getCurrentPosition"));
        assertTrue("position " + position, position >= 2000 && position < 3000);
        assertEquals("10000", call(player, "getDuration"));
        // At speed 2.0, 2000 ms on the clock must move the media at least 3000 ms, for example
        // from about 2000 to about 6000.
        call(player, "setPlaySpeed", 2.0);
        idle(2000);
        int faster = Integer.parseInt(call(player, "getCurrentPosition"));
        assertTrue("moved " + (faster - position), faster - position >= 3000);

        // After a pause and 1100 ms the player reports not playing, and a further second leaves
        // the position unchanged.
        call(player, "pause");
        idle(1100);
        assertEquals("false", call(player, "isPlaying"));
        position = Integer.parseInt(call(player, "getCurrentPosition"));
        idle(1000);
        assertEquals(String.valueOf(position), call(player, "getCurrentPosition"));

        // Seeking to 9500 in a 10000 ms movie leaves 500 ms, so 600 ms on the clock reaches the
        // end.
        call(player, "seekTo", 9500);
        call(player, "start");
        idle(600);
        awaitEvent("onCompletion(");

        keepsTheScreenOn(player);

        // With the switch on, full screen lays the view out 1920 wide and scales it by the screen
        // width over 1920, so a 960-pixel-wide display gives a scale of 0.5.
        com.prisavo.wae.jsobject.Media.VideoPlayerExo.Force_1080P_Fullscreen = true;
        call(player, "setFullScreen");
        com.prisavo.wae.jsobject.Media.VideoPlayerExo.Force_1080P_Fullscreen = false;
        assertEquals(1920, screen.getLayoutParams().width);
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels / 1920f, screen.getScaleX(), 0.01);

        // setVisible maps false to GONE and true to VISIBLE on the player's view.
        call(player, "setVisible", false);
        assertEquals(android.view.View.GONE, screen.getVisibility());
        call(player, "setVisible", true);
        assertEquals(android.view.View.VISIBLE, screen.getVisibility());
    }

    @Test
    public void exoPlayerReportsSourcesItCannotOpen() throws Exception {
        int player = make("Media.VideoPlayerExo");
        // A missing local file and a 404 from the server both end in onError naming the source,
        // with the HTTP status URL-encoded so its space shows as %20.
        call(player, "setDataSource", folder.getRoot() + "/missing.mp4");
        assertTrue(awaitEvent("].onError(").contains("missing.mp4"));
        try (ContentServer server = new ContentServer(folder.getRoot(), 0)) {
            call(player, "setDataSource", server.url() + "none.mp4");
            assertTrue(awaitEvent("].onError(").contains("HTTP%20404"));
        }
    }

    @Test
    public void exoPlayerTakesSideLoadedSubtitlesAsTracks() throws Exception {
        File root = folder.newFolder("server");
        FileUtils.writeByteArrayToFile(new File(root, "film.mp4"), new byte[] {0, 0, 0, 24});
        // Subtitle files sit beside the movie, each named as the movie's base name plus a suffix
        // the query lists.
        FileUtils.write(new File(root, "film.zh.srt"), "1\n00:00:01,000 --> 00:00:02,000\nni hao\n", "UTF-8");
        FileUtils.write(new File(root, "film.ja.srt"), "1\n00:00:01,000 --> 00:00:02,000\nkonnichiwa\n", "UTF-8");
        try (ContentServer server = new ContentServer(root, 0)) {
            int player = make("Media.VideoPlayerExo");
            call(player, "enableExtraTrack", true);
            // The subtitle parameter lists suffixes separated by colons, and the extra x=1
            // parameter must not stop them being found.
            call(player, "setDataSource", server.url() + "film.mp4?subtitle=zh.srt:ja.srt&x=1");
            awaitEvent("'ready'");
            assertTrue(call(player, "getSubtitleTrackLength").matches("0|2"));
            assertEquals("2", call(player, "getSubtitleTrackLength"));
            // Index 1 is the second suffix listed, ja; an index past the tracks gives an empty
            // string, JSON-quoted like the others.
            assertEquals("\"ja\"", call(player, "getSubtitleTrackLanguage", 1));
            assertEquals("true", call(player, "selectSubtitleTrackByIdx", 1));
            assertEquals("\"\"", call(player, "getSubtitleTrackLanguage", 5));

            // A new source replaces the earlier tracks, leaving only zh.
            call(player, "setDataSource", server.url() + "film.mp4?subtitle=zh.srt");
            awaitEvent("'ready'");
            assertEquals("1", call(player, "getSubtitleTrackLength"));
            assertEquals("\"zh\"", call(player, "getSubtitleTrackLanguage", 0));
        }
    }

    @Test
    public void otherExoPlayersPlayAndReportTheirPosition() throws Exception {
        String path = movie("clip.mp4", 3000);
        int e1 = make("Media.EVideoPlayer1");
        call(e1, "setDataSource", path);
        awaitEvent("'ready'");
        idle(1000);
        call(e1, "getCurrentPosition");
        // One second into the 3000 ms clip, onPlay reports the duration and then the position,
        // 3000 and 1000.
        String play = awaitEvent("onPlay(");
        assertTrue(play, play.contains("arguments : [3000,1000]"));
        // 2100 ms more passes the clip's end, so completion follows.
        idle(2100);
        awaitEvent("onCompletion(");
        keepsTheScreenOn(e1);
        // After the player is destroyed, giving it a new source from the page is expected not to
        // fail either.
        ignoresCallsOnceDestroyed(e1, "start", "pause", "stop");
        fromPage(() -> call(e1, "setDataSource", path));

        int third = make("Media.VideoPlayer3_no");
        call(third, "setDataSource", "file://" + path);
        awaitEvent("onPrepared(");
        call(third, "pause");
        call(third, "seekTo", 1000);
        call(third, "setPlaySpeed", 1.5);
        assertEquals("1.5", call(third, "getSpeed"));
        assertEquals("1", call(third, "getAudioTrack"));
        // Audio track 3 is asked for though one track is reported, and the player must still play
        // on to completion after start.
        call(third, "setAudioTrackByIdx", 3);
        call(third, "start");
        // task by task, so that an end check re-posted at one instant fails here instead of hanging
        for (int task = 0; task < 1000 && !lastScript().contains("onCompletion("); task++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        awaitEvent("onCompletion(");
        keepsTheScreenOn(third);
        android.view.View picture = (android.view.View) org.robolectric.util.ReflectionHelpers.getField(iwae.find(third), "iview");
        // Full screen, then move to a 480 by 270 window, then full screen again must leave the
        // layout width at -1, MATCH_PARENT.
        call(third, "setFullScreen");
        call(third, "move", 0, 0, 480, 270);
        call(third, "setFullScreen");
        assertEquals(-1, picture.getLayoutParams().width);
        ignoresCallsOnceDestroyed(third, "start", "pause", "stop", "isPlaying");

        int newer = make("Media.VideoPlayerNew");
        call(newer, "setDataSource", path);
        awaitEvent("onPrepared(");
        awaitEvent("'ready'");
        // 3100 ms passes the 3000 ms end of the clip.
        idle(3100);
        awaitEvent("onCompletion(");
        keepsTheScreenOn(newer);
        // A second player that is never given a source must also take calls after destory without
        // failing, including a later setDataSource0.
        int unplayed = make("Media.VideoPlayerNew");
        ignoresCallsOnceDestroyed(unplayed, "start", "pause", "getTotaltime");
        fromPage(() -> call(unplayed, "setDataSource0", path));

        int alias = make("Media.EVideoPlayer");
        // An empty source ends in onError for this player too.
        call(alias, "setDataSource", "");
        awaitEvent("].onError(");
    }

    @Test
    public void playlistOpensAndPlaysAPartAppendedAfterItStarted() throws Exception {
        File root = folder.newFolder("clips");
        try (ContentServer server = new ContentServer(root, 0)) {
            for (String name : new String[] {"a.mp4", "b.mp4"}) {
                FileUtils.writeByteArrayToFile(new File(root, name), new byte[] {0, 0, 0, 24});
                // The duration is registered under the server URL, since the players are given the
                // clips through the server; each clip lasts 2000 ms.
                ShadowMediaMetadataRetriever.addMetadata(server.url() + name, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
            }
            int player = make("Media.VideoPlayerNew");
            call(player, "setDataSource0", server.url() + "a.mp4");
            awaitEvent("'ready'");
            // b is appended while a plays; after 2100 ms a has ended, b is ready, and the server
            // has had a request for b.
            call(player, "appendDataSource", server.url() + "b.mp4");
            idle(2100);
            assertTrue(awaitEvent("'ready'").contains("b.mp4"));
            assertTrue(server.requests.toString(), server.requests.contains("/b.mp4"));
            // About 1900 ms into b there is no completion yet, and 300 ms more passes b's 2000 ms
            // end.
            idle(1800);
            assertFalse(lastScript(), lastScript().contains("onCompletion("));
            idle(300);
            assertTrue(awaitEvent("onCompletion(").contains("b.mp4"));
        }
    }

    /** Robolectric's MediaPlayer plays the file for the given time. */
    String song(String name, int durationMs) throws Exception {
        String path = movie(name, durationMs);
        // The duration is registered for the URI form and for the path form, so the shadow player
        // knows the file however it is given.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, android.net.Uri.parse(path)),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return path;
    }

    @Test
    public void musicPlayerPlaysPausesSeeksAndCompletes() throws Exception {
        String path = song("song.mp3", 5000);
        int music = make("Media.MusicPlayer1");
        call(music, "play", path);
        idle(10);
        assertEquals("true", call(music, "isPlaying"));
        idle(2000);
        int position = Integer.parseInt(call(music, "getCurrentPosition"));
        // The shadow player's position follows the clock exactly, so after 2000 ms plus the
        // earlier 10 ms it lies between 2000 and 2010.
        assertTrue("position " + position, position >= 2000 && position <= 2010);
        call(music, "pause");
        assertEquals("false", call(music, "isPlaying"));
        // Seeking to 4000 in a 5000 ms song leaves 1000 ms, so 1100 ms on the clock reaches
        // completion.
        call(music, "seekTo", 4000);
        idle(10);
        assertEquals("4000", call(music, "getCurrentPosition"));
        call(music, "start");
        idle(1100);
        awaitEvent("onCompletion(");
        // Playing an empty path ends in onError.
        call(music, "play", "");
        awaitEvent("].onError(");
    }

    @Test
    public void musicPlayerMutesAroundItsChangesAndGivesBackTheVolume() throws Exception {
        String path = song("mute.mp3", 5000);
        android.media.AudioManager audio = (android.media.AudioManager) activity.getSystemService(android.content.Context.AUDIO_SERVICE);
        // The stream starts at 5; a player made with muting on mutes it to 0 around stop and
        // start, then 600 ms later gives the 5 back.
        audio.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 5, 0);
        WaeSettings.useMuteOnPlayer = true;
        int music = make("Media.MusicPlayer1");
        WaeSettings.useMuteOnPlayer = false;
        call(music, "play", path);
        idle(600);
        call(music, "stop");
        call(music, "start");
        assertEquals(0, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
        idle(600);
        assertEquals(5, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
    }

    @Test
    public void queuedMusicPlayerPlaysOnItsThread() throws Exception {
        String path = song("tune.mp3", 3000);
        // Every shadow player created from here on emulates how a real player handles calls made
        // in the wrong state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        int music = make("Media.MusicPlayer2");
        call(music, "setUrl", path);
        // This player works on its own thread, so each check polls with await instead of reading
        // right after a call.
        LauncherTest.await(() -> call(music, "isPlaying").equals("true"));
        assertEquals("3000", call(music, "getDuration"));
        call(music, "pause");
        LauncherTest.await(() -> call(music, "isPlaying").equals("false"));
        call(music, "start");
        LauncherTest.await(() -> call(music, "isPlaying").equals("true"));
        int before = Integer.parseInt(call(music, "getPlaytime"));
        idle(1100);
        // before is taken before the clock moves, so play time must grow past it after 1100 ms.
        LauncherTest.await(() -> Integer.parseInt(call(music, "getPlaytime")) > before);
        idle(3100);
        awaitEvent("onCompletion(");

        String slow = movie("slow.mp3", 3000);
        // The second MediaInfo value is a 60000 ms preparation delay, so with a timeout of 1 the
        // player gives up and reports onError with 'Timeout'.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, android.net.Uri.parse(slow)), new ShadowMediaPlayer.MediaInfo(3000, 60000));
        call(music, "setTimeout", 1);
        call(music, "setUrl", slow);
        LauncherTest.await(() -> {
            idle(100); // the player's thread counts its timeout on the test clock
            return lastScript().contains("].onError( { arguments : ['Timeout']");
        });
        call(music, "setTimeout", 3);
    }

    @Test
    public void mediaPlayerVideoPlaysInItsPlaceAndCompletes() throws Exception {
        String path = song("show.mp4", 2000);
        // Both player names go through the same steps on the same 2000 ms file.
        for (String name : new String[] {"Media.VideoPlayerOld", "Media.VideoPlayerV2"}) {
            int player = make(name);
            // The arguments are width, height, x and y, as the slot check below shows.
            call(player, "setLocation", 960, 540, 100, 50);
            call(player, "setDataSource", path);
            call(player, "start");
            assertTrue(awaitEvent("onPrepared(").contains("show.mp4"));
            LauncherTest.await(() -> call(player, "isPlaying").equals("true"));
            assertEquals("2000", call(player, "getDuration"));
            call(player, "pause");
            idle(10);
            assertEquals("false", call(player, "isPlaying"));
            call(player, "checkStatus");
            assertTrue(awaitEvent("onGetStatus(").contains("'Stopped'"));
            // Seeking past the 2000 ms end leaves the position at 2000.
            call(player, "seekTo", 60000);
            LauncherTest.await(() -> call(player, "getCurrentPosition").equals("2000"));
            call(player, "seekTo", 500);
            LauncherTest.await(() -> call(player, "getCurrentPosition").equals("500"));
            call(player, "resume");
            LauncherTest.await(() -> call(player, "isPlaying").equals("true"));
            idle(1600);
            awaitEvent("onCompletion(");
        }

        // Starting a VideoPlayerOld adds one myHandlerThread, and destory must let it end,
        // bringing the count back.
        int threads = playerThreads();
        int player = make("Media.VideoPlayerOld");
        call(player, "setLocation", 960, 540, 100, 50);
        call(player, "setDataSource", path);
        call(player, "start");
        awaitEvent("onPrepared(");
        assertEquals(threads + 1, playerThreads());
        int height = ((android.view.View) org.robolectric.util.ReflectionHelpers.getField(iwae.find(player), "videoView")).getHeight();
        call(player, "getSize");
        idle(10);
        android.view.View slot = (android.view.View) org.robolectric.util.ReflectionHelpers.getField(iwae.find(player), "videoLayout");
        // getSize centres the video vertically in the 540-high slot at y 50, so a video 270 high
        // gives 50 + 135 = 185.
        assertEquals(50 + (540 - height) / 2, ((android.widget.AbsoluteLayout.LayoutParams) slot.getLayoutParams()).y);
        call(player, "showPlayerStatusInfo", "Buffering", 0);
        assertTrue(ViewsTest.findText(activity.getWindow().getDecorView(), "Buffering"));
        call(player, "setFullScreen");
        assertEquals("true", call(player, "getIsFull"));
        // Setting a location after full screen makes getIsFull false again.
        call(player, "setLocation", 960, 540, 100, 50);
        assertEquals("false", call(player, "getIsFull"));
        call(player, "destory");
        LauncherTest.await(() -> playerThreads() == threads);
    }

    static int playerThreads() {
        // Threads are matched only by the name myHandlerThread, so any thread with that name is
        // counted.
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            count += thread.getName().equals("myHandlerThread") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void recorderRecordsTheMicrophoneToAnM4aFile() throws Exception {
        int recorder = make("Media.Recorder");
        // stop before anything is recorded returns an empty JSON string.
        assertEquals("\"\"", call(recorder, "stop"));
        // start returns the output path as a JSON string, parsed here to its plain value.
        String path = (String) new org.json.JSONTokener(call(recorder, "start")).nextValue().toString();
        assertTrue(path, path.contains("/LQR_AUDIO/") && path.endsWith(".m4a"));
        android.media.MediaRecorder media = (android.media.MediaRecorder) org.robolectric.util.ReflectionHelpers.getField(iwae.find(recorder), "mMediaRecorder");
        assertEquals(android.media.MediaRecorder.AudioSource.MIC, shadowOf(media).getAudioSource());
        assertEquals(path, shadowOf(media).getOutputPath());
        // JSON escapes slashes as \/, which are put back before comparing; a second stop gives the
        // empty string again.
        assertEquals("\"" + path + "\"", call(recorder, "stop").replace("\\/", "/"));
        assertEquals("\"\"", call(recorder, "stop"));
        // Destroying the object while it records must release the MediaRecorder.
        call(recorder, "start");
        iwae.find(recorder).destory();
        assertEquals(org.robolectric.shadows.ShadowMediaRecorder.STATE_RELEASED, shadowOf(media).getState());
    }

    @Test
    public void cameraTakesPicturesAndVideosThroughTheSystemCamera() throws Exception {
        int camera = make("Media.Camera");
        String photo = android.os.Environment.getExternalStorageDirectory() + "/photo.jpg";
        // takePicture asks the system camera through ACTION_IMAGE_CAPTURE, giving a content URI
        // from the app's file provider for the external path.
        call(camera, "takePicture", photo);
        idle(10);
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
        android.net.Uri shared = asked.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        assertEquals("content://app.video.ktv.m2.fileprovider/external/photo.jpg", shared.toString());
        // A RESULT_OK result makes the page event name the photo with true as its first argument.
        shadowOf(activity).receiveResult(asked.intent, android.app.Activity.RESULT_OK, null);
        assertTrue(awaitEvent("photo.jpg").contains("[true,"));

        call(camera, "takeVideo", activity.getFilesDir() + "/clip.mp4");
        idle(10);
        asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_VIDEO_CAPTURE, asked.intent.getAction());
        assertEquals("content", ((android.net.Uri) asked.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getScheme());
        // A cancelled video capture reports false.
        shadowOf(activity).receiveResult(asked.intent, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(awaitEvent("arguments : [false]").contains("arguments : [false]"));

        // takePicture2 starts nothing until some activity resolves ACTION_IMAGE_CAPTURE; once a
        // stub camera is registered it does, with an output under the provider whose path begins
        // /files/P_.
        call(camera, "takePicture2");
        idle(10);
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
        android.content.pm.ResolveInfo app = new android.content.pm.ResolveInfo();
        app.activityInfo = new android.content.pm.ActivityInfo();
        app.activityInfo.packageName = "org.example.camera";
        app.activityInfo.name = "org.example.camera.Shoot";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new android.content.Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), app);
        call(camera, "takePicture2");
        idle(10);
        asked = shadowOf(activity).getNextStartedActivityForResult();
        android.net.Uri output = asked.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        assertEquals("app.video.ktv.m2.fileprovider", output.getAuthority());
        assertTrue(output.getPath(), output.getPath().startsWith("/files/P_"));
    }
}
