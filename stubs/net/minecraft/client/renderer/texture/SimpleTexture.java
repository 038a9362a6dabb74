// Stand-in for Minecraft's SimpleTexture: a texture loaded from a resource location (nothing is loaded here).
package net.minecraft.client.renderer.texture;

import java.io.IOException;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class SimpleTexture extends AbstractTexture {
    protected final ResourceLocation location;

    public SimpleTexture(ResourceLocation location) {
        this.location = location;
    }

    /**
     * Loads nothing, unlike Minecraft, which reads and uploads the image.
     */
    @Override
    public void load(ResourceManager resourceManager) throws IOException {
    }
}
