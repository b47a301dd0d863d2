/*
 * Adapts shop search results for a list view as an optional block of the nearest shops followed by
 * category sections, each a header row and then its shops. setListItems rebuilds the shared state
 * (nearItems, sections, sectionedItemCount), and getCount, getItem and getView all map a flat row
 * position onto that same layout. Rows get a favorite icon, drawn through YLFavorite, only after
 * setIconUrl has supplied a non-empty URL.
 */
package li.yapp.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import li.yapp.sdk.R;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.database.YLFavorite;
import li.yapp.sdk.fragment.YLBaseFragment;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLShopJSON;
import li.yapp.sdk.model.gson.fragmented.YLShopJSON.Entry;
import li.yapp.sdk.rx.request.RequestCacheObservable;

public class YLShopSearchAdapter extends BaseAdapter {
    private static String defaultSectionName = "";

    private Activity activity;
    private RequestCacheObservable requestCacheObservable;
    private LayoutInflater inflater;
    private String iconUrl = null;

    private List<Entry> nearItems;
    private LinkedHashMap<String, List<Entry>> sections;
    private int sectionedItemCount = 0;

    /**
     * The fragment must already return an activity here, since the inflater and resources come
     * from it; the closing setListItems call makes nearItems non-null before getCount can run.
     */
    public YLShopSearchAdapter(YLBaseFragment fragment) {
        activity = fragment.getActivity();
        requestCacheObservable = fragment.getRequestCacheObservable();
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        sections = new LinkedHashMap<>();

        setListItems(new ArrayList<Entry>());
    }

    public void setIconUrl(String url){
        iconUrl = url;
    }

    /**
     * Keeps, in source order, only the entries that YLFavorite reports as stored favorites.
     */
    public static List<Entry> filterWIthFavorite(final Context context, final List<Entry> source) {
        final ArrayList<Entry> results = new ArrayList<>();
        for ( final Entry e : source ) {
            final YLFavorite favorite = YLFavorite.getInstance(context, e);
            if ( favorite.has() ) {
                results.add(e);
            }
        }
        return results;
    }

    /**
     * Splits entries into the near block and category sections; currentLl may be null, in which
     * case no distances are computed and the near block stays empty.
     */
    public void setListItems(List<Entry> entries, Location currentLl) {
        this.sectionedItemCount = 0;
        this.sections = new LinkedHashMap<>();

        ArrayList<Entry> nearItems = new ArrayList<>();
        LinkedHashMap<String, List<Entry>> items = new LinkedHashMap<>();

        // Pre-seeding the map with the prefs_sort keys fixes their section order, because a
        // LinkedHashMap keeps first insertion order and later puts of the same key do not move it.
        String[] keys = activity.getString(R.string.prefs_sort).split(",");
        for (String key : keys) {
            List<Entry> list = new ArrayList<>();
            items.put(key, list);
        }

        // distances holds the smallest distances seen so far in ascending order, and only its
        // first shopCount slots are tested, so shopCount has to lie between 1 and 5.
        int shopCount = activity.getResources().getInteger(R.integer.max_shop_search_near_item_size);
        float[] distances = new float[]{Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};

        for (Entry entry : entries) {

            if (currentLl != null) {
                for (YLLink link : entry.link) {
                    Uri uri = Uri.parse(link._href);
                    String scheme = uri.getScheme();
                    if (scheme != null && scheme.equals("geo")) {
                        // ?より前の座標部分だけ取り出す
                        String s = uri.toString().split(":")[1].split("\\?")[0];
                        String[] positions = s.split(",");
                        if (positions.length != 2 || positions[0].trim().equals("") || positions[1].trim().equals("")) {
                            break;
                        }
                        LatLng ll = new LatLng(Float.parseFloat(positions[0]), Float.parseFloat(positions[1]));
                        float[] results = new float[3];
                        Location.distanceBetween(currentLl.getLatitude(), currentLl.getLongitude(), ll.latitude, ll.longitude, results);
                        float distance = results[0];
                        // An entry joins nearItems only if it beats the current largest kept slot,
                        // so nearItems can still hold more than shopCount entries. With shopCount
                        // 3 and distances 500, 200, 800, 100 in that order, all four are added,
                        // and the kept slots end as 100, 200, 500.
                        if (distances[shopCount - 1] > distance) {
                            distances[shopCount - 1] = distance;
                            Arrays.sort(distances);
                            entry.distance = distance;
                            nearItems.add(entry);

                        }
                    }
                }
            }
            // Only the first category names the section; entries with no category or a null label
            // go to the section named defaultSectionName. Every entry is counted here, including
            // those already in the near block, so a near shop also appears in its section.
            String categoryLabel = null;
            if (entry.category.size() > 0) {
                categoryLabel = entry.category.get(0)._label;
            }
            if (categoryLabel == null) {
                categoryLabel = defaultSectionName;
            }
            if (!items.containsKey(categoryLabel)) {
                items.put(categoryLabel, new ArrayList<Entry>());
            }
            List<Entry> list = items.get(categoryLabel);

            sectionedItemCount++;
            list.add(entry);
            items.put(categoryLabel, list);
        }

        // 距離でソートする
        Collections.sort(nearItems, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                Entry s1 = (Entry)o1;
                Entry s2 = (Entry)o2;
                return Double.compare(s1.distance, s2.distance);
            }
        });
        // After the sort, trimming to shopCount keeps only the closest; in the example above that
        // leaves 100, 200 and 500.
        this.nearItems = new ArrayList<>();
        for (int i = 0, max = Math.min(nearItems.size(), shopCount);i < max;i ++) {
            Entry e = nearItems.get(i);
            if (e == null) {
                continue;
            }
            this.nearItems.add(e);
        }
        // Removing and re-inserting moves the default section to the end of the insertion order.
        if (items.containsKey(defaultSectionName)) {
            List<Entry> list = items.remove(defaultSectionName);
            items.put(defaultSectionName, list);
        }

        // Seeded categories that received no entries are dropped, so no empty header is shown.
        for (Map.Entry<String, List<Entry>> item : items.entrySet()) {
            List<Entry> list = item.getValue();
            if (list.size() == 0) {
                continue;
            }
            sections.put(item.getKey(), list);
        }
    }

    public void setListItems(List<Entry> entries) {
        setListItems(entries, null);
    }

    /**
     * Header rows return null. With 2 near shops, section A holding 3 shops and section B holding
     * 1, position 2 is A's header (null), 3 to 5 are A's shops, 6 is B's header and 7 is B's shop.
     */
    public Entry getItem(int position) {
        if (this.nearItems.size() > position) {
            return this.nearItems.get(position);
        }
        position -= nearItems.size();

        int count = 0;

        for (Map.Entry<String, List<Entry>> sectionEntry : sections.entrySet()) {
            List<Entry> groupItems = sectionEntry.getValue();
            if (count == position) {
                return null;
            }
            count++;

            for (Entry item : groupItems) {
                if (count == position) {
                    return item;
                }
                count++;
            }
        }

        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * One row per near shop, one per sectioned entry and one header per non-empty section; 2 + 4 +
     * 2 = 8 in the getItem example.
     */
    public int getCount() {
        return nearItems.size() + sectionedItemCount + sections.size();
    }

    /**
     * Hides the whole favorite container when no icon URL is set; otherwise the icon mirrors the
     * stored favorite state and is visible only for favorites.
     */
    private void updateFavoriteIcon(final View view, final Entry entry) {
        final YLCustomImageView favoriteIcon = (YLCustomImageView)view.findViewById(R.id.favorite_icon);
        if ( iconUrl == null || iconUrl.equals("")) {
            view.findViewById(R.id.favoriteContainer).setVisibility(View.GONE);
            return;
        }
        view.findViewById(R.id.favoriteContainer).setVisibility(View.VISIBLE);

        final String accessoryColor = ((YLApplication)activity.getApplication()).getConfig("tableviewcell-accessorytext-color");
        // The same configured accessory color is passed for both color arguments.
        favoriteIcon.load(iconUrl, Color.parseColor(accessoryColor), Color.parseColor(accessoryColor), null);

        final YLFavorite favorite = YLFavorite.getInstance(activity, entry);
        final boolean current = favorite.has();
        favoriteIcon.select(current);
        if ( current ) {
            favoriteIcon.setVisibility(View.VISIBLE);
        } else {
            favoriteIcon.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Walks positions exactly as getItem does and inflates a fresh cell for each row, without
     * reusing convertView.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        if (this.nearItems.size() > position) {
            // 近くの店舗
            YLShopJSON.Entry shopItem = this.nearItems.get(position);
            convertView = this.inflater.inflate(R.layout.cell_near_shop, parent, false);
            TextView titleView = (TextView)convertView.findViewById(R.id.title);
            TextView textView = (TextView)convertView.findViewById(R.id.text);
            TextView distanceTextView = (TextView)convertView.findViewById(R.id.distanceText);
            titleView.setText(shopItem.title);
            textView.setText(shopItem.summary);

            // A zero distance, as on entries that never got one, shows no distance text.
            if (shopItem.distance > 0f) {
                double distance = ((double)shopItem.distance) / 1000;
                TypedValue value = new TypedValue();
                activity.getResources().getValue(R.dimen.max_display_distance, value, true);

                // distance is in kilometres, while max_display_distance is read as a plain float
                // and compared in the same unit. Under 1 km the raw metres are shown, e.g. 350
                // becomes "350.0 m"; 2500 becomes "2.5 km".
                if (distance < value.getFloat()) {
                    if (distance < 1) {
                        distanceTextView.setText(String.format("%.1f m", (double)shopItem.distance));
                    } else {
                        distanceTextView.setText(String.format("%.1f km", distance));
                    }
                }
            }

            YLCustomView.customListViewCell(activity, convertView);
            YLCustomView.customListViewCellText(activity, titleView);
            YLCustomView.customListViewCellDetailText(activity, textView);
            YLCustomView.customListViewCellAccesoryText(activity, distanceTextView);
            updateFavoriteIcon(convertView, shopItem);
            return convertView;
        }
        position -= nearItems.size();

        int count = 0;

        for (Map.Entry<String, List<Entry>> sectionEntry : sections.entrySet()) {
            String sectionName = sectionEntry.getKey();
            List<Entry> groupItems = sectionEntry.getValue();

            if (count == position) {
                convertView = this.inflater.inflate(R.layout.cell_section, parent, false);
                TextView titleTextView = (TextView)convertView.findViewById(R.id.title);
                titleTextView.setText(sectionName);
                YLCustomView.customListViewCellDetailText(activity, titleTextView);
                YLCustomView.customListViewSection(activity, convertView);
                return convertView;
            }
            count++;

            for (Entry entry : groupItems) {
                if (count == position) {

                    convertView = this.inflater.inflate(R.layout.cell_shop, parent, false);
                    TextView titleTextView = (TextView)convertView.findViewById(R.id.title);
                    TextView textView = (TextView)convertView.findViewById(R.id.text);
                    titleTextView.setText(entry.title);
                    textView.setText(entry.summary);

                    YLCustomView.customListViewCell(activity, convertView);
                    YLCustomView.customListViewCellText(activity, titleTextView);
                    YLCustomView.customListViewCellDetailText(activity, textView);
                    updateFavoriteIcon(convertView, entry);
                    return convertView;
                }
                count++;
            }
        }

        // Reached only when the position is past the last row; the caller's convertView is
        // returned unchanged.
        return convertView;
    }
}
