/*
 * Opens the SQLite file "notification_log.db" at schema version 1 and keeps one notifications
 * table: an autoincrement row id plus the entry text, its entry id and an updated_at text column.
 */
package li.yapp.sdk.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The notifications that were shown: one row per entry, with its JSON.
 */
public class YLNotificationLog extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "notification_log.db";
    private static final int DATABASE_VERSION = 1;

    public YLNotificationLog(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table notifications (id integer primary key autoincrement, entry text, entry_id text, updated_at text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table with its rows before recreating it, so stored rows do
        // not survive an upgrade.
        db.execSQL("drop table if exists notifications");
        onCreate(db);
    }
}
