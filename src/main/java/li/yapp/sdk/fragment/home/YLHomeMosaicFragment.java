package li.yapp.sdk.fragment.home;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.ViewGroup;

/**
 * The home entries as a mosaic: two columns of tiles, every third one twice as tall.
 */
public class YLHomeMosaicFragment extends YLHomeThumbnailFragment {

    @Override
    protected RecyclerView.LayoutManager createLayoutManager(Context context) {
        return new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
    }

    @Override
    protected int cellHeight(ViewGroup parent, int position) {
        return position % 3 == 0 ? parent.getWidth() : parent.getWidth() / 2;
    }
}
