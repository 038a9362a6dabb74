/*
 * Tests that legacy turret forms turn into sentry turret blocks without losing anything. A
 * PlayerTurret mob added to the level is replaced by an owned turret block after one server tick,
 * carrying over its owner, stance, gun and rounds. A sentry turret kit used on a floor sets down
 * an owned turret with a full energy buffer and its container spread out: the gun is mounted, and
 * each round goes either into the ammo stash or into the supply.
 */
package com.selrino.defense;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.TestMod;
import com.tacz.guns.api.item.IAmmo;
import com.selrino.ammo.AmmoClass;
import com.selrino.companion.OwnedUnit;
import com.selrino.companion.PlayerTurret;
import com.selrino.companion.UnitLogic;
import com.selrino.mob.ai.GunChamber;
import com.selrino.registry.Companions;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Legacy turret mobs and kits become turret blocks, nothing lost. */
class TurretLegacyTest {

    @Test
    void aLoadedPlayerTurretMobBecomesAnOwnedTurretBlockWithItsGunRoundsAndSettings() {
        ServerLevel level = TestMod.level();
        ServerPlayer owner = TestMod.player(7400.5, 65, 398.5);
        BlockPos at = new BlockPos(7400, 65, 400);
        // The stone below gives the block that replaces the mob something to stand on.
        level.setBlock(at.below(), Blocks.STONE.defaultBlockState(), 3);
        PlayerTurret old = Companions.PLAYER_TURRET.get().create(level);
        old.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
        old.unitState().owner = owner.getUUID();
        old.unitState().stance = OwnedUnit.Stance.DEFENSIVE;
        // The mob gets a gun holding 9 rounds and a stash of 25 rounds, which the block must keep
        // apart.
        UnitLogic.mountGun(old, TestMod.gun("ak47", AmmoClass.RIFLE, 9));
        old.stash().setStackInSlot(0, TestMod.rounds(AmmoClass.RIFLE, 25));
        level.addFreshEntity(old);

        // One server tick, with the time check always answering true, is all the conversion needs.
        TestMod.server().tickServer(() -> true);

        assertFalse(old.isAlive(), "the mob is gone");
        TurretBlockEntity be = assertInstanceOf(TurretBlockEntity.class, level.getBlockEntity(at));
        assertTrue(be.isOwner(owner));
        assertEquals(OwnedUnit.Stance.DEFENSIVE, be.unitState().stance);
        assertEquals(9, GunChamber.roundsInGun(be.gun()));
        // The 25 stashed rounds may end up split between the ammo stash and the supply, so only
        // their sum is checked.
        assertEquals(25, be.ammo().totalRounds() + be.supplyRounds());
    }

    @Test
    void theLegacyKitSetsAnOwnedFullyPoweredTurretBlockHoldingEverything() {
        ServerLevel level = TestMod.level();
        ServerPlayer player = TestMod.player(7410.5, 65, 398.5);
        BlockPos floor = new BlockPos(7410, 64, 400);
        level.setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
        ItemStack kit = new ItemStack(Companions.SENTRY_TURRET_KIT.get());
        // The kit holds a gun with 12 rounds, 64 + 64 rifle rounds and 20 pistol rounds, so 148
        // rounds in all must survive the conversion.
        kit.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(
                TestMod.gun("ak47", AmmoClass.RIFLE, 12), TestMod.rounds(AmmoClass.RIFLE, 64),
                TestMod.rounds(AmmoClass.RIFLE, 64), TestMod.rounds(AmmoClass.PISTOL, 20))));
        player.setItemInHand(InteractionHand.MAIN_HAND, kit);
        kit.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor).add(0, 0.5, 0), Direction.UP, floor, false)));

        TurretBlockEntity be = assertInstanceOf(TurretBlockEntity.class, level.getBlockEntity(floor.above()));
        assertTrue(be.isOwner(player));
        assertEquals(12, GunChamber.roundsInGun(be.gun()));
        assertEquals(148, be.ammo().totalRounds() + be.supplyRounds(), "all rounds kept");
        // Every ammo slot must be empty or hold rifle rounds, so the 20 pistol rounds can only be
        // kept in the supply.
        for (int i = 0; i < be.ammo().getSlots(); i++) {
            ItemStack s = be.ammo().getStackInSlot(i);
            assertTrue(s.isEmpty() || ((IAmmo) s.getItem()).getAmmoId(s).equals(AmmoClass.RIFLE.ammoId()),
                    "the stash takes only rounds its gun fires: " + s);
        }
        assertEquals(be.energy().getMaxEnergyStored(), be.energy().getEnergyStored(), "a full buffer");
        assertTrue(player.getMainHandItem().isEmpty(), "kit used up");
    }
}
