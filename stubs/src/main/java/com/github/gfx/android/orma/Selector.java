// Stand-in for Orma's Selector (com.github.gfx.android.orma, not served): reads the rows that its
// conditions match.
package com.github.gfx.android.orma;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Builds one query from the conditions and the added order terms, joined with commas, and reads
 * every matching row into models; unlike Orma's Selector, this stub has no count, limit or offset.
 */
public abstract class Selector<Model, S extends Selector<Model, ?>> extends OrmaConditionBase<Model, S> {
    private final List<OrderSpec<Model>> orderSpecs = new ArrayList<>();

    public Selector(OrmaConnection conn) {
        super(conn);
    }

    public Selector(Selector<Model, ?> that) {
        super(that);
        orderSpecs.addAll(that.orderSpecs);
    }

    public Selector(Relation<Model, ?> relation) {
        super(relation);
        orderSpecs.addAll(relation.orderSpecs);
    }

    @Override
    public abstract S clone();

    @SuppressWarnings("unchecked")
    public S orderBy(OrderSpec<Model> orderSpec) {
        orderSpecs.add(orderSpec);
        return (S) this;
    }

    public List<Model> toList() {
        Schema<Model> schema = getSchema();
        String orderBy = orderSpecs.isEmpty() ? null : TextUtils.join(", ", orderSpecs);
        Cursor cursor = conn.getWritableDatabase().query(schema.getSelectFromTableClause(), schema.getDefaultResultColumns(),
                getWhereClause(), getBindArgs(), null, null, orderBy);
        List<Model> models = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                models.add(schema.newModelFromCursor(conn, cursor, 0));
            }
        } finally {
            cursor.close();
        }
        return models;
    }

    /** The first row; NoSuchElementException when none matches. */
    public Model value() {
        // All matching rows are loaded first, and only the first is kept.
        List<Model> models = toList();
        if (models.isEmpty()) {
            throw new NoSuchElementException("no value");
        }
        return models.get(0);
    }
}
