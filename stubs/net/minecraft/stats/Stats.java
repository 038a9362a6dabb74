// Stand-in for Minecraft's Stats: the statistic types the mod awards.
package net.minecraft.stats;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;

public class Stats {
    /**
     * Built directly, unlike the game's stat type, which is registered.
     */
    public static final StatType<Item> ITEM_PICKED_UP = new StatType<>(BuiltInRegistries.ITEM,
            Component.translatable("stat_type.minecraft.picked_up"));
}
