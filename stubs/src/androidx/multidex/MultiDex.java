// Stand-in for androidx.multidex (not served on Maven Central): the platform loads every dex
// file itself from Android 5.0 on, so install has nothing to do.
package androidx.multidex;

import android.content.Context;

public final class MultiDex {

    private MultiDex() {
    }

    public static void install(Context context) {
    }
}
