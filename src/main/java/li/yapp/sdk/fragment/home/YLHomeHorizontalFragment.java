/*
 * Keeps the parent's parsing and binding but lays the cells out in a horizontal
 * LinearLayoutManager.
 */
package li.yapp.sdk.fragment.home;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * The home entries side by side as full-height stripes, scrolled sideways.
 */
public class YLHomeHorizontalFragment extends YLHomeVerticalFragment {

    @Override
    protected RecyclerView.LayoutManager createLayoutManager(Context context) {
        return new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
    }

    @Override
    protected int cellHeight(ViewGroup parent, int position) {
        // MATCH_PARENT becomes each cell's layout height, so every cell spans the list's height
        // whatever its position.
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }
}
