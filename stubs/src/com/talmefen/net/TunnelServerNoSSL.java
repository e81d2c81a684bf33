// Stand-in for the maker's local tunnel that hides a source URL: with no tunnel running, the URL
// is used as it is.
package com.talmefen.net;

public class TunnelServerNoSSL {

    public static String getHiddenURL(String url) {
        return url;
    }
}
