// Stand-in for Minecraft's TextureAtlasSprite: a sprite's place in its atlas.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final ResourceLocation atlasLocation;

    protected TextureAtlasSprite(ResourceLocation atlasLocation) {
        this.atlasLocation = atlasLocation;
    }
}
