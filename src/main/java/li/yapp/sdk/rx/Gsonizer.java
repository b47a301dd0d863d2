/*
 * Turns an OkHttp response into an object of the given class. The body is read once as a string,
 * recorded with the request URL through YLCrashlytics, then parsed by one Gson instance shared by
 * all Gsonizers. When the class extends YLCommonJSON, the parsed object also receives the response
 * itself. When there is no body, a new instance made with the no-argument constructor is returned
 * instead.
 */
package li.yapp.sdk.rx;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.reactivex.functions.Function;

import java.io.IOException;

import li.yapp.sdk.model.gson.YLCommonJSON;
import li.yapp.sdk.support.YLCrashlytics;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class Gsonizer<T> implements Function<Response,T> {

    private Class<T> type;

    private static Gson gson;

    static{
        GsonBuilder builder = new GsonBuilder();
        // Date fields in the JSON must match this pattern, ending in a numeric zone offset such as
        // +0900, or parsing fails.
        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        gson = builder.create();
    }

    public Gsonizer(Class<T> type) {
        super();
        this.type = type;
    }

    @Override
    public T apply(Response response) throws IOException, IllegalAccessException, InstantiationException {
        ResponseBody responseBody = null;
        Request request = response.request();
        if((responseBody = response.body()) != null) {
            String url = "";
            if(request != null && request.url()!=null){
                url = request.url().toString();
            }

            // string() consumes the body and it cannot be read again, so this one text is used
            // both for logging and for parsing.
            final String json = responseBody.string();
            YLCrashlytics.setLatestConnection(url,json);

            /* JSONをGsonでjava classに変換 */
            T target = gson.fromJson(json, type);
            if (YLCommonJSON.class.isAssignableFrom(type)) {
                ((YLCommonJSON)target).setResponse(response);
            }
            return target;
        }

        /* レスポンスボディが存在しない場合 */
        return type.newInstance();
    }
}
