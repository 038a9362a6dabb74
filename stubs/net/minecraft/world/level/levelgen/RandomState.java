// Stand-in for Minecraft's RandomState: a generator's seeded noise (none is sampled here).
package net.minecraft.world.level.levelgen;

public final class RandomState {
    /**
     * No factory exists, so no instance can be made, unlike the game's RandomState.create.
     */
    private RandomState() {
    }
}
