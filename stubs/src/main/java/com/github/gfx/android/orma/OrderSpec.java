// Stand-in for Orma's OrderSpec (com.github.gfx.android.orma, not served): one ORDER BY term.
package com.github.gfx.android.orma;

public class OrderSpec<Model> {
    private final ColumnDef<Model, ?> column;
    private final String ordering;

    public OrderSpec(ColumnDef<Model, ?> column, String ordering) {
        this.column = column;
        this.ordering = ordering;
    }

    @Override
    public String toString() {
        return column.getEscapedName() + " " + ordering;
    }
}
