// Stand-in for Orma's Schema (com.github.gfx.android.orma, not served): what the runtime asks of a
// generated table schema.
package com.github.gfx.android.orma;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

public interface Schema<Model> {
    String getEscapedTableName();

    String getEscapedTableAlias();

    String getSelectFromTableClause();

    String[] getDefaultResultColumns();

    String getCreateTableStatement();

    String getInsertStatement(int conflictAlgorithm, boolean withoutAutoId);

    void bindArgs(OrmaConnection conn, SQLiteStatement statement, Model model, boolean withoutAutoId);

    Model newModelFromCursor(OrmaConnection conn, Cursor cursor, int startIndex);
}
