package li.yapp.sdk.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.RequestOptions;

import li.yapp.sdk.R;
import li.yapp.sdk.YLWebActivity;
import li.yapp.sdk.adapter.YLGsonFeedAdapter;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.model.YLAnalytics;
import li.yapp.sdk.model.gson.fragmented.YLLegalJSON;
import li.yapp.sdk.model.gson.fragmented.YLTabbarJSON;
import li.yapp.sdk.module.GlideApp;
import li.yapp.sdk.rx.request.RequestObservable;
import li.yapp.sdk.view.YLCustomView;

public class YLLegalFragment extends YLBaseFragment {

    private ListView listView;
    private MyAdapter adapter;

    private TextView copyrightView;
    private ImageButton badgeButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_legal, container, false);

        // The adapter starts empty and is filled only when reloadData's response arrives.
        adapter = new MyAdapter(getActivity());

        listView = (ListView) rootView.findViewById(R.id.list);
        listView.setAdapter(adapter);

        copyrightView = (TextView) rootView.findViewById(R.id.app_copyright);
        badgeButton = (ImageButton) rootView.findViewById(R.id.yappli_badge);
        // The badge always opens a fixed external address in a viewer activity, whatever logo the
        // feed supplied.
        badgeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://sdk-vendor.example/"));
                startActivity(intent);
            }
        });

        YLCustomView.customListViewCellDetailText( getActivity(), copyrightView );

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The last position is the license row that MyAdapter appends; for example, with 3
                // entries getCount is 4, so position 3 opens the license screen.
                if (position == adapter.getCount() - 1) {
                    Intent i = new Intent(rootView.getContext(), YLWebActivity.class);
                    i.putExtra("type", 1);
                    startActivity(i);
                } else {
                    YLLegalJSON.Entry entry = adapter.getItem(position);
                    YLRouter.redirectToActivity(YLLegalFragment.this, entry);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The request is started here rather than in onCreateView, after the hosting activity has
        // been created.
        reloadData();
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public void reloadData() {
        // tabbarLink comes from the base class and must be set before reloadData runs.
        setRequestObservable(new RequestObservable<>(
                tabbarLink._href,
                YLLegalJSON.class,
                (res) -> {
                    adapter.setListItems(res.feed.entry);
                    adapter.notifyDataSetChanged();
                    copyrightView.setText(res.feed.rights);

                    String badgeSrc = res.feed.logo;
                    // With a null or empty logo, the badge keeps the visibility it has in the
                    // layout.
                    if (badgeSrc!=null && !badgeSrc.isEmpty()) {
                        GlideApp.with(YLLegalFragment.this).load(badgeSrc).apply(new RequestOptions().fitCenter()).into(badgeButton);
                        badgeButton.setVisibility(View.VISIBLE);
                        new StringBuilder().append("badge.drawable = ").append(badgeButton.getDrawable());
                    }

                    YLTabbarJSON.Entry tabbarEntry = getTabbarEntry();
                    // getActivity() returns null once the fragment is detached, so analytics is
                    // skipped if the response arrives after that.
                    if (tabbarEntry != null) {
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            YLAnalytics.sendScreenTrackingForLegalMaster(activity, tabbarEntry.title, res.feed.id);
                        }
                    }
                },
                (exception) -> {
                    exception.printStackTrace();
                    Toast.makeText(getActivity(), R.string.no_data_found, Toast.LENGTH_LONG).show();
                }
        ));
    }

    /**
     * Feed adapter that reports one more row than the base count, so the license row can follow
     * the entries.
     */
    private class MyAdapter extends YLGsonFeedAdapter<YLLegalJSON.Entry> {
        public MyAdapter(Activity context) {
            super(context);
        }

        @Override
        public int getCount() {
            return super.getCount() + 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.cell_legal, parent, false);
            }

            TextView titleText = (TextView)convertView.findViewById(R.id.title);
            // The position equal to listItems.size() is the appended license row; for example,
            // with 3 entries position 3 shows the license label and positions 0 to 2 show entry
            // titles.
            if(position == listItems.size()) {
                titleText.setText(R.string.license);
            } else {
                YLLegalJSON.Entry e = getItem(position);
                titleText.setText(e.title);
            }

            return convertView;
        }
    }
}
