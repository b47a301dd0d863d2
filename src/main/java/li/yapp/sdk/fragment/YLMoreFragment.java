/*
 * Shows the More tab: a list of tab entries marked as more items, then logout and preference rows
 * when the activation_code string is empty, and a debug-log row in debug builds. The adapter is
 * built once, in onActivityCreated, from the tab JSON that YLApplication retrieves, and is
 * reattached to later views. Rows with a fragment class open that fragment in the content
 * container with a back-stack entry; rows without one are told apart by their title. onResume and
 * onPause toggle the application's isMore flag, and onResume syncs the music player.
 */
package li.yapp.sdk.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import li.yapp.sdk.R;
import li.yapp.sdk.YLDebugLogsActivity;
import li.yapp.sdk.YLMainActivity;
import li.yapp.sdk.YLPreferenceActivity;
import li.yapp.sdk.YLSplashActivity;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.config.YLActivationCodeManager;
import li.yapp.sdk.model.YLAnalytics;
import li.yapp.sdk.model.YLMusicPlayer;
import li.yapp.sdk.model.YLRouteitem;
import li.yapp.sdk.model.gson.YLCategory;
import li.yapp.sdk.model.gson.YLEntry;
import li.yapp.sdk.model.gson.fragmented.YLTabbarJSON;
import li.yapp.sdk.view.YLCustomView;

public class YLMoreFragment extends YLFragment
{
    /**
     * Reset to false in each onCreateView and passed to the music player's changeMode in onResume.
     */
    public boolean isMusicFragment;
    private ListView listView;
    private MyAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more, container, false);

        YLCustomView.customFragmentView(this, view);

        isMusicFragment = false;

        listView = (ListView) view.findViewById(R.id.list);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                final YLRouteitem item = (YLRouteitem)adapter.getItem(position);
                // Only the logout, preference and debug-log rows have a null class, so this branch
                // matches them by their localized title.
                if ( item.clss == null ) {
                    if(item.title.equals(getString(R.string.logout)))
                    {
                        Activity activity = YLMoreFragment.this.getActivity();
                        // The stored activation code is cleared first, then the splash screen
                        // starts and this activity finishes, so going back does not return to it.
                        YLActivationCodeManager.getInstance(activity).clear();
                        Intent i = new Intent(activity, YLSplashActivity.class);
                        startActivity(i);
                        activity.finish();
                    }
                    else if( item.title.equals(getString(R.string.preference) ))
                    {
                        Activity activity = YLMoreFragment.this.getActivity();

                        Intent i = new Intent(activity, YLPreferenceActivity.class);
                        startActivityForResult(i, 1);
                    }
                    else if( item.title.equals(getString(R.string.debug_log) ))
                    {
                        Activity activity = YLMoreFragment.this.getActivity();

                        Intent i = new Intent(activity, YLDebugLogsActivity.class);
                        startActivity(i);
                    }
                }
                else {
                    // get fragment.
                    YLFragment fragment = (YLFragment)item.getFragment( new Bundle() );
                    // getFragment can return null, in which case the click does nothing.
                    if (fragment != null) {
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        // Replacing the content container and adding to the back stack means the
                        // back button returns to the previous content.
                        ft.replace(R.id.content, fragment);
                        ft.setTransition(0);
                        ft.addToBackStack(null);
                        ft.commit();
                    }
                }
            }
        } );

        return view;

    }

    @Override
    public void onResume() {

        super.onResume();

        YLApplication ylapp = (YLApplication)getActivity().getApplication();
        // isMore stays true only while this fragment is resumed, because onPause resets it.
        ylapp.isMore = true;

        if (ylapp.hasMusic) {
            YLMusicPlayer mp = ylapp.getMusicPlayer();
            mp.changeMode(isMusicFragment);
            // This cast requires the fragment to be hosted by YLMainActivity whenever the app has
            // music.
            YLMainActivity mainActivity = (YLMainActivity)getActivity();
            mp.setCurrentSoundBall( mainActivity.soundBall, mainActivity );
        }
        String title = getNavigationTitle();
        // getActivity() returns null once the fragment is detached, so tracking is skipped then.
        if (getActivity() != null) {
            YLAnalytics.sendScreenTrackingForMore(getActivity(), title);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ((YLApplication)getActivity().getApplication()).isMore = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When the view is recreated on the same fragment instance, the existing adapter is
        // reattached without fetching the tab JSON again.
        if( adapter == null ) {
            Activity activity = getActivity();
            final YLApplication ylapp = (YLApplication) activity.getApplication();
            adapter = new MyAdapter(activity);

            ylapp.getAndSetupTabbarJSON(new YLApplication.OnRetrieveTabbarJSONListener() {
                @Override
                public void onRetrieve(YLTabbarJSON json) {
                    for(YLEntry e: json.feed.entry) {
                        Boolean isMoreItem = false;
                        // category属性を持っているかチェック
                        for(YLCategory c : e.category ){
                            // An entry counts as a more item when one of its categories has a
                            // scheme ending in "tabbar?more" and the term "1"; any other category
                            // leaves it out.
                            if( c._scheme.endsWith("tabbar?more") && c._term.equals("1") ) {
                                isMoreItem = true;
                                break;
                            }
                        }
                        if( isMoreItem ) {
                            String icon_url = e.content._src;
                            // A non-empty icon source is resolved through getIconPath; an empty
                            // one stays empty, so getView hides the icon.
                            if( !icon_url.equals("") ) {
                                icon_url = ylapp.getIconPath(icon_url);
                            }
                            YLRouteitem item = new YLRouteitem();
                            item.title     = e.title;
                            item.icon      = 0;
                            item.icon_url  = icon_url;
                            // Setting a class sends a click on this row to the fragment branch
                            // instead of the title-matching branch.
                            item.clss = YLRootFragment.class;
                            item.entry         = e;

                            adapter.addItem(item);
                        }

                    }

                    String beginWord = getActivity().getString(R.string.activation_code);
                    // The logout and preference rows are added only when the activation_code
                    // string resource is empty.
                    if (beginWord.equals("")) {
                        YLRouteitem item = new YLRouteitem();
                        item.title = getString(R.string.logout);
                        item.icon = 0;
                        item.clss = null;
                        item.entry = null;
                        adapter.addItem(item);

                        // preference
                        YLRouteitem item2 = new YLRouteitem();
                        item2.title = getString(R.string.preference);
                        item2.icon = 0;
                        item2.clss = null;
                        item2.entry = null;
                        adapter.addItem(item2);
                    }

                    // debug log
                    boolean debugMode = getResources().getBoolean(R.bool.debug);
                    if (debugMode) {
                        YLRouteitem item3 = new YLRouteitem();
                        item3.title = getString(R.string.debug_log);
                        item3.icon = 0;
                        item3.clss = null;
                        item3.entry = null;
                        adapter.addItem(item3);
                    }

                    adapter.notifyDataSetChanged();
                    // The adapter is attached only after every row has been added, so the list
                    // appears once the JSON has been processed.
                    listView.setAdapter(adapter);
                }
            });
        }
        else {
            listView.setAdapter(adapter);
        }
    }

    /**
     * Plain list adapter over route items, filled through addItem and shown with the cell_more
     * layout.
     */
    private class MyAdapter extends BaseAdapter
    {
        private LayoutInflater inflater;
        private ArrayList<YLRouteitem> items;

        public MyAdapter(Context context)
        {
            inflater = (LayoutInflater)context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);

            items = new ArrayList<>();
        }

        public final void addItem(YLRouteitem item)
        {
            items.add(item);
        }

        @Override
        public Object getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The row id is just its position, since route items carry no id of their own.
            return position;
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final Activity activity = getActivity();

            YLRouteitem item = (YLRouteitem)getItem(position);

            if(convertView == null) {
                convertView = inflater.inflate(R.layout.cell_more, parent, false);
            }

            ImageView imageView = (ImageView) convertView.findViewById(R.id.icon);
            TextView titleView = (TextView)convertView.findViewById(R.id.title);

            // The icon shows when there is a resource id or a non-empty URL; otherwise it is
            // hidden and cleared, so a recycled row does not keep an old image.
            if(item.icon != 0 || ( item.icon_url != null && !item.icon_url.equals("") ))
            {
                imageView.setVisibility(View.VISIBLE);
                YLCustomView.customListIconColor( activity, imageView, item );
            }
            else {
                imageView.setVisibility(View.GONE);
                imageView.setImageDrawable(null);
            }

            titleView.setText(item.title);

            // Cell and text styling is applied on every bind, because recycled views may come from
            // any earlier row.
            YLCustomView.customListViewCell(activity, convertView);
            YLCustomView.customListViewCellText(activity, titleView);

            return convertView;
        }
    }

}
