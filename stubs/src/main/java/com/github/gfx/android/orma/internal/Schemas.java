// Stand-in for Orma's internal Schemas registry (com.github.gfx.android.orma, not served).
package com.github.gfx.android.orma.internal;

import com.github.gfx.android.orma.Schema;

public class Schemas {
    public static <S extends Schema<?>> S register(S schema) {
        return schema;
    }
}
