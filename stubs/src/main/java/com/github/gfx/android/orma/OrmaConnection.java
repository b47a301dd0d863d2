// Stand-in for Orma's OrmaConnection (com.github.gfx.android.orma, not served): the tables of the
// schemas in one SQLite database, created on first use.
package com.github.gfx.android.orma;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

public class OrmaConnection {
    private final SQLiteOpenHelper helper;
    private final List<Schema<?>> schemas;

    public OrmaConnection(OrmaDatabaseBuilderBase<?> builder, final List<Schema<?>> schemas) {
        this.schemas = schemas;
        helper = new SQLiteOpenHelper(builder.context, builder.name, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (Schema<?> schema : schemas) {
                    db.execSQL(schema.getCreateTableStatement());
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public SQLiteDatabase getWritableDatabase() {
        return helper.getWritableDatabase();
    }

    /**
     * Here migrate only opens the database, so tables are created for a new file and an existing
     * file is never changed; Orma's migrate runs its schema migration.
     */
    public void migrate() {
        getWritableDatabase();
    }

    public void transactionSync(Runnable task) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            task.run();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void transactionNonExclusiveSync(Runnable task) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransactionNonExclusive();
        try {
            task.run();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void deleteAll() {
        for (Schema<?> schema : schemas) {
            getWritableDatabase().delete(schema.getEscapedTableName(), null, null);
        }
    }

    public <M> M createModel(Schema<M> schema, ModelFactory<M> factory) {
        long rowId = new Inserter<>(this, schema, 0, true).execute(factory.call());
        return findByRowId(schema, rowId);
    }

    public long insert(Schema<?> schema, ContentValues values) {
        return getWritableDatabase().insertOrThrow(schema.getEscapedTableName(), null, values);
    }

    public <M> M findByRowId(Schema<M> schema, long rowId) {
        Cursor cursor = getWritableDatabase().query(schema.getSelectFromTableClause(), schema.getDefaultResultColumns(),
                "_rowid_ = ?", new String[]{String.valueOf(rowId)}, null, null, null);
        try {
            return cursor.moveToFirst() ? schema.newModelFromCursor(this, cursor, 0) : null;
        } finally {
            cursor.close();
        }
    }
}
