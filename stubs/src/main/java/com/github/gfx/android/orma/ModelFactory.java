// Stand-in for Orma's ModelFactory (com.github.gfx.android.orma, not served).
package com.github.gfx.android.orma;

public interface ModelFactory<Model> {
    Model call();
}
