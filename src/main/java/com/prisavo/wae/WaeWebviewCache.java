/*
 * Keeps downloaded images on disk under one root folder. initWaeWebviewCache makes the shared
 * instance, which is null until then. get maps each image URL to a file named by the URL's MD5
 * hash and fetches the image on its first request.
 */
package com.prisavo.wae;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import com.prisavo.tools.MD5Util;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * A disk cache of the images pages load over http(s): with WaeSettings.useLocalImageCache on,
 * WaeWebViewClient serves each image from its file under the cache root, fetching it once.
 */
public class WaeWebviewCache {

    private static WaeWebviewCache waeWebviewCache = null;
    private File root;

    public static WaeWebviewCache getWaeWebviewCache() {
        return waeWebviewCache;
    }

    public static void initWaeWebviewCache(String root) {
        WaeWebviewCache cache = new WaeWebviewCache();
        cache.setCacheRoot(root);
        waeWebviewCache = cache;
    }

    public void setCacheRoot(String root) {
        this.root = new File(root);
        this.root.mkdirs();
    }

    /** The image at url from the cache, fetched into it when missing; null for other URLs or on failure. */
    public WebResourceResponse get(String url) {
        String path = Uri.parse(url).getPath();
        String mime = path == null ? null : URLConnection.guessContentTypeFromName(path);
        if (!url.startsWith("http") || mime == null || !mime.startsWith("image/")) {
            return null;
        }
        // The whole URL is hashed, query included, so the same path with another query is a
        // separate file.
        File file = new File(root, MD5Util.getMD5Str(url));
        try {
            if (!file.isFile()) {
                File part = new File(root, file.getName() + ".part");
                // The image is fetched into a .part file first, with 15 s to connect and 30 s to
                // read, so a broken fetch never leaves a file that looks complete.
                FileUtils.copyURLToFile(new URL(url), part, 15000, 30000);
                if (!part.renameTo(file)) {
                    return null;
                }
            }
            return new WebResourceResponse(mime, null, new FileInputStream(file));
        } catch (IOException e) {
            return null;
        }
    }
}
