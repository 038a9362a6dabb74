// Stand-in for Minecraft's BlockTags: the vanilla Block tag keys the mod checks.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> WOOL = bind("wool");
    public static final TagKey<Block> SAND = bind("sand");
    public static final TagKey<Block> WOOL_CARPETS = bind("wool_carpets");
    public static final TagKey<Block> LEAVES = bind("leaves");
    public static final TagKey<Block> ICE = bind("ice");
    public static final TagKey<Block> SNOW = bind("snow");
    public static final TagKey<Block> BASE_STONE_OVERWORLD = bind("base_stone_overworld");

    private BlockTags() {
    }

    private static TagKey<Block> bind(String name) {
        return TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(name));
    }
}
