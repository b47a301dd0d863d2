/*
 * Shows a PR feed as a vertical list, fetched from the tab's link address through a cached request
 * observable. Each reload picks one of two adapters: when the feed carries an icon URL, a fresh
 * MyAdapterLink is built and attached, drawing every row with that shared icon. Otherwise the
 * reused bio adapter is kept and refilled only when the response reports an update. Screen
 * tracking is sent on cached responses, or while the list is still empty. A local broadcast
 * received between onResume and onPause triggers another reload.
 */
package li.yapp.sdk.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.RequestOptions;

import io.reactivex.functions.Consumer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import li.yapp.sdk.R;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.model.YLAnalytics;
import li.yapp.sdk.model.gson.YLEntry;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLBioJSON;
import li.yapp.sdk.model.gson.fragmented.YLPrJSON;
import li.yapp.sdk.module.GlideApp;
import li.yapp.sdk.rx.request.RequestObservable2;
import li.yapp.sdk.rx.request.StateCacheResponse;
import li.yapp.sdk.support.YLGlideSupport;
import li.yapp.sdk.view.YLCustomView;
import li.yapp.sdk.view.YLImageView;

public class YLPrDetailFragment extends YLBaseFragment {
    private static final String tag = YLPrDetailFragment.class.getSimpleName();

    private RecyclerView recyclerView;

    private YLBioFragment.MyAdapter adapter;
    /**
     * Registered in onResume and unregistered in onPause, so a favorite-save broadcast only
     * reloads the list while the fragment is resumed.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            reloadData();

        }
    };

    /**
     * One instance is reused by every reloadData call and handed to the base class; the
     * constructor gets the JSON class that responses are parsed into.
     */
    RequestObservable2<YLPrJSON> requestObservable = new RequestObservable2(YLPrJSON.class);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_bio, container, false);
        YLCustomView.customFragmentView(YLPrDetailFragment.this, view);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());

        // The bio adapter is created once and survives view recreation; it is not attached here,
        // because reloadData decides which adapter the list shows.
        if (adapter == null) {
            adapter = new YLBioFragment.MyAdapter(YLPrDetailFragment.this);
        }
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(manager);
        return view;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to the screen always refetches, and the receiver is
        // registered again to match the unregister in onPause.
        reloadData();
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter intentFilter =
                new IntentFilter("YLFavoriteSaveDone");
        broadcastManager.registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    @Override
    public void reloadData() {
        requestObservable.bind(tabbarLink._href, new Consumer<StateCacheResponse<YLPrJSON>>() {
            @Override public void accept(StateCacheResponse<YLPrJSON> response) throws Exception {
                // Screen tracking fires for each cached response, but for a fresh one only while
                // the current list has no rows, so refreshing a filled list does not count as a
                // new view. The count comes from whichever adapter is attached, falling back to
                // the bio adapter before the first attach.
                if (response.isCache || (recyclerView.getAdapter() != null ? recyclerView.getAdapter().getItemCount() : adapter.getItemCount()) == 0) {
                    // A non-empty tab title selects the tracking call that also records it as the
                    // content name; with the SCROLL_MENU argument set to true, no tracking is sent
                    // in either branch.
                    if (tabbarLink._title != null && !tabbarLink._title.isEmpty()) {
                        if (!getArguments().getBoolean("SCROLL_MENU", false)) {
                            // getActivity returns null once the fragment is detached, so tracking
                            // is skipped instead of being given a null context.
                            FragmentActivity activity = getActivity();
                            if (activity != null) {
                                YLAnalytics.sendScreenTrackingForPRMasterWithContentName(activity, response.json.feed.title, response.json.feed.id, tabbarLink._title);
                            }
                        }
                    } else {
                        if (!getArguments().getBoolean("SCROLL_MENU", false)) {
                            FragmentActivity activity = getActivity();
                            if (activity != null) {
                                YLAnalytics.sendScreenTrackingForPRMaster(activity, response.json.feed.title, response.json.feed.id);
                            }
                        }
                    }
                }
                // Called with the activity for every response, before the entries reach either
                // adapter.
                response.json.feed.generateEntryCategoryAppearance(getActivity());

                // A non-empty feed icon switches to MyAdapterLink. A new one is created and
                // attached on each such response, whatever hasUpdate says, so the icon and rows
                // always match the latest feed.
                if (response.json.feed.icon != null && !response.json.feed.icon.isEmpty()) {
                    MyAdapterLink adapterLink = new MyAdapterLink(YLPrDetailFragment.this, response.json.feed.icon);
                    recyclerView.setAdapter(adapterLink);
                    // MyAdapterLink.getItemCount reads this list directly, so it is filled
                    // straight after attaching, before the RecyclerView gets to lay out.
                    adapterLink.setListItems(response.json.feed.entry);
                    adapterLink.notifyDataSetChanged();
                } else {
                    // Without an icon, the bio adapter is attached only when nothing is attached
                    // yet.
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);

                    }
                    // Without hasUpdate, the rows already shown are kept and nothing is redrawn;
                    // the return only ends this callback.
                    if (response.hasUpdate) {
                        adapter.setListItems(response.json.feed.entry, response.json.feed.analytics);
                        adapter.notifyDataSetChanged();
                    } else {
                        return;
                    }
                }
            }
        }, new Consumer<Throwable>() {
            // Any request failure only shows a long toast; the list keeps whatever it already
            // showed.
            @Override public void accept(Throwable throwable) throws Exception {
                Toast.makeText(getActivity(), R.string.no_data_found, Toast.LENGTH_LONG).show();
            }
        });
        // The same observable instance is registered after each bind.
        setRequestObservable(requestObservable);
    }

    /**
     * Adapter for feeds with an icon; the fragment is used as the Glide lifecycle owner, as the
     * source of the activity for styling and intents, and as the routing target.
     */
    public static class MyAdapterLink extends RecyclerView.Adapter<MyViewHolderLink> {
        private String iconUriString;
        private List<YLBioJSON.Entry> entries;
        private YLBaseFragment fragment;

        public MyAdapterLink(YLBaseFragment fragment, String uriString) {
            super();

            this.fragment = fragment;
            setIconUriString(uriString);
        }

        public void setIconUriString(String iconUriString) {
            this.iconUriString = iconUriString;
        }

        /**
         * Stores the caller's list without copying; getItemCount and the click handler read it
         * directly, so it must be set before the adapter is used.
         */
        public void setListItems(final List<YLBioJSON.Entry> entries) {
            this.entries = entries;
        }

        @Override
        public MyViewHolderLink onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_pr, parent, false);
            // One listener per created view; it reads the row index from the view tag that
            // onBindViewHolder rewrites on each bind, so a recycled view always opens the entry it
            // currently shows.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = (int) view.getTag(R.string.tag_entry_index);
                    YLEntry entry = entries.get(position);
                    // Only the first link is used, and only when both its href and its type are
                    // non-empty; otherwise a click does nothing.
                    if (entry.link != null && !entry.link.isEmpty()) {
                        YLLink ogLink = entry.link.get(0);

                        if (ogLink._href != null && ogLink._type != null &&
                                !ogLink._href.isEmpty() && !ogLink._type.isEmpty()) {

                            Uri uri = Uri.parse(ogLink._href);
                            // An exact text/html type opens the address with an ACTION_VIEW
                            // intent, letting the system choose the app; any other type hands the
                            // whole entry to the router.
                            if (ogLink._type.equals("text/html")) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                fragment.getActivity().startActivity(intent);
                            } else {
                                YLRouter.redirectToActivity(fragment, entry);
                            }
                        }

                    }
                }
            });
            return new MyViewHolderLink(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolderLink holder, int position) {


            YLBioJSON.Entry entry = entries.get(position);
            FragmentActivity activity = fragment.getActivity();


            View itemView = holder.itemView;

            //タグ付
            itemView.setTag(R.string.tag_entry_index, position);

            YLImageView contentImage = holder.contentImage;
            ImageView iconImage = holder.iconImage;
            TextView nameText = holder.nameText;
            TextView timeText = holder.timeText;
            TextView summaryText = holder.summaryText;


            if (entry.title != null && !entry.title.isEmpty()) {
                nameText.setText(entry.title);
                nameText.setVisibility(View.VISIBLE);
            } else {
                nameText.setVisibility(View.GONE);
            }


            // A date that fails to parse with the numeric-offset pattern hides the time instead of
            // showing the raw text; a parsed one is shown as year/month/day plus hours and
            // minutes.
            if (entry.published != null) {
                try {
                    SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                    Date publishedDate = parseFormat.parse(entry.published);
                    timeText.setText((String) DateFormat.format("yyyy/MM/dd kk:mm", publishedDate));
                    timeText.setVisibility(View.VISIBLE);
                } catch (ParseException e) {
                    timeText.setVisibility(View.GONE);
                }
            } else {
                timeText.setVisibility(View.GONE);
            }


            // A feed icon overrides the per-entry image: every row shows the same icon and hides
            // the content image, even when the entry has one.
            if (iconUriString != null && !iconUriString.equals("")) {
                iconImage.setVisibility(View.VISIBLE);
                contentImage.setVisibility(View.GONE);

                RequestOptions options = YLGlideSupport.getOptions(fragment.getContext(), iconUriString);
                // Both image kinds are drawn with a 10-pixel corner radius and no margin, on all
                // corners.
                GlideApp
                        .with(fragment)

                        .load(iconUriString)
                        .apply(options)
                        .transform(new RoundedCornersTransformation(10, 0, RoundedCornersTransformation.CornerType.ALL))
                        .into(iconImage);
            } else {
                iconImage.setVisibility(View.GONE);
                // Without an icon, the entry's content image shows only when its source is
                // non-empty.
                if (entry.content != null && entry.content._src != null && !entry.content._src.isEmpty()) {
                    contentImage.setVisibility(View.VISIBLE);


                    RequestOptions options = YLGlideSupport.getOptions(fragment.getContext(), entry.content._src);
                    GlideApp
                            .with(fragment)

                            .load(entry.content._src)
                            .apply(options)
                            .transform(new RoundedCornersTransformation(10, 0, RoundedCornersTransformation.CornerType.ALL))

                            .into(contentImage);
                } else {
                    contentImage.setVisibility(View.GONE);
                }
            }


            String summary = entry.summary;
            if (summary != null && !summary.isEmpty()) {
                // Summaries longer than 140 characters are cut to the first 140 plus an ellipsis,
                // so a 200-character summary shows as 143 characters.
                if (summary.length() > 140) {
                    String subStr = summary.substring(0, 140) + "...";
                    summaryText.setText(subStr);
                    summaryText.setVisibility(View.VISIBLE);
                } else {
                    summaryText.setText(summary);
                    summaryText.setVisibility(View.VISIBLE);
                }
            } else {
                summaryText.setVisibility(View.GONE);
            }


            // An entry with no title and no summary but with a content image is treated as
            // image-only and its time is hidden, overriding the date set above. This also holds in
            // icon mode, where that image itself is not shown.
            if (((entry.title == null || entry.title.isEmpty()) && (entry.summary == null || entry.summary.isEmpty()))
                    && (entry.content != null && entry.content._src != null && !entry.content._src.isEmpty())) {
                timeText.setVisibility(View.GONE);
            }

            // Styling runs after all visibility changes and on every bind, so recycled cells are
            // restyled too.
            YLCustomView.customListViewCell(activity, itemView);
            YLCustomView.customListViewCellText(activity, nameText);
            YLCustomView.customListViewCellAccesoryText(activity, timeText);
            YLCustomView.customListViewCellDetailText(activity, summaryText);

        }

        @Override
        public int getItemCount() {
            // Relies on setListItems having been called first, since the list is read without a
            // null check.
            return entries.size();
        }
    }

    /**
     * Looks up the cell_pr views once per created view, so binding does not search the hierarchy
     * again.
     */
    public static final class MyViewHolderLink extends RecyclerView.ViewHolder {
        View itemView;
        YLImageView contentImage;
        ImageView iconImage;
        TextView nameText;
        TextView timeText;
        TextView summaryText;

        public MyViewHolderLink(View itemView) {
            super(itemView);
            this.itemView = itemView;

            contentImage = (YLImageView) itemView.findViewById(R.id.content);
            iconImage = (ImageView) itemView.findViewById(R.id.icon);
            nameText = (TextView) itemView.findViewById(R.id.name);
            timeText = (TextView) itemView.findViewById(R.id.time);
            summaryText = (TextView) itemView.findViewById(R.id.text);
        }
    }
}
