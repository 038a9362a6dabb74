/*
 * Checks the gunner loadout data from three sides: that loadout files are loaded at start for
 * every armed entity type, that the list codec fills omitted fields and rejects out-of-range
 * values, and that the weighted pick honours a usability filter. The first test builds its list
 * from the fixed gunners, every registered armed variant and the tactical mobs. The war hound is
 * the one type expected to have no loadout.
 */
package com.selrino.mob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.selrino.TestMod;
import com.selrino.registry.ArmedVariants;
import com.selrino.registry.ModEntities;
import com.selrino.registry.ZombieVariants;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;

import org.junit.jupiter.api.Test;

/** The loadout files the gunners rest on: their format, defaults, ranges and the weighted pick. */
class LoadoutTest {

    @Test
    void everyArmedMobHasALoadoutFileLoadedAtStart() {
        TestMod.load();
        List<EntityType<?>> armed = new java.util.ArrayList<>(List.of(ModEntities.GUNNER_ZOMBIE.get(),
                ModEntities.GUNNER_HUSK.get(), ModEntities.GUNNER_SKELETON.get(), ModEntities.GUNNER_PILLAGER.get(),
                ZombieVariants.SOLDIER_ZOMBIE.get()));
        ArmedVariants.all().forEach(h -> armed.add(h.get()));
        // The hound is filtered out here because the test checks it the other way round below.
        ModEntities.tactical().stream().filter(h -> h != ModEntities.WAR_HOUND).forEach(h -> armed.add(h.get()));
        for (EntityType<?> type : armed) {
            assertTrue(!LoadoutManager.get(type).isEmpty(), "loadout for " + EntityType.getKey(type));
        }
        assertTrue(LoadoutManager.get(ModEntities.WAR_HOUND.get()).isEmpty(), "hounds bite");
    }

    @Test
    void omittedFieldsTakeTheirDefaultsAndValuesOutOfRangeFailTheFile() {
        Loadout.Entry entry = Loadout.LIST_CODEC.parse(JsonOps.INSTANCE,
                JsonParser.parseString("{\"entries\":[{\"gun\":\"tacz:glock_17\"}]}")).getOrThrow().getFirst();
        // A file that names only the gun gets the default values shown here for every other field.
        assertEquals(new Loadout.Entry(ResourceLocation.parse("tacz:glock_17"), 10, 10, 30, 1, 3, 15, 30, 16f), entry);
        // A range of 200 is not clamped: parse reports an error, so the whole file fails.
        assertTrue(Loadout.LIST_CODEC.parse(JsonOps.INSTANCE,
                JsonParser.parseString("{\"entries\":[{\"gun\":\"tacz:glock_17\",\"range\":200}]}")).error().isPresent());
    }

    @Test
    void pickSkipsUnusableEntriesAndIsEmptyWhenNoneIsUsable() {
        Loadout.Entry glock = Loadout.Entry.fallback(ResourceLocation.parse("tacz:glock_17"));
        Loadout.Entry ak = new Loadout.Entry(ResourceLocation.parse("tacz:ak47"), 1000, 0, 0, 1, 3, 15, 30, 16f);
        RandomSource random = RandomSource.create(1);
        for (int i = 0; i < 20; i++) {
            // The filter excludes the AK, so all twenty seeded draws must return the glock,
            // whatever the AK's own values are.
            assertEquals(Optional.of(glock), Loadout.pick(List.of(ak, glock), random, e -> e != ak));
        }
        // With every entry filtered out, the pick yields empty rather than falling back to some
        // entry.
        assertEquals(Optional.empty(), Loadout.pick(List.of(ak, glock), random, e -> false));
    }
}
