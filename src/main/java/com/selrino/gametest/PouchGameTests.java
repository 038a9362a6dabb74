/*
 * Game tests that drive the ammo pouch directly through its NBT methods, slot setters, menu slots
 * and event handlers such as copyOnClone, rather than waiting for game events. The death test is
 * the only one that waits, giving the kill two ticks before it looks for the drop. Two tests use a
 * standalone AmmoPouch, while the rest read a player's pouch through AmmoPouch.of and remove the
 * player at the end. Casing counts are checked exactly, so a lost or duplicated item fails the
 * test.
 */
package com.selrino.gametest;

import com.selrino.pouch.AmmoPouch;
import com.selrino.pouch.PouchAccess;
import com.selrino.pouch.PouchEvents;
import com.selrino.pouch.PouchMenu;
import com.selrino.registry.ModItems;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The ammo pouch must not lose casings — serialization and every death/respawn path.
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class PouchGameTests {

    /**
     * Every player-based test in this class gets its survival player through this helper.
     */
    static ServerPlayer player(GameTestHelper helper) {
        return TestPlayers.survival(helper);
    }

    /**
     * Seven rifle casings in slot 3 are written to a tag and read back into a new pouch; the item,
     * the count and the size of 12 must all survive.
     */
    @GameTest(template = "platform")
    public static void pouchSerializesRoundTrip(GameTestHelper helper) {
        AmmoPouch pouch = new AmmoPouch();
        pouch.setStackInSlot(3, new ItemStack(ModItems.RIFLE_CASING.get(), 7));
        CompoundTag tag = pouch.serializeNBT(helper.getLevel().registryAccess());

        AmmoPouch copy = new AmmoPouch();
        copy.deserializeNBT(helper.getLevel().registryAccess(), tag);
        helper.assertTrue(copy.getStackInSlot(3).is(ModItems.RIFLE_CASING.get()), "item kept");
        helper.assertValueEqual(copy.getStackInSlot(3).getCount(), 7, "count kept");
        helper.assertValueEqual(copy.getSlots(), 12, "size");
        helper.succeed();
    }

    /**
     * After a kill with Float.MAX_VALUE damage, a single item entity holding exactly 9 pistol
     * casings must lie within 3 blocks of the player, and pouch slot 0 must be empty.
     */
    @GameTest(template = "platform")
    public static void pouchDropsOnDeath(GameTestHelper helper) {
        ServerPlayer p = player(helper);
        AmmoPouch.of(p).setStackInSlot(0, new ItemStack(ModItems.PISTOL_CASING.get(), 9));

        p.hurt(helper.getLevel().damageSources().genericKill(), Float.MAX_VALUE);
        // Two ticks give the death handling time to spawn the drop before the check runs.
        helper.runAfterDelay(2, () -> {
            AABB box = new AABB(p.blockPosition()).inflate(3.0);
            boolean dropped = helper.getLevel().getEntitiesOfClass(ItemEntity.class, box).stream()
                    .anyMatch(e -> e.getItem().is(ModItems.PISTOL_CASING.get()) && e.getItem().getCount() == 9);
            helper.assertTrue(dropped, "pouch content dropped");
            helper.assertTrue(AmmoPouch.of(p).getStackInSlot(0).isEmpty(), "pouch emptied");
            TestPlayers.remove(helper, p);
            helper.succeed();
        });
    }

    @GameTest(template = "platform")
    public static void pouchCopiedWithKeepInventory(GameTestHelper helper) {
        ServerPlayer oldPlayer = player(helper);
        ServerPlayer newPlayer = player(helper);
        AmmoPouch.of(oldPlayer).setStackInSlot(5, new ItemStack(ModItems.SHOTGUN_HULL.get(), 3));

        // The third argument stays true in both calls; only the last one changes between the
        // keepInventory and normal-death cases.
        PouchEvents.copyOnClone(oldPlayer, newPlayer, true, true); // keepInventory on
        helper.assertValueEqual(AmmoPouch.of(newPlayer).getStackInSlot(5).getCount(), 3, "copied with keepInventory");

        // Normal death: pouch already dropped on death, so it must NOT be copied back
        ServerPlayer third = player(helper);
        // The same old pouch is cloned again with the last argument false, and slot 5 of the new
        // player must stay empty.
        PouchEvents.copyOnClone(oldPlayer, third, true, false);
        helper.assertTrue(AmmoPouch.of(third).getStackInSlot(5).isEmpty(), "not copied on normal death");
        TestPlayers.remove(helper, oldPlayer);
        TestPlayers.remove(helper, newPlayer);
        TestPlayers.remove(helper, third);
        helper.succeed();
    }

    /**
     * Slot 0 holds 1 pistol casing and slots 1 to 11 hold full rifle stacks, so the 64 picked-up
     * casings cannot all go into the pouch; 1 plus 64 gives the expected 65.
     */
    @GameTest(template = "platform")
    public static void partialPickupDoesNotDuplicate(GameTestHelper helper) {
        ServerPlayer p = player(helper);
        // Fill the pouch almost completely so only part of the stack fits
        AmmoPouch pouch = AmmoPouch.of(p);
        pouch.setStackInSlot(0, new ItemStack(ModItems.PISTOL_CASING.get(), 1));
        for (int i = 1; i < 12; i++) {
            pouch.setStackInSlot(i, new ItemStack(ModItems.RIFLE_CASING.get(), 64));
        }

        ItemEntity item = new ItemEntity(helper.getLevel(), p.getX(), p.getY(), p.getZ(),
                new ItemStack(ModItems.PISTOL_CASING.get(), 64));
        // Clears any pickup delay so that playerTouch can take the item at once.
        item.setNoPickUpDelay();
        helper.getLevel().addFreshEntity(item);
        item.playerTouch(p);

        int total = pouch.getStackInSlot(0).getCount();
        for (ItemStack s : p.getInventory().items) if (s.is(ModItems.PISTOL_CASING.get())) total += s.getCount();
        // Whatever was not picked up is still on the entity, so it counts toward the total as long
        // as the entity has not been removed.
        if (!item.isRemoved()) total += item.getItem().getCount();
        helper.assertValueEqual(total, 65, "casings conserved");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    /**
     * The stack is shrunk in place without calling setStackInSlot, so needsSync cannot rely only
     * on setter calls to notice the change.
     */
    @GameTest(template = "platform")
    public static void pouchInPlaceChangeTriggersSync(GameTestHelper helper) {
        AmmoPouch pouch = new AmmoPouch();
        pouch.setStackInSlot(0, new ItemStack(ModItems.PISTOL_CASING.get(), 10));
        pouch.markSynced();
        helper.assertFalse(pouch.needsSync(), "in sync after marking");

        // Change the stack in place — no setStackInSlot
        pouch.getStackInSlot(0).shrink(3);
        helper.assertTrue(pouch.needsSync(), "in-place change detected");
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void pouchMenuSlotMarksDirty(GameTestHelper helper) {
        ServerPlayer p = player(helper);
        AmmoPouch pouch = AmmoPouch.of(p);
        PouchMenu menu = new PouchMenu(1, p.getInventory(), pouch);
        menu.getSlot(0).set(new ItemStack(ModItems.PISTOL_CASING.get(), 5));
        pouch.markSynced();

        // consumeDirty returns the flag and clears it, so only the following setChanged can make
        // the second call return true.
        menu.getSlot(0).getItem().grow(1); // mutate in place
        pouch.consumeDirty();              // clear, then simulate the slot being touched again
        menu.getSlot(0).setChanged();
        helper.assertTrue(pouch.consumeDirty(), "slot change marks pouch dirty");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    /**
     * With the pouch unlocked, all 12 casings must go to pouch slot 0, none to the main inventory,
     * and the entity must be removed.
     */
    @GameTest(template = "platform")
    public static void casingPickupGoesToPouch(GameTestHelper helper) {
        ServerPlayer p = player(helper);
        PouchAccess.unlock(p);
        helper.getLevel().addFreshEntity(new ItemEntity(helper.getLevel(), p.getX(), p.getY(), p.getZ(),
                new ItemStack(ModItems.PISTOL_CASING.get(), 12)));

        // The entity is found again by a box query around the player, and get(0) needs the casings
        // to be there.
        ItemEntity item = helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                p.getBoundingBox().inflate(2.0), e -> e.getItem().is(ModItems.PISTOL_CASING.get())).get(0);
        item.setNoPickUpDelay();
        item.playerTouch(p);

        helper.assertValueEqual(AmmoPouch.of(p).getStackInSlot(0).getCount(), 12, "casings in pouch");
        helper.assertFalse(p.getInventory().contains(new ItemStack(ModItems.PISTOL_CASING.get())),
                "not in main inventory");
        helper.assertTrue(item.isRemoved(), "item entity picked up");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    /**
     * Without an unlock, the same pickup leaves pouch slot 0 empty and puts the casings into the
     * main inventory.
     */
    @GameTest(template = "platform")
    public static void casingPickupWithoutPouchStaysInInventory(GameTestHelper helper) {
        ServerPlayer p = player(helper);
        helper.getLevel().addFreshEntity(new ItemEntity(helper.getLevel(), p.getX(), p.getY(), p.getZ(),
                new ItemStack(ModItems.PISTOL_CASING.get(), 12)));

        ItemEntity item = helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                p.getBoundingBox().inflate(2.0), e -> e.getItem().is(ModItems.PISTOL_CASING.get())).get(0);
        item.setNoPickUpDelay();
        item.playerTouch(p);

        helper.assertTrue(AmmoPouch.of(p).getStackInSlot(0).isEmpty(), "nothing in the pouch");
        helper.assertTrue(p.getInventory().contains(new ItemStack(ModItems.PISTOL_CASING.get())),
                "casings in the main inventory");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }
}
