// Stand-in for ExoPlayer v1 (not served): only what com.talnelix.NVideoImpl calls. It plays nothing.
package com.google.android.exoplayer.audio;

import android.content.Context;

public class AudioCapabilities {

    public static AudioCapabilities getCapabilities(Context context) {
        return new AudioCapabilities();
    }
}
