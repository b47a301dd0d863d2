// Stand-in for Orma's ColumnDef (com.github.gfx.android.orma, not served): a column of a generated
// schema, its SQL names and its order terms.
package com.github.gfx.android.orma;

import android.database.Cursor;

public abstract class ColumnDef<Model, Type> {
    public static final int PRIMARY_KEY = 1;

    public final Schema<Model> schema;
    public final String name;
    public final Class<Type> type;
    public final String storageType;
    public final int flags;

    public ColumnDef(Schema<Model> schema, String name, Class<Type> type, String storageType, int flags) {
        this.schema = schema;
        this.name = name;
        this.type = type;
        this.storageType = storageType;
        this.flags = flags;
    }

    public abstract Type get(Model model);

    public abstract Object getSerialized(Model model);

    public abstract Type getFromCursor(OrmaConnection conn, Cursor cursor, int index);

    public String getEscapedName() {
        return "`" + name + "`";
    }

    public String getQualifiedName() {
        String table = schema.getEscapedTableAlias() != null ? schema.getEscapedTableAlias() : schema.getEscapedTableName();
        return table + "." + getEscapedName();
    }

    public OrderSpec<Model> orderInAscending() {
        return new OrderSpec<>(this, "ASC");
    }

    public OrderSpec<Model> orderInDescending() {
        return new OrderSpec<>(this, "DESC");
    }
}
