// Stand-in for Blaze3D's ByteBufferBuilder: the memory a buffer builder writes into (none here).
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    /**
     * Allocates no memory here.
     */
    public ByteBufferBuilder(int capacity) {
    }

    @Override
    public void close() {
    }
}
