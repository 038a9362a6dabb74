/*
 * Each test calls MagazineReload.swap directly on a glock in hotbar slot 0 whose inserted magazine
 * is empty, with a full 15-round magazine placed in the pouch or the inventory. It then checks
 * that swap reports 15 rounds loaded and where both magazines ended up: in a free pouch or hotbar
 * slot, in the slot the new magazine left, or on the ground. full() and shooterWithEmptyGun supply
 * the shared setup. Everything runs in one call without ticking, and each test removes its player
 * before it succeeds.
 */
package com.selrino.gametest;

import com.selrino.ammo.AmmoClass;
import com.selrino.magazine.InsertedMagazine;
import com.selrino.magazine.MagazineContents;
import com.selrino.magazine.MagazineItem;
import com.selrino.magazine.MagazineReload;
import com.selrino.pouch.AmmoPouch;
import com.selrino.pouch.PouchAccess;
import com.selrino.registry.ModItems;

import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Where the new and the old magazine end up after a magazine reload.
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class ReloadSlotGameTests {

    /** The new magazine: full, so the reload loads it and the old one must go somewhere. */
    static ItemStack full() {
        // With both numeric fields at 15 the magazine is full, which is why every test expects
        // swap to report exactly 15 loaded.
        return MagazineItem.create(new MagazineContents(AmmoClass.PISTOL.ammoId(), 15, 15));
    }

    /** A glock with an empty inserted magazine, held in hotbar slot 0. */
    static ServerPlayer shooterWithEmptyGun(GameTestHelper helper) {
        ServerPlayer shooter = TestPlayers.survival(helper);
        ItemStack gun = TaczBridgeGameTests.gun("glock_17", 5);
        // The old magazine shares the ammo id and the 15 of the new one, but its last field is 0,
        // so the swap always has an old magazine left over to place.
        InsertedMagazine.set(gun, new MagazineContents(AmmoClass.PISTOL.ammoId(), 15, 0));
        shooter.getInventory().setItem(0, gun);
        // Selecting slot 0 makes getMainHandItem return this gun, and that is the stack each test
        // passes to swap.
        shooter.getInventory().selected = 0;
        return shooter;
    }

    static boolean isEmptyMagazine(ItemStack stack) {
        // Stacks with no magazine contents, such as an empty slot, dirt or casings, give false
        // through orElse, so an assertion using this fails if the slot holds anything but a
        // magazine.
        return MagazineItem.contents(stack).map(c -> c.rounds() == 5).orElse(false);
    }

    /**
     * The old, empty magazine is dropped on the ground as a neutral magazine, and no
     * magazine is left in the pouch.
     */
    @GameTest(template = "platform")
    public static void emptyOldMagazineDropsOnReload(GameTestHelper helper) {
        ServerPlayer shooter = TestPlayers.survival(helper);
        // The gun is built inline rather than through shooterWithEmptyGun, with 0 as its second
        // argument instead of 5.
        ItemStack gun = TaczBridgeGameTests.gun("glock_17", 0); // empty
        InsertedMagazine.set(gun, new MagazineContents(AmmoClass.PISTOL.ammoId(), 15, 0));
        shooter.getInventory().setItem(0, gun);
        shooter.getInventory().selected = 0;
        PouchAccess.unlock(shooter);
        AmmoPouch.of(shooter).setStackInSlot(0, full());

        // Pouch slot 0 is the only place holding a magazine, so the 15 rounds can only come from
        // there.
        int loaded = MagazineReload.swap(shooter, shooter.getMainHandItem());
        helper.assertValueEqual(loaded, 15, "15 rounds loaded");
        // Exactly one empty magazine on the ground.
        List<ItemEntity> dropped = helper.getLevel()
                .getEntitiesOfClass(ItemEntity.class,
                        shooter.getBoundingBox().inflate(4.0),
                        e -> MagazineItem.contents(e.getItem()).map(c -> c.rounds() == 0).orElse(false));
        // The filter counts only item entities within 4 blocks whose magazine holds 0 rounds, so
        // other drops are ignored. get(0) below is reached only after this size check passes.
        helper.assertValueEqual(dropped.size(), 1, "empty magazine dropped on the ground");
        helper.assertTrue(MagazineItem.isNeutral(dropped.get(0).getItem()), "it is a neutral empty magazine");
        // Scanning every pouch slot shows both that the new magazine left slot 0 and that the old
        // one was not stored in the pouch as well as dropped.
        for (int i = 0; i < AmmoPouch.of(shooter).getSlots(); i++) {
            helper.assertFalse(MagazineItem.contents(AmmoPouch.of(shooter).getStackInSlot(i)).isPresent(), "no magazine left in the pouch");
        }
        TestPlayers.remove(helper, shooter);
        helper.succeed();
    }

    static void assertNothingDropped(GameTestHelper helper, ServerPlayer shooter) {
        // Unlike the drop filter above, any item entity within 4 blocks fails this check, whatever
        // it holds.
        helper.assertTrue(helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                shooter.getBoundingBox().inflate(4.0)).isEmpty(), "nothing dropped on the ground");
    }

    /**
     * The new magazine leaves its pouch slot, and the old one goes into the next pouch slot.
     */
    @GameTest(template = "platform")
    public static void reloadFromPouchFreesTheNewMagazinesSlot(GameTestHelper helper) {
        ServerPlayer shooter = shooterWithEmptyGun(helper);
        PouchAccess.unlock(shooter);
        AmmoPouch pouch = AmmoPouch.of(shooter);
        // Slot 1 stays empty, so it is the first free pouch slot after the one the new magazine
        // leaves.
        pouch.setStackInSlot(0, full());

        int loaded = MagazineReload.swap(shooter, shooter.getMainHandItem());
        helper.assertValueEqual(loaded, 15, "15 rounds loaded");
        helper.assertTrue(pouch.getStackInSlot(0).isEmpty(), "the new magazine left its pouch slot (was: " + pouch.getStackInSlot(0) + ")");
        helper.assertTrue(isEmptyMagazine(pouch.getStackInSlot(1)), "old empty magazine in the next pouch slot");
        assertNothingDropped(helper, shooter);
        TestPlayers.remove(helper, shooter);
        helper.succeed();
    }

    /** Same in the hotbar. */
    @GameTest(template = "platform")
    public static void reloadFromHotbarFreesTheNewMagazinesSlot(GameTestHelper helper) {
        ServerPlayer shooter = shooterWithEmptyGun(helper);
        // The pouch is not unlocked in this test, so hotbar slot 1 is the only source for the new
        // magazine.
        shooter.getInventory().setItem(1, full());

        int loaded = MagazineReload.swap(shooter, shooter.getMainHandItem());
        helper.assertValueEqual(loaded, 15, "15 rounds loaded");
        helper.assertTrue(shooter.getInventory().getItem(1).isEmpty(), "the new magazine left hotbar slot 1 (was: " + shooter.getInventory().getItem(1) + ")");
        helper.assertTrue(isEmptyMagazine(shooter.getInventory().getItem(2)), "old empty magazine in hotbar slot 2");
        assertNothingDropped(helper, shooter);
        TestPlayers.remove(helper, shooter);
        helper.succeed();
    }

    /**
     * No empty slot anywhere: the new magazine still frees its slot, and the old one
     * takes it.
     */
    @GameTest(template = "platform")
    public static void reloadWithFullInventoryDropsNothing(GameTestHelper helper) {
        ServerPlayer shooter = shooterWithEmptyGun(helper);
        // Slots 1 to 35 are the rest of the 36 main inventory slots, with slot 0 keeping the gun,
        // so no slot is free.
        for (int i = 1; i < 36; i++) {
            shooter.getInventory().setItem(i, new ItemStack(Items.DIRT, 64));
        }
        // This overwrites the dirt in slot 9, so the slot the swap empties is the only one left
        // for the old magazine.
        shooter.getInventory().setItem(9, full());

        int loaded = MagazineReload.swap(shooter, shooter.getMainHandItem());
        helper.assertValueEqual(loaded, 15, "15 rounds loaded");
        helper.assertTrue(isEmptyMagazine(shooter.getInventory().getItem(9)), "old magazine took the freed slot");
        assertNothingDropped(helper, shooter);
        TestPlayers.remove(helper, shooter);
        helper.succeed();
    }

    /**
     * With the inventory and the pouch full, the old magazine takes the pouch slot the
     * new one left.
     */
    @GameTest(template = "platform")
    public static void reloadWithFullPouchAndInventoryDropsNothing(GameTestHelper helper) {
        ServerPlayer shooter = shooterWithEmptyGun(helper);
        for (int i = 1; i < 36; i++) {
            shooter.getInventory().setItem(i, new ItemStack(Items.DIRT, 64));
        }
        PouchAccess.unlock(shooter);
        AmmoPouch pouch = AmmoPouch.of(shooter);
        // Every pouch slot gets a full casing stack and slot 5 is then overwritten with the
        // magazine. The inventory holds no magazine, so the new one must come from pouch slot 5,
        // the only slot the swap frees.
        for (int i = 0; i < pouch.getSlots(); i++) {
            pouch.setStackInSlot(i, new ItemStack(ModItems.PISTOL_CASING.get(), 64));
        }
        pouch.setStackInSlot(5, full());

        int loaded = MagazineReload.swap(shooter, shooter.getMainHandItem());
        helper.assertValueEqual(loaded, 15, "15 rounds loaded");
        helper.assertTrue(isEmptyMagazine(pouch.getStackInSlot(5)), "old magazine took the freed pouch slot");
        assertNothingDropped(helper, shooter);
        TestPlayers.remove(helper, shooter);
        helper.succeed();
    }
}
