// Stand-in for Blaze3D's BufferUploader: drawing a mesh does nothing here.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void drawWithShader(MeshData meshData) {
        // Closes without drawing.
        meshData.close();
    }
}
