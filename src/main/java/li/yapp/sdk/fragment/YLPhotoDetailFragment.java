/*
 * Shows a photo feed as a list whose rows each hold up to three images. reloadData runs on every
 * onResume: it requests the JSON at the tab link, reads the "style" category into gridEnabled,
 * gives the entries to the adapter and sends screen tracking. Tapping an image redirects to that
 * entry and passes the whole list as JSON, together with the image's flat index in the list.
 */
package li.yapp.sdk.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import io.reactivex.functions.Consumer;

import li.yapp.sdk.R;
import li.yapp.sdk.adapter.YLGsonFeedAdapter;
import li.yapp.sdk.model.YLAnalytics;
import li.yapp.sdk.model.YLRedirectConfig;
import li.yapp.sdk.model.gson.YLCategory;
import li.yapp.sdk.model.gson.fragmented.YLPhotoDetailJSON;
import li.yapp.sdk.rx.request.RequestObservable;
import li.yapp.sdk.support.YLGlideSupport;
import li.yapp.sdk.util.YLGsonUtil;
import li.yapp.sdk.view.YLCustomView;

public class YLPhotoDetailFragment extends YLBaseFragment
{
    private MyAdapter adapter;
    private ListView listView;
    /**
     * Passed to the Glide helper for each image. It changes only when the feed has a style
     * category, and otherwise keeps its value from an earlier load, starting at false.
     */
    boolean gridEnabled;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_photo, container, false);
        YLCustomView.customFragmentView(this, view);

        this.adapter = new MyAdapter(this);

        this.listView = (ListView) view.findViewById(R.id.list);
        this.listView.setAdapter(this.adapter);
        this.listView.setDividerHeight(0);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        reloadData();
    }

    @Override
    public void reloadData() {

        // The URL, the result type and the success and error consumers are packed into a
        // RequestObservable, which is handed to the base class through setRequestObservable.
        RequestObservable<YLPhotoDetailJSON> observable = new RequestObservable<YLPhotoDetailJSON>(
                this.tabbarLink._href,
                YLPhotoDetailJSON.class,
                new Consumer<YLPhotoDetailJSON>() {

                    @Override
                    public void accept(YLPhotoDetailJSON photoDetailJSON) throws Exception {
                        for (YLCategory category : photoDetailJSON.feed.category){
                            // Matches categories whose scheme ends in the path segment "style".
                            // For example, term "3" gives 3 & 1 = 1, which disables the grid,
                            // while "2" enables it. If several style categories appear, the last
                            // one wins, and a term that is not numeric makes parseInt throw.
                            String[] split =  category._scheme.split("\\/");
                            if (split[split.length-1].equals("style")) {
                                int style = Integer.parseInt(category._term);
                                // style の最下位ビットが立っていればグリッドを無効にする
                                gridEnabled = true;
                                if ((style & 1) > 0) {
                                    gridEnabled = false;
                                }
                            }
                        }
                        adapter.setListItems(photoDetailJSON.feed.entry);
                        adapter.notifyDataSetChanged();

                        FragmentActivity activity = getActivity();

                        if(activity != null) {
                            YLAnalytics.sendScreenTrackingForPhotoMaster(activity, photoDetailJSON.feed.title, photoDetailJSON.feed.id);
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

    private class MyAdapter extends YLGsonFeedAdapter<YLPhotoDetailJSON.Entry>
    {
        YLBaseFragment fragment;


        public MyAdapter(YLBaseFragment fragment) {

            super(fragment.getActivity());

            this.fragment = fragment;

        }

        @Override
        public int getCount() {
            // Row count is the ceiling of the item count divided by three. Seven items give 7 % 3
            // = 1, so 7/3 = 2 plus 1 gives 3 rows, and six items give exactly 2 rows.
            int count = this.listItems.size();
            if(count % 3 == 0) {
                return count/3;
            } else {
                return (int) (Math.floor(count/3) + 1);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            int padding = (int)YLPhotoDetailFragment.this.getActivity().getResources().getDimension(R.dimen.photo_collection_margin);

            ImageView photoViews[] = new ImageView[3];

            View currentView = convertView;

            // customCollectionView styles only newly inflated rows. A recycled row already had it
            // applied when it was first inflated.
            if (currentView == null) {

                currentView = inflater.inflate(R.layout.cell_photo_collection, parent, false);
                // Only the last row gets bottom padding, so the space between rows comes only from
                // each row's top padding. With 3 rows, only position 2 is padded at the bottom.
                currentView.setPadding( padding, padding, padding, (getCount() - 1 == position) ? padding : 0);

                photoViews[0] = (ImageView)currentView.findViewById(R.id.photo_0);
                photoViews[1] = (ImageView)currentView.findViewById(R.id.photo_1);
                photoViews[2] = (ImageView)currentView.findViewById(R.id.photo_2);


                YLCustomView.customCollectionView(YLPhotoDetailFragment.this.getActivity(), photoViews);

            } else {

                currentView.setPadding( padding, padding, padding, (getCount() - 1 == position) ? padding : 0);
                photoViews[0] = (ImageView)currentView.findViewById(R.id.photo_0);
                photoViews[1] = (ImageView)currentView.findViewById(R.id.photo_1);
                photoViews[2] = (ImageView)currentView.findViewById(R.id.photo_2);

            }

            // Each slot is cleared and made INVISIBLE first, so a recycled row never shows an old
            // photo. A slot with no entry stays INVISIBLE rather than GONE, which keeps the row's
            // layout space. For example, with 7 items row 2 asks for indices 6, 7 and 8.
            for (int i = 0; i < 3; i++) {

                final ImageView photoView = photoViews[i];
                photoView.setImageDrawable(null);
                photoView.setVisibility(View.INVISIBLE);

                final YLPhotoDetailJSON.Entry entry = getItem( (position * 3) + i );

                if (entry == null) {
                    continue;
                }

                photoView.setVisibility(View.VISIBLE);

                YLGlideSupport.with(activity)
                        .fitCenter(photoView, entry.content._src, entry.getContentImageSize(activity), gridEnabled );
                // row and index are copied into finals for the listener, which sends the flat
                // index row*3+index. For example, row 1, slot 2 sends "5".
                final int index = i;
                final int row = position;
                photoView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        YLRedirectConfig.from(fragment)
                                .entry(entry)
                                .putBundle("list_items", YLGsonUtil.gson().toJson(listItems))
                                .putBundle("index", Integer.toString(row * 3 + index))
                                .redirect();
                    }

                });
            }

            return currentView;
        }
    }
}
