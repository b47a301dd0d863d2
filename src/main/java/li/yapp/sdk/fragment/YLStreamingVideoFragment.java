/*
 * Plays one video address in an ExoPlayer view. It uses an HLS source when the address ends in
 * .m3u8 and a plain extractor source otherwise. onCreateView builds and prepares one player for
 * each view, and onPause records whether playback was wanted and where it stood before pausing.
 * onResume seeks back and restarts when that flag is set, while onSaveInstanceState and
 * onActivityCreated carry the same two values across recreation, falling back to the autostart
 * argument. A player listener keeps the screen awake only while playback is wanted and not
 * finished.
 */
package li.yapp.sdk.fragment;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import li.yapp.sdk.R;
import li.yapp.sdk.util.YLAPIUtil;

/**
 *  ストリーミング動画を再生するFragment
 */
@SuppressWarnings({"deprecation", "unused"})
public class YLStreamingVideoFragment extends Fragment {
    private static final String TAG = YLStreamingVideoFragment.class.getSimpleName();

    // Filled from saved state in onActivityCreated and refreshed in onPause. onResume
    // reads them. Without saved state or autostart, isPlaying stays false and onResume leaves the
    // player alone.
    SimpleExoPlayerView playerView;
    boolean isPlaying = false;
    long playbackPosition = 0;

    // onCreateView reads the url argument and onActivityCreated reads autostart, so both must be
    // set here before the fragment is attached.
    public static YLStreamingVideoFragment newInstance(String url, boolean autostart ) {
        YLStreamingVideoFragment fragment = new YLStreamingVideoFragment();
        Bundle args = new Bundle();
        args.putString( "url", url );
        args.putBoolean("autostart", autostart);
        fragment.setArguments( args );
        return fragment;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View root = inflater.inflate( R.layout.fragment_streaming_video, container, false );
        // A view made again (back from the back stack) gets a new player, so the earlier one goes.
        if( playerView != null ) {
            playerView.getPlayer().release();
        }
        playerView = root.findViewById( R.id.video_view );

        Context context = getContext();
        String url = getArguments().getString( "url" );
        Uri uri = Uri.parse( url );

        // Track selection and buffering use the library defaults; this player lives until the next
        // onCreateView or onDestroy releases it.
        SimpleExoPlayer player = ExoPlayerFactory.newSimpleInstance( context, new DefaultTrackSelector(), new DefaultLoadControl() );

        // Every request for the stream carries the app's user agent from YLAPIUtil.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory( context, YLAPIUtil.getUserAgent( context ) );

        // 拡張子がm3u8ならHLSとして再生する
        MediaSource mediaSource;
        // The extension comes from the address path, so a path ending in live/index.m3u8 gives
        // m3u8; any other or missing extension falls to the extractor branch.
        if( MimeTypeMap.getFileExtensionFromUrl( url ).equals( "m3u8" ) ) {
            mediaSource = new HlsMediaSource( uri, dataSourceFactory );
        } else {
            final DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

            // DefaultExtractorsFactory lets the source detect the container format from the data
            // itself, for progressive files that are not HLS playlists.
            mediaSource = new ExtractorMediaSource( uri, dataSourceFactory, extractorsFactory );
        }

        // The listener is attached before prepare so it sees the first state changes of this
        // player.
        player.addListener( eventListener );
        player.prepare( mediaSource );

        playerView.setPlayer( player );
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // On first start the seek goes to 0 or to the saved position; after a pause at 12000 ms it
        // returns to 12000 before play resumes. When isPlaying is false the player keeps its
        // paused state and position.
        if( isPlaying ) {
            playerView.getPlayer().seekTo( playbackPosition );
            playerView.getPlayer().setPlayWhenReady( true );
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Kept before the pause below, so onResume and a saved state play on from here.
        isPlaying = playerView.getPlayer().getPlayWhenReady();
        playbackPosition = playerView.getPlayer().getCurrentPosition();
        // Turning playWhenReady off also fires onPlayerStateChanged, which clears the
        // keep-screen-on flag.
        playerView.getPlayer().setPlayWhenReady( false );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releasing frees the current player's decoders and network loading; onPause has already
        // run, so its state is kept in the fields.
        playerView.getPlayer().release();
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        // onPause has already paused the player and kept its state in the fields.
        outState.putBoolean( "is_playing", isPlaying );
        outState.putLong( "current_position", playbackPosition );

        super.onSaveInstanceState( outState );
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );
        boolean autostart = getArguments().getBoolean("autostart");
        if( savedInstanceState != null ) {
            // The autostart default applies only when the saved bundle lacks the key, so a saved
            // false after the user paused wins over autostart true.
            isPlaying = savedInstanceState.getBoolean( "is_playing", autostart );
            playbackPosition = savedInstanceState.getLong( "current_position", 0 );
        } else {
            isPlaying = autostart;
        }
    }

    // 再生状態に応じて画面のスリープ抑止を切り替える
    private Player.EventListener eventListener = new Player.EventListener() {
        @Override
        public final void onTimelineChanged(Timeline timeline, Object manifest) {
        }

        @Override
        public final void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        @Override
        public final void onLoadingChanged(boolean isLoading) {
        }

        @Override
        public final void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // スリープ抑止 (playbackState 4 は再生終了)
            if (playWhenReady && playbackState != 4) {
                // getActivity returns null while the fragment is detached, so the window flag is
                // only touched when an activity and its window exist.
                Activity activity = getActivity();
                if (activity != null) {
                    Window window = activity.getWindow();
                    if (window != null) {
                        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            } else {
                // Any other case, paused or ended, clears the flag so the screen may sleep again.
                Activity activity = getActivity();
                if (activity != null) {
                    Window window = activity.getWindow();
                    if (window != null) {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            }
        }

        @Override
        public final void onRepeatModeChanged(int repeatMode) {
        }

        @Override
        public final void onPlayerError(ExoPlaybackException error) {
        }

        @Override
        public final void onPositionDiscontinuity() {
        }

        @Override
        public final void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }
    };
}
