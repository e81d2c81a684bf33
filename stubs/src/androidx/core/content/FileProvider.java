// Stand-in for androidx.core's FileProvider (not served on Maven Central): the content provider the
// manifest names for the authority, sharing files of the app's folders and of shared storage under
// content:// URIs (content://<authority>/files/<path below the files folder>, /cache/ and
// /external/ likewise).
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileProvider extends ContentProvider {

    public static Uri getUriForFile(Context context, String authority, File file) {
        try {
            String path = file.getCanonicalPath();
            String files = context.getFilesDir().getCanonicalPath();
            String cache = context.getCacheDir().getCanonicalPath();
            String external = Environment.getExternalStorageDirectory().getCanonicalPath();
            String root;
            String rest;
            if (path.startsWith(files + "/")) {
                root = "files";
                rest = path.substring(files.length() + 1);
            } else if (path.startsWith(cache + "/")) {
                root = "cache";
                rest = path.substring(cache.length() + 1);
            } else if (path.startsWith(external + "/")) {
                root = "external";
                rest = path.substring(external.length() + 1);
            } else {
                throw new IllegalArgumentException("Failed to find configured root that contains " + path);
            }
            return new Uri.Builder().scheme("content").authority(authority).appendPath(root).appendEncodedPath(Uri.encode(rest, "/")).build();
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private File fileFor(Uri uri) {
        String root = uri.getPathSegments().get(0);
        File base = root.equals("cache") ? getContext().getCacheDir()
                : root.equals("external") ? Environment.getExternalStorageDirectory() : getContext().getFilesDir();
        return new File(base, uri.getPath().substring(root.length() + 2));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Always octet-stream here, unlike androidx, which takes the type from the file's
        // extension.
        return "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Gives null here, unlike androidx, which returns a cursor with the file's name and size.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Returns null here, unlike androidx, which throws UnsupportedOperationException.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return fileFor(uri).delete() ? 1 : 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        // Returns 0 here, unlike androidx, which throws UnsupportedOperationException.
        return 0;
    }
}
