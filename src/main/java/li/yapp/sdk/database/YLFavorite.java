package li.yapp.sdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.content.LocalBroadcastManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import li.yapp.sdk.rx.request.RequestCacheObservable;
import li.yapp.sdk.util.YLUri;

import okhttp3.Request;

/**
 * One favourite, by entry id, kept on this device. save and delete with a RequestCacheObservable
 * also tell the server ("native:/action/favorite?id=" or ".../unfavorite?id=") and, once it
 * answers, send the local broadcast "YLFavoriteSaveDone" that the screens showing favourites reload
 * on; with null they only record it here.
 */
public class YLFavorite {
    public static final String ACTION_SAVE_DONE = "YLFavoriteSaveDone";

    private final Context context;
    private final String id;

    protected YLFavorite(Context context, String id) {
        this.context = context.getApplicationContext();
        this.id = id;
    }

    public static YLFavorite getInstance(Context context, String id) {
        return new YLFavorite(context, id);
    }

    public boolean has() {
        try (Store store = new Store(context);
             Cursor cursor = store.getReadableDatabase().query("favorites", new String[]{"id"}, "id = ?", new String[]{id}, null, null, null)) {
            return cursor.moveToFirst();
        }
    }

    public void save(RequestCacheObservable requestObservable) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        try (Store store = new Store(context)) {
            store.getWritableDatabase().insertWithOnConflict("favorites", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }
        tellServer(requestObservable, "favorite");
    }

    public void delete(RequestCacheObservable requestObservable) {
        try (Store store = new Store(context)) {
            store.getWritableDatabase().delete("favorites", "id = ?", new String[]{id});
        }
        tellServer(requestObservable, "unfavorite");
    }

    private void tellServer(RequestCacheObservable requestObservable, String action) {
        if (requestObservable == null) {
            return;
        }
        String url = new YLUri(context, "native:/action/" + action).getHttpUrl()
                .newBuilder().addQueryParameter("id", id).build().toString();
        requestObservable.create(context, new Request.Builder().url(url).get())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    response.close();
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_SAVE_DONE));
                }, Throwable::printStackTrace);
    }

    private static class Store extends SQLiteOpenHelper {
        Store(Context context) {
            super(context, "favorite.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table favorites (id text primary key)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("drop table if exists favorites");
            onCreate(db);
        }
    }
}
