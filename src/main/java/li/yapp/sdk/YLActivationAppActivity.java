/*
 * Shows the apps from the app JSON handed over by the login screen and lets the user activate one
 * by tapping it. onCreate fills the list from the intent extra. onResume fetches the app list from
 * the API and shows it below a separator row as pending items, with a loading row until the
 * request ends. Tapping an app sends its id as the activation code; on success the activity
 * returns RESULT_OK and finishes, and the login screen then finishes in turn.
 */
package li.yapp.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

import li.yapp.sdk.adapter.YLGsonFeedAdapter;
import li.yapp.sdk.model.YLActivationCenter;
import li.yapp.sdk.model.gson.fragmented.YLAppJSON;
import li.yapp.sdk.model.gson.fragmented.YLTabbarJSON;
import li.yapp.sdk.rx.request.RequestObservable;
import li.yapp.sdk.util.YLAPIUtil;
import li.yapp.sdk.util.YLGsonUtil;

public class YLActivationAppActivity extends YLActivity {
    MyAdapter adapter;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation_app);
        // The extra must be present; it is the JSON string written by the login screen.
        String appJsonString = getIntent().getExtras().getString("appJSON");
        YLAppJSON appJSON = YLGsonUtil.gson().fromJson(appJsonString, YLAppJSON.class);
        adapter = new MyAdapter(this);
        adapter.setListItems(appJSON.feed.entry);
        listView = (ListView) this.findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns null for the separator and loading rows, so taps on them do
                // nothing.
                YLAppJSON.Entry entry = adapter.getItem(position);
                if (entry != null) {
                    final YLActivationCenter center = YLActivationCenter.defaultCenter(YLActivationAppActivity.this);
                    // The entry id serves as the activation code.
                    center.activateWithActivationCodeObservable(entry.id).subscribe(new Consumer() {
                        public void accept(Object obj) {
                            YLTabbarJSON tabbarJSON = (YLTabbarJSON) obj;
                            activationCenterDidFinishActivating(tabbarJSON);
                        }
                    }, new Consumer() {
                        public void accept(Object obj) {
                            Throwable error = (Throwable) obj;
                            error.printStackTrace();
                            Toast.makeText(YLActivationAppActivity.this, R.string.no_data_found, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }

        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        String url = YLAPIUtil.getAbsoluteUrl(getApplicationContext(), "api/app");
        RequestObservable<YLAppJSON> observable = new RequestObservable<>(
                url, YLAppJSON.class, new Consumer() {
            @Override
            public void accept(Object obj) {
                YLAppJSON appJSON = (YLAppJSON) obj;
                // Fetched entries go into the pending section rather than replacing the list from
                // the intent, so both sections can show at once.
                adapter.setPendingItems(appJSON.feed.entry);
                adapter.notifyDataSetChanged();
            }
        }, new Consumer() {
            @Override
            public void accept(Object obj) {
                Throwable error = (Throwable) obj;
                // On failure the pending section is emptied and setPendingItems turns off the
                // loading row, so the progress row does not stay.
                adapter.setPendingItems(new ArrayList<YLAppJSON.Entry>());
                adapter.notifyDataSetChanged();
                error.printStackTrace();
                Toast.makeText(YLActivationAppActivity.this, R.string.no_data_found, Toast.LENGTH_LONG).show();
            }
        }
        );
        // This runs on every resume, so the pending section is refreshed each time the screen
        // comes back.
        observable.request(this, getRequestCacheObservable());
    }

    public void activationCenterDidFinishActivating(YLTabbarJSON tabbarJSON) {
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    /**
     * Rows run in this order: the list items, one separator row, the pending items, and a loading
     * row while the progress view is enabled. Whether loading is shown lives in the progress
     * view's enabled flag, which setPendingItems turns off.
     */
    class MyAdapter extends YLGsonFeedAdapter<YLAppJSON.Entry> {
        private List<YLAppJSON.Entry> pendingItems;
        private View loadingView;
        private View spanView;
        private ProgressBar loadingProgress;
        /**
         * Counts the single separator row between the two sections.
         */
        private int headerCount = 1;

        public MyAdapter(Activity _context) {
            super(_context);

            inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            pendingItems = new ArrayList<YLAppJSON.Entry>();
            loadingView = inflater.inflate(R.layout.cell_activation_loading, null, false);
            loadingProgress = (ProgressBar) loadingView.findViewById(R.id.progress_view);
            // Enabled means the request is still running; getCount and isLoadingPosition read this
            // flag.
            loadingProgress.setEnabled(true);
            spanView = inflater.inflate(R.layout.cell_activation_span, null, false);
        }

        public final void setPendingItems(List<YLAppJSON.Entry> entries) {
            loadingProgress.setEnabled(false);
            pendingItems = entries;
        }

        /**
         * With 3 list items and 2 pending items, positions 0 to 2 are list items, 3 is the
         * separator and 4 and 5 map to pending items 0 and 1. While loading, every position from 4
         * on counts as the loading row instead.
         */
        public final YLAppJSON.Entry getItem(int position) {
            int listItemCount = listItems.size();
            if (0 <= position && position < listItems.size()) {
                return listItems.get(position);
            } else if (position == listItems.size()) {
                return null;
            } else if (isLoadingPosition(position)) {
                return null;
            } else {
                int listSize = listItems.size();
                int pendingSize = pendingItems.size();
                if (listSize + 1 <= position && position < listSize + 1 + pendingSize) {
                    return pendingItems.get(position - (listItemCount + 1));
                } else {
                    return null;
                }
            }
        }

        private boolean isLoadingPosition(int position) {
            // While loading is on this is true for every position past the separator; pending is
            // still empty then, so that is just the last row.
            return loadingProgress.isEnabled() && listItems.size() + headerCount <= position;
        }

        @Override
        public int getCount() {
            // For example, 3 list items, nothing pending and still loading give 3 + 0 + 1 + 1 = 5
            // rows; after 2 pending items arrive it becomes 3 + 2 + 1 = 6.
            return listItems.size() + pendingItems.size() + headerCount + (loadingProgress.isEnabled() ? 1 : 0);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final YLAppJSON.Entry item = getItem(position);
            if (isEnabled(position)) {
                // The separator and loading rows are single shared views, so they are never reused
                // as app cells; a fresh cell is inflated instead.
                if (convertView == null || convertView == loadingView || convertView == spanView) {
                    convertView = inflater.inflate(R.layout.cell_activation_app, parent, false);
                }

                ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
                TextView name = (TextView) convertView.findViewById(R.id.name);

                name.setText(item.title);
                Bitmap bm = item.getBitmapContent();
                if (bm != null) {
                    icon.setImageBitmap(bm);
                } else {
                    // Clearing the image keeps a recycled cell from showing the previous app's
                    // icon.
                    icon.setImageDrawable(null);
                }

                return convertView;
            } else if (isLoadingPosition(position)) {
                return loadingView;
            } else {
                return spanView;
            }
        }

        /**
         * Separator and loading rows give null from getItem, so they are not clickable.
         */
        public boolean isEnabled(int position) {
            return getItem(position) != null;
        }
    }
}
