/*
 * Lazily created process-wide instance that keeps the context it was first given until close drops
 * both that context and the shared instance.
 */
package com.prisavo.tools.data;

import android.content.Context;

/**
 * Access to the shared property store; pages reach it through DATA.Parameters, which keeps the
 * values in JS_CONFIG while WaeActivity.dbMode allows it.
 */
public class PropertyContentProviderUtil {

    private static PropertyContentProviderUtil util = null;
    private Context context;

    private PropertyContentProviderUtil(Context context) {
        this.context = context;
    }

    public static PropertyContentProviderUtil getPropertyContentProviderUtil(Context context) {
        if (util == null) {
            // Later calls return the first instance and ignore the context they pass.
            util = new PropertyContentProviderUtil(context);
        }
        return util;
    }

    /** Lets go of the context; the next get makes a new one. */
    public void close() {
        context = null;
        util = null;
    }
}
