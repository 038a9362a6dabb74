/*
 * Game tests deploy units next to a survival test player and open a UnitInventoryMenu on them.
 * They check the slot layout, what each slot accepts, shift-click moves, when the menu stays
 * valid, and what the rounds display shows. Most tests check that guns and rounds are neither lost
 * nor duplicated. They cover clearing the gun container, loading an oversized saved stash, saving
 * again, dying or packing up before the first tick, and deploying an overfull kit. Conservation
 * checks add the drone's stash, the player's inventory and the item entities near the structure,
 * then compare the sum with what went in. Each test removes its player before succeeding.
 */
package com.selrino.gametest;

import com.tacz.guns.api.item.IGun;
import com.selrino.ammo.AmmoClass;
import com.selrino.companion.UnitInventoryMenu;
import com.selrino.companion.UnitLogic;
import com.selrino.mob.GunnerMob;
import com.selrino.registry.Companions;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Tests for the unit inventory: the gun slot, the ammo slots, shift-click, and
 * the rule that clearing a slot must not delete anything or mount a gun by itself.
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class UnitInventoryGameTests {

    /**
     * Deploys a combat drone for the player at relative position (2, 1, 2), built from a kit that
     * carries the given gun and rounds. Callers pass ItemStack.EMPTY to get a drone with no gun
     * mounted.
     */
    static net.minecraft.world.entity.Mob drone(
            GameTestHelper h, ServerPlayer p, ItemStack gun, ItemStack... ammo) {
        return CompanionGameTests.place(h, p,
                CompanionGameTests.kit(new ItemStack(Companions.COMBAT_DRONE.get()), gun, ammo),
                new BlockPos(2, 1, 2));
    }

    /**
     * Builds a glock_17 stack through TaczBridgeGameTests.gun, so tests get a fresh gun stack on
     * every call.
     */
    static ItemStack glock() {
        return TaczBridgeGameTests.gun("glock_17", 0);
    }

    /**
     * Maps a player inventory index to its menu slot index by matching both the backing container
     * and the container slot. It returns -1 when no slot of the menu shows that index.
     */
    static int playerSlot(UnitInventoryMenu menu, ServerPlayer p, int inventoryIndex) {
        for (int i = 0; i < menu.slots.size(); i++) {
            net.minecraft.world.inventory.Slot s = menu.slots.get(i);
            if (s.container == p.getInventory() && s.getContainerSlot() == inventoryIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sums item counts, not stacks, over every container slot of the player's inventory, so rounds
     * split across several stacks are all counted.
     */
    static int roundsInInventory(ServerPlayer p) {
        int n = 0;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            ItemStack s = p.getInventory().getItem(i);
            if (s.getItem() instanceof com.tacz.guns.api.item.IAmmo) {
                n += s.getCount();
            }
        }
        return n;
    }

    static int roundsOnTheGround(GameTestHelper h) {
        // The box is the origin block of the test structure grown by 12 in each direction, about
        // 25 blocks on a side, so drops near either placement point are counted.
        var area = new net.minecraft.world.phys.AABB(h.absolutePos(BlockPos.ZERO)).inflate(12);
        return h.getLevel().getEntitiesOfClass(ItemEntity.class, area,
                e -> e.getItem().getItem() instanceof com.tacz.guns.api.item.IAmmo)
                .stream().mapToInt(e -> e.getItem().getCount()).sum();
    }

    /**
     * Works like roundsInInventory but counts IGun items, so the total comes to 1 when exactly one
     * gun is held.
     */
    static int gunsInInventory(ServerPlayer p) {
        int n = 0;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            ItemStack s = p.getInventory().getItem(i);
            if (s.getItem() instanceof IGun) {
                n += s.getCount();
            }
        }
        return n;
    }

    /**
     * Uses the same 12-block box as roundsOnTheGround, so a gun dropped from a cleared slot near
     * the drone is counted.
     */
    static int gunsOnTheGround(GameTestHelper h) {
        var area = new net.minecraft.world.phys.AABB(h.absolutePos(BlockPos.ZERO)).inflate(12);
        return h.getLevel().getEntitiesOfClass(ItemEntity.class, area,
                e -> e.getItem().getItem() instanceof IGun)
                .stream().mapToInt(e -> e.getItem().getCount()).sum();
    }

    /**
     * The turret is placed at (6, 1, 6) so that it does not land on the drone at (2, 1, 2).
     */
    @GameTest(template = "platform")
    public static void droneHasOneGunAndThreeAmmoSlotsTurretKeepsSix(GameTestHelper h) {
        ServerPlayer p = TestPlayers.survival(h);
        var d = drone(h, p, glock());
        UnitInventoryMenu m = new UnitInventoryMenu(0, p.getInventory(), d);

        h.assertTrue(m.ammoSlots() == 3,
                "combat drone: 3 ammo slots (" + m.ammoSlots() + ")");
        // 40 is one gun slot, three ammo slots and the 36 slots of the player's main inventory and
        // hotbar, which places the ammo slots at menu indices 1 to 3.
        h.assertTrue(m.slots.size() == 1 + 3 + 36, "gun + 3 ammo + player inventory ("
                + m.slots.size() + " slots)");

        var t = CompanionGameTests.place(h, p,
                CompanionGameTests.kit(new ItemStack(Companions.SENTRY_TURRET_KIT.get()), glock()),
                new BlockPos(6, 1, 6));
        // The t != d check makes sure the second placement made a new entity and did not return
        // the drone, so the slot count read next belongs to the turret.
        h.assertTrue(t != null && t != d, "turret deployed");
        UnitInventoryMenu mt = new UnitInventoryMenu(0, p.getInventory(), t);
        h.assertTrue(mt.ammoSlots() == 6,
                "the turret keeps its 6 ammo slots (" + mt.ammoSlots() + ")");

        TestPlayers.remove(h, p);
        h.succeed();
    }

    /**
     * The timeout of 120 ticks leaves room for the 80-tick wait at the end.
     */
    @GameTest(template = "platform", timeoutTicks = 120)
    public static void gunSlotMountsAndUnmountsWithoutDuplicates(GameTestHelper h) {
        ServerPlayer p = TestPlayers.survival(h);
        var d = drone(h, p, ItemStack.EMPTY);
        UnitInventoryMenu m = new UnitInventoryMenu(0, p.getInventory(), d);
        // Menu slot 0 is the gun slot, as the layout test shows, and the drone starts with it
        // empty.
        Slot gunSlot = m.getSlot(0);

        h.assertTrue(gunSlot.mayPlace(glock()), "a gun fits the gun slot");
        h.assertFalse(gunSlot.mayPlace(TaczBridgeGameTests.ammo(AmmoClass.PISTOL, 10)),
                "rounds do not fit the gun slot");

        // Writing through the slot alone must mount the gun: the next check reads the drone's main
        // hand, not the slot.
        gunSlot.set(glock());
        h.assertTrue(d.getMainHandItem().getItem() instanceof IGun, "placing the gun mounts it on the drone");
        h.assertTrue(gunSlot.getItem().getItem() instanceof IGun, "the slot shows the mounted gun");

        // Taking one item empties the slot, and the checks after it show that the drone's hand is
        // cleared as well.
        ItemStack taken = gunSlot.remove(1);
        h.assertTrue(taken.getItem() instanceof IGun, "taking it out gives the gun");
        h.assertTrue(d.getMainHandItem().isEmpty() && gunSlot.getItem().isEmpty(),
                "taking it out unmounts it");

        // no duplicate on the next drone tick
        h.runAfterDelay(80, () -> {
            // After 80 ticks the drone has run its own logic many times, so a gun that was still
            // held elsewhere and mounted again would show up in the main hand here.
            h.assertTrue(d.getMainHandItem().isEmpty(),
                    "the drone does not get a gun back by itself (no duplicate)");
            TestPlayers.remove(h, p);
            h.succeed();
        });
    }

    /**
     * Clearing the gun container directly must unmount the gun and leave it
     * with the owner or on the ground, exactly once.
     */
    @GameTest(template = "platform")
    public static void clearingTheGunContainerReturnsTheGunInsteadOfDeletingIt(GameTestHelper h) {
        ServerPlayer p = TestPlayers.survival(h);
        var d = drone(h, p, glock());
        UnitInventoryMenu m = new UnitInventoryMenu(0, p.getInventory(), d);
        Slot gunSlot = m.getSlot(0);
        h.assertTrue(d.getMainHandItem().getItem() instanceof IGun, "the gun starts mounted on the drone");

        // clearContent goes past Slot.remove, so no caller receives the gun. Only the container's
        // own handling can keep it.
        gunSlot.container.clearContent();

        h.assertTrue(d.getMainHandItem().isEmpty() && gunSlot.getItem().isEmpty(),
                "clearing the menu unmounts the gun");
        // A count of 0 would mean the gun was deleted and a count of 2 would mean it was
        // duplicated. Only 1 passes.
        int kept = gunsInInventory(p) + gunsOnTheGround(h);
        h.assertTrue(kept == 1, "the gun exists exactly once after clearing (owner or ground): " + kept);

        TestPlayers.remove(h, p);
        h.succeed();
    }

    @GameTest(template = "platform")
    public static void ammoSlotsAcceptOnlyMatchingRounds(GameTestHelper h) {
        ServerPlayer p = TestPlayers.survival(h);
        var d = drone(h, p, glock());
        UnitInventoryMenu m = new UnitInventoryMenu(0, p.getInventory(), d);
        Slot ammo = m.getSlot(1);
        // The accepted ammo id comes from the mounted glock. orElseThrow fails the test when the
        // unit reports no id.
        ResourceLocation want = UnitLogic.ammoId(d).orElseThrow();
        // Picks a caliber that is surely different: RIFLE unless the wanted id is rifle ammo, in
        // which case PISTOL.
        AmmoClass other = want.equals(AmmoClass.RIFLE.ammoId()) ? AmmoClass.PISTOL : AmmoClass.RIFLE;

        // The matching rounds are built straight from the reported id, so this check does not
        // depend on which AmmoClass the glock belongs to.
        h.assertTrue(ammo.mayPlace(com.tacz.guns.api.item.builder.AmmoItemBuilder.create()
                .setId(want).setCount(10).build()), "matching rounds fit (" + want + ")");
        h.assertFalse(ammo.mayPlace(TaczBridgeGameTests.ammo(other, 10)), "another caliber is refused");
        h.assertFalse(ammo.mayPlace(new ItemStack(Items.DIRT)), "other items are refused");
        h.assertFalse(ammo.mayPlace(glock()), "a gun does not go into the ammo box");

        // without a mounted gun any cartridge fits (load before mounting)
        m.getSlot(0).remove(1);
        h.assertTrue(ammo.mayPlace(TaczBridgeGameTests.ammo(other, 10)),
                "without a gun any cartridge fits (load before mounting)");

        TestPlayers.remove(h, p);
        h.succeed();
    }

    @GameTest(template = "platform")
    public static void shiftClickMovesGunAndRoundsBothWays(GameTestHelper h) {
        ServerPlayer p = TestPlayers.survival(h);
        var d = drone(h, p, ItemStack.EMPTY);
        UnitInventoryMenu m = new UnitInventoryMenu(0, p.getInventory(), d);

        // Indices 9 and 10 lie in the main inventory rows, not the hotbar, and playerSlot finds
        // where the menu shows them.
        p.getInventory().setItem(9, glock());
        p.getInventory().setItem(10, TaczBridgeGameTests.ammo(AmmoClass.PISTOL, 40));

        m.quickMoveStack(p, playerSlot(m, p, 9));
        h.assertTrue(d.getMainHandItem().getItem() instanceof IGun && p.getInventory().getItem(9).isEmpty(),
                "shift-click mounts the gun");

        m.quickMoveStack(p, playerSlot(m, p, 10));
        h.assertTrue(((GunnerMob) d).stash().totalRounds() == 40 && p.getInventory().getItem(10).isEmpty(),
                "shift-click loads the rounds (" + ((GunnerMob) d).stash().totalRounds() + " in the drone)");

        // All 40 pistol rounds went into the first ammo slot, menu index 1, so one shift-click
        // there must move the whole load back to the player.
        m.quickMoveStack(p, 1);
        h.assertTrue(((GunnerMob) d).stash().totalRounds() == 0 && roundsInInventory(p) == 40,
                "shift-click takes the rounds back");

        m.quickMoveStack(p, 0);
        // The gun may land in any free player slot, so every slot is scanned.
        boolean gunBack = false;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            gunBack |= p.getInventory().getItem(i).getItem() instanceof IGun;
        }
        h.assertTrue(d.getMainHandItem().isEmpty() && gunBack, "shift-click takes the gun back");

        TestPlayers.remove(h, p);
        h.succeed();
    }

    /**
     * Save data with 4 full ammo slots loaded into a drone that has 3: the drone
     * ends up with 3 slots and no round is lost.
     */
    @GameTest(template = "platform", timeoutTicks = 80)
    public static void oldDroneSaveWithFourAmmoSlotsKeepsEveryRound(GameTestHelper h) {
        ServerPlayer p = TestPlayers.survival(h);
        var d = drone(h, p, glock());
        // Each of the four saved slots holds a full stack of this size, so 4 * max rounds go in,
        // one stack more than three slots hold when each slot takes one stack.
        int max = TaczBridgeGameTests.ammo(AmmoClass.PISTOL, 1).getMaxStackSize();

        // A 4-slot handler stands in for old save data. It replaces the "selrino:stash" entry of a
        // fresh save, and that save is then loaded back into the same drone.
        ItemStackHandler old = new ItemStackHandler(4);
        for (int i = 0; i < 4; i++) {
            old.setStackInSlot(i, TaczBridgeGameTests.ammo(AmmoClass.PISTOL, max));
        }
        CompoundTag tag = new CompoundTag();
        d.saveWithoutId(tag);
        tag.put("selrino:stash", old.serializeNBT(h.getLevel().registryAccess()));
        d.load(tag);
        h.assertTrue(((GunnerMob) d).stash().getSlots() == 3,
                "loaded drone has 3 ammo slots (" + ((GunnerMob) d).stash().getSlots() + ")");

        // The 30-tick wait lets a drop made on a later tick show up on the ground before counting.
        // The test timeout of 80 ticks covers it.
        h.runAfterDelay(30, () -> {
            // Rounds may end up in the shrunken stash, on the ground or with the owner, so all
            // three places are added up.
            int total = ((GunnerMob) d).stash().totalRounds() + roundsOnTheGround(h) + roundsInInventory(p);
            h.assertTrue(total == 4 * max, "no round is lost: " + total + " of " + 4 * max);
            TestPlayers.remove(h, p);
            h.succeed();
        });
    }

    /**
     * The stash overflow from an oversized save must survive a further save and
     * reload that happens before the unit ticks.
     */
    @GameTest(template = "platform")
    public static void stashOverflowSurvivesASaveBeforeTheNextTick(GameTestHelper h) {
        ServerPlayer p = TestPlayers.survival(h);
        var d = drone(h, p, glock());
        int max = TaczBridgeGameTests.ammo(AmmoClass.PISTOL, 1).getMaxStackSize();

        ItemStackHandler old = new ItemStackHandler(4);
        for (int i = 0; i < 4; i++) {
            old.setStackInSlot(i, TaczBridgeGameTests.ammo(AmmoClass.PISTOL, max));
        }
        CompoundTag tag = new CompoundTag();
        d.saveWithoutId(tag);
        tag.put("selrino:stash", old.serializeNBT(h.getLevel().registryAccess()));
        d.load(tag);
        // no tick in between

        CompoundTag saved = new CompoundTag();
        d.saveWithoutId(saved);
        d.discard();
        // The reloaded copy is a new entity of the PLAYER_DRONE type, built from the saved tag and
        // added to the level. Its stash is read through GunnerMob.
        var again = Companions.PLAYER_DRONE.get().create(h.getLevel());
        again.load(saved);
        h.getLevel().addFreshEntity(again);

        // wait so that any drop made on a later tick is counted as well
        h.runAfterDelay(30, () -> {
            int total = ((GunnerMob) again).stash().totalRounds() + roundsOnTheGround(h)
                    + roundsInInventory(p);
            h.assertTrue(total == 4 * max,
                    "no round is lost across the save: " + total + " of " + 4 * max);
            TestPlayers.remove(h, p);
            h.succeed();
        });
    }

    /**
     * A unit that dies before its first tick after loading an oversized stash
     * must drop every round exactly once.
     */
    @GameTest(template = "platform")
    public static void overflowSurvivesDeathBeforeTheFirstTick(GameTestHelper h) {
        ServerPlayer p = TestPlayers.survival(h);
        var d = drone(h, p, glock());
        int max = TaczBridgeGameTests.ammo(AmmoClass.PISTOL, 1).getMaxStackSize();

        ItemStackHandler old = new ItemStackHandler(4);
        for (int i = 0; i < 4; i++) {
            old.setStackInSlot(i, TaczBridgeGameTests.ammo(AmmoClass.PISTOL, max));
        }
        CompoundTag tag = new CompoundTag();
        d.saveWithoutId(tag);
        tag.put("selrino:stash", old.serializeNBT(h.getLevel().registryAccess()));
        d.load(tag);
        // no tick in between

        d.hurt(h.getLevel().damageSources().genericKill(), Float.MAX_VALUE);
        d.discard();

        // A short wait of 5 ticks is enough for the death drops to exist as item entities.
        h.runAfterDelay(5, () -> {
            int total = roundsOnTheGround(h) + roundsInInventory(p);
            h.assertTrue(total == 4 * max,
                    "no round is lost when the unit dies before the first tick: "
                            + total + " of " + 4 * max);
            TestPlayers.remove(h, p);
            h.succeed();
        });
    }

    /**
     * Packing the unit up before its first tick after loading an oversized stash
     * and deploying it again must keep every round.
     */
    @GameTest(template = "platform")
    public static void overflowIsKeptWhenTheUnitIsPackedUpBeforeTheFirstTick(GameTestHelper h) {
        ServerPlayer p = TestPlayers.survival(h);
        var d = drone(h, p, glock());
        int max = TaczBridgeGameTests.ammo(AmmoClass.PISTOL, 1).getMaxStackSize();

        ItemStackHandler old = new ItemStackHandler(4);
        for (int i = 0; i < 4; i++) {
            old.setStackInSlot(i, TaczBridgeGameTests.ammo(AmmoClass.PISTOL, max));
        }
        CompoundTag tag = new CompoundTag();
        d.saveWithoutId(tag);
        tag.put("selrino:stash", old.serializeNBT(h.getLevel().registryAccess()));
        d.load(tag);

        // Packs the drone up before any tick. The drone must no longer be alive, and its kit must
        // come back to the player's inventory.
        UnitLogic.pickUp(d, p);
        h.assertFalse(d.isAlive(), "drone packed up");

        ItemStack kit = ItemStack.EMPTY;
        // Scans the main inventory for the combat drone kit and keeps the last matching stack if
        // there are several.
        for (ItemStack s : p.getInventory().items) {
            if (s.is(Companions.COMBAT_DRONE.get())) kit = s;
        }
        h.assertFalse(kit.isEmpty(), "kit back in the inventory");
        // The kit is deployed again at (6, 1, 6), and the count is taken at once with no wait, so
        // overflow must not depend on a later tick.
        var again = CompanionGameTests.place(h, p, kit, new BlockPos(6, 1, 6));
        h.assertTrue(again != null, "drone deployed again");

        int total = ((GunnerMob) again).stash().totalRounds() + roundsInInventory(p) + roundsOnTheGround(h);
        h.assertTrue(total == 4 * max,
                "no round is lost across pack up and deploy: " + total + " of " + 4 * max);
        TestPlayers.remove(h, p);
        h.succeed();
    }

    /**
     * A kit with more rounds than the drone's ammo slots hold: the rest goes to
     * the owner or the ground.
     */
    @GameTest(template = "platform")
    public static void deployingAFullKitLosesNoRounds(GameTestHelper h) {
        ServerPlayer p = TestPlayers.survival(h);
        // Five full stacks, 5 * max rounds, go into a kit for a drone with three ammo slots. The
        // extra rounds must reach the owner or the ground while the drone is deployed.
        int max = TaczBridgeGameTests.ammo(AmmoClass.PISTOL, 1).getMaxStackSize();
        ItemStack[] ammo = new ItemStack[5];
        for (int i = 0; i < ammo.length; i++) {
            ammo[i] = TaczBridgeGameTests.ammo(AmmoClass.PISTOL, max);
        }
        var d = drone(h, p, glock(), ammo);

        int total = ((GunnerMob) d).stash().totalRounds() + roundsInInventory(p) + roundsOnTheGround(h);
        h.assertTrue(total == 5 * max,
                "rounds that do not fit go to the owner: " + total + " of " + 5 * max);
        TestPlayers.remove(h, p);
        h.succeed();
    }

    /**
     * An empty hand opens the inventory of a unit that carries a gun; the FPV
     * drone opens something else instead.
     */
    @GameTest(template = "platform")
    public static void emptyHandOpensTheInventoryOfDroneAndTurret(GameTestHelper h) {
        ServerPlayer p = TestPlayers.survival(h);
        var d = drone(h, p, glock());
        // The main hand is emptied, because the empty-hand interaction is the case under test.
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        UnitLogic.interact(d, p, InteractionHand.MAIN_HAND);
        h.assertTrue(p.containerMenu instanceof UnitInventoryMenu,
                "combat drone opens its inventory (" + p.containerMenu.getClass().getSimpleName() + ")");
        // The menu is closed so that the FPV check below reads a freshly opened menu and not the
        // drone's inventory.
        p.closeContainer();

        // The FPV drone is placed from its own item, with no gun kit.
        var fpv = CompanionGameTests.place(h, p,
                new ItemStack(Companions.FPV_DRONE_ITEM.get()), new BlockPos(6, 1, 6));
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        UnitLogic.interact(fpv, p, InteractionHand.MAIN_HAND);
        h.assertFalse(p.containerMenu instanceof UnitInventoryMenu,
                "the FPV drone carries no gun: settings instead of an inventory");

        TestPlayers.remove(h, p);
        h.succeed();
    }

    @GameTest(template = "platform")
    public static void inventoryClosesWhenTheUnitIsGoneOrFar(GameTestHelper h) {
        ServerPlayer p = TestPlayers.survival(h);
        var d = drone(h, p, glock());
        UnitInventoryMenu m = new UnitInventoryMenu(0, p.getInventory(), d);
        // The menu stays valid only while the player is near the drone and the drone still exists.
        h.assertTrue(m.stillValid(p), "open while the drone is near");

        // Moving the player 20 blocks along x must make the menu invalid.
        p.teleportTo(p.getX() + 20, p.getY(), p.getZ());
        h.assertFalse(m.stillValid(p), "closes when the owner walks away");

        // The player moves back first, so the next check can fail only because the drone was
        // discarded.
        p.teleportTo(p.getX() - 20, p.getY(), p.getZ());
        d.discard();
        h.assertFalse(m.stillValid(p), "closes when the drone is gone");

        TestPlayers.remove(h, p);
        h.succeed();
    }

    /**
     * An open-bolt gun can keep its barrel flag set while the magazine is empty;
     * the rounds display counts only the rounds in the ammo box.
     */
    @GameTest(template = "platform")
    public static void roundsDisplayIgnoresThePhantomBarrelFlagOfOpenBoltGuns(GameTestHelper h) {
        ServerPlayer p = TestPlayers.survival(h);
        // The PKM is built with an ammo count of 0, so its magazine starts empty.
        ItemStack pkm = com.tacz.guns.api.item.builder.GunItemBuilder.create()
                .setId(TaczBridgeGameTests.tacz("pkm"))
                .setAmmoCount(0)
                .build();
        // Two SNIPER rounds are loaded into the ammo box.
        var d = drone(h, p, pkm, TaczBridgeGameTests.ammo(AmmoClass.SNIPER, 2));

        ItemStack gun = d.getMainHandItem();
        h.assertTrue(gun.getItem() instanceof IGun, "PKM mounted");
        IGun iGun = (IGun) gun.getItem();
        iGun.setBulletInBarrel(gun, true); // barrel flag set with an empty magazine
        h.assertValueEqual(iGun.getCurrentAmmoCount(gun), 0, "empty magazine");
        h.assertTrue(iGun.hasBulletInBarrel(gun), "the barrel flag stays set (open bolt)");

        UnitInventoryMenu m = new UnitInventoryMenu(0, p.getInventory(), d);
        // The display must show 2, the rounds in the ammo box. Counting the set barrel flag as a
        // chambered round would give 3.
        h.assertValueEqual(m.rounds(), 2,
                "display: 2 rounds in the ammo box, no phantom chamber round");

        TestPlayers.remove(h, p);
        h.succeed();
    }
}
