package li.yapp.sdk.interfaces;

import android.support.v4.app.Fragment;

/**
 * A fragment that hosts child fragments of its own.
 */
public interface YLFragmentInFragment {
    /** Pops the innermost back stack; true when something was popped. */
    boolean popFirstBackStack();

    /** The children that are on screen now. */
    Fragment[] getFrontFragments();

    /** Reloads the children that are on screen. */
    void refreshOnViewInFront();

    void requestDisallowInterceptTouchEvent(boolean disallowIntercept);

    Fragment getContentRootFragment();
}
