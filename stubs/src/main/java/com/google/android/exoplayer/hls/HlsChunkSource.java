// Stand-in for ExoPlayer v1 (not served): only what com.talnelix.NVideoImpl calls. It plays nothing.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;

public class HlsChunkSource {

    public HlsChunkSource(boolean isMaster, DataSource dataSource, HlsPlaylist playlist, DefaultHlsTrackSelector trackSelector,
            DefaultBandwidthMeter bandwidthMeter, PtsTimestampAdjusterProvider timestampAdjusterProvider) {
    }
}
