/*
 * Shows the home entries in a single vertical column by swapping in a LinearLayoutManager; the
 * parent does the parsing and binding.
 */
package li.yapp.sdk.fragment.home;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * The home entries one under another, each a full-width image.
 */
public class YLHomeVerticalFragment extends YLHomeThumbnailFragment {

    @Override
    protected RecyclerView.LayoutManager createLayoutManager(Context context) {
        return new LinearLayoutManager(context);
    }

    @Override
    protected int cellHeight(ViewGroup parent, int position) {
        // Example: a 1080-pixel-wide list gives 540-pixel-tall cells, a 2:1 picture.
        return parent.getWidth() / 2;
    }
}
