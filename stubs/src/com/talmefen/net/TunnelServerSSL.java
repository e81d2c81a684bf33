// Stand-in for the maker's local TLS tunnel: with no tunnel running, the https URL is used as it is.
package com.talmefen.net;

public class TunnelServerSSL {

    public static String getNoSSLURL(String url) {
        return url;
    }
}
