/*
 * A ViewPager pages through entries, a list of YLPhotoDetailJSON.Entry parsed from the intent with
 * YLGsonUtil's Gson. Each page is an ImageView that PhotoAdapter creates on demand and fills from
 * the entry's content._src through GlideApp with fitCenter, and that is removed again when the
 * pager destroys it. Selecting a page runs showPhoto, which sets the title and sends a
 * screen-tracking event for that entry. The toolbar button builds a share dialog for the current
 * entry, and taps on its items also send an analytics event. The pager's current item is the index
 * into entries used by all these paths.
 */
package li.yapp.sdk;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import li.yapp.sdk.model.YLAnalytics;
import li.yapp.sdk.model.YLShareItem;
import li.yapp.sdk.model.gson.fragmented.YLPhotoDetailJSON;
import li.yapp.sdk.module.GlideApp;
import li.yapp.sdk.util.YLGsonUtil;
import li.yapp.sdk.view.YLShareMenuAdapter;

/**
 * The photo viewer that a photo of an album opens: one photo a page, starting at the tapped one.
 * "list_items" holds the album's photos as JSON and "index" the tapped one's position; without
 * them the tapped entry is shown alone. The toolbar button opens the share menu for the photo
 * shown.
 */
public class YLPhotoViewerActivity extends YLActivity {

    ViewPager viewPager;
    TextView titleView;
    List<YLPhotoDetailJSON.Entry> entries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_viewer);

        Bundle extras = getIntent().getExtras();
        // getExtras is read without a null check, so the activity must be started with extras.
        String listItems = extras.getString("list_items");
        if (listItems != null) {
            // The TypeToken subclass carries the generic List type to Gson, which a plain class
            // literal cannot do.
            entries = YLGsonUtil.gson().fromJson(listItems, new TypeToken<List<YLPhotoDetailJSON.Entry>>(){}.getType());
        } else {
            entries.add(YLGsonUtil.gson().fromJson(extras.getString("entry"), YLPhotoDetailJSON.Entry.class));
        }
        int index = 0;
        try {
            // The index extra is read as a String; a non-numeric value is logged and the first
            // photo is shown.
            index = Integer.parseInt(extras.getString("index", "0"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        titleView = (TextView) findViewById(R.id.title);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(new PhotoAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPhoto(position);
            }
        });
        // false skips the scroll animation; showPhoto is also called directly because the listener
        // does not fire when the current item stays the same, for example when index is 0.
        viewPager.setCurrentItem(index, false);
        showPhoto(viewPager.getCurrentItem());

        findViewById(R.id.toolbar_action_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showShareMenu(entries.get(viewPager.getCurrentItem()));
            }
        });
    }

    private void showPhoto(int position) {
        YLPhotoDetailJSON.Entry entry = entries.get(position);
        titleView.setText(entry.title);
        YLAnalytics.sendScreenTrackingForPhotoDetail(this, entry.title, entry.id);
    }

    private void showShareMenu(YLPhotoDetailJSON.Entry entry) {
        ListView listView = new ListView(this);
        // The share target is the photo's content source and type; the item's title and the click
        // label go to the toolbar analytics event.
        listView.setOnItemClickListener(YLShareItem.defaultOnItemClickListener(this, entry.title, null,
                entry.content._src, entry.content._type, new YLShareItem.OnShareItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id, String title, String clickLabel) {
                        YLAnalytics.sendEventForPhotoDetailToolbar(YLPhotoViewerActivity.this, title, clickLabel);
                    }
                }));
        YLShareMenuAdapter adapter = new YLShareMenuAdapter(this);
        adapter.setListItems(YLShareItem.defaultListItems(this));
        listView.setAdapter(adapter);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.share_menu_title))
                .setView(listView)
                .show();
    }

    private class PhotoAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is the ImageView that instantiateItem returns, so identity
            // comparison is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(YLPhotoViewerActivity.this);
            // Glide ties the load to this activity's lifecycle.
            GlideApp.with(YLPhotoViewerActivity.this).load(entries.get(position).content._src)
                    .apply(new RequestOptions().fitCenter()).into(imageView);
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
