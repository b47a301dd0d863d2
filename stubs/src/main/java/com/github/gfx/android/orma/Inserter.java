// Stand-in for Orma's Inserter (com.github.gfx.android.orma, not served): inserts models with the
// schema's INSERT statement.
package com.github.gfx.android.orma;

import android.database.sqlite.SQLiteStatement;

public class Inserter<Model> {
    private final OrmaConnection conn;
    private final Schema<Model> schema;
    private final int onConflictAlgorithm;
    private final boolean withoutAutoId;

    public Inserter(OrmaConnection conn, Schema<Model> schema, int onConflictAlgorithm, boolean withoutAutoId) {
        this.conn = conn;
        this.schema = schema;
        this.onConflictAlgorithm = onConflictAlgorithm;
        this.withoutAutoId = withoutAutoId;
    }

    /** The row id of the new row. */
    public long execute(Model model) {
        SQLiteStatement statement = conn.getWritableDatabase().compileStatement(schema.getInsertStatement(onConflictAlgorithm, withoutAutoId));
        try {
            schema.bindArgs(conn, statement, model, withoutAutoId);
            return statement.executeInsert();
        } finally {
            statement.close();
        }
    }
}
