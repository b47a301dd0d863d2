/*
 * Shows the feed's entry images full screen as a slideshow on a SurfaceView, revealing each next
 * image through a growing or shrinking circle. onCreateView parses the feed from the arguments and
 * starts a 30 fps render loop driven by the inner Process, whose initialize blocks until every
 * image has been fetched through Glide on an io thread. Process.update then moves a numbered state
 * machine one step per frame: pick the next index, crop both images to the view, grow the circle
 * progress, commit the index and pause before advancing again. A touch stops auto-advance, a fling
 * picks the neighbouring entry and starts a transition centred on the finger, and a tap opens the
 * current entry's link.
 */
package li.yapp.sdk.fragment.home;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.ExecutionException;

import jp.pellavo.render.NGLRender;
import jp.pellavo.render.NGLRenderProcess;
import jp.pellavo.render.NGLRenderSurfaceView;
import jp.pellavo.render.NGLRenderView;
import jp.pellavo.ui.NGLGraphics;
import jp.pellavo.ui.NGLImage;
import jp.pellavo.util.NGLSize;

import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.fragment.YLBaseFragment;
import li.yapp.sdk.model.gson.YLCommonEntry;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLHomeJSON;
import li.yapp.sdk.module.GlideApp;
import li.yapp.sdk.util.YLGsonUtil;

public class YLHomeCircleFadeFragment extends YLBaseFragment {

    /**
     * Parsed from the "feed" argument in onCreateView; Process reads its entry list for the image
     * count, image URLs and links.
     */
    private YLHomeJSON.Feed feed;
    /**
     * When true the next image grows inside a circle over the current one; when false the current
     * image shrinks inside a circle to uncover the next.
     */
    private boolean fadeIn = false;

    /**
     * Only the fade direction is stored here; YLHomeFragment later adds the "feed" JSON to these
     * same arguments before showing the fragment.
     */
    public static YLHomeCircleFadeFragment newInstance(boolean fadeIn) {
        YLHomeCircleFadeFragment fragment = new YLHomeCircleFadeFragment();
        Bundle args = new Bundle();
        args.putBoolean("fadeIn", fadeIn);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if( bundle != null ) {
            String feedJson = bundle.getString("feed");
            feed = YLGsonUtil.gson().fromJson( feedJson, YLHomeJSON.Feed.class );
        }
        this.fadeIn = bundle.getBoolean("fadeIn");

        SurfaceView surfaceView = new SurfaceView(getContext());
        NGLRenderSurfaceView renderSurfaceView = new NGLRenderSurfaceView("1", surfaceView);
        renderSurfaceView.resolution = NGLRenderSurfaceView.Resolution.NONE;
        renderSurfaceView.scaleMode = NGLRenderSurfaceView.Scale.NONE;
        renderSurfaceView.setFps(30);
        // Process supplies initialize, update, draw, touch handling and release for this render
        // loop.
        renderSurfaceView.pendingProcess = new Process();
        renderSurfaceView.start();

        return surfaceView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Static call on NGLRender, not tied to the render started in onCreateView.
        NGLRender.destroyAll();
    }

    /**
     * Switches an existing fragment to the grow-in circle; draw reads fadeIn each frame, but
     * onCreateView overwrites it from the arguments.
     */
    public void setFadeIn() {
        this.fadeIn = true;
    }

    private class Process extends NGLRenderProcess {

        /**
         * Cleared by any touch and never set again, so after the first touch transitions start
         * only from a fling.
         */
        boolean autoAdvance = true;
        /**
         * currentIndex is the entry on screen and the one a tap opens; nextIndex is the transition
         * target. Both stay in 0..entryCount-1 through modulo arithmetic.
         */
        int currentIndex = 0;
        int nextIndex = 0;
        int entryCount;
        /**
         * Frames spent in state 5; the slideshow moves on at 61 frames, about two seconds at 30
         * fps.
         */
        int waitFrames = 0;
        /**
         * Source images indexed like feed.entry and filled in initialize; an entry stays null if
         * its load failed.
         */
        NGLImage[] images = null;
        /**
         * currentImage and nextImage are the view-sized crops that draw uses, rebuilt by
         * updateImages.
         */
        NGLImage currentImage;
        NGLImage nextImage;
        /**
         * Circle centre: set by a fling, or set to mid-view by the first draw if still null, and
         * kept for later transitions.
         */
        Point center;

        /**
         * Circle radius as a fraction from 0 to 1; progressStep grows each frame so each
         * transition speeds up.
         */
        double progress = 0.01d;
        double progressStep = 0.01d;

        @Override
        public final void initialize() {

            // The feed must have at least one entry, since the index steps in update and onFling
            // take the modulo of entryCount.
            entryCount = feed.entry.size();
            images = new NGLImage[entryCount];

            // Built on the main thread through postToMainThread; until that runnable runs,
            // gestureDetector is null and onTouchEvent skips gesture detection.
            NGLRender.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    gestureDetector = new GestureDetector(YLHomeCircleFadeFragment.this.getContext(),new GestureListener());
                }
            });

            // Loads all entry images in the background and waits for them
            Observable.range(0, entryCount).subscribeOn(Schedulers.io())
                    .doOnNext(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer index) throws InterruptedException {
                            // submit().get() blocks the worker until Glide finishes. A failed load
                            // leaves that entry's image null.
                            try {
                                images[index] = NGLImage.fromBitmap(GlideApp.with(YLHomeCircleFadeFragment.this.getActivity()).asBitmap().load(feed.entry.get(index).content._src).submit().get());
                            } catch (ExecutionException e) {
                                images[index] = null;
                            }
                        }
                    }).blockingSubscribe();
        }

        /**
         * Written by the main-thread runnable posted in initialize and read in onTouchEvent.
         */
        private GestureDetector gestureDetector;

        private class GestureListener implements GestureDetector.OnGestureListener {

            @Override
            public boolean onDown(MotionEvent motionEvent) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent motionEvent) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {

                // Opens the entry at currentIndex, which during a transition is still the outgoing
                // one; only an entry whose first link has a non-empty href is routed.
                YLCommonEntry entry = feed.entry.get(currentIndex);
                if( entry.link != null && !entry.link.isEmpty() ) {
                    YLLink link = entry.link.get(0);
                    if( link._href != null && !link._href.isEmpty() ) {
                        YLRouter.redirectToActivity(YLHomeCircleFadeFragment.this.getActivity(), YLHomeCircleFadeFragment.this.getRequestCacheObservable(), entry);
                    }
                }

                return false;
            }

            @Override
            public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent motionEvent) {

            }

            @Override
            public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                // Flings count only in state 1, the idle state, so a fling during a transition or
                // a pause does nothing.
                if (getState() != 1) {
                    return false;
                }
                // A positive horizontal velocity steps back one entry with wrap-around: with 5
                // entries, 0 goes to (0+5-1)%5 = 4. Adding entryCount keeps the dividend
                // non-negative. Otherwise it steps forward, so 4 goes to 0.
                if (v > 0) {
                    nextIndex = (currentIndex + entryCount - 1) % entryCount;
                } else {
                    nextIndex = (currentIndex + 1) % entryCount;
                }

                // The next transition circle is centred where the first finger currently is.
                center = getRender().getTouch().fingers[0].currentPoint;

                setNextState(2);
                return false;
            }
        }

        @Override
        public final void onTouchEvent(MotionEvent event) {
            super.onTouchEvent(event);
            // Setting progress to 1 snaps a running transition to its last frame: in state 3 the
            // next update pushes it past 1 and commits the index. Any touch also ends auto-advance
            // for good.
            progress = 1d;
            autoAdvance = false;
            if( gestureDetector == null ) {
                return;
            }
            gestureDetector.onTouchEvent(event);
        }

        @Override
        public final void release() {
            // Recycles each loaded source image, skipping entries whose load failed.
            for (NGLImage image : images) {
                if (image != null) {
                    image.recycle();
                }
            }
        }

        @Override
        public final void update() {
            // States: 0 start, 1 idle, 2 wait for both images, 3 animate the circle, 4 commit the
            // index, 5 pause.
            switch (getState()) {
                case 0:
                    setNextState(1);
                    // Initially both indices are 0, so the first image is prepared as both current
                    // and next; if it failed to load, nothing is drawn yet.
                    if ( images[currentIndex] != null&& images[nextIndex] != null) {
                        updateImages();
                    }
                    break;
                case 1:
                    if (autoAdvance) {
                        nextIndex = (currentIndex + 1) % entryCount;
                        setNextState(2);
                    }
                    break;
                case 2:
                    // The machine stays in state 2 while either image is null, so a failed load
                    // stops the slideshow at that transition.
                    if (images[currentIndex] != null && images[nextIndex] != null) {
                        updateImages();
                        // Each transition restarts the circle at 1% of its full radius.
                        progress = 0.01d;
                        setNextState(3);
                    }
                    break;
                case 3:
                    // progress runs 0.02, 0.04, 0.07, 0.11, … and first passes 1 (about 1.06) on
                    // the 14th frame, just under half a second at 30 fps.
                    progress += progressStep;
                    progressStep += 0.01d;
                    if (progress > 1d) {
                        // Clamps so the final frame is drawn at full radius, and resets the step
                        // for the next transition.
                        progress = 1d;
                        progressStep = 0.01d;
                        setNextState(4);
                    }
                    break;
                case 4:
                    currentIndex = nextIndex;
                    // With auto-advance, state 5 holds the new image before the next automatic
                    // transition; after a touch it returns straight to idle to wait for a fling.
                    if( autoAdvance ) {
                        setNextState(5);
                    } else {
                        setNextState(1);
                    }
                    break;
                case 5:
                    waitFrames++;
                    if( waitFrames > 60 ) {
                        waitFrames = 0;
                        setNextState(1);
                    }
                    break;
            }

        }

        private void updateImages() {
            // Recycles the previous crops before replacing them, then crops both source images to
            // the view's current width and height with Scale.Crop.
            View view = ((NGLRenderView) getRender()).view;
            // Clean up Image
            if (currentImage != null)
                currentImage.recycle();

            if (nextImage != null)
                nextImage.recycle();
            currentImage = NGLImage.scaleToSize(images[currentIndex], new NGLSize(view.getWidth(), view.getHeight()), NGLImage.Scale.Crop);
            nextImage = NGLImage.scaleToSize(images[nextIndex], new NGLSize(view.getWidth(), view.getHeight()), NGLImage.Scale.Crop);
        }

        @Override
        public final void draw() {
            // Nothing is drawn until updateImages has produced both crops and their bitmaps exist.
            if (currentImage == null || nextImage == null) {
                return;
            } else if (currentImage.bitmap == null || nextImage.bitmap == null) {
                return;
            }
            if( center == null ) {
                View view = ((NGLRenderView)getRender()).view;
                center = new Point();
                // A right shift by 1 halves the size: a 1080x1920 view gives a centre of (540,
                // 960).
                center.x = view.getWidth() >> 1;
                center.y = view.getHeight() >> 1;
            }

            NGLGraphics ng = ((NGLRenderView) getRender()).getGraphics();
            Canvas canvas = ng.canvas;
            // The radius is twice the canvas width times progress, so width 1080 at progress 0.5
            // gives 1080. In fade-in the next image grows over the current one; otherwise the
            // current image shrinks away over the next as (1 - progress) takes the radius to 0.
            if( fadeIn ) {
                ng.drawImageAt(currentImage);
                ng.drawImageInCircle(nextImage, center.x, center.y, (int)((canvas.getWidth() << 1) * progress));
            } else {
                ng.drawImageAt(nextImage);
                ng.drawImageInCircle(currentImage, center.x, center.y, (int)((canvas.getWidth() << 1) * (1d - progress)));
            }
        }
    }

}
