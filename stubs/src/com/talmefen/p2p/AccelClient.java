// Stand-in for the maker's accelerator client: with no accelerator to reach, a URL plays from its
// own source, unchanged.
package com.talmefen.p2p;

public class AccelClient {

    public static String getAccURL(String url) {
        return url;
    }
}
