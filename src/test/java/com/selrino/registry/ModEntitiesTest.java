/*
 * Checks data the test server has loaded for the mod's entity types. Both tests read from
 * TestMod.server(), so they see the tags, loot tables and biomes as data loading left them.
 */
package com.selrino.registry;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.TestMod;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.storage.loot.LootTable;

import org.junit.jupiter.api.Test;

/** The roster's data: the selrino:tactical tag the playtest counters read, a loot table each, the overworld's spawns. */
class ModEntitiesTest {

    @Test
    void everyTacticalTypeIsTaggedAndHasALootTable() {
        // Loot tables live in the reloadable registries, where a missing file resolves to
        // LootTable.EMPTY; the identity check below catches that.
        var loot = TestMod.server().reloadableRegistries();
        var tactical = TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("selrino", "tactical"));
        for (var holder : ModEntities.tactical()) {
            assertTrue(holder.get().is(tactical), holder.getId() + " in #selrino:tactical");
            assertTrue(loot.getLootTable(holder.get().getDefaultLootTable()) != LootTable.EMPTY, holder.getId() + " loot");
        }
    }

    @Test
    void anOverworldBiomeListsTheGunnersAsMonsters() {
        var plains = TestMod.server().registryAccess().registryOrThrow(Registries.BIOME).getOrThrow(Biomes.PLAINS)
                .getMobSettings().getMobs(MobCategory.MONSTER).unwrap();
        // Matches on type identity, so a plains spawn entry counts only if its type is the
        // registered instance itself.
        for (var gunner : List.of(ModEntities.GUNNER_ZOMBIE, ModEntities.GUNNER_SKELETON, ModEntities.GUNNER_PILLAGER)) {
            assertTrue(plains.stream().anyMatch(s -> s.type == gunner.get()),
                    "plains lists " + gunner.getId());
        }
    }
}
