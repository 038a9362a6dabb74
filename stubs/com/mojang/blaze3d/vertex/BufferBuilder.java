// Stand-in for Blaze3D's BufferBuilder: counts the vertices written to it; nothing is uploaded.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private int vertices;

    public BufferBuilder(ByteBufferBuilder buffer, VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    public MeshData build() {
        if (vertices == 0) {
            return null;
        }
        MeshData data = new MeshData(mode, vertices);
        // The reset lets the builder be reused; Blaze3D stops building here, so later writes
        // throw.
        vertices = 0;
        return data;
    }

    public MeshData buildOrThrow() {
        MeshData data = build();
        if (data == null) {
            throw new IllegalStateException("BufferBuilder was empty");
        }
        return data;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertices++;
        return this;
    }

    /**
     * These setters ignore their values; Blaze3D writes them to the buffer.
     */
    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float normalX, float normalY, float normalZ) {
        return this;
    }
}
