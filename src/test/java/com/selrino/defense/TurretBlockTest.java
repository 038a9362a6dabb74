/*
 * Tests for the sentry turret block across its life: it is placed from its item, fed a gun, rounds
 * and energy, ticked, read by a comparator, broken and placed again. place and drops are shared
 * helpers; EnemyTurretHeadTest uses drops too. Each test uses its own x position, 10 blocks apart,
 * so the drops boxes of different tests do not overlap. Each turret's state is set through its
 * handlers (weapon, ammo, supply, fuel, energy) before the level is ticked, and the checks then
 * read status, extension, comparator output and dropped items.
 */
package com.selrino.defense;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.TestMod;
import com.selrino.ammo.AmmoClass;
import com.selrino.machine.RedstoneMode;
import com.selrino.mob.ai.GunChamber;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The sentry turret block, placed from its item, ticked by the level, broken by a player. */
class TurretBlockTest {

    /** The player sets the turret item on a stone floor at {@code floor}; returns the turret above it. */
    static TurretBlockEntity place(ServerPlayer player, ItemStack item, BlockPos floor) {
        ServerLevel level = TestMod.level();
        level.setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, item);
        // Going through ItemStack.useOn with a top-face hit uses the item's own placement path,
        // the same one a player's click would take.
        item.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor).add(0, 0.5, 0), Direction.UP, floor, false)));
        return assertInstanceOf(TurretBlockEntity.class, level.getBlockEntity(floor.above()));
    }


    /**
     * Collects every item entity within two blocks of pos, so loose drops that scatter slightly
     * are still counted.
     */
    static List<ItemEntity> drops(BlockPos pos) {
        return TestMod.level().getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(2));
    }

    @Test
    void placedTurretIsOwnedExtendsReloadsFromItsStashAndReadsReady() {
        ServerPlayer owner = TestMod.player(7100.5, 65, 98.5);
        TurretBlockEntity be = place(owner, new ItemStack(DefenseRegistry.SENTRY_TURRET.get()), new BlockPos(7100, 64, 100));
        assertTrue(be.isOwner(owner), "the placer owns it");
        // The gun starts with 0 rounds and the stash with 60, so any round later in the gun must
        // have come from the stash.
        be.weapon().setStackInSlot(0, TestMod.gun("ak47", AmmoClass.RIFLE, 0));
        be.ammo().setStackInSlot(0, TestMod.rounds(AmmoClass.RIFLE, 60));
        be.energy().setStoredForSync(5000);

        TestMod.tick(60);

        BlockPos pos = be.getBlockPos();
        assertEquals(1f, be.extension(), "extended");
        assertInstanceOf(PlayerTurretHead.class, be.head());
        assertTrue(GunChamber.roundsInGun(be.gun()) > 0, "the idle gun was loaded from the stash");
        // rounds() still reads 60 after some rounds moved into the gun, so it counts the gun and
        // the stash together.
        assertEquals(60, be.rounds(), "no round made or lost");
        assertTrue(be.energy().getEnergyStored() < 5000, "extending and standing ready cost power");
        assertEquals(TurretStatus.READY, be.status());
        // READY reads 5 on a comparator; the next test shows NO_ENERGY reads 15 and
        // REDSTONE_PAUSED reads 0.
        assertEquals(5, TestMod.level().getBlockState(pos).getAnalogOutputSignal(TestMod.level(), pos));
    }

    @Test
    void comparatorReadsNoPowerAndRedstonePause() {
        ServerLevel level = TestMod.level();
        ServerPlayer owner = TestMod.player(7110.5, 65, 98.5);
        TurretBlockEntity be = place(owner, new ItemStack(DefenseRegistry.SENTRY_TURRET.get()), new BlockPos(7110, 64, 100));
        BlockPos pos = be.getBlockPos();
        // The gun is loaded but no energy has been given, so the turret reports NO_ENERGY rather
        // than READY.
        be.weapon().setStackInSlot(0, TestMod.gun("ak47", AmmoClass.RIFLE, 30));
        TestMod.tick(2);
        assertEquals(TurretStatus.NO_ENERGY, be.status());
        assertEquals(15, level.getBlockState(pos).getAnalogOutputSignal(level, pos));

        be.energy().setStoredForSync(5000);
        // In ACTIVE_WITHOUT_SIGNAL mode, the redstone block placed east of the turret powers it
        // and so pauses it.
        be.setRedstoneMode(RedstoneMode.ACTIVE_WITHOUT_SIGNAL);
        level.setBlock(pos.east(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        TestMod.tick(2);
        assertEquals(TurretStatus.REDSTONE_PAUSED, be.status());
        assertEquals(0, level.getBlockState(pos).getAnalogOutputSignal(level, pos));
        // A paused turret never begins to extend, so its extension stays at 0.
        assertEquals(0f, be.extension(), "paused turrets stay down");
    }

    @Test
    void brokenByItsOwnerItDropsOneTurretItemThatKeepsItsStatePlusTheLooseItems() {
        ServerLevel level = TestMod.level();
        ServerPlayer owner = TestMod.player(7120.5, 65, 98.5);
        TurretBlockEntity be = place(owner, new ItemStack(DefenseRegistry.SENTRY_TURRET.get()), new BlockPos(7120, 64, 100));
        BlockPos pos = be.getBlockPos();
        be.weapon().setStackInSlot(0, TestMod.gun("ak47", AmmoClass.RIFLE, 10));
        be.ammo().setStackInSlot(0, TestMod.rounds(AmmoClass.RIFLE, 40));
        be.supply().setStackInSlot(0, TestMod.rounds(AmmoClass.PISTOL, 64));
        be.fuel().setStackInSlot(0, new ItemStack(Items.COAL, 3));
        be.energy().setStoredForSync(12000);
        // Energy and coal are read after three ticks, because ticking may already have used some
        // of them.
        TestMod.tick(3);
        int energy = be.energy().getEnergyStored();
        int coal = be.fuel().getStackInSlot(0).getCount();

        // The game's order for a player's break: playerWillDestroy, then the block is removed.
        level.getBlockState(pos).getBlock().playerWillDestroy(level, pos, level.getBlockState(pos), owner);
        level.removeBlock(pos, false);

        List<ItemStack> dropped = drops(pos).stream().map(ItemEntity::getItem).toList();
        List<ItemStack> turrets = dropped.stream().filter(s -> s.is(DefenseRegistry.SENTRY_TURRET.get())).toList();
        assertEquals(1, turrets.size(), "exactly one turret item: " + dropped);
        // The dropped item stores the turret's energy in its TURRET_STATE component, under the
        // "energy" key of the tag.
        assertEquals(energy, turrets.get(0).get(DefenseRegistry.TURRET_STATE.get()).copyTag().getInt("energy"));
        assertTrue(dropped.stream().anyMatch(s -> s.is(Items.COAL) && s.getCount() == coal), "fuel falls out loose");
        // Only the 64 pistol rounds from the supply fall out beside the coal; the gun and the 40
        // stashed rounds stay inside the turret item.
        assertEquals(64, dropped.stream().filter(s -> !s.is(DefenseRegistry.SENTRY_TURRET.get()) && !s.is(Items.COAL))
                .mapToInt(ItemStack::getCount).sum(), "the supply falls out loose");
        assertEquals(null, be.head(), "the head goes with the block");

        // Set down again, the item brings its gun, stash and energy back under a new id.
        TurretBlockEntity again = place(owner, turrets.get(0).copy(), new BlockPos(7124, 64, 100));
        assertEquals(10, GunChamber.roundsInGun(again.gun()));
        assertEquals(40, again.ammo().totalRounds());
        assertEquals(energy, again.energy().getEnergyStored());
        assertTrue(again.isOwner(owner));
        // Placing the item again gives the turret a new id, even though its contents and owner
        // come back.
        assertNotEquals(be.turretId(), again.turretId());
    }

    @Test
    void replacedByAnotherBlockTheTurretDropsAndTheNewBlockStays() {
        ServerLevel level = TestMod.level();
        ServerPlayer owner = TestMod.player(7150.5, 65, 98.5);
        BlockPos pos = place(owner, new ItemStack(DefenseRegistry.SENTRY_TURRET.get()), new BlockPos(7150, 64, 100)).getBlockPos();
        // As /setblock replaces a block.
        level.setBlock(pos, Blocks.GLASS.defaultBlockState(), 2);
        assertEquals(Blocks.GLASS, level.getBlockState(pos).getBlock());
        assertEquals(1, drops(pos).stream().filter(e -> e.getItem().is(DefenseRegistry.SENTRY_TURRET.get())).count());
    }

    @Test
    void onlyTheOwnerAndAlliesMakeBreakProgressOnAnOwnedTurret() {
        ServerLevel level = TestMod.level();
        ServerPlayer owner = TestMod.player(7130.5, 65, 98.5);
        ServerPlayer stranger = TestMod.player(7131.5, 65, 98.5);
        TurretBlockEntity be = place(owner, new ItemStack(DefenseRegistry.SENTRY_TURRET.get()), new BlockPos(7130, 64, 100));
        BlockPos pos = be.getBlockPos();
        assertTrue(level.getBlockState(pos).getDestroyProgress(owner, level, pos) > 0f);
        // A destroy progress of 0 means the stranger can never break the turret, however long they
        // dig.
        assertEquals(0f, level.getBlockState(pos).getDestroyProgress(stranger, level, pos));
        // Allies are added by profile name, after which the same stranger makes break progress.
        be.unitState().addAlly(stranger.getGameProfile().getName());
        assertTrue(level.getBlockState(pos).getDestroyProgress(stranger, level, pos) > 0f, "an ally may");
    }

    @Test
    void rightClicksLoadRoundsForAnyoneButOpenTheMenuOnlyForTheOwner() {
        ServerLevel level = TestMod.level();
        ServerPlayer owner = TestMod.player(7140.5, 65, 98.5);
        ServerPlayer stranger = TestMod.player(7141.5, 65, 98.5);
        TurretBlockEntity be = place(owner, new ItemStack(DefenseRegistry.SENTRY_TURRET.get()), new BlockPos(7140, 64, 100));
        BlockPos pos = be.getBlockPos();
        be.weapon().setStackInSlot(0, TestMod.gun("ak47", AmmoClass.RIFLE, 0));
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);

        ItemStack rounds = TestMod.rounds(AmmoClass.RIFLE, 20);
        stranger.setItemInHand(InteractionHand.MAIN_HAND, rounds);
        // The stranger's stack of 20 is taken whole into the ammo stash, which shows that feeding
        // needs no ownership.
        level.getBlockState(pos).useItemOn(rounds, level, stranger, InteractionHand.MAIN_HAND, hit);
        assertEquals(20, be.ammo().totalRounds(), "anyone may feed it");
        assertTrue(rounds.isEmpty());

        level.getBlockState(pos).useWithoutItem(level, stranger, hit);
        assertTrue(!(stranger.containerMenu instanceof TurretMenu), "no menu for a stranger");
        level.getBlockState(pos).useWithoutItem(level, owner, hit);
        TurretMenu menu = assertInstanceOf(TurretMenu.class, owner.containerMenu);
        // BUTTON_EXTEND toggles the turret's wish: a fresh turret wants to extend, so one press
        // turns wantExtended false.
        assertTrue(menu.clickMenuButton(owner, TurretBlockEntity.BUTTON_EXTEND));
        assertTrue(!be.wantExtended(), "the owner's button retracts it");
    }
}
