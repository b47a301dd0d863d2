/*
 * Builds Gson instances that read and write java.util.Date through one shared YLDateTypeAdapter
 * set to DEFAULT_DATE_FORMAT.
 */
package li.yapp.sdk.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.YLDateTypeAdapter;

import java.util.Date;

public class YLGsonUtil {
    public static String DEFAULT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZZZ";

    public static YLDateTypeAdapter dateTypeAdapter = new YLDateTypeAdapter(DEFAULT_DATE_FORMAT);

    /**
     * Each call builds a new Gson, but all of them share the same adapter instance.
     */
    public static Gson gson(){
        return new GsonBuilder().registerTypeAdapter(Date.class, dateTypeAdapter).create();
    }
}
