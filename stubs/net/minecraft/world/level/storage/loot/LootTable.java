// Stand-in for Minecraft's LootTable: rolls items for a loot context (no pools are kept here, so it rolls nothing).
package net.minecraft.world.level.storage.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.function.Consumer;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    public static final LootTable EMPTY = new LootTable();
    /** Reads a loot table file; its pools are not kept, so a loaded table is known but rolls nothing. */
    public static final Codec<LootTable> DIRECT_CODEC = MapCodec.unit(LootTable::new).codec();

    LootTable() {
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params) {
        return new ObjectArrayList<>();
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params, long seed) {
        return getRandomItems(params);
    }

    public void getRandomItems(LootParams params, Consumer<ItemStack> output) {
        getRandomItems(params).forEach(output);
    }
}
