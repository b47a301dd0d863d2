/*
 * Implements a draggable floating audio-player ball: a FrameLayout holding a progress ring, a
 * round jacket image and a player panel with play, stop, previous and next controls. Touches on
 * the frame drag it within clamped bounds, shrinking it to shrinkScale and hiding the panel. On
 * release it either returns to a stored home position, snaps to the nearer side edge, or stays
 * shrunk in place. Movement is done by the nested MyTween, a Handler-driven easing loop that calls
 * view.layout each frame and runs a one-shot listener when it finishes or is stopped early.
 * scaleType holds the NORMAL, SCALING and SHRINKED states shared by the touch handler, changeMode
 * and the tween callbacks, and destroy releases the tween before dropping the view references.
 */
package li.yapp.sdk.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.todddavies.components.progressbar.ProgressWheel;

import java.util.EventListener;

import li.yapp.sdk.R;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.module.GlideApp;

/**
 * サウンドボールクラス
 */
public class YLSoundBall implements View.OnTouchListener {
    private static final String TAG = "YLSoundBall";
    /**
     * The three scale states: NORMAL is full size, SCALING is set when an animated shrink starts,
     * and SHRINKED is set once shrinkBall has reduced the layout box itself; the tween started by
     * moveToPlayerPosition sets NORMAL again when it completes.
     */
    public static final int SCALE_TYPE_NORMAL = 1;
    public static final int SCALE_TYPE_SCALING = 2;
    public static final int SCALE_TYPE_SHRINKED = 3;
    /**
     * Screen size in pixels; drag bounds, edge snapping and the bottom-centre home position are
     * all measured against it.
     */
    private Point screenSize = null;
    private FrameLayout container = null;
    View player = null;
    /**
     * Fixed at construction and decides which branch changeMode takes; dockEnabled below is the
     * value changeMode toggles.
     */
    private boolean isDocked = false;
    public ProgressWheel sbStatusBarView = null;
    public ImageView sbJacketImageView = null;
    /**
     * Full-size frame and ring sizes, captured once in the constructor and used by the bound
     * calculations and restoreFullSize.
     */
    private int containerWidth = -1;
    private int containerHeight = -1;
    private int statusBarWidth = -1;
    private int statusBarHeight = -1;
    /**
     * These defaults are unscaled; the constructor multiplies the ones it uses by screenScale, so
     * at 2.0 marginTop 104 becomes 208.
     */
    private int jacketOffset = 50;
    private int bottomMargin = 50;
    private int edgePadding = 5;
    private int innerPadding = 15;
    private int snapDuration = 250;
    /**
     * Factor for the shrunk ball: a 200-pixel frame becomes round(200 * 0.6) = 120 pixels wide.
     */
    private float shrinkScale = 0.6f;
    private int marginLeft = 6;
    private int marginTop = 104;
    public int defaultPlayerBottomX = 120;

    /**
     * Scale the jacket image should currently show; setJacketImage applies it again to a newly
     * loaded bitmap.
     */
    public float currentScale = 1.0f;
    private float tweenEase = 0.25f;
    public int scaleType = SCALE_TYPE_NORMAL;
    private boolean dockEnabled = true;

    /**
     * Home position the ball tweens back to, stored through setPlayerPosition.
     */
    public int sbPlayerX = 0;
    public int sbPlayerY = 0;

    /**
     * True while a shrink or grow ScaleAnimation runs; the touch handler uses it to tell an
     * unfinished shrink from a completed one.
     */
    boolean isAnimating = false;
    private boolean isTouching = false;
    private boolean tweenStarted = false;

    /**
     * Clamp range for the container's left and top while dragging, refilled by computeShrunkBounds
     * or computeFullBounds.
     */
    private int minLeft = 0;
    private int maxLeft = 0;
    private int minTop = 0;
    private int maxTop = 0;

    /**
     * Touch point inside the view at ACTION_DOWN, subtracted from raw screen coordinates so the
     * grabbed point stays under the finger; -1 when no touch is active.
     */
    private int downX = -1;
    private int downY = -1;
    private int lastRawX = 0;
    private int lastRawY = 0;
    private int dragOffsetX = 0;
    private int dragOffsetY = 0;
    private double touchDistance = 0;
    private double touchAngle = 0;
    private MyTween tween = null;
    private Handler handler = null;
    public int tag = 0;

    private ImageView playIcon = null;
    private ImageView stopIcon = null;
    private ImageView prevIcon = null;
    private ImageView nextIcon = null;
    private ImageView playButton = null;
    private ImageView stopButton = null;
    private ImageView prevButton = null;
    private ImageView nextButton = null;

    /**
     * Identifier last passed to selectControlButton, such as "prev" or "next".
     */
    public String selectedControl = null;

    private YLSoundBallListener listener = null;

    /**
     * コンストラクタ
     *
     * @param frame
     * @param screenSize
     * @param screenScale
     * @param docked
     */
    public YLSoundBall(FrameLayout frame, Point screenSize, float screenScale, boolean docked) {
        // フレームの設置
        this.screenSize = screenSize;
        this.container = frame;
        this.isDocked = docked;
        // The player panel and the controls inside it are looked up by id; each cast needs the
        // layout to provide views of these types.
        this.player = this.container.findViewById(R.id.soundBallPlayer);

        // プログレスバーの設置
        sbStatusBarView = (ProgressWheel) this.container.findViewById(R.id.soundBallStatuBar);

        // ジャケット画像の設置
        sbJacketImageView = (ImageView) this.container.findViewById(R.id.soundBallJacket);

        // フレームの大きさ決定
        containerWidth = this.container.getWidth();
        // getWidth and getHeight return 0 until the frame has been laid out, so the frame must be
        // measured before construction for the bounds to be meaningful.
        containerHeight = this.container.getHeight();

        // プログレスバーの大きさ決定
        statusBarWidth = sbStatusBarView.getWidth();
        statusBarHeight = sbStatusBarView.getHeight();

        // Convert the unscaled defaults to pixels; with screenScale 2.0, jacketOffset 50 becomes
        // 100.
        jacketOffset = Math.round((float) jacketOffset * screenScale);
        marginLeft = Math.round((float) marginLeft * screenScale);
        marginTop = Math.round((float) marginTop * screenScale);
        defaultPlayerBottomX = Math.round((float) defaultPlayerBottomX * screenScale);

        if (!docked) {
            // An undocked ball is raised by jacketOffset: at scale 2.0 marginTop 208 becomes 108,
            // the frame is placed there through its margins, and that point becomes the home
            // position.
            marginTop -= +jacketOffset;
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) this.container.getLayoutParams();
            mlp.setMargins(marginLeft, marginTop, 0, 0);
            this.container.setLayoutParams(mlp);
            setPlayerPosition(new Point(marginLeft, marginTop));
            defaultPlayerBottomX += jacketOffset;
        }

        bottomMargin = Math.round((float) bottomMargin * screenScale);
        edgePadding = Math.round((float) edgePadding * screenScale);
        innerPadding = Math.round((float) innerPadding * screenScale);
        snapDuration = Math.round((float) snapDuration * screenScale);
        // Stores the margin position as home for docked balls as well.
        sbPlayerX = marginLeft;
        sbPlayerY = marginTop;

        // コントローラアイコン
        playIcon = (ImageView) this.player.findViewById(R.id.sb_player_play);
        stopIcon = (ImageView) this.player.findViewById(R.id.sb_player_stop);
        prevIcon = (ImageView) this.player.findViewById(R.id.sb_player_prev);
        nextIcon = (ImageView) this.player.findViewById(R.id.sb_player_next);

        // コントローラボタン
        playButton = (ImageView) this.player.findViewById(R.id.sb_player_play_button);
        stopButton = (ImageView) this.player.findViewById(R.id.sb_player_stop_button);
        prevButton = (ImageView) this.player.findViewById(R.id.sb_player_prev_button);
        nextButton = (ImageView) this.player.findViewById(R.id.sb_player_next_button);

        // The Handler posts to the looper of the constructing thread, and MyTween runs its frames
        // there.
        handler = new Handler();

        tween = new MyTween(this.container, handler);

        // Starts with the ring drawing enabled and all four control icons dimmed.
        sbStatusBarView.drawEnabled = true;
        dimControls();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // アニメーション設定
        tween.finish();

        // ドラッグ関連
        int totalDx = 0;
        int totalDy = 0;

        final int rawX = (int) event.getRawX();
        final int rawY = (int) event.getRawY();

        final int dx = rawX - lastRawX;
        final int dy = rawY - lastRawY;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Bounds follow the current state: a ball in SCALING gets full-size bounds, any
                // other state the shrunk ones.
                computeShrunkBounds();

                isTouching = true;
                downX = (int) event.getX();
                downY = (int) event.getY();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!isTouching) {
                    return false;
                }

                // Raw screen position minus the in-view grab point gives the new left and top,
                // e.g. raw 500 minus grab 80 puts the left edge at 420.
                totalDx = rawX - downX;
                totalDy = rawY - downY;

                dragOffsetX = totalDx;
                dragOffsetY = totalDy;

                // The first move of a full-size ball starts a 300 ms held shrink of the frame and
                // a 200 ms collapse of the player panel, which is hidden when it ends.
                if (scaleType == SCALE_TYPE_NORMAL && !isAnimating) {
                    isAnimating = true;

                    ScaleAnimation animation = new ScaleAnimation(1.0f, shrinkScale, 1.0f, shrinkScale, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    animation.setFillAfter(true);
                    animation.setFillEnabled(true);
                    animation.setDuration(300);

                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            isAnimating = false;
                        }
                    });

                    // Set before the animation starts, so later moves skip this block.
                    scaleType = SCALE_TYPE_SCALING;
                    container.startAnimation(animation);

                    ScaleAnimation shrinkAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    shrinkAnimation.setDuration(200);
                    shrinkAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            player.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    player.startAnimation(shrinkAnimation);
                }

                int left = totalDx;
                int top = totalDy;

                // Clamp so the ball cannot be dragged further past the screen edges than the
                // bounds allow.
                if (left < minLeft) {
                    left = minLeft;
                } else if (left > maxLeft) {
                    left = maxLeft;
                }

                if (top < minTop) {
                    top = minTop;
                } else if (top > maxTop) {
                    top = maxTop;
                }

                int right = left + container.getWidth();
                int bottom = top + container.getHeight();

                // Positions the frame directly with layout() rather than through margins, so the
                // margins keep the old spot until something rewrites them.
                container.layout(left, top, right, bottom);

                isTouching = true;

                break;
            }
            case MotionEvent.ACTION_UP: {

                if (!isTouching) {
                    break;
                }

                // Clear the grab point so no drag continues from this gesture.
                isTouching = false;
                downX = -1;
                downY = -1;

                // Released while the shrink animation still runs: grow the frame back over 300 ms,
                // pop the panel in over 200 ms and tween home; NORMAL is set only when the grow
                // animation ends.
                if (isAnimating) {
                    computeShrunkBounds();

                    if (scaleType == SCALE_TYPE_SCALING) {
                        isAnimating = true;

                        ScaleAnimation animation = new ScaleAnimation(shrinkScale, 1f, shrinkScale, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        animation.setFillAfter(true);
                        animation.setFillEnabled(true);
                        animation.setDuration(300);

                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                scaleType = SCALE_TYPE_NORMAL;
                                isAnimating = false;
                            }
                        });

                        container.startAnimation(animation);
                        // Hidden first so it stays invisible until the show animation has
                        // finished.
                        player.setVisibility(View.INVISIBLE);

                        ScaleAnimation showAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        showAnimation.setDuration(200);
                        showAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                player.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });

                        player.startAnimation(showAnimation);

                        moveToPlayerPosition();
                    }

                    break;
                }

                // A fully shrunk ball that is released is restored to full size and sent home.
                if (scaleType == SCALE_TYPE_SHRINKED) {
                    // 拡大
                    restoreFullSize();
                    moveToPlayerPosition();
                } else if (scaleType == SCALE_TYPE_NORMAL && !dockEnabled) {

                    // With docking off, a full-size ball shrinks and snaps to the nearer side: at
                    // screen width 1080 a 200-wide frame at left 300 has its centre at 400 < 540
                    // and goes to minLeft.
                    startShrinkAnimation();
                    computeShrunkBounds();

                    tween.finish();
                    if (container.getLeft() + (container.getWidth() / 2) < (screenSize.x / 2)) {
                        tween.hasTargetX = true;
                        tween.targetX = minLeft;
                        tween.startX = tween.view.getLeft();
                    } else {
                        tween.hasTargetX = true;
                        tween.targetX = maxLeft;
                        tween.startX = tween.view.getLeft();
                    }

                    // The vertical target is the current top, so only the horizontal position
                    // changes.
                    tween.hasTargetX = true;
                    tween.targetY = container.getTop();
                    tween.startY = tween.view.getTop();
                    tweenStarted = false;
                    tween.start();
                }

                // If the shrink animation finished during the drag, the layout box itself is
                // reduced at the current position; if it is still running, the state is only
                // marked SHRINKED.
                if (scaleType == SCALE_TYPE_SCALING && !isAnimating) {
                    dragOffsetX = container.getLeft();
                    dragOffsetY = container.getTop();
                    shrinkBall();
                } else if (scaleType == SCALE_TYPE_SCALING) {
                    scaleType = SCALE_TYPE_SHRINKED;
                }

                break;
            }

        }
        // Remember this event's raw position and record the length and direction of the movement
        // since the previous event.
        lastRawX = rawX;
        lastRawY = rawY;

        touchDistance = Math.sqrt((dx * dx) + (dy * dy));
        touchAngle = Math.atan2(dy, dx);

        return true;
    }

    /**
     * Drag bounds for a ball at shrinkScale, letting it pass each screen edge by the gap between
     * the scaled frame and scaled ring plus edgePadding. With frame 200, ring 160, scale 0.6,
     * edgePadding 5 and screen width 1080 the gap is round((120 - 96) / 2) = 12, so minLeft = -17
     * and maxLeft = 1080 - 120 + 12 + 5 = 977.
     */
    private void computeShrunkBounds() {
        // While SCALING the layout box is still full size, so the full-size bounds apply.
        if (scaleType == SCALE_TYPE_SCALING) {
            computeFullBounds();
        } else {
            final int innerPaddingHorizontal = Math.round(((containerWidth * shrinkScale) - (statusBarWidth * shrinkScale)) / 2);
            final int innerPaddingVertical = Math.round(((containerHeight * shrinkScale) - (statusBarHeight * shrinkScale)) / 2);

            minLeft = (0) - innerPaddingHorizontal - edgePadding;
            minTop = (0) - innerPaddingVertical - edgePadding;
            maxLeft = (screenSize.x) - (Math.round(containerWidth * shrinkScale)) + innerPaddingHorizontal + edgePadding;
            maxTop = (screenSize.y) - (Math.round(containerHeight * shrinkScale)) + innerPaddingVertical + edgePadding;
        }
    }

    /**
     * Bounds for a full-size box whose ring is drawn at shrinkScale; with the same numbers the gap
     * is round((200 - 96) / 2) = 52, giving minLeft = -57 and maxLeft = 1080 - 200 + 52 + 5 = 937.
     */
    private void computeFullBounds() {
        final int innerPaddingHorizontal = Math.round((containerWidth - (statusBarWidth * shrinkScale)) / 2);
        final int innerPaddingVertical = Math.round((containerHeight - (statusBarHeight * shrinkScale)) / 2);

        minLeft = (0) - innerPaddingHorizontal - edgePadding;
        minTop = (0) - innerPaddingVertical - edgePadding;
        maxLeft = (screenSize.x) - (containerWidth) + innerPaddingHorizontal + edgePadding;
        maxTop = (screenSize.y) - (containerHeight) + innerPaddingVertical + edgePadding;
    }

    /**
     * サウンドボールを縮小する
     */
    final void shrinkBall() {
        // 縮小
        ViewGroup.LayoutParams lp = container.getLayoutParams();
        // Based on the current measured size, so a 200-pixel frame becomes 120.
        lp.width = Math.round(container.getWidth() * shrinkScale);
        lp.height = Math.round(container.getHeight() * shrinkScale);
        container.setLayoutParams(lp);

        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) container.getLayoutParams();

        // getWidth still reports the old width until the next layout pass, so the margin adds half
        // the difference, 100 - 60 = 40 pixels, to keep the centre in place.
        mlp.setMargins(dragOffsetX + (container.getWidth() / 2) - (lp.width / 2), dragOffsetY + (container.getHeight() / 2) - (lp.height / 2), 0, 0);
        container.setLayoutParams(mlp);

        // A zero-duration held scale of 1.0 replaces the frame's held shrink, since the box is now
        // small itself and must not be scaled twice.
        ScaleAnimation animationObject = new ScaleAnimation(shrinkScale, 1.0f, shrinkScale, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animationObject.setDuration(0);
        animationObject.setFillAfter(true);
        animationObject.setFillEnabled(true);

        container.startAnimation(animationObject);

        // The ring and jacket are held at shrinkScale so they fit the smaller box.
        animationObject = new ScaleAnimation(1.0f, shrinkScale, 1.0f, shrinkScale, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        animationObject.setDuration(0);
        animationObject.setFillAfter(true);
        animationObject.setFillEnabled(true);

        sbStatusBarView.startAnimation(animationObject);

        animationObject = new ScaleAnimation(1.0f, shrinkScale, 1.0f, shrinkScale, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animationObject.setDuration(0);
        animationObject.setFillAfter(true);
        animationObject.setFillEnabled(true);

        sbJacketImageView.startAnimation(animationObject);

        scaleType = SCALE_TYPE_SHRINKED;
        isAnimating = false;
        // The player panel stays hidden while shrunk; restoreFullSize shows it again.
        player.setVisibility(View.INVISIBLE);

        currentScale = shrinkScale;
    }

    /**
     * サウンドボールを元の大きさに戻す
     */
    private void restoreFullSize() {
        player.setVisibility(View.VISIBLE);

        int currentOriginX = container.getLeft();
        int currentOriginY = container.getTop();

        // 拡大
        ViewGroup.LayoutParams lp = container.getLayoutParams();
        lp.width = containerWidth;
        lp.height = containerHeight;
        container.setLayoutParams(lp);

        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) container.getLayoutParams();

        // With a 120-wide shrunk box and a 200-pixel full width the margin is origin + 60 - 100,
        // i.e. 40 pixels left of the old origin.
        mlp.setMargins(currentOriginX + (container.getWidth() / 2) - (lp.width / 2), currentOriginY + (container.getHeight() / 2) - (lp.height / 2), 0, 0);
        container.setLayoutParams(mlp);

        int left = sbStatusBarView.getLeft();
        int top = sbStatusBarView.getTop();

        currentScale = 1.0f;

        ScaleAnimation animationObject = new ScaleAnimation(shrinkScale, 1.0f, shrinkScale, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animationObject.setDuration(400);
        animationObject.setFillAfter(true);
        animationObject.setFillEnabled(true);

        container.startAnimation(animationObject);

        // The children's held shrinkScale is replaced by a zero-duration held scale ending at 1.0,
        // so they return to normal size at once.
        animationObject = new ScaleAnimation(shrinkScale, 1.0f, shrinkScale, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        animationObject.setDuration(0);
        animationObject.setFillAfter(true);
        animationObject.setFillEnabled(true);

        sbStatusBarView.startAnimation(animationObject);

        animationObject = new ScaleAnimation(shrinkScale, 1.0f, shrinkScale, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animationObject.setDuration(0);
        animationObject.setFillAfter(true);
        animationObject.setFillEnabled(true);

        sbJacketImageView.startAnimation(animationObject);
    }

    /**
     * サウンドボールをアニメーションし、縮小する
     */
    private void startShrinkAnimation() {
        if (scaleType == SCALE_TYPE_NORMAL && !isAnimating) {
            isAnimating = true;

            // 縮小
            ScaleAnimation animation = new ScaleAnimation(1.0f, shrinkScale, 1.0f, shrinkScale, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setFillAfter(true);
            animation.setFillEnabled(true);
            animation.setDuration(300);

            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    isAnimating = false;
                }
            });

            scaleType = SCALE_TYPE_SCALING;
            container.startAnimation(animation);

            // プレイヤーエリアは消す
            ScaleAnimation shrinkAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            shrinkAnimation.setDuration(200);
            shrinkAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    player.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            player.startAnimation(shrinkAnimation);
        }
    }

    /**
     * サウンドボールをポジションに戻す
     */
    private void moveToPlayerPosition() {
        tween.finish();
        // The listener also runs when the tween is stopped by finish(), so the state becomes
        // NORMAL whether the move completes or is interrupted.
        tween.listener = new MyTweenListener() {
            public void onComplete() {
                scaleType = SCALE_TYPE_NORMAL;
            }
        };
        tween.hasTargetX = true;
        tween.targetX = sbPlayerX;
        tween.startX = tween.view.getLeft();

        tween.hasTargetX = true;
        tween.targetY = sbPlayerY;
        tween.startY = tween.view.getTop();


        tweenStarted = false;
        tween.start();
    }

    /**
     * サウンドボール内の丸画像を設定する
     *
     * @param activity
     * @param imageURL
     */
    public void setJacketImage(Activity activity, String imageURL) {
        // Glide delivers the bitmap later, possibly after the ball changed size, so the callback
        // reads currentScale at that point.
        GlideApp.with(activity).asBitmap().load(imageURL).into(new SimpleTarget() {
            @Override
            public void onResourceReady(Object resource, Transition transition) {
                Bitmap decodedBitmap = (Bitmap) resource;
                if (decodedBitmap != null) {
                    // Rounded with a corner radius of half the bitmap width.
                    Bitmap rounded = YLApplication.getRoundedCornerBitmap(decodedBitmap, decodedBitmap.getWidth() / 2);
                    sbJacketImageView.setImageBitmap(rounded);
                    // A zero-duration held scale at currentScale keeps the new image matching the
                    // ball, 0.6 when shrunk and 1.0 otherwise.
                    ScaleAnimation animationObject = new ScaleAnimation(currentScale, currentScale, currentScale, currentScale,
                            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    animationObject.setDuration(0);
                    animationObject.setFillAfter(true);
                    animationObject.setFillEnabled(true);
                    sbJacketImageView.startAnimation(animationObject);

                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
                    // Copies the frame's actual position into its margins so a later layout pass
                    // keeps the ball where drags or tweens put it rather than at its last margin
                    // spot.
                    mlp.setMargins(container.getLeft(), container.getTop(), 0, 0);
                    container.setLayoutParams(mlp);
                }
            }
        });
    }

    /**
     * サウンドボールのインデックス配置座標を設定する
     *
     * @param to
     */
    public void setPlayerPosition(Point to) {
        // Only stores the home position; the ball moves there on the next moveToPlayerPosition.
        sbPlayerX = to.x;
        sbPlayerY = to.y;
    }

    /**
     * サウンドボールのモードを切り替える
     *
     * @param dockEnabled
     */
    public void changeMode(boolean dockEnabled) {
        // 破棄済みの場合はスキップする
        if (container == null) {
            return;
        }

        // Stopping a tween first runs its listener, so state from an earlier move is settled
        // before switching.
        tween.finish();
        this.dockEnabled = dockEnabled;

        // Read before any change so a hidden docked ball is neither shrunk nor moved.
        boolean wasShown = (container.getVisibility() == View.VISIBLE) ? true : false;

        // An undocked ball either jumps shrunk to the right edge with no animation or is simply
        // shown.
        if (!isDocked) {
            if (!dockEnabled) {
                // アニメーションなしで縮小する
                shrinkBall();
                // shrinkBall has already set SHRINKED, so the shrunk bounds are computed here.
                computeShrunkBounds();

                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
                // Right edge, vertically centred: at screen height 1920 and frame height 200 the
                // top is 960 - 100 = 860.
                mlp.setMargins(maxLeft, (screenSize.y / 2) - (containerHeight / 2), 0, 0);
                container.setLayoutParams(mlp);

                setPlayerPosition(new Point(marginLeft, marginTop));

                scaleType = SCALE_TYPE_SHRINKED;

                // Home becomes bottom-centre: at 1080x1920 with a 200-pixel frame and bottomMargin
                // 50 that is (440, 1670).
                setPlayerPosition(new Point((screenSize.x / 2) - (containerWidth / 2), screenSize.y - containerHeight - bottomMargin));

            } else {
                container.setVisibility(View.VISIBLE);
            }

            return;
        }

        // Docking on: show the ball, reset home to the margin position and return there, restoring
        // full size first if shrunk; a ball in SCALING is only shown and given the new home.
        if (dockEnabled) {
            container.setVisibility(View.VISIBLE);
            setPlayerPosition(new Point(marginLeft, marginTop));

            if (scaleType == SCALE_TYPE_NORMAL) {
                moveToPlayerPosition();
            } else if (scaleType == SCALE_TYPE_SHRINKED) {
                restoreFullSize();
                moveToPlayerPosition();
            }
        } else if (wasShown) {
            // Docking off for a visible full-size ball: animate the shrink and tween to the right
            // edge, vertically centred.
            if (scaleType == SCALE_TYPE_NORMAL) {
                startShrinkAnimation();
                // The box is still full size while the shrink animates, so the full-size bounds
                // supply maxLeft.
                computeFullBounds();

                dragOffsetX = maxLeft;
                dragOffsetY = (screenSize.y / 2) - (containerHeight / 2);

                Point to = new Point(dragOffsetX, dragOffsetY);
                // Ring drawing is paused during the move and switched back on by the completion
                // listener.
                sbStatusBarView.drawEnabled = false;

                tween.finish();

                tween.listener = new MyTweenListener() {
                    public void onComplete() {
                        // When the move ends or is cut short, a ball still in SCALING has its box
                        // reduced at dragOffsetX/Y, the edge point set above; the state becomes
                        // SHRINKED in every case.
                        if (scaleType == SCALE_TYPE_SCALING) {
                            shrinkBall();
                        }

                        // destroy() releases the tween before clearing this field, and the release
                        // runs this callback.
                        if (sbStatusBarView != null) {
                            sbStatusBarView.drawEnabled = true;
                        }

                        scaleType = SCALE_TYPE_SHRINKED;
                    }
                };

                tween.hasTargetX = true;
                tween.targetX = to.x;
                tween.startX = tween.view.getLeft();

                tween.hasTargetX = true;
                tween.targetY = to.y;
                tween.startY = tween.view.getTop();

                tweenStarted = false;
                tween.start();
            }

            // Whatever the state, home becomes the bottom-centre point.
            setPlayerPosition(new Point((screenSize.x / 2) - (containerWidth / 2), screenSize.y - containerHeight - bottomMargin));
        }
    }

    /**
     * サウンドボールのイベントリスナを設定する
     *
     * @param listener
     */
    public void setEventListener(YLSoundBallListener listener) {
        this.listener = listener;

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YLSoundBall.this.listener.onPlay();
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YLSoundBall.this.listener.onStop();
            }
        });

        prevButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        selectControlButton("prev");
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        dimControls();
                        YLSoundBall.this.listener.onPrev();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Returning true consumes the gesture on the button, so it is not treated as a
                // drag of the frame.
                return true;
            }
        });

        nextButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        selectControlButton("next");
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        dimControls();
                        YLSoundBall.this.listener.onNext();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return true;
            }
        });
    }

    /**
     * コントロールボタンをdimさせる
     */
    private void dimControls() {
        playIcon.setAlpha(50);
        stopIcon.setAlpha(50);
        prevIcon.setAlpha(50);
        nextIcon.setAlpha(50);
    }

    /**
     * コントロールを選択する
     *
     * @param identifier
     */
    public void selectControlButton(String identifier) {
        // null is ignored; any other string dims all icons and is stored, but only the four known
        // names light one up.
        if (identifier != null) {
            dimControls();
            if (identifier.equals("play")) {
                playIcon.setAlpha(255);
            }
            if (identifier.equals("stop")) {
                stopIcon.setAlpha(255);
            }
            if (identifier.equals("next")) {
                nextIcon.setAlpha(255);
            }
            if (identifier.equals("prev")) {
                prevIcon.setAlpha(255);
            }
            selectedControl = identifier;
        }
    }

    /**
     * サウンドボールを破棄する
     */
    public void destroy() {
        if(tween != null) {
            tween.release();
            tween = null;
        }

        container.setOnTouchListener(null);
        container = null;
        player = null;
        sbStatusBarView = null;
        sbJacketImageView = null;

        playButton.setOnClickListener(null);
        stopButton.setOnClickListener(null);
        prevButton.setOnTouchListener(null);
        nextButton.setOnTouchListener(null);

        playIcon = null;
        stopIcon = null;
        prevIcon = null;
        nextIcon = null;
        screenSize = null;

        handler = null;
    }

    /**
     * One-shot callback fired by MyTween.finish(), whether the move reached its target or was
     * stopped early.
     */
    public interface MyTweenListener extends EventListener {
        public void onComplete();
    }

    /**
     * Callbacks for the four player controls, wired in setEventListener.
     */
    public interface YLSoundBallListener extends EventListener {
        public void onPlay();

        public void onStop();

        public void onPrev();

        public void onNext();
    }

    /**
     * Easing mover: each frame moves the view a quarter of the remaining distance with layout()
     * and posts itself again until both steps round to zero.
     */
    private static class MyTween implements Runnable {
        private View view = null;
        /**
         * Used as 1000 / 15 = 66 ms between frames, by integer division.
         */
        private int frameDelay = 15;
        private int startX = 0;
        private int startY = 0;
        private int targetX = 0;
        private int targetY = 0;
        private float ease = 0.25f;
        private int deltaX = 0;
        private int deltaY = 0;
        private boolean hasTargetX = false;
        private boolean hasTargetY = false;

        private boolean running = false;

        private MyTweenListener listener = null;

        private Handler handler = null;

        public MyTween(View view, Handler handler) {
            this.view = view;
            this.handler = handler;
            this.startX = 0;
            this.startY = 0;
            this.targetX = 0;
            this.targetY = 0;
            this.ease = 0.25f;
            this.deltaX = 0;
            this.deltaY = 0;

            this.hasTargetX = false;
            this.hasTargetY = false;
            this.running = false;
        }

        /**
         * Each step is round(remaining * 0.25): moving from 0 toward 100 the left goes 25, 44, 58
         * and so on, and once both steps round to 0 (under 2 pixels left) the view is placed
         * exactly on the target and finish() runs.
         */
        public void run() {
            if (view == null) {
                return;
            }

            // A frame already queued when finish() or release() ran returns here without moving
            // the view.
            if (!running) {
                return;
            }

            this.deltaX = Math.round((targetX - view.getLeft()) * ease);
            deltaY = Math.round((targetY - view.getTop()) * ease);

            int left = view.getLeft() + deltaX;
            int top = view.getTop() + deltaY;

            if (Math.abs(deltaX) <= 0 && Math.abs(deltaY) <= 0) {
                left = targetX;
                top = targetY;
            }

            view.layout(left, top, left + view.getWidth(), top + view.getHeight());

            synchronized (this) {
                if (Math.abs(deltaX) <= 0 && Math.abs(deltaY) <= 0) {
                    finish();

                } else {
                    handler.postDelayed(this, (1000 / frameDelay));
                }
            }
        }


        /**
         * Posts the first frame at once; callers set the targets and listener before calling this.
         */
        private synchronized void start() {
            this.running = true;
            handler.postDelayed(this, 0);
        }

        /**
         * Removes queued frames, fires the listener at most once by clearing it after the call,
         * and marks the tween stopped; when idle it only removes callbacks.
         */
        private synchronized void finish() {

            if (handler != null) {
                handler.removeCallbacks(this);
            }

            if (listener != null) {
                listener.onComplete();
                listener = null;
            }

            this.running = false;
        }

        /**
         * After release, view and handler are null, so any queued run returns at once and finish
         * skips the callback removal.
         */
        private synchronized void release() {
            finish();
            listener = null;
            view = null;
            handler = null;
        }

    }


}
