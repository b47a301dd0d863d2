// Stand-in for ExoPlayer v1 (not served): only what com.talnelix.NVideoImpl calls. It plays nothing.
package com.google.android.exoplayer.hls;

import java.util.ArrayList;
import java.util.List;

public class HlsMasterPlaylist extends HlsPlaylist {

    public final List<Object> audios = new ArrayList<Object>();
    public final List<Object> subtitles = new ArrayList<Object>();
}
