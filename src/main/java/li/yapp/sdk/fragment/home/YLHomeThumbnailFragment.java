/*
 * Parses the "feed" argument when the view is created and binds its entries into a RecyclerView
 * whose layout manager and cell heights come from two overridable hooks, createLayoutManager and
 * cellHeight. The vertical, horizontal and mosaic layouts override only these two. Each bound cell
 * gets its height, title, a center-cropped image and a click listener that calls onEntryClick with
 * the position.
 */
package li.yapp.sdk.fragment.home;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import li.yapp.sdk.R;
import li.yapp.sdk.fragment.YLBaseFragment;
import li.yapp.sdk.model.gson.fragmented.YLHomeJSON;
import li.yapp.sdk.support.YLGlideSupport;
import li.yapp.sdk.util.YLGsonUtil;

/**
 * The home entries ("feed" argument) as a grid of thumbnails. A tap goes to the parent fragment's
 * OnThumbnailButtonClickListener with the entry's position.
 */
public class YLHomeThumbnailFragment extends YLBaseFragment {

    public interface OnThumbnailButtonClickListener {
        void onThumbnailButtonClick(View view, int position);
    }

    protected YLHomeJSON.Feed feed;
    private RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The feed is parsed again on every view creation, and the arguments must hold a "feed"
        // string for the adapter to have entries.
        feed = YLGsonUtil.gson().fromJson(getArguments().getString("feed"), YLHomeJSON.Feed.class);
        recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_home_list, container, false);
        recyclerView.setLayoutManager(createLayoutManager(getActivity()));
        recyclerView.setAdapter(new EntryAdapter());
        return recyclerView;
    }

    protected RecyclerView.LayoutManager createLayoutManager(Context context) {
        return new GridLayoutManager(context, 3);
    }

    /** The height of the cell at the position, in pixels; the parent's width in a grid of three. */
    protected int cellHeight(ViewGroup parent, int position) {
        // Example: a 1080-pixel-wide list gives 360-pixel cells, square tiles in the three-column
        // grid; integer division drops any remainder.
        return parent.getWidth() / 3;
    }

    protected void onEntryClick(View view, int position) {
        // Only a parent fragment that implements the listener hears the tap; with no parent, or
        // another kind, the tap does nothing.
        if (getParentFragment() instanceof OnThumbnailButtonClickListener) {
            ((OnThumbnailButtonClickListener) getParentFragment()).onThumbnailButtonClick(view, position);
        }
    }

    private class EntryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_home_entry, parent, false);
            // An anonymous subclass is needed because RecyclerView.ViewHolder is abstract; child
            // views are found by id on each bind instead of being held.
            return new RecyclerView.ViewHolder(view) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            YLHomeJSON.Entry entry = feed.entry.get(position);
            // The height is set on every bind because recycled cells move between positions, and
            // cellHeight may give each position a different height.
            holder.itemView.getLayoutParams().height = cellHeight(recyclerView, position);
            ImageView imageView = (ImageView) holder.itemView.findViewById(R.id.image);
            ((TextView) holder.itemView.findViewById(R.id.title)).setText(entry.title);
            YLGlideSupport.with(imageView.getContext()).centerCrop(imageView, entry.getContentImageUrl(), entry.getContentImageSize(imageView.getContext()));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position captured at bind time is the one reported, not one read again
                    // at click time.
                    onEntryClick(view, position);
                }
            });
        }

        @Override
        public int getItemCount() {
            return feed.entry.size();
        }
    }
}
