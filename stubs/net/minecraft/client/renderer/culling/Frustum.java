// Stand-in for Minecraft's Frustum: the view volume; with nothing drawn here every box counts as visible.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

public class Frustum {
    private final Matrix4f matrix = new Matrix4f();

    public Frustum(Matrix4f frustum, Matrix4f projection) {
        projection.mul(frustum, matrix);
    }

    /**
     * Minecraft culls a box that lies outside the view planes; this stub never culls one.
     */
    public boolean isVisible(AABB aabb) {
        return true;
    }
}
