/*
 * Singleton that answers path questions from the application context; here it gives the folder
 * where the installed native libraries were unpacked.
 */
package com.prisavo.tools.file;

import android.content.Context;

/**
 * The app's file roots, made once per process.
 */
public class FileOperateUtil {

    private static FileOperateUtil fileOperateUtil = null;
    private final Context context;

    private FileOperateUtil(Context context) {
        this.context = context;
    }

    public static FileOperateUtil getFileOperateUtil(Context context) {
        if (fileOperateUtil == null) {
            // The first caller's application context is kept, never an activity.
            fileOperateUtil = new FileOperateUtil(context.getApplicationContext());
        }
        return fileOperateUtil;
    }

    /** The folder that holds the app's native programs. */
    public String getRootNativePath() {
        return context.getApplicationInfo().nativeLibraryDir;
    }
}
