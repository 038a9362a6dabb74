// Stand-in for Minecraft's DynamicTexture: a texture made from a NativeImage the code holds.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.server.packs.resources.ResourceManager;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        // Nothing is uploaded, unlike Minecraft, which prepares and uploads the image on
        // construction.
        this.pixels = pixels;
    }

    @Override
    public void load(ResourceManager resourceManager) {
    }

    public NativeImage getPixels() {
        return pixels;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            releaseId();
            pixels = null;
        }
    }
}
