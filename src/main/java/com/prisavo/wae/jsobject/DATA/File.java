/*
 * Gives pages and Java code whole-file text access in UTF-8. The methods are static, so Java calls
 * them directly, and the bridge still reaches them because getMethods includes static methods.
 */
package com.prisavo.wae.jsobject.DATA;

import com.prisavo.wae.WaeAbstractJsObject;

import org.apache.commons.io.FileUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Plain file access for pages and the other objects: whole text files as UTF-8.
 */
public class File extends WaeAbstractJsObject {

    @Override
    protected void init() {
    }

    /** Makes the folder and its parents; true when it exists afterwards. */
    public static boolean createDir(String path) {
        // Fully qualified because this class is itself named File.
        java.io.File dir = new java.io.File(path);
        // mkdirs returns false for a folder that already exists, so isDirectory is checked first;
        // a path naming an existing file gives false.
        return dir.isDirectory() || dir.mkdirs();
    }

    /** The file's text, or null when it can't be read. */
    public static String readAll(String path) {
        try {
            return FileUtils.readFileToString(new java.io.File(path), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** Writes the text as the whole file, making its folder; true on success. */
    public static boolean writeAll(String path, String content) {
        try {
            // commons-io creates missing parent folders before writing.
            FileUtils.writeStringToFile(new java.io.File(path), content, StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Deletes the file or folder with all it holds; true when it is gone. */
    public static boolean remove(String path) {
        java.io.File file = new java.io.File(path);
        // deleteQuietly doesn't throw, so the result comes from checking afterwards; a path that
        // never existed gives true.
        FileUtils.deleteQuietly(file);
        return !file.exists();
    }
}
