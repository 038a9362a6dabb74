// Stand-in for Minecraft's AbstractTexture: a texture with an id handed out on first use (no GL here).
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.packs.resources.ResourceManager;

public abstract class AbstractTexture implements AutoCloseable {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    protected int id = -1;

    public int getId() {
        if (id == -1) {
            // Ids come from a counter, unlike Minecraft, which asks OpenGL for a texture name.
            id = NEXT_ID.getAndIncrement();
        }
        return id;
    }

    public void releaseId() {
        id = -1;
    }

    public abstract void load(ResourceManager resourceManager) throws IOException;

    @Override
    public void close() {
    }
}
