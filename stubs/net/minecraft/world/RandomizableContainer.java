// Stand-in for Minecraft's RandomizableContainer: a container filled from a loot table when first opened.
package net.minecraft.world;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Unlike the game's interface, nothing here fills the slots from the table: only the key and seed
 * are kept, loaded and saved.
 */
public interface RandomizableContainer extends Container {
    @Nullable
    ResourceKey<LootTable> getLootTable();

    void setLootTable(@Nullable ResourceKey<LootTable> lootTable);

    default void setLootTable(ResourceKey<LootTable> lootTable, long seed) {
        setLootTable(lootTable);
        setLootTableSeed(seed);
    }

    long getLootTableSeed();

    void setLootTableSeed(long seed);

    default boolean tryLoadLootTable(CompoundTag tag) {
        if (tag.contains("LootTable", Tag.TAG_STRING)) {
            setLootTable(ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.parse(tag.getString("LootTable"))));
            setLootTableSeed(tag.contains("LootTableSeed", Tag.TAG_LONG) ? tag.getLong("LootTableSeed") : 0L);
            return true;
        }
        return false;
    }

    default boolean trySaveLootTable(CompoundTag tag) {
        ResourceKey<LootTable> lootTable = getLootTable();
        if (lootTable == null) {
            return false;
        }
        tag.putString("LootTable", lootTable.location().toString());
        long seed = getLootTableSeed();
        if (seed != 0L) {
            tag.putLong("LootTableSeed", seed);
        }
        return true;
    }

    static void setBlockEntityLootTable(BlockGetter level, RandomSource random, BlockPos pos, ResourceKey<LootTable> lootTable) {
        if (level.getBlockEntity(pos) instanceof RandomizableContainer container) {
            container.setLootTable(lootTable, random.nextLong());
        }
    }
}
