/*
 * Plays a video from a local file path or a network URL through ExoPlayer's first-generation API
 * and decodes its frames into an OpenGL texture for native code. Every player call is posted to a
 * Handler on the main looper, so the player made by the constructor's runnable exists before any
 * later posted work runs, and playlist callbacks arrive on that same looper. load chooses HLS when
 * the last path segment ends in .m3u8 and builds those renderers only after the playlist
 * downloads; any other source gets an extractor-based renderer pair at once. State, errors,
 * duration, frame size and the texture matrix go to native code through the pointer passed on
 * every native call.
 */
package com.talnelix;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.hls.DefaultHlsTrackSelector;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsMasterPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.hls.PtsTimestampAdjusterProvider;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.upstream.FileDataSource;
import com.google.android.exoplayer.upstream.HttpDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.File;
import java.io.IOException;

/**
 * Receives both the player's state and error callbacks and the video renderer's events, and
 * forwards the useful ones to native code.
 */
public class NVideoImpl implements ExoPlayer.Listener, MediaCodecVideoTrackRenderer.EventListener
{
    /**
     * Opaque handle passed back on every native call so the native side can find its own object.
     */
    private long mNativePtr = 0;    
    private String mSource = "";
    /**
     * Created by the constructor's posted runnable on the main thread and null until it runs,
     * which is why updateFrame checks it.
     */
    private ExoPlayer mPlayer = null;
    private Context mContext = null;
    /**
     * mTexture and mSurface are replaced together by setTexture; the Surface wraps the texture and
     * is what the video renderer decodes into.
     */
    private SurfaceTexture mTexture = null;
    private Surface mSurface = null;
    /**
     * Set by prepareNonHLS, or by the HLS builder once the playlist arrives, and null until then,
     * so setTexture and setVolume check it before sending messages.
     */
    private MediaCodecVideoTrackRenderer mVideoRenderer = null;
    private MediaCodecAudioTrackRenderer mAudioRenderer = null;
    private Handler mHandler = null;
    private Object mPlayerSync = new Object();
    /**
     * Set by onPlayerError; playing() reloads the source when the player is idle and this is set,
     * then clears it.
     */
    private boolean mNeedsReprepare = false;
    /**
     * Set only for HLS sources; cleanup cancels it so a playlist that arrives afterwards builds no
     * renderers.
     */
    private AsyncRendererBuilder mRendererBuilder = null;
    /**
     * Reused by updateFrame for each 4x4 texture transform, so no array is allocated per frame.
     */
    private float[] mLatestMatrix = new float[16];
    
    /**
     * Allocation unit for every buffer here, 64 KiB: non-HLS playback buffers 256 of them (16
     * MiB), the HLS main source 254 (16,646,144 bytes) and HLS audio 54 (3,538,944 bytes).
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int BUFFER_SEGMENT_COUNT = 256;
    private static final int AUDIO_BUFFER_SEGMENTS = 54;
    private static final int MAIN_BUFFER_SEGMENTS = 254;
    private static final int TEXT_BUFFER_SEGMENTS = 2;
    
    /**
     * Only stores its arguments and posts player creation, so the player does not exist yet when
     * this returns. Because a Handler runs posts in order, the runnables later posted by playing,
     * seekTo and the other methods find mPlayer already set.
     */
    NVideoImpl(final long nativePtr, String source, Context context)
    {
        mNativePtr = nativePtr;
        mSource = source;
        mContext = context;

        // Create a handler
        mHandler = new Handler(context.getMainLooper());

        // Create the player in the main thread
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {                
                // Create the player
                mPlayer = ExoPlayer.Factory.newInstance(2);
                mPlayer.addListener(NVideoImpl.this);

                // Load the video
                load();
            }
        });
    }

    /**
     * Picks the preparation path from the last path segment. For example, a path ending in
     * live/index.M3U8 gives the suffix .M3U8, which matches ignoring case, so the source is HLS;
     * movie.mp4 gives .mp4 and takes the non-HLS path. playing() calls this again after an error,
     * which rebuilds the renderers from scratch.
     */
    private void load()
    {
        // Check if we have an HLS stream or not
        String lastSegment = null;

        // Only these schemes are parsed as URIs and anything else is read as a file path; a URL's
        // query string is not part of the last path segment, so it cannot change the suffix.
        if (mSource.startsWith("http://") || mSource.startsWith("https://") ||
            mSource.startsWith("rtsp://") || mSource.startsWith("rtspu://") ||
            mSource.startsWith("rtsps://"))
        {
            Uri uri = Uri.parse(mSource);
            lastSegment = uri.getLastPathSegment();
        }
        else
        {
            Uri uri = Uri.fromFile(new File(mSource));
            lastSegment = uri.getLastPathSegment();
        }

        // A null segment, such as a URL with no path, falls through to the non-HLS path, as does a
        // name with no dot (idx -1).
        if(lastSegment != null)
        {
            // Look for the ".m3u8" suffix
            int idx = lastSegment.lastIndexOf(".");
            if(idx >= 0)
            {
                // Takes the text from the last dot, so archive.m3u8.mp4 yields .mp4 and is not
                // HLS.
                String substr = lastSegment.substring(idx);

                // If the extension is .m3u8, then it's an HLS stream
                if(substr.equalsIgnoreCase(".m3u8"))
                {
                    prepareHLS();
                    return;
                }
            }
        }

        prepareNonHLS();
    }
    
    /**
     * Builds both renderers over one extractor sample source synchronously on the main thread,
     * then prepares the player; network schemes read over HTTP, everything else from a file.
     */
    private void prepareNonHLS()
    {
        // Get the data source and uri
        Uri uri;
        DataSource dataSource;
        
        if (mSource.startsWith("http://") || mSource.startsWith("https://") ||
            mSource.startsWith("rtsp://") || mSource.startsWith("rtspu://") ||
            mSource.startsWith("rtsps://"))
        {
            uri = Uri.parse(mSource);
            dataSource = new DefaultHttpDataSource("Zappar");
        }
        else
        {
            uri = Uri.fromFile(new File(mSource));
            dataSource = new FileDataSource();            
        }
        
        // Create the allocator
        DefaultAllocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);
        
        // No drm stuff, just instantiate the sample source and renderers

        SampleSource sampleSource = new ExtractorSampleSource(uri, dataSource, allocator, BUFFER_SEGMENT_SIZE * BUFFER_SEGMENT_COUNT);
        mVideoRenderer = new MediaCodecVideoTrackRenderer(mContext, sampleSource, MediaCodecSelector.DEFAULT, 0L, mHandler, this, -1);
        // Audio reads its track from the same sample source as the video renderer.
        mAudioRenderer = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT);

        mPlayer.prepare(new TrackRenderer[] { mVideoRenderer, mAudioRenderer });

        // Now set the surface if necessary
        if(mSurface != null)
        {
            if(mVideoRenderer != null)
            {
                mPlayer.sendMessage(mVideoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, mSurface);
            }
        }
    }

    /**
     * Only starts an asynchronous playlist download; renderer creation and prepare happen later in
     * AsyncRendererBuilder.onSingleManifest, and a failed download goes to onManifestError.
     */
    private void prepareHLS()
    {
        // Create the renderer
        mRendererBuilder = new AsyncRendererBuilder(mContext, "Zappar", mSource, this);
        mRendererBuilder.init();
    }

    /**
     * Values sent: 2 while preparing or buffering, 3 when ready and playing, 1 when ready and
     * paused, 5 when ended, 4 on a player or playlist error.
     */
    public native void setStatus(long nativePtr, int status);

    public native void setFrameProperties(long nativePtr, int width, int height, float aspectRatio);
    
    public native void setDuration(long nativePtr, final long duration);
    
    public native void setTransformationMatrix(long nativePtr, float[] matrix);
    
    public native void setErrorDetails(long nativePtr, boolean unknown, int error);

    /**
     * Builder cancellation and player release are posted to the main thread, so they run after any
     * earlier posted work; the texture and surface are released at once on the calling thread.
     */
    public void cleanup()
    {
        // Destroy in the main thread
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {        
                // Cancelling first means a playlist callback arriving later on this looper returns
                // early instead of preparing the released player.
                if(mRendererBuilder != null)
                {
                    mRendererBuilder.cancel();
                }

                // Release the player
                if(mPlayer != null)
                {
                    mPlayer.release();
                }
            }
        });
        

        // Release
        if(mTexture != null)
        {
            mTexture.release();
        }
        
        if(mSurface != null)
        {
            mSurface.release();
        }
    }

    /**
     * Latches the newest decoded frame into the GL texture and forwards its transform, so it must
     * run on a thread where the GL context that owns the texture is current. Returns the playback
     * position in milliseconds, or 0 before the player exists.
     */
    public long updateFrame()
    {
        if(mTexture != null)
        {
            mTexture.updateTexImage();
            
            // The transform can change from frame to frame, so it is read and sent on every call.
            mTexture.getTransformMatrix(mLatestMatrix);
            setTransformationMatrix(mNativePtr, mLatestMatrix);
        }
        
        // Get the playback position
        long position = 0;
        
        if(mPlayer != null)
        {
            position = mPlayer.getCurrentPosition();
        }        
        
        // Return the position
        return(position);
    }

    /**
     * If an earlier error left the player idle, the source is loaded again before the play flag is
     * set, so the request has fresh renderers to drive.
     */
    public void playing(final boolean playWhenReady)
    {
        // Set play in main thread
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Idle state (1) after an error needs a new prepare
                if (mPlayer.getPlaybackState() == 1 && mNeedsReprepare)
                {
                    load();
                    mNeedsReprepare = false;
                }

                // Just set the play when ready
                mPlayer.setPlayWhenReady(playWhenReady);
            }
        });
    }

    /**
     * Takes a position in milliseconds and applies it on the main thread after any earlier posted
     * call.
     */
    public void seekTo(final long ms)
    {
        // Seek in main thread
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {                
                // Seek to the position
                mPlayer.seekTo(ms);
            }
        });
    }
 
    /**
     * Example: left 1.0 and right 0.2 give one gain of 0.6, because the audio renderer takes a
     * single value for both channels.
     */
    public void setVolume(final float left, final float right)
    {
        // Set the volume in the main thread
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Apply the average of both channels to the audio renderer
                if(mAudioRenderer != null)
                {
                    mPlayer.sendMessage(mAudioRenderer, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, (left + right) * 0.5f);
                }
            }
        });
    }

    /**
     * Releases any previous texture and surface, then wraps the given GL texture name in a new
     * SurfaceTexture and Surface. The SurfaceTexture attaches to the GL context current on the
     * calling thread, so call this where updateFrame will run.
     */
    public void setTexture(int textureId)
    {
        // Store the texture and clean up the old surface texture
        if (mTexture != null)
        {
            mTexture.release();
        }

        if(mSurface != null)
        {
            mSurface.release();
        }
        
        mTexture = new SurfaceTexture(textureId);
        mSurface = new Surface(mTexture);

        // Attach the surface in main thread
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // If the renderers are not built yet, nothing is sent here; prepareNonHLS or the
                // HLS builder attaches mSurface after it prepares the player.
                if(mVideoRenderer != null)
                {
                    mPlayer.sendMessage(mVideoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, mSurface);
                }
            }
        });
    }

    // Player event listener implementation
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState)
    {        
        // Idle sends no status, so native code keeps the last one it was given, such as 4 after an
        // error.
        switch(playbackState)
        {
            case 1: // idle
            {
                break;
            }
            case 2: // preparing
            {
                setStatus(mNativePtr, 2);
                break;
            }
            case 3: // buffering
            {
                setStatus(mNativePtr, 2);
                break;
            }
            case 4: // ready
            {
                // Retrieve the duration
                if (mPlayer != null)
                {
                    // Read on each change to the ready state, so the duration is sent again
                    // whenever buffering or a seek finishes.
                    setDuration(mNativePtr, mPlayer.getDuration());
                }

                // Example: ready with playWhenReady false reports 1; a later
                // setPlayWhenReady(true) brings a new callback that reports 3.
                if (playWhenReady)
                {
                    setStatus(mNativePtr, 3);
                }
                else
                {
                    setStatus(mNativePtr, 1);
                }
                break;
            }
            case 5: // ended
            {
                setStatus(mNativePtr, 5);
                break;
            }
        }
    }

    /**
     * Maps the cause to native error details: an unrecognised container format gives (false, 2),
     * an HTTP error response code gives (false, 1), and anything else gives (true, 0). It then
     * marks the player for re-preparing and reports status 4.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error)
    {
        Log.e("ASG", "PLAYER ERROR");

        Throwable cause = error.getCause();
        if(cause instanceof ExtractorSampleSource.UnrecognizedInputFormatException)
        {
            setErrorDetails(mNativePtr, false, 2);
        }
        else if(cause instanceof HttpDataSource.InvalidResponseCodeException)
        {
            setErrorDetails(mNativePtr, false, 1);
        }
        else
        {
            setErrorDetails(mNativePtr, true, 0);
        }

        // If the player reports an error, it needs re-preparing
        mNeedsReprepare = true;
        setStatus(mNativePtr, 4);
    }
    
    @Override
    public void onPlayWhenReadyCommitted()
    {

    }
    
    /**
     * Called by the HLS builder when the playlist download fails; it reports status 4 without
     * error details and does not set mNeedsReprepare.
     */
    public void onManifestError()
    {
        Log.e("ASG", "MANIFEST ERROR");

        // Set status to failed
        setStatus(mNativePtr, 4);
    }

    // Media codec video track renderer event listener implementation

    @Override
    public void onDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs)
    {

    }
    
    @Override
    public void onDroppedFrames(int count, long elapsed)
    {
    }
    
    /**
     * Sends the display aspect ratio, width times pixel aspect divided by height; for example,
     * 1440x1080 with a pixel ratio of 1.333 gives about 1.777, the same as 1920x1080 with square
     * pixels.
     */
    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio)
    {
        setFrameProperties(mNativePtr, width, height, (width * pixelWidthHeightRatio) / (height));
    }
    
    @Override
    public void onDrawnToSurface(Surface surface)
    {

    }
    
    @Override
    public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e)
    {

    }
    
    @Override
    public void onCryptoError(MediaCodec.CryptoException e)
    {

    }
    
    /**
     * Downloads the HLS playlist once, then builds the video and audio renderers and prepares the
     * owning player. Callbacks come on the looper given to singleLoad, the player's main looper,
     * which is also where cleanup's cancel runs, so the canceled flag needs no locking.
     */
    private static final class AsyncRendererBuilder implements ManifestFetcher.ManifestCallback<HlsPlaylist>
    {
        private final Context context;
        private final String userAgent;
        private final ManifestFetcher<HlsPlaylist> playlistFetcher;
        private final NVideoImpl player;

        private boolean canceled;

        public AsyncRendererBuilder(Context context, String userAgent, String url, NVideoImpl player)
        {
            this.context = context;
            this.userAgent = userAgent;
            this.player = player;
            HlsPlaylistParser parser = new HlsPlaylistParser();
            playlistFetcher = new ManifestFetcher<HlsPlaylist>(url, new DefaultUriDataSource(context, userAgent), parser);
        }

        public void init()
        {
            // Load the playlist once on the player's looper
            Looper looper = player.mHandler.getLooper();
            playlistFetcher.singleLoad(looper, this);
        }

        public void cancel()
        {
            canceled = true;
        }

        @Override
        public void onSingleManifestError(IOException e)
        {
            // After cancel the player may already be released, so neither callback touches it.
            if (canceled)
            {
                return;
            }

            player.onManifestError();
        }

        @Override
        public void onSingleManifest(HlsPlaylist manifest)
        {
            if (canceled)
            {
                return;
            }

            // Sample source and renderer events are delivered on the main-thread handler, the same
            // thread this callback runs on.
            Handler mainHandler = player.mHandler;
            // The main and audio chunk sources share this load control and bandwidth meter, so
            // both draw from one allocator of 64 KiB segments and adapt to the same measured
            // bandwidth.
            DefaultLoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(BUFFER_SEGMENT_SIZE));
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            PtsTimestampAdjusterProvider timestampAdjusterProvider = new PtsTimestampAdjusterProvider();

            boolean haveAudios = false;
            boolean haveSubtitles = false;
            // Only a master playlist can list separate audio renditions; for a media playlist
            // haveAudios stays false and audio comes from the main stream.
            if (manifest instanceof HlsMasterPlaylist)
            {
                HlsMasterPlaylist hlsMasterPlaylist = (HlsMasterPlaylist) manifest;
                haveSubtitles = !hlsMasterPlaylist.subtitles.isEmpty();
                haveAudios = !hlsMasterPlaylist.audios.isEmpty();
            }

            // Build the video renderer.
            DataSource mainDataSource = new DefaultUriDataSource(context, bandwidthMeter, userAgent);
            // true here and false for the audio source below mark which chunk source is the main
            // one; the main source picks variants with the default track selector.
            HlsChunkSource mainChunkSource = new HlsChunkSource(true, mainDataSource, manifest,
                    DefaultHlsTrackSelector.newDefaultInstance(context), bandwidthMeter, timestampAdjusterProvider);
            HlsSampleSource mainSampleSource = new HlsSampleSource(mainChunkSource, loadControl,
                    BUFFER_SEGMENT_SIZE * MAIN_BUFFER_SEGMENTS, mainHandler);
            player.mVideoRenderer = new MediaCodecVideoTrackRenderer(context, mainSampleSource, MediaCodecSelector.DEFAULT,
                    5000L, mainHandler, player, 50);

            // Build the audio renderer.
            DataSource audioDataSource = null;
            SampleSource audioSampleSource = null;
            if (haveAudios)
            {
                audioDataSource = new DefaultUriDataSource(context, bandwidthMeter, userAgent);
                HlsChunkSource audioChunkSource = new HlsChunkSource(false, audioDataSource, manifest,
                        DefaultHlsTrackSelector.newAudioInstance(), bandwidthMeter, timestampAdjusterProvider);
                audioSampleSource = new HlsSampleSource(audioChunkSource, loadControl,
                        BUFFER_SEGMENT_SIZE * AUDIO_BUFFER_SEGMENTS, mainHandler);
                // With separate audio renditions, the audio renderer gets both sample sources, so
                // it can take audio from the main stream or from the rendition.
                player.mAudioRenderer = new MediaCodecAudioTrackRenderer(new SampleSource[]{mainSampleSource, audioSampleSource},
                        MediaCodecSelector.DEFAULT, player.mHandler, AudioCapabilities.getCapabilities(context));
            }
            else
            {
                player.mAudioRenderer = new MediaCodecAudioTrackRenderer(mainSampleSource, MediaCodecSelector.DEFAULT,
                        player.mHandler, AudioCapabilities.getCapabilities(context));
            }

            
            // Prepare and apply the renderers.
            player.mPlayer.prepare(new TrackRenderer[] { player.mVideoRenderer, player.mAudioRenderer });
            
            // As in prepareNonHLS, a surface set while the playlist was loading is attached now
            // that the video renderer exists.
            if(player.mSurface != null)
            {
                player.mPlayer.sendMessage(player.mVideoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, player.mSurface);
            }
        }
    }
}
