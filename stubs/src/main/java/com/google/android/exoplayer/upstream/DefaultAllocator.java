// Stand-in for ExoPlayer v1 (not served): only what com.talnelix.NVideoImpl calls. It plays nothing.
package com.google.android.exoplayer.upstream;

public class DefaultAllocator {

    public DefaultAllocator(int individualAllocationSize) {
    }
}
