// Stand-in for Blaze3D's AbstractUniform: a shader uniform; values set here go nowhere.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;

public class AbstractUniform {
    public void set(float x, float y, float z, float w) {
    }

    public void set(Matrix4f matrix) {
    }
}
