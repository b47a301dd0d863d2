/*
 * A buffered Puree output that sends batches of logs to the API server. emit posts the batch as a
 * JSON array to the log API path, resolved to a full URL by YLAPIUtil, and sends it through
 * RequestCacheObservable. It then reports the outcome back to Puree through AsyncResult. configure
 * sets how often batches are flushed, how large they are and how many retries are allowed.
 */
package li.yapp.sdk.model.puree;

import android.content.Context;

import com.cookpad.puree.async.AsyncResult;
import com.cookpad.puree.outputs.OutputConfiguration;
import com.cookpad.puree.outputs.PureeBufferedOutput;
import com.google.gson.JsonArray;

import io.reactivex.functions.Consumer;

import li.yapp.sdk.R;
import li.yapp.sdk.rx.request.RequestCacheObservable;
import li.yapp.sdk.util.YLAPIUtil;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Output for API Server
 */
public class YLOutApi extends PureeBufferedOutput {
    private static final String TYPE = "out_api";
    static final MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");
    static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    RequestCacheObservable requestCacheObservable;
    Context context ;

    public YLOutApi(Context context, RequestCacheObservable requestCacheObservable) {
        super();
        this.context = context;
        this.requestCacheObservable = requestCacheObservable;
    }

    @Override
    public void emit(JsonArray jsonLogs, AsyncResult result) {
        // The whole batch goes out as one JSON array; for example, ten buffered logs become one
        // array of ten objects.
        RequestBody body = RequestBody.create(JSON, jsonLogs.toString());
        Request.Builder builder = new Request.Builder();

        builder.url(YLAPIUtil.getAbsoluteUrl(context, context.getString(R.string.log_api_path)))
               .method("POST", body);

            // result.success runs when a Response is delivered, and result.fail runs when the
            // observable signals an error.
            requestCacheObservable.create(context, builder)
                    .subscribe(new Consumer<Response>() {
                        @Override
                        public void accept(Response response) {
                            result.success();
                        }
                    }, new Consumer<Throwable>(){

                        @Override
                        public void accept(Throwable throwable) {
                            result.fail();
                    }
            });
    }

    @Override
    public OutputConfiguration configure(OutputConfiguration conf) {
        // Flushes every 1000 ms, sends at most 10 logs per request, and retries a failed batch up
        // to 3 times.
        conf.setFlushIntervalMillis(1*1000);
        conf.setLogsPerRequest(10);
        conf.setMaxRetryCount(3);
        return conf;
    }

    @Override
    public String type() {
        // Returns "out_api", the name this output is known by.
        return TYPE;
    }
}
