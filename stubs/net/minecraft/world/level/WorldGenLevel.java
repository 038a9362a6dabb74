// Stand-in for Minecraft's WorldGenLevel: the world as structure pieces place into it.
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
    long getSeed();
}
