// Stand-in for ExoPlayer v1 (not served): only what com.talnelix.NVideoImpl calls. It plays nothing.
package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.DefaultAllocator;

public class DefaultLoadControl {

    public DefaultLoadControl(DefaultAllocator allocator) {
    }
}
