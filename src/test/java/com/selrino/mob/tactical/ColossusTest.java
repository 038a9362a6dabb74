/*
 * Drives an iron colossus from its primary gun onto its launcher, saves it, loads the tag into a
 * fresh entity, then brings the copy back to its primary. The shared level and tick helper carry
 * state across these steps. That is why the original and its target are discarded before the copy
 * joins the level.
 */
package com.selrino.mob.tactical;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selrino.TestMod;
import com.selrino.ammo.AmmoClass;
import com.selrino.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobSpawnType;

import org.junit.jupiter.api.Test;

/** The iron colossus on its launcher stays in rocket mode across a save and load, and keeps its primary. */
class ColossusTest {

    @Test
    void aColossusSavedOnItsLauncherLoadsInRocketMode() {
        ServerLevel level = TestMod.level();
        // Both guns are registered first, one with rifle ammo and one with rocket ammo, so the
        // colossus can be armed with either.
        TestMod.gun("minigun", AmmoClass.RIFLE, 0);
        TestMod.gun("rpg7", AmmoClass.ROCKET, 0);
        MachineMobs.Colossus colossus = ModEntities.IRON_COLOSSUS.get().spawn(level, new BlockPos(300, 64, 300), MobSpawnType.SPAWN_EGG);
        var primary = colossus.loadout();
        ServerPlayer far = TestMod.player(320, 64, 300);
        colossus.setTarget(far);
        // After 240 steps on its primary against a target 20 blocks off, it swaps to the launcher.
        TestMod.tick(245);
        // 245 ticks leaves a small margin over the 240 steps before the switch.
        assertEquals(MachineMobs.Colossus.ACTION_ROCKETS, colossus.action());

        MachineMobs.Colossus copy = ModEntities.IRON_COLOSSUS.get().create(level);
        // saveWithoutId writes the entity's state into the tag. Loading it into a fresh, unadded
        // entity must restore both the action and the launcher's loadout.
        copy.load(colossus.saveWithoutId(new CompoundTag()));
        assertEquals(MachineMobs.Colossus.ACTION_ROCKETS, copy.action());
        assertEquals(colossus.loadout(), copy.loadout(), "the launcher's loadout");
        colossus.discard();
        far.discard();

        // Back on its primary against a near target, the loaded copy takes the primary's loadout again.
        TestMod.tick(1);
        copy.moveTo(300, 64, 300);
        level.addFreshEntity(copy);
        ServerPlayer near = TestMod.player(303, 64, 300);
        copy.setTarget(near);
        TestMod.tick(2);
        // Action 0 is the primary mode. A target 3 blocks away is near enough to bring the copy
        // back off its rockets within two ticks.
        assertEquals(0, copy.action());
        assertEquals(primary, copy.loadout(), "the primary's loadout");
        copy.discard();
        near.discard();
    }
}
