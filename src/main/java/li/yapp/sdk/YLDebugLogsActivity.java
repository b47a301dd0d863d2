/*
 * Hosts two fragments on the debug log screen. RequestCacheManagerFragment binds a Switch to the
 * boolean default shared preference debug_skip_real_request, which skipRealRequest reads for other
 * code to consult. RequestCacheFragment gets its RequestCacheObservable by injection from the
 * application's component and lists the URLs held by that client's OkHttp cache.
 */
package li.yapp.sdk;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.rx.request.RequestCacheObservable;

import okhttp3.Cache;

/**
 * Debug builds' log screen: the switch that makes requests answer from the bundled assets only,
 * and the URLs whose responses the disk cache holds.
 */
public class YLDebugLogsActivity extends YLActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug_logs);
        // On recreation the fragment manager restores both fragments itself, so adding them again
        // would duplicate them.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.request_cache_manager, new RequestCacheManagerFragment())
                    .replace(R.id.request_cache, new RequestCacheFragment())
                    .commit();
        }
    }

    public static class RequestCacheManagerFragment extends Fragment {
        private static final String KEY_SKIP_REAL_REQUEST = "debug_skip_real_request";

        /** true when GET requests should skip the network and answer from the bundled assets */
        public static boolean skipRealRequest(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_SKIP_REAL_REQUEST, false);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_request_cache_manager, container, false);
            Switch skip = (Switch) view.findViewById(R.id.skip_real_request);
            // The switch starts from the stored value, which is false when never set.
            skip.setChecked(skipRealRequest(getContext()));
            skip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    // apply writes to disk asynchronously, but it updates the in-memory
                    // preferences at once, so skipRealRequest sees the new value immediately.
                    PreferenceManager.getDefaultSharedPreferences(button.getContext()).edit()
                            .putBoolean(KEY_SKIP_REAL_REQUEST, checked).apply();
                }
            });
            return view;
        }
    }

    public static class RequestCacheFragment extends Fragment {
        @Inject
        RequestCacheObservable requestCacheObservable;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            YLApplication application = (YLApplication) getActivity().getApplication();
            // Injection must happen here, before onCreateView reads requestCacheObservable; the
            // injected observable is then passed to the component as well, so that its own
            // injected fields are filled.
            application.getApplicationComponent().inject(this);
            application.getApplicationComponent().inject(requestCacheObservable);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ListView list = (ListView) inflater.inflate(R.layout.fragment_request_cache, container, false);
            list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, cachedUrls()));
            return list;
        }

        private List<String> cachedUrls() {
            List<String> urls = new ArrayList<>();
            // OkHttp's client returns null from cache() when no cache is configured; the list is
            // then empty.
            Cache cache = requestCacheObservable.getClient().cache();
            if (cache == null) return urls;
            try {
                // urls() itself may throw IOException while opening the cache; the list is then
                // returned empty.
                for (Iterator<String> i = cache.urls(); i.hasNext(); ) {
                    urls.add(i.next());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return urls;
        }
    }
}
