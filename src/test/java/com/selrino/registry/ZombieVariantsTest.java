/*
 * Spawns the zombie variants into the shared test level through their entity types and inspects
 * what they come out with. A soldier must carry a gun from its loadout, with matching ammo in a
 * stash that is also its item-handler capability. A frozen zombie's hit must slow its target. The
 * miner's spawn rule is probed at chosen heights, roofs and floors, and each variant's tags and
 * loot path are checked. Spawned mobs are discarded at the end.
 */
package com.selrino.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.TestMod;
import com.selrino.ammo.AmmoClass;
import com.selrino.mob.LoadoutManager;
import com.selrino.mob.zombie.FrozenZombie;
import com.selrino.mob.zombie.SoldierZombie;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IAmmo;
import com.tacz.guns.api.item.IGun;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.junit.jupiter.api.Test;

/** The zombie variants: the armed soldier, the chilling frozen zombie and the miner's deep spawns. */
class ZombieVariantsTest {

    @Test
    void aSoldierZombieSpawnsArmedFromItsOwnLoadoutAndAFrozenZombiesHitSlows() {
        ServerLevel level = TestMod.level();
        TestMod.gun("ak47", AmmoClass.RIFLE, 0);
        // EntityType.spawn runs finalizeSpawn, so whatever the soldier equips on spawning is in
        // place when this returns.
        SoldierZombie soldier = ZombieVariants.SOLDIER_ZOMBIE.get().spawn(level, new BlockPos(100, 64, 100), MobSpawnType.SPAWN_EGG);
        ItemStack gun = soldier.getMainHandItem();
        // Reads the gun id off the stack through TACZ's IGun. The cast throws ClassCastException
        // if the main hand holds no gun.
        ResourceLocation gunId = ((IGun) gun.getItem()).getGunId(gun);
        // Any entry of the soldier's loadout counts; the test requires only that the gun it holds
        // is one of them.
        assertTrue(LoadoutManager.get(soldier.getType()).stream().anyMatch(e -> e.gun().equals(gunId)), "from soldier_zombie.json");
        ItemStack spare = soldier.stash().getStackInSlot(0);
        // The stash's ammo id must equal the ammo the gun's common index declares. orElseThrow
        // fails the test if TACZ doesn't know the gun id.
        assertEquals(TimelessAPI.getCommonGunIndex(gunId).orElseThrow().getGunData().getAmmoId(),
                ((IAmmo) spare.getItem()).getAmmoId(spare), "matching ammo in stash slot 0");
        // This checks for the same instance, not equal contents, so a capability that returned a
        // copy of the stash would fail.
        assertSame(soldier.stash(), soldier.getCapability(Capabilities.ItemHandler.ENTITY, null), "TACZ reloads from the stash");
        // Vanilla zombies have 2 armor, so a value above 2.0 shows the soldier carries more than
        // the base.
        assertTrue(soldier.getAttributeValue(Attributes.ARMOR) > 2.0);
        assertFalse(soldier.isSunSensitive(), "helmeted");

        FrozenZombie frozen = ZombieVariants.FROZEN_ZOMBIE.get().spawn(level, new BlockPos(104, 64, 100), MobSpawnType.SPAWN_EGG);
        Villager victim = EntityType.VILLAGER.spawn(level, new BlockPos(104, 64, 101), MobSpawnType.SPAWN_EGG);
        // The slowness checks below rely on this hit landing; a refused hit fails here first.
        assertTrue(frozen.doHurtTarget(victim));
        MobEffectInstance chill = victim.getEffect(MobEffects.MOVEMENT_SLOWDOWN);
        // Amplifier 1 is level II. The expected 60 ticks, at 20 ticks a second, make three
        // seconds.
        assertEquals(1, chill.getAmplifier(), "Slowness II");
        assertEquals(60, chill.getDuration(), "three seconds");
        assertFalse(frozen.isSunSensitive() || frozen.canFreeze(), "neither sun nor powder snow harms it");
        // Discarded so these mobs don't stay in the shared level for other tests.
        soldier.discard();
        frozen.discard();
        victim.discard();
    }

    @Test
    void aMinerZombieSpawnsOnlyBelowY40OutOfSightOfTheSkyOnStone() {
        ServerLevel level = TestMod.level();
        // y 39 passes and y 40 fails, so the cut-off is y < 40. The last two cases use y 20, so
        // only the sky or the floor changes.
        assertTrue(minerSpawns(level, 39, true, Blocks.STONE), "a covered stone floor at y 39");
        assertFalse(minerSpawns(level, 40, true, Blocks.STONE), "y 40 is too high");
        assertFalse(minerSpawns(level, 20, false, Blocks.STONE), "open sky");
        assertFalse(minerSpawns(level, 20, true, Blocks.DIRT), "not on stone");
    }

    /**
     * Each case gets its own spot: x follows y, and z moves by 1 for a roof and 2 for dirt. For
     * example, y 20 unroofed stone is (130,20,110) and y 20 roofed dirt is (130,20,113). So a
     * floor or roof placed for one call never lands on another call's spot.
     */
    private static boolean minerSpawns(ServerLevel level, int y, boolean roofed, net.minecraft.world.level.block.Block floor) {
        BlockPos pos = new BlockPos(110 + y, y, 110 + (roofed ? 1 : 0) + (floor == Blocks.DIRT ? 2 : 0));
        level.setBlock(pos.below(), floor.defaultBlockState(), 3);
        if (roofed) {
            // A single stone three blocks above the spawn spot is what keeps it out of sight of
            // the sky.
            level.setBlock(pos.above(3), Blocks.STONE.defaultBlockState(), 3);
        }
        // Uses the NATURAL reason, so this is the check that natural spawning applies.
        return SpawnPlacements.checkSpawnRules(ZombieVariants.MINER_ZOMBIE.get(), level, MobSpawnType.NATURAL, pos,
                level.getRandom());
    }

    @Test
    void theVariantsAreUndeadZombiesWithTheirOwnLootTables() {
        var loot = TestMod.server().reloadableRegistries();
        for (var holder : ZombieVariants.all()) {
            assertTrue(holder.get().is(EntityTypeTags.ZOMBIES) && holder.get().is(EntityTypeTags.UNDEAD), holder.getId().toString());
            // The path is built from the holder's id; for example, an id with path frozen_zombie
            // must use selrino:entities/frozen_zombie.
            assertEquals("selrino:entities/" + holder.getId().getPath(), holder.get().getDefaultLootTable().location().toString());
            assertTrue(loot.getLootTable(holder.get().getDefaultLootTable()) != LootTable.EMPTY, holder.getId() + " loot");
        }
    }
}
