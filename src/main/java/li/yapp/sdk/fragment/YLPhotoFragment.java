/*
 * Lists photo albums as rows with a thumbnail and a title, from a feed fetched at the tab link on
 * every onResume. When the feed has exactly one album, the list is skipped and the code redirects
 * straight to that album with skipBackstack. Otherwise the adapter shows every entry, and tapping
 * a row redirects to that album with the full list as JSON. Screen tracking is sent after either
 * path unless the "SCROLL_MENU" argument is true.
 */
package li.yapp.sdk.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.RequestOptions;

import io.reactivex.functions.Consumer;

import java.util.List;

import li.yapp.sdk.R;
import li.yapp.sdk.adapter.YLGsonFeedAdapter;
import li.yapp.sdk.model.YLAnalytics;
import li.yapp.sdk.model.YLRedirectConfig;
import li.yapp.sdk.model.gson.fragmented.YLPhotoJSON;
import li.yapp.sdk.module.GlideApp;
import li.yapp.sdk.rx.request.RequestObservable;
import li.yapp.sdk.util.YLGsonUtil;
import li.yapp.sdk.view.YLCustomView;

public class YLPhotoFragment extends YLBaseFragment
{
    private MyAdapter adapter;
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_photo, container, false);
        YLCustomView.customFragmentView(this, view);

        this.adapter = new MyAdapter(getActivity());

        this.listView = (ListView) view.findViewById(R.id.list);
        this.listView.setAdapter(this.adapter);
        this.listView.setDividerHeight(0);

        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // The ListView has no header rows here, so the tapped position is the same as the
                // adapter's list index.
                YLPhotoJSON.Entry selectedAlbumEntry = adapter.getItem(i);
                List listItems = adapter.getListItems();

                YLRedirectConfig.from(YLPhotoFragment.this)
                        .entry(selectedAlbumEntry)
                        .putBundle("list_items", YLGsonUtil.gson().toJson(listItems))
                        .redirect();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        reloadData();
    }

    @Override
    public void reloadData() {

        RequestObservable<YLPhotoJSON> observable = new RequestObservable<YLPhotoJSON>(
                this.tabbarLink._href,
                YLPhotoJSON.class,
                new Consumer<YLPhotoJSON>() {

                    @Override
                    public void accept(YLPhotoJSON photoJSON) {

                        // 写真マスターが一冊の場合は初めのアルバムへ遷移する
                        if (photoJSON.feed.entry.size() == 1) {

                            // The progress dialog is hidden by hand before the redirect, because
                            // the list is never filled on this path.
                            hideProgressDialog();

                            YLPhotoJSON.Entry entry = photoJSON.feed.entry.get(0);

                            YLRedirectConfig.from(YLPhotoFragment.this)
                                    .entry(entry)
                                    .skipBackstack()
                                    .build()
                                    .redirect();

                        } else {

                            adapter.setListItems(photoJSON.feed.entry);
                            adapter.notifyDataSetChanged();
                        }

                        // getArguments() must be non-null here. The flag defaults to false, so
                        // tracking is sent when it is missing.
                        boolean isScrollerTab = getArguments().getBoolean("SCROLL_MENU", false);

                        if(!isScrollerTab) {

                            FragmentActivity activity = getActivity();

                            if(activity != null) {
                                YLAnalytics.sendScreenTrackingForPhotoAlbum(activity, photoJSON.feed.title, photoJSON.feed.id);
                            }

                        }
                    }
                },
                new Consumer<Throwable>() {

                    @Override
                    public void accept(Throwable throwable) {
                        throwable.printStackTrace();

                        Toast.makeText(getActivity(), R.string.no_data_found, Toast.LENGTH_LONG).show();
                    }
                }
        );

        this.setRequestObservable(observable);
    }

    private class MyAdapter extends YLGsonFeedAdapter<YLPhotoJSON.Entry>
    {
        public MyAdapter(Activity activity) {
            super(activity);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row is reused as it is, but its icon and text are looked up and refilled
            // on every call, so no old content remains.
            View currentView = convertView;

            if (currentView == null) {
                currentView = inflater.inflate(R.layout.cell_photo_list, parent, false);
            }
            ImageView icon = (ImageView) currentView.findViewById(R.id.icon);
            TextView text = (TextView) currentView.findViewById(R.id.text);

            // Fill the view
            YLPhotoJSON.Entry item = getItem(position);

            // Glide loads the album's content image into the icon, scaled with fitCenter so the
            // whole image fits inside the view.
            GlideApp.with(activity).load(item.content._src).apply(
                    new RequestOptions().fitCenter()
            ).into(icon);

            text.setText(item.title);

            // カスタムスタイルの適用
            YLCustomView.customListViewCell(activity, currentView);

            YLCustomView.customListViewCellText(activity, text);

            return currentView;
        }
    }
}
