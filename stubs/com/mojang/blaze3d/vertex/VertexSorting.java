// Stand-in for Blaze3D's VertexSorting: the order translucent primitives are drawn in.
package com.mojang.blaze3d.vertex;

import java.util.Arrays;
import java.util.Comparator;

import org.joml.Vector3f;

public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = byDistance(0.0F, 0.0F, 0.0F);

    static VertexSorting byDistance(float x, float y, float z) {
        Vector3f origin = new Vector3f(x, y, z);
        return centroids -> {
            Integer[] order = new Integer[centroids.length];
            for (int i = 0; i < order.length; i++) {
                order[i] = i;
            }
            // farthest first, as translucent faces are drawn
            Arrays.sort(order, Comparator.comparingDouble(i -> -origin.distanceSquared(centroids[i])));
            return Arrays.stream(order).mapToInt(Integer::intValue).toArray();
        };
    }

    int[] sort(Vector3f[] centroids);
}
