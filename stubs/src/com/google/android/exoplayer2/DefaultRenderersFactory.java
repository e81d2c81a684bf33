// Stand-in for ExoPlayer 2 (not served on Maven Central): only what the app calls. The player keeps
// its state, position, speed and tracks and tells its listeners; it decodes and renders nothing.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory implements RenderersFactory {
    public static final int EXTENSION_RENDERER_MODE_PREFER = 2;

    /**
     * Ignores its arguments, unlike ExoPlayer, which keeps them.
     */
    public DefaultRenderersFactory(Context context) {
    }

    public DefaultRenderersFactory(Context context, int extensionRendererMode) {
    }
}
