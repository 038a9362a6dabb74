// Stand-in for Minecraft's WorldOptions: a new world's seed, structures and bonus chest.
package net.minecraft.world.level.levelgen;

/**
 * Only seed has a getter; the game also answers generateStructures and generateBonusChest.
 */
public class WorldOptions {
    private final long seed;
    private final boolean generateStructures;
    private final boolean generateBonusChest;

    public WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
        this.seed = seed;
        this.generateStructures = generateStructures;
        this.generateBonusChest = generateBonusChest;
    }

    public long seed() {
        return seed;
    }

}
