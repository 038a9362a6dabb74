// Stand-in for Minecraft's PackResources: one resource or data pack that resources come from.
package net.minecraft.server.packs;

public interface PackResources extends AutoCloseable {
    String packId();

    @Override
    void close();
}
