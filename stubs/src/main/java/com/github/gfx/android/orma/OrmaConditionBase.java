// Stand-in for Orma's OrmaConditionBase (com.github.gfx.android.orma, not served): the WHERE
// clause that relations, selectors, updaters and deleters build, with its values as parameters.
package com.github.gfx.android.orma;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class OrmaConditionBase<Model, C extends OrmaConditionBase<Model, ?>> {
    protected final OrmaConnection conn;
    protected final List<String> conditions = new ArrayList<>();
    protected final List<String> bindArgs = new ArrayList<>();

    public OrmaConditionBase(OrmaConnection conn) {
        this.conn = conn;
    }

    public OrmaConditionBase(OrmaConditionBase<Model, ?> that) {
        this.conn = that.conn;
        conditions.addAll(that.conditions);
        bindArgs.addAll(that.bindArgs);
    }

    public abstract Schema<Model> getSchema();

    @SuppressWarnings("unchecked")
    protected C where(ColumnDef<Model, ?> column, String operator, Object value) {
        conditions.add(column.getEscapedName() + " " + operator + " ?");
        bindArgs.add(String.valueOf(value));
        return (C) this;
    }

    @SuppressWarnings("unchecked")
    protected C in(boolean not, ColumnDef<Model, ?> column, Collection<?> values) {
        StringBuilder marks = new StringBuilder();
        for (Object value : values) {
            marks.append(marks.length() == 0 ? "?" : ",?");
            bindArgs.add(String.valueOf(value));
        }
        conditions.add(column.getEscapedName() + (not ? " NOT IN (" : " IN (") + marks + ")");
        return (C) this;
    }

    protected String getWhereClause() {
        return conditions.isEmpty() ? null : String.join(" AND ", conditions);
    }

    protected String[] getBindArgs() {
        return bindArgs.toArray(new String[0]);
    }
}
