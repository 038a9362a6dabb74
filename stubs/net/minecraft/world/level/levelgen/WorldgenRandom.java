// Stand-in for Minecraft's WorldgenRandom: the random a structure's generation draws from.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public class WorldgenRandom extends LegacyRandomSource {
    public WorldgenRandom(RandomSource randomSource) {
        super(randomSource.nextLong());
    }
}
