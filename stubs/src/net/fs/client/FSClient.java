// Stand-in for the maker's "FS" accelerator client: with no accelerator to reach, URLs play from
// their own source, unchanged, and resets have nothing to clear.
package net.fs.client;

public class FSClient {

    public static String getAccURL(String url) {
        return url;
    }

    public static String getAccUrlWithPort(String url, String portList) {
        return url;
    }

    public static void resetAccURL(String url) {
    }

    public static void reset() {
    }
}
