package li.yapp.sdk.model.puree;

import android.content.Context;

import com.cookpad.puree.async.AsyncResult;
import com.cookpad.puree.outputs.OutputConfiguration;
import com.cookpad.puree.outputs.PureeBufferedOutput;
import com.google.gson.JsonArray;

import io.reactivex.functions.Consumer;

import li.yapp.sdk.rx.request.RequestCacheObservable;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Output for API Server
 */
public class YLOutApi extends PureeBufferedOutput {
    /**
     * Returned by type().
     */
    private static final String TYPE = "out_api";
    static final MediaType TEXT = MediaType.a("text/plain; charset=utf-8");
    static final MediaType JSON = MediaType.a("application/json; charset=utf-8");

    RequestCacheObservable requestCacheObservable;
    Context context ;

    public YLOutApi(Context context, RequestCacheObservable requestCacheObservable) {
        super();
        this.context = context;
        this.requestCacheObservable = requestCacheObservable;
    }

    @Override
    public void emit(JsonArray jsonLogs, AsyncResult result) {
        // The whole buffered batch goes out as a single JSON POST body.
        RequestBody body = RequestBody.a(JSON, jsonLogs.b());
        Request.Builder builder = new Request.Builder();

        builder.a("url")
               .a("POST", body);

            requestCacheObservable.create(context, builder)
                    .a(new Consumer<Response>() {
                        @Override
                        public void accept(Response response) {
                            result.a();
                        }
                    }, new Consumer<Throwable>(){

                        @Override
                        public void accept(Throwable throwable) {
                            // Only an error raised by the request itself reaches this branch.
                            result.b();
                    }
            });
    }

    @Override
    public OutputConfiguration configure(OutputConfiguration conf) {
        // The conf passed in is changed in place and then returned; 1*1000 evaluates to 1000.
        conf.a = 1*1000;
        conf.b = 10;
        conf.c = 3;
        return conf;
    }

    @Override
    public String type() {
        return TYPE;
    }
}
