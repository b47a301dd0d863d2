// Stand-in for Orma's OrmaDatabaseBuilderBase (com.github.gfx.android.orma, not served): the
// context and database file name a connection opens.
package com.github.gfx.android.orma;

import android.content.Context;

public abstract class OrmaDatabaseBuilderBase<T extends OrmaDatabaseBuilderBase<?>> {
    protected final Context context;
    protected String name;

    public OrmaDatabaseBuilderBase(Context context) {
        this.context = context.getApplicationContext();
        this.name = context.getPackageName() + ".orma.db";
    }

    protected abstract String getSchemaHash();

    @SuppressWarnings("unchecked")
    protected T fillDefaults() {
        return (T) this;
    }
}
