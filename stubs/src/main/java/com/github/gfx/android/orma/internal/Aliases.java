// Stand-in for Orma's internal Aliases (com.github.gfx.android.orma, not served): the table alias
// a joined column path gives.
package com.github.gfx.android.orma.internal;

public class Aliases {
    public static class ColumnPath {
        private final String alias;

        public ColumnPath(String alias) {
            this.alias = alias;
        }

        public String getAlias() {
            return alias;
        }
    }
}
