// Stand-in for Orma's Deleter (com.github.gfx.android.orma, not served): deletes the rows that its
// conditions match.
package com.github.gfx.android.orma;

public abstract class Deleter<Model, D extends Deleter<Model, ?>> extends OrmaConditionBase<Model, D> {

    public Deleter(OrmaConnection conn) {
        super(conn);
    }

    public Deleter(Deleter<Model, ?> that) {
        super(that);
    }

    public Deleter(Relation<Model, ?> relation) {
        super(relation);
    }

    @Override
    public abstract D clone();

    public int execute() {
        return conn.getWritableDatabase().delete(getSchema().getEscapedTableName(), getWhereClause(), getBindArgs());
    }
}
