/*
 * Checks that natural vanilla spawns are replaced by their armed siblings, once through a real
 * spawn and once through the pure decision method. The spawn test forces the chance to 1 so the
 * outcome is certain. It then looks near the spawn point for the sibling, for its gun from its
 * loadout file, and for its own loot table.
 */
package com.selrino.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.TestMod;
import com.selrino.ammo.AmmoClass;
import com.selrino.config.TmConfig;
import com.selrino.mob.GunnerWitherSkeleton;
import com.selrino.mob.LoadoutManager;
import com.tacz.guns.api.item.IGun;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** A vanilla mob's natural spawn gives way to its armed sibling when the configured chance hits. */
class ArmedVariantsTest {

    @Test
    void aNaturalWitherSkeletonIsReplacedByItsArmedSiblingWhenTheChanceHits() {
        ServerLevel level = TestMod.level();
        // A shotgun is registered so the sibling's loadout has a gun to resolve.
        TestMod.gun("m870", AmmoClass.SHOTGUN, 0);
        BlockPos pos = new BlockPos(40, 64, 40);
        double before = TmConfig.ARMED_VARIANT_CHANCE.get();
        TmConfig.ARMED_VARIANT_CHANCE.set(1.0);
        try {
            assertNull(EntityType.WITHER_SKELETON.spawn(level, pos, MobSpawnType.NATURAL), "the vanilla spawn is cancelled");
        } finally {
            TmConfig.ARMED_VARIANT_CHANCE.set(before);
        }
        // Two blocks around the spawn point, where the sibling is expected to stand.
        AABB around = new AABB(pos).inflate(2);
        assertTrue(level.getEntitiesOfClass(WitherSkeleton.class, around, e -> e.getType() == EntityType.WITHER_SKELETON).isEmpty());
        List<GunnerWitherSkeleton> armed = level.getEntitiesOfClass(GunnerWitherSkeleton.class, around, e -> true);
        assertEquals(1, armed.size(), "its armed sibling stands in its place");
        ItemStack gun = armed.getFirst().getMainHandItem();
        // The held gun's id must match one of the loadout entries, which ties the arming to the
        // sibling's own file.
        assertTrue(LoadoutManager.get(armed.getFirst().getType()).stream()
                .anyMatch(e -> e.gun().equals(((IGun) gun.getItem()).getGunId(gun))), "armed from gunner_wither_skeleton.json");
        assertTrue(level.getServer().reloadableRegistries().getLootTable(armed.getFirst().getType().getDefaultLootTable())
                != LootTable.EMPTY, "its own loot table");
        armed.getFirst().discard();
    }

    @Test
    void onlyNaturalStructureAndWorldgenSpawnsOfMobsWithASiblingRollTheirOwnChance() {
        TestMod.load();
        // A roll of 0.0 would pass any positive chance, so each false result here comes from the
        // spawn type or the mob, not from the roll.
        assertFalse(ArmedVariants.shouldReplace(EntityType.WITHER_SKELETON, MobSpawnType.SPAWNER, 0.0), "spawners keep theirs");
        assertFalse(ArmedVariants.shouldReplace(EntityType.SKELETON, MobSpawnType.NATURAL, 0.0), "no sibling");
        assertFalse(ArmedVariants.shouldReplace(ArmedVariants.GUNNER_PIGLIN.get(), MobSpawnType.NATURAL, 0.0),
                "a sibling is never replaced again");
        // Default chances: 0.02 for the common four, 0.04 for the brute.
        assertTrue(ArmedVariants.shouldReplace(EntityType.PIGLIN_BRUTE, MobSpawnType.STRUCTURE, 0.03));
        assertFalse(ArmedVariants.shouldReplace(EntityType.PIGLIN, MobSpawnType.CHUNK_GENERATION, 0.03));
    }
}
