// Stand-in for the maker's native P2P binding: fini shuts the running engine down.
package com.talmefen.p2p;

public class Vkkp2pi {

    public static void fini() {
        if (P2PManager.get() != null) {
            P2PManager.get().stop();
        }
    }
}
