// Stand-in for Minecraft's WorldgenRandom: the random a structure's generation draws from.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public class WorldgenRandom extends LegacyRandomSource {
    public WorldgenRandom(RandomSource randomSource) {
        // Seeds a private Random from one draw; the game's version keeps drawing from and
        // reseeding the wrapped source.
        super(randomSource.nextLong());
    }

    /** As the game: the seed of a large feature (a structure start) in one chunk. */
    public void setLargeFeatureSeed(long baseSeed, int chunkX, int chunkZ) {
        setSeed(baseSeed);
        long a = nextLong();
        long b = nextLong();
        setSeed((long) chunkX * a ^ (long) chunkZ * b ^ baseSeed);
    }
}
