/*
 * Keeps key/value stores in java.util.Properties files, with one cached object per file path so
 * every caller sees the same values. The constructor loads the file once and reads go to memory.
 * An Editor batches puts, removes and clears, which commit applies to memory before rewriting the
 * whole file. The values map is the lock that reads and commits share.
 */
package com.prisavo.tools.file;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Properties;

/**
 * Key/value stores kept as property files in flash: a private one in the app's files, and a
 * shared one (mode with Context.MODE_WORLD_WRITEABLE) on the shared storage for other apps.
 * Changes go through editor and are written on commit.
 */
public class InnerFlashSharedPeference {

    /**
     * Keyed by file path, so asking twice for the same name and storage returns the same object,
     * pending edits included.
     */
    private static final HashMap<String, InnerFlashSharedPeference> opened = new HashMap<String, InnerFlashSharedPeference>();

    private final File file;
    private final Properties values = new Properties();
    public final Editor editor = new Editor();

    private InnerFlashSharedPeference(File file) {
        this.file = file;
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                values.load(in);
            } catch (IOException e) {
            }
        }
    }

    public static synchronized InnerFlashSharedPeference getInnerFlashSharedPeference(Context context, String name, int mode) {
        // The world-writeable bit picks shared external storage; any other mode means the app's
        // private files folder.
        File dir = (mode & Context.MODE_WORLD_WRITEABLE) != 0 ? Environment.getExternalStorageDirectory() : context.getFilesDir();
        File file = new File(dir, name);
        InnerFlashSharedPeference store = opened.get(file.getPath());
        if (store == null) {
            store = new InnerFlashSharedPeference(file);
            opened.put(file.getPath(), store);
        }
        return store;
    }

    /** Forgets the opened stores; the next get reads them from flash again. */
    public static synchronized void close() {
        opened.clear();
    }

    public String getString(String key, String defValue) {
        synchronized (values) {
            return values.getProperty(key, defValue);
        }
    }

    public class Editor {
        private final HashMap<String, String> changes = new HashMap<String, String>();
        private boolean cleared = false;

        public synchronized Editor putString(String key, String value) {
            changes.put(key, value);
            return this;
        }

        public synchronized Editor remove(String key) {
            // A null value marks the key for removal at commit, and a later putString of the same
            // key undoes that.
            changes.put(key, null);
            return this;
        }

        public synchronized Editor clear() {
            // Pending changes made before clear are dropped; those made after it are applied on
            // top of the emptied store.
            cleared = true;
            changes.clear();
            return this;
        }

        public synchronized boolean commit() {
            synchronized (values) {
                // The clear goes first, then each pending change, so clear followed by put a=1
                // leaves only a=1.
                if (cleared) {
                    values.clear();
                }
                for (String key : changes.keySet()) {
                    if (changes.get(key) == null) {
                        values.remove(key);
                    } else {
                        values.setProperty(key, changes.get(key));
                    }
                }
                cleared = false;
                changes.clear();
                // The whole file is rewritten from memory; memory is already updated even when the
                // write fails and false is returned.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    values.store(out, null);
                    return true;
                } catch (IOException e) {
                    return false;
                }
            }
        }
    }
}
