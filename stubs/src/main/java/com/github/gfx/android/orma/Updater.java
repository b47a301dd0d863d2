// Stand-in for Orma's Updater (com.github.gfx.android.orma, not served): sets the given columns of
// the rows that its conditions match.
package com.github.gfx.android.orma;

import android.content.ContentValues;

public abstract class Updater<Model, U extends Updater<Model, ?>> extends OrmaConditionBase<Model, U> {
    protected final ContentValues contents = new ContentValues();

    public Updater(OrmaConnection conn) {
        super(conn);
    }

    public Updater(Updater<Model, ?> that) {
        super(that);
        contents.putAll(that.contents);
    }

    public Updater(Relation<Model, ?> relation) {
        super(relation);
    }

    @Override
    public abstract U clone();

    @SuppressWarnings("unchecked")
    public U putAll(ContentValues values) {
        contents.putAll(values);
        return (U) this;
    }

    public int execute() {
        return conn.getWritableDatabase().update(getSchema().getEscapedTableName(), contents, getWhereClause(), getBindArgs());
    }
}
