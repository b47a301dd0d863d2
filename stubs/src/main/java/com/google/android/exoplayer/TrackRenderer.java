// Stand-in for ExoPlayer v1 (not served): only what com.talnelix.NVideoImpl calls. It plays nothing.
package com.google.android.exoplayer;

public abstract class TrackRenderer {
}
