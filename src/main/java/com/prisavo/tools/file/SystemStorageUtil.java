/*
 * Returns the absolute path of the primary shared storage; each get makes a fresh stateless
 * instance and ignores the context.
 */
package com.prisavo.tools.file;

import android.content.Context;
import android.os.Environment;

/**
 * The shared storage ("inner flash") that apps on the box share.
 */
public class SystemStorageUtil {

    private SystemStorageUtil() {
    }

    public static SystemStorageUtil getSystemStorageUtil(Context context) {
        return new SystemStorageUtil();
    }

    public String getRootFile() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
