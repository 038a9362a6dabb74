// Stand-in for Blaze3D's MainTarget: the window's own render target.
package com.mojang.blaze3d.pipeline;

public class MainTarget extends RenderTarget {
    public MainTarget(int width, int height) {
        super(true);
        // Only records the size; Blaze3D's MainTarget also creates its GL framebuffer.
        resize(width, height, false);
    }
}
