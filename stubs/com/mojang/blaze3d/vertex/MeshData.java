// Stand-in for Blaze3D's MeshData: a finished batch of vertices (only their count is kept).
package com.mojang.blaze3d.vertex;

public class MeshData implements AutoCloseable {
    private final VertexFormat.Mode mode;
    private final int vertexCount;

    MeshData(VertexFormat.Mode mode, int vertexCount) {
        this.mode = mode;
        this.vertexCount = vertexCount;
    }

    /**
     * Frees nothing; Blaze3D releases the buffer.
     */
    @Override
    public void close() {
    }
}
