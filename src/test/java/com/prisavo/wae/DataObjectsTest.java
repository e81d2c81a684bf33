/*
 * Checks the DATA page objects and the Parameters store of a TvAppActivity opened with channel 5.
 * The cases cover preferences that outlive the activity, extras and persisted values, the
 * content-provider store switched by the static dbMode, inner-flash values that need a commit, zip
 * reading and file access. Stores are reopened by a new activity, a new Parameters or
 * InnerFlashSharedPeference.close, which shows what was really kept.
 */
package com.prisavo.wae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.prisavo.tools.file.InnerFlashSharedPeference;
import com.prisavo.wae.jsobject.DATA.Parameters;
import com.prisavo.wae.tvapp.TvAppActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DataObjectsTest extends PageTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Override
    protected Intent intent() {
        // Adds the channel extra that the parameters case reads back; the second activity in the
        // preferences case is started with it too.
        return super.intent().putExtra("channel", "5");
    }

    @Test
    public void preferencesOutliveTheActivity() {
        int prefs = make("DATA.Preferences");
        call(prefs, "put", "volume", "7");
        // A key never put reads as JSON null.
        assertEquals("null", call(prefs, "get", "missing"));
        // A second activity and a fresh Preferences object still see volume, so the value is kept
        // beyond the first activity.
        WaeWebView next = Robolectric.buildActivity(TvAppActivity.class, intent()).setup().get().views.getFirst();
        int again = next.jsObjectHelper.create("DATA.Preferences");
        assertEquals("\"7\"", next.jsObjectHelper.call(again, "get", "[\"volume\"]"));
        next.jsObjectHelper.call(again, "remove", "[\"volume\"]");
        assertEquals("false", next.jsObjectHelper.call(again, "has", "[\"volume\"]"));
    }

    @Test
    public void parametersGiveExtrasAndKeepTheServerInJsConfig() {
        Parameters params = view.waeparams;
        assertEquals("5", params.get("channel"));
        assertEquals("none", params.get("missing", "none"));
        // getServerAddr reads the persisted mainhosturl, and removing it brings back null.
        params.addPersistence("mainhosturl", "http://localhost:9/");
        assertEquals("http://localhost:9/", WaeActivity.getServerAddr(activity));
        params.removePersistence("mainhosturl");
        assertEquals(null, WaeActivity.getServerAddr(activity));

        // sput stores a value that sget reads back, and shas reports a key never set as absent.
        params.sput("user", "ann");
        assertEquals("ann", params.sget("user"));
        assertFalse(params.shas("other"));
        // sseteexit makes the activity exit on back.
        params.sseteexit();
        assertTrue(activity.forceExitOnBack);
    }

    @Test
    public void contentProviderStoreFollowsDbMode() {
        Parameters params = view.waeparams;
        // With dbMode 0 the write is not kept and the default d comes back; with 1 it is kept.
        // dbMode is static, so it is set back to 0.
        WaeActivity.dbMode = 0;
        params.addContentProviderPersistenceWithAutoCommit("k", "v");
        assertEquals("d", params.getContentProviderPersistence("k", "d"));
        WaeActivity.dbMode = 1;
        params.addContentProviderPersistenceWithAutoCommit("k", "v");
        assertEquals("v", params.getContentProviderPersistence("k", "d"));
        WaeActivity.dbMode = 0;
    }

    @Test
    public void innerFlashValuesReachFlashOnlyWhenCommitted() {
        Parameters params = view.waeparams;
        // A private value added without a commit is lost when the flash store is closed and
        // reopened, and reads as empty; the auto-commit variant is kept.
        params.addPrivateInnerFlashPersistence("a", "1");
        InnerFlashSharedPeference.close();
        Parameters fresh = new Parameters(view);
        assertEquals("", fresh.getPrivateInnerFlashPersistence("a"));
        fresh.addPrivateInnerFlashPersistenceWithAutoCommit("b", "2");
        InnerFlashSharedPeference.close();
        assertEquals("2", new Parameters(view).getPrivateInnerFlashPersistence("b"));
        // Shared values need commitSharedInnerFlashPersistence before close to survive.
        fresh.addSharedInnerFlashPersistence("s", "3");
        fresh.commitSharedInnerFlashPersistence();
        InnerFlashSharedPeference.close();
        assertEquals("3", new Parameters(view).getSharedInnerFlashPersistence("s"));
    }

    @Test
    public void zipUtilReadsEntriesOfAZip() throws Exception {
        File zip = folder.newFile("pack.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("data/list.json"));
            out.write("[1,2]".getBytes(StandardCharsets.UTF_8));
        }
        int util = make("DATA.ZipUtil");
        // Opening a missing file fails; with no zip open, a read gives an empty string, as does a
        // missing entry later.
        assertEquals("false", call(util, "open", zip.getPath() + ".none"));
        assertEquals("\"\"", call(util, "read", "data/list.json"));
        assertEquals("true", call(util, "open", zip.getPath()));
        assertEquals("\"[1,2]\"", call(util, "read", "data/list.json"));
        assertEquals("\"\"", call(util, "read", "missing.txt"));
        // dump returns nothing, which reads as null.
        assertEquals("null", call(util, "dump"));
    }

    @Test
    public void fileObjectWritesReadsAndRemoves() throws Exception {
        String path = folder.getRoot() + "/a/b.txt";
        int file = make("DATA.File");
        // writeAll creates the missing folder a; after remove, readAll returns null.
        assertEquals("true", call(file, "writeAll", path, "text"));
        assertEquals("\"text\"", call(file, "readAll", path));
        assertEquals("true", call(file, "remove", path));
        assertEquals("null", call(file, "readAll", path));
    }
}
