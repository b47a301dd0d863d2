/*
 * Snaps a RecyclerView so that a child's decorated start lines up with the start after padding (or
 * with 0 when padding is not clipped), rather than centring it. findSnapView picks the attached
 * child whose start is nearest that line. calculateDistanceToFinalSnap returns the x/y scroll that
 * brings a target there. findTargetSnapPosition turns a fling into a target adapter position: it
 * scales the velocity, estimates pixels per item from the attached children and truncates the
 * ratio. Every method shares the two OrientationHelper fields, which are created lazily.
 */
package li.yapp.sdk.helper;

import android.graphics.PointF;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class YLLinearSnapHelper extends LinearSnapHelper {
    /**
     * Created on first use from the layout manager passed at that moment and reused afterwards;
     * holds the helper built by createHorizontalHelper, which measures along x.
     */
    private OrientationHelper verticalHelper;
    /**
     * Same lazy caching as verticalHelper, holding the helper built by createVerticalHelper, which
     * measures along y.
     */
    private OrientationHelper horizontalHelper;

    @Override
    public int[] calculateDistanceToFinalSnap(
            RecyclerView.LayoutManager layoutManager, View targetView) {
        // out[0] is the x scroll and out[1] the y scroll, and an axis that cannot scroll stays 0.
        // Example: in a horizontal list with a target start of 120 and a start padding of 16 with
        // clipToPadding on, the result is {104, 0}.
        int[] out = new int[2];

        if (layoutManager.canScrollHorizontally())
            out[0] = distanceToCenter(layoutManager, targetView,
                    getVerticalHelper(layoutManager));
        else
            out[0] = 0;

        if (layoutManager.canScrollVertically())
            out[1] = distanceToCenter(layoutManager, targetView,
                    getHorizontalHelper(layoutManager));
        else
            out[1] = 0;

        return out;
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        // When both checks pass, the canScrollVertically() branch wins and the snap view is measured with the
        // horizontal helper.
        if (layoutManager.canScrollVertically())
            return findCenterView(layoutManager, getHorizontalHelper(layoutManager));
        else if (layoutManager.canScrollHorizontally())
            return findCenterView(layoutManager, getVerticalHelper(layoutManager));

        return null;
    }

    /**
     * Returns how far the view's decorated start lies past the reference line; a positive value
     * means scrolling forward by that many pixels aligns it.
     */
    private static int distanceToCenter(RecyclerView.LayoutManager layoutManager, View targetView, OrientationHelper orientationHelper) {
        int childCenter;
        int upContainerHalf = 0;

        childCenter = orientationHelper.getDecoratedStart(targetView);
        // getStartAfterPadding() is subtracted only when getClipToPadding() is true; otherwise the offset is measured against 0.
        if (layoutManager.getClipToPadding()) {
            upContainerHalf = orientationHelper.getStartAfterPadding();
        }

        return childCenter - upContainerHalf;
    }


    /**
     * Keeps the attached child whose decorated start is nearest the same reference line
     * distanceToCenter uses, so it needs the smallest snap scroll. The comparison is strict, so
     * the lower child index wins a tie; with no children the result is null.
     */
    private static View findCenterView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
        int childCount = layoutManager.getChildCount();
        if (childCount == 0)
            return null;

        View closestChild = null;
        int center;
        int absClosest = Integer.MAX_VALUE;

        if (layoutManager.getClipToPadding()) {
            center = helper.getStartAfterPadding();
        } else
            center = 0;

        for (int i = 0; i < childCount; i++) {
            View child = layoutManager.getChildAt(i);
            int childCenter = helper.getDecoratedStart(child);
            int absDistance = Math.abs(childCenter - center);

            if (absDistance < absClosest) {
                absClosest = absDistance;
                closestChild = child;
            }
        }

        return closestChild;
    }

    /**
     * Returned when no per-item size can be measured; because it is positive, it passes the check
     * in estimateNextPositionDiffForFling, which then divides by 1.
     */
    private static final float INVALID_DISTANCE = 1f;

    /**
     * Takes the span from the smallest decorated start to the largest decorated end of the lowest-
     * and highest-position children and divides it by the inclusive position count. Example:
     * positions 3 to 6 spanning 0 to 800 px give 800 / 4 = 200. Children with NO_POSITION are
     * skipped.
     */
    private float computeDistancePerChild(RecyclerView.LayoutManager layoutManager,
                                          OrientationHelper helper) {
        View minPosView = null;
        View maxPosView = null;
        int minPos = Integer.MAX_VALUE;
        int maxPos = Integer.MIN_VALUE;
        int childCount = layoutManager.getChildCount();
        if (childCount == 0) {
            return INVALID_DISTANCE;
        }

        for (int i = 0; i < childCount; i++) {
            View child = layoutManager.getChildAt(i);
            final int pos = layoutManager.getPosition(child);
            if (pos == RecyclerView.NO_POSITION) {
                continue;
            }
            if (pos < minPos) {
                minPos = pos;
                minPosView = child;
            }
            if (pos > maxPos) {
                maxPos = pos;
                maxPosView = child;
            }
        }

        if (minPosView == null || maxPosView == null) {
            return INVALID_DISTANCE;
        }
        int start = Math.min(helper.getDecoratedStart(minPosView), helper.getDecoratedStart(maxPosView));
        int end = Math.max(helper.getDecoratedEnd(minPosView), helper.getDecoratedEnd(maxPosView));
        int distance = end - start;
        if (distance == 0) {
            return INVALID_DISTANCE;
        }
        return 1f * distance / ((maxPos - minPos) + 1);
    }

    /**
     * Helper method to facilitate for snapping triggered by a fling.
     *
     * @param layoutManager The {@link RecyclerView.LayoutManager} associated with the attached
     *                      {@link RecyclerView}.
     * @param helper        The {@link OrientationHelper} that is created from the LayoutManager.
     * @param velocityX     The velocity on the x-axis.
     * @param velocityY	    The velocity on the y-axis.
     *
     * @return The diff between the target scroll position and the current position.
     */
    private int estimateNextPositionDiffForFling(RecyclerView.LayoutManager layoutManager,
                                                 OrientationHelper helper, int velocityX, int velocityY) {
        // SnapHelper's calculateScrollDistance turns the velocity into an estimated fling distance
        // {dx, dy}.
        int[] distances = calculateScrollDistance(velocityX, velocityY);
        float distancePerChild = computeDistancePerChild(layoutManager, helper);
        if (distancePerChild <= 0) {
            return 0;
        }
        // Callers pass 0 for the other velocity, so this picks the distance on the active axis.
        int distance =
                Math.abs(distances[0]) > Math.abs(distances[1]) ? distances[0] : distances[1];
        // Floor for positive and ceil for negative both truncate toward zero: 850 px at 300 px per
        // item gives 2, and -850 gives -2.
        if(distance > 0) {
            return (int) Math.floor(distance / distancePerChild);
        } else {
            return (int) Math.ceil(distance / distancePerChild);
        }
    }

    private OrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager) {
        if (verticalHelper == null) {
            verticalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
        }
        return verticalHelper;
    }

    private OrientationHelper getHorizontalHelper(RecyclerView.LayoutManager layoutManager) {
        if (horizontalHelper == null) {
            horizontalHelper = OrientationHelper.createVerticalHelper(layoutManager);
        }
        return horizontalHelper;
    }




    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        // computeScrollVectorForPosition is reachable only through ScrollVectorProvider;
        // NO_POSITION makes SnapHelper leave the fling alone.
        if (!(layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider)) {
            // Not possible to position the target view

            return RecyclerView.NO_POSITION;
        }

        final int itemCount = layoutManager.getItemCount();
        if (itemCount == 0) {
            return RecyclerView.NO_POSITION;
        }

        // The current position is the attached child nearest the snap line, not necessarily the
        // first visible one.
        View currentView = findSnapView(layoutManager);
        if (currentView == null) {
            return RecyclerView.NO_POSITION;
        }

        final int currentPosition = layoutManager.getPosition(currentView);
        if (currentPosition == RecyclerView.NO_POSITION) {
            return RecyclerView.NO_POSITION;
        }

        RecyclerView.SmoothScroller.ScrollVectorProvider vectorProvider =
                (RecyclerView.SmoothScroller.ScrollVectorProvider) layoutManager;
        // deltaJumps sign comes from the velocity which may not match the order of children in
        // the LayoutManager. To overcome this, we ask for a vector from the LayoutManager to
        // get the direction.
        PointF vectorForEnd = vectorProvider.computeScrollVectorForPosition(itemCount - 1);
        if (vectorForEnd == null) {
            // cannot get a vector for the given position.
            return RecyclerView.NO_POSITION;
        }

        int hDeltaJump, vDeltaJump;
        // Only 30% of the velocity is used: 2000 px/s becomes 600. The int cast truncates toward
        // zero.
        velocityX = (int)(velocityX * 0.3F);
        velocityY = (int)(velocityY * 0.3F);

        if (layoutManager.canScrollHorizontally()) {
            hDeltaJump = estimateNextPositionDiffForFling(layoutManager,
                    getVerticalHelper(layoutManager), velocityX, 0);
            // A negative x vector toward the last item means positions grow opposite to the
            // velocity's sign, so the jump is negated.
            if (vectorForEnd.x < 0) {
                hDeltaJump = -hDeltaJump;
            }
        } else {
            hDeltaJump = 0;
        }
        if (layoutManager.canScrollVertically()) {
            vDeltaJump = estimateNextPositionDiffForFling(layoutManager,
                    getHorizontalHelper(layoutManager), 0, velocityY);
            if (vectorForEnd.y < 0) {
                vDeltaJump = -vDeltaJump;
            }
        } else {
            vDeltaJump = 0;
        }

        // When both axes can scroll, the vertical estimate is used.
        int deltaJump = layoutManager.canScrollVertically() ? vDeltaJump : hDeltaJump;
        if (deltaJump == 0) {
            return RecyclerView.NO_POSITION;
        }

        int targetPos = currentPosition + deltaJump;
        // Out-of-range targets are moved to position 1 at the low end and to itemCount - 2 at the
        // high end. Example: with 10 items, current position 8 and a jump of 4, the target 12
        // becomes 8.
        if (targetPos < 0) {
            targetPos = 1;
        }
        if (targetPos >= itemCount) {
            targetPos = itemCount - 2;
        }

        return targetPos;
    }

}
