/*
 * Tests for the gunner zombie. When spawned, it carries a gun from its data loadout with a full
 * magazine, plus a stash of the gun's ammo. The first test checks the spawn, then kills the zombie
 * and expects half the stash to drop as ammo items nearby and the stash to be emptied. The second
 * saves one zombie and loads it into another, checking that the stash and loadout carry over. It
 * then points the saved loadout at a gun the loadout does not list and expects a fallback entry
 * for that gun.
 */
package com.selrino.mob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.TestMod;
import com.selrino.ammo.AmmoClass;
import com.selrino.registry.ModEntities;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IAmmo;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.resource.pojo.data.gun.GunData;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** A gunner spawns armed from its data loadout, and its stash is loot when it dies. */
class GunnerZombieTest {

    @Test
    void spawnsWithTheLoadoutsGunAndMatchingAmmoAndDropsTheStashOnDeath() {
        ServerLevel level = TestMod.level();
        TestMod.gun("glock_17", AmmoClass.PISTOL, 0);
        // Spawning as if from an egg runs the spawn setup, which arms the zombie and fills its
        // stash.
        GunnerZombie zombie = ModEntities.GUNNER_ZOMBIE.get().spawn(level, new BlockPos(130, 64, 130), MobSpawnType.SPAWN_EGG);

        ItemStack gun = zombie.getMainHandItem();
        ResourceLocation gunId = ((IGun) gun.getItem()).getGunId(gun);
        assertTrue(LoadoutManager.get(zombie.getType()).stream().anyMatch(e -> e.gun().equals(gunId)),
                "gun comes from gunner_zombie.json: " + gunId);
        GunData data = TimelessAPI.getCommonGunIndex(gunId).orElseThrow().getGunData();
        assertEquals(data.getAmmoAmount(), ((IGun) gun.getItem()).getCurrentAmmoCount(gun), "magazine full");
        ItemStack spare = zombie.stash().getStackInSlot(0);
        // The spare rounds in stash slot 0 must use the ammo id that the gun's data asks for.
        assertEquals(data.getAmmoId(), ((IAmmo) spare.getItem()).getAmmoId(spare));
        int carried = zombie.stash().totalRounds();
        assertTrue(carried >= 10 && carried <= 30, "the file's default 10-30 spare rounds: " + carried);

        // Float.MAX_VALUE with a generic kill source makes sure the zombie dies at once, which
        // triggers the stash drop.
        zombie.hurt(level.damageSources().genericKill(), Float.MAX_VALUE);
        // Only ammo items within 3 blocks of the body are counted, and stack sizes are summed.
        int dropped = level.getEntitiesOfClass(ItemEntity.class, zombie.getBoundingBox().inflate(3),
                e -> e.getItem().getItem() instanceof IAmmo).stream().mapToInt(e -> e.getItem().getCount()).sum();
        // Half the stash drops, rounded: for example 25 carried rounds give Math.round(12.5),
        // which is 13.
        assertEquals(Math.round(carried * 0.5), dropped, "half the stash drops (stashDropFraction 0.5)");
        assertEquals(0, zombie.stash().totalRounds(), "the stash is emptied");
    }

    @Test
    void saveAndLoadKeepTheStashAndTheLoadoutAndAGunNoLongerListedFallsBack() {
        ServerLevel level = TestMod.level();
        TestMod.gun("glock_17", AmmoClass.PISTOL, 0);
        GunnerZombie zombie = ModEntities.GUNNER_ZOMBIE.get().spawn(level, new BlockPos(136, 64, 130), MobSpawnType.SPAWN_EGG);
        // Made with create, not spawn, so it has no loadout or stash of its own until load fills
        // them in.
        GunnerZombie copy = ModEntities.GUNNER_ZOMBIE.get().create(level);
        copy.load(zombie.saveWithoutId(new CompoundTag()));
        assertEquals(zombie.stash().totalRounds(), copy.stash().totalRounds());
        assertEquals(zombie.loadout(), copy.loadout(), "the listed entry, with its burst and range");

        CompoundTag tag = zombie.saveWithoutId(new CompoundTag());
        // Replaces the saved gun with one the loadout list does not include, so loading must go
        // through the fallback.
        tag.putString("selrino:loadout_gun", "tacz:m700");
        copy.load(tag);
        assertEquals(Loadout.Entry.fallback(ResourceLocation.parse("tacz:m700")), copy.loadout().orElseThrow());
        // Takes the spawned zombie out of the shared level; the copy was never added to it.
        zombie.discard();
    }
}
