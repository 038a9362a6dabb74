package com.selrino.registry;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.TestMod;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.storage.loot.LootTable;

import org.junit.jupiter.api.Test;

/** The tactical roster's data: the selrino:tactical tag the playtest counters read, and a loot table each. */
class ModEntitiesTest {

    @Test
    void everyTacticalTypeIsTaggedAndHasALootTable() {
        var loot = TestMod.server().reloadableRegistries();
        var tactical = TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("selrino", "tactical"));
        for (var holder : ModEntities.tactical()) {
            assertTrue(holder.get().is(tactical), holder.getId() + " in #selrino:tactical");
            assertTrue(loot.getLootTable(holder.get().getDefaultLootTable()) != LootTable.EMPTY, holder.getId() + " loot");
        }
    }
}
