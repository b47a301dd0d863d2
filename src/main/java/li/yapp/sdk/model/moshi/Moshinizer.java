/*
 * RxJava Function that turns an OkHttp Response into an instance of a fixed class. It reads the
 * body as text and parses it with Moshi plus two custom adapters: one for timestamps with a
 * numeric zone offset and one that maps YLCategoryList to a plain list of YLCategory. A parsed
 * YLCommonJSON also receives the response itself. A missing body yields a default-constructed
 * instance instead.
 */
package li.yapp.sdk.model.moshi;

import com.squareup.moshi.FromJson;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.ToJson;

import io.reactivex.functions.Function;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import li.yapp.sdk.model.gson.YLCategory;
import li.yapp.sdk.model.gson.YLCategoryList;
import li.yapp.sdk.model.gson.YLCommonJSON;

import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

/**
 * Moshi を wrap して RxJava 2 用に使いやすくする"よ"
 */
public class Moshinizer<T> implements Function<Response, T> {
  // Moshi 設定だよ
  static final class DateTimeAdapter {
    // フォーマット
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);

    @ToJson
    final String toJson(Date date){
      return (sdf.format(date) );
    }

    @FromJson
    final Date fromJson(String timestamp) {

      try {
        return sdf.parse(timestamp);
      } catch (ParseException e) {
        e.printStackTrace();
        // An unparsable timestamp prints a stack trace and yields a null date instead of failing
        // the whole parse.
        return null;
      }
    }
  }

  static final class YLCategoryListAdapter {
    /**
     * Lets Moshi read a JSON array as List<YLCategory> and copy its elements into a
     * YLCategoryList.
     */
    @FromJson
    final YLCategoryList listFromJson(List<YLCategory> list) {

      YLCategoryList cList = new YLCategoryList();
      cList.addAll(list);
      return cList;

    }

    @ToJson
    final List<YLCategory> listToJson(YLCategoryList list) {
      // Writing goes back through a plain ArrayList, so the list is written as an ordinary JSON
      // array.
      List<YLCategory> newList = new ArrayList<>();
      newList.addAll(list);
      return newList;
    }
  }

  private Moshi moshi;
  private Class<T> clazz;

  /**
   * Each instance builds its own Moshi with both adapters, and the target class stays fixed for
   * its lifetime.
   */
  public Moshinizer(Class<T> clazz) {
    Moshi.Builder mbuilder = new Moshi.Builder()
            .add(new DateTimeAdapter())
            .add(new YLCategoryListAdapter());

    moshi = mbuilder.build();
    this.clazz = clazz;
  }

  @Override
  public T apply(Response r) throws IOException, IllegalAccessException, InstantiationException {
    ResponseBody rb = r.body();

    if (rb != null) {

      // OkHttp's string() reads the whole body and closes it, so the body cannot be read again
      // afterwards.
      String ls = rb.string();

      JsonReader jr = JsonReader.of(new Buffer().writeUtf8(ls));
      JsonAdapter<T> adapter = moshi.adapter(clazz);
      T model = adapter.fromJson(jr);

      // もしYLCommonJSON型ならば
      if (YLCommonJSON.class.isAssignableFrom(clazz)) {
        ((YLCommonJSON) model).setResponse(r);
      }

      return model;
    } else { // clazzのデフォルトコンストラクタを呼んで、帰す
      // Requires an accessible no-arg constructor; otherwise newInstance throws one of the
      // exceptions declared by apply.
      return clazz.newInstance();
    }
  }

}
