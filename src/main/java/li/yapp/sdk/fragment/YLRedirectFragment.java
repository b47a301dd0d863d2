/*
 * Requests the tab's link on every resume. When the response was reached through a 302 redirect,
 * it opens the final URL as a fake entry without adding a back stack entry. Any other response is
 * ignored, and a failed request shows a "no data" toast.
 */
package li.yapp.sdk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import io.reactivex.functions.Consumer;

import li.yapp.sdk.R;
import li.yapp.sdk.model.YLRedirectConfig;
import li.yapp.sdk.model.gson.fragmented.YLRedirectJSON;
import li.yapp.sdk.rx.request.RequestObservable;

public class YLRedirectFragment extends YLBaseFragment{


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume means that coming back to this screen sends the request again.
        reloadData();
    }

    @Override
    public void reloadData() {
        super.reloadData();
        Class<?> cls = YLRedirectJSON.class;
        Consumer<Object> onSuccess = new Consumer<Object>() {
            @Override
            public void accept(Object json) {
                String url = null;
                okhttp3.Response response = ((YLRedirectJSON)json).getResponse();

                // Only a response that followed a redirect has a prior response. Its status must
                // be exactly 302 for the final request URL to be used, so other redirect codes or
                // a direct response lead nowhere.
                if(response != null && response.priorResponse() != null && response.request() != null) {

                    if (response.priorResponse().code()== 302 && response.request().url() != null) {
                        url = response.request().url().toString();

                        YLRedirectConfig.from(YLRedirectFragment.this).fakeEntry(url).skipBackstack().build().redirect();
                    }
                }

            }
        };
        Consumer<Object> onError = new Consumer<Object>() {
            @Override
            public void accept(Object throwable) {
                ((Throwable)throwable).printStackTrace();
                Toast.makeText(getActivity(), R.string.no_data_found, Toast.LENGTH_LONG).show();
            }
        };
        // The response is parsed as YLRedirectJSON, whose getResponse exposes the underlying
        // OkHttp response read above.
        setRequestObservable(new RequestObservable(tabbarLink._href, cls, onSuccess, onError));
    }
}
