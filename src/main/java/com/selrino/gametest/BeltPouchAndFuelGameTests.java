/*
 * Game tests that place the ammo press or magazine loader, or spawn a survival player, and set up
 * fuel, containers, ammo, belts and pouch contents directly through item handlers, inventory slots
 * and attachments. Each test then checks the result at once, after a fixed tick delay, or on every
 * tick until it holds. Block entities come from MachineGameTests.place, gun and ammo stacks from
 * TaczBridgeGameTests, and fake players from TestPlayers. Every player test removes its player
 * before it succeeds. gunView routes the player's item-handler capability through AmmoSources, so
 * the minigun tests draw ammo through the mod's wrapping rather than the raw inventory.
 */
package com.selrino.gametest;

import com.tacz.guns.api.entity.ShootResult;
import com.tacz.guns.api.item.gun.AbstractGunItem;
import com.selrino.SelriNo;
import com.selrino.ammo.AmmoClass;
import com.selrino.compat.AmmoSources;
import com.selrino.machine.AmmoPressBlockEntity;
import com.selrino.machine.MachineStatus;
import com.selrino.machine.MagazineLoaderBlockEntity;
import com.selrino.magazine.AmmoBeltItem;
import com.selrino.magazine.MagazineContents;
import com.selrino.magazine.MagazineFinder;
import com.selrino.magazine.MagazineItem;
import com.selrino.registry.ModBlocks;
import com.selrino.registry.ModItems;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Registered under the selrino namespace; with prefixing turned off, template names such as
 * platform are used as written instead of being prefixed with the class name.
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class BeltPouchAndFuelGameTests {

    /** Coal in the fuel slot burns even when no recipe is waiting. */
    @GameTest(template = "platform", timeoutTicks = 40)
    public static void coalBurnsAsSoonAsInserted(GameTestHelper helper) {
        // place returns the block entity of the block it put down; the cast holds because the
        // block placed is the ammo press.
        AmmoPressBlockEntity be = (AmmoPressBlockEntity) MachineGameTests.place(helper, ModBlocks.AMMO_PRESS.get());
        // Slot 3 is the press's fuel slot.
        be.inputs().setStackInSlot(3, new ItemStack(Items.COAL));
        // A fixed delay rather than succeedWhen, so the coal must already be gone and energy
        // stored by tick 5 or the test fails.
        helper.runAfterDelay(5, () -> {
            helper.assertTrue(be.inputs().getStackInSlot(3).isEmpty(), "coal taken right away");
            // Any stored energy above zero passes; how much one coal yields is not checked.
            helper.assertTrue(be.energy().getEnergyStored() > 0, "energy produced without any recipe waiting");
            helper.succeed();
        });
    }

    @GameTest(template = "platform", timeoutTicks = 40)
    public static void woodWorksAsFuel(GameTestHelper helper) {
        AmmoPressBlockEntity be = (AmmoPressBlockEntity) MachineGameTests.place(helper, ModBlocks.AMMO_PRESS.get());
        be.inputs().setStackInSlot(3, new ItemStack(Items.OAK_PLANKS, 2));
        helper.runAfterDelay(5, () -> {
            // Below 2 proves at least one plank was burned without requiring both to be gone.
            helper.assertTrue(be.inputs().getStackInSlot(3).getCount() < 2, "planks burn one after another");
            helper.assertTrue(be.energy().getEnergyStored() > 0, "planks give energy");
            helper.succeed();
        });
    }

    /** Both output slots full: the loader fills nothing, uses no rounds and reports output full. */
    @GameTest(template = "platform", timeoutTicks = 80)
    public static void loaderStopsWhileOutputFull(GameTestHelper helper) {
        // Same place helper as the press tests; the cast relies on the block being the magazine
        // loader.
        MagazineLoaderBlockEntity be = (MagazineLoaderBlockEntity) MachineGameTests.place(helper, ModBlocks.MAGAZINE_LOADER.get());
        // Six rounds in a capacity of six, so the magazine is full. Both output slots then hold 16
        // of them.
        MagazineContents full = new MagazineContents(AmmoClass.PISTOL.ammoId(), 6, 0).withRounds(6);
        // Each output slot holds 16 copies of the same full magazine; the test expects that to
        // leave no room for another filled one.
        be.outputs().setStackInSlot(0, MagazineItem.create(full).copyWithCount(16));
        be.outputs().setStackInSlot(1, MagazineItem.create(full).copyWithCount(16));
        // a matching third magazine exists but has nowhere to go
        be.inputs().setStackInSlot(0, MagazineItem.create(new MagazineContents(AmmoClass.PISTOL.ammoId(), 6, 0)));
        // Ten pistol rounds; the count must still be 10 at tick 50, so not one round may be spent
        // while the output is full.
        be.inputs().setStackInSlot(1, TaczBridgeGameTests.ammo(AmmoClass.PISTOL, 10));
        // Slot 5 is the loader's fuel slot; slot 0 takes the container and slot 1 the ammo.
        be.inputs().setStackInSlot(5, new ItemStack(Items.COAL));
        // 50 ticks gives the loader many ticks in which it could act, still inside the 80-tick
        // timeout.
        helper.runAfterDelay(50, () -> {
            // -1 marks a stack without contents, distinct from an empty magazine with 0 rounds.
            int rounds = com.selrino.magazine.MagazineItem.contents(be.inputs().getStackInSlot(0))
                    .map(c -> c.rounds()).orElse(-1);
            // Comparing with 0 fails both when the magazine gained rounds and when the slot lost
            // its magazine contents (-1).
            helper.assertValueEqual(rounds, 0, "third magazine not filled while the output is full");
            helper.assertValueEqual(be.inputs().getStackInSlot(1).getCount(), 10, "no rounds used");
            helper.assertValueEqual(be.status(), MachineStatus.OUTPUT_FULL, "status says output full");
            helper.succeed();
        });
    }

    /** The pouch slots under the inventory follow whichever pouch is currently carried. */
    @GameTest(template = "platform")
    public static void inventoryPouchSlotsFollowAttachment(GameTestHelper helper) {
        // survival gives a fresh survival-mode player for this test; the test ends with
        // TestPlayers.remove before succeed.
        ServerPlayer p = TestPlayers.survival(helper);
        // The vanilla inventory menu has 46 slots (0 to 45); 46 + 12 pouch + 6 vest = 64. So 46 to
        // 57 are pouch slots and 58 to 63 vest pockets.
        helper.assertValueEqual(p.inventoryMenu.slots.size(), 64, "12 pouch slots and 6 vest pockets appended");
        // Slot 58 is the first slot after the twelve pouch slots, so it must be a VestSlot.
        helper.assertTrue(p.inventoryMenu.getSlot(58) instanceof com.selrino.armor.VestSlot, "vest pockets follow the pouch");
        // A new pouch, not the one the player already carries, so the casings show in slot 46 only
        // if the slot looks up the attachment when read.
        var loaded = new com.selrino.pouch.AmmoPouch();
        loaded.setStackInSlot(0, new ItemStack(ModItems.PISTOL_CASING.get(), 5));
        // The attachment is replaced after the menu already exists, so the slots must read the
        // pouch currently attached rather than one captured earlier.
        p.setData(com.selrino.registry.ModAttachments.AMMO_POUCH, loaded);
        // Menu slot 46 maps to pouch index 0, where the five casings were put.
        helper.assertTrue(p.inventoryMenu.getSlot(46).getItem().is(ModItems.PISTOL_CASING.get()), "slot shows the current pouch");
        // Menu slot 47 is the second pouch slot, pouch index 1.
        p.inventoryMenu.getSlot(47).set(new ItemStack(ModItems.RIFLE_CASING.get(), 3));
        // AmmoPouch.of reads the player's current attachment, so this confirms the write reached
        // the pouch attached above.
        helper.assertValueEqual(com.selrino.pouch.AmmoPouch.of(p).getStackInSlot(1).getCount(), 3, "slot writes into the current pouch");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    /** Shift clicking in the inventory pulls ammo into the pouch. */
    @GameTest(template = "platform")
    public static void shiftClickMovesAmmoIntoPouch(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        // The pouch is unlocked first; the move into it is only expected with access unlocked.
        com.selrino.pouch.PouchAccess.unlock(p);
        // Inventory index 9 is the first main-inventory slot, past the hotbar indices 0 to 8.
        p.getInventory().setItem(9, new ItemStack(ModItems.PISTOL_CASING.get(), 20));
        // Menu slot 9 is the first main-inventory slot, the same stack set at inventory index 9
        // above.
        p.inventoryMenu.quickMoveStack(p, 9);
        // An empty source slot plus 20 in pouch index 0 shows the whole stack moved, not part of
        // it.
        helper.assertTrue(p.getInventory().getItem(9).isEmpty(), "taken from inventory");
        helper.assertValueEqual(com.selrino.pouch.AmmoPouch.of(p).getStackInSlot(0).getCount(), 20,
                "now in the pouch");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    /** @param p the player
     * @return the player's item handler as wrapped by the mod's ammo sources for the given gun. */
    static net.neoforged.neoforge.items.IItemHandler gunView(ServerPlayer p, ItemStack gun) {
        // The capability is queried with a null context.
        var cap = net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.ENTITY;
        // wrapCapability receives both the raw handler and the gun, so the view it returns can
        // differ per gun; the result is cast to IItemHandler for the extraction calls.
        return (net.neoforged.neoforge.items.IItemHandler) AmmoSources
                .wrapCapability(p, cap, p.getCapability(cap, null), gun);
    }

    /** With a belt and loose rounds of the same ammo, the minigun feeds from the belt only. */
    @GameTest(template = "platform")
    public static void minigunFiresFromBelt(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        ItemStack minigun = TaczBridgeGameTests.gun("minigun", 0);
        // The loose rounds sit in an earlier slot than the belt, so a view that simply took the
        // first matching stack would drain them and fail the checks below.
        p.getInventory().setItem(9, TaczBridgeGameTests.ammo(AmmoClass.RIFLE, 60));
        p.getInventory().setItem(10, AmmoBeltItem.create(AmmoClass.RIFLE.ammoId(), 10));
        AbstractGunItem gunItem = (AbstractGunItem) minigun.getItem();
        // The presence check goes to the player directly, not through gunView, with the flag
        // passed as true.
        helper.assertTrue(gunItem.hasInventoryAmmo(p, minigun, true), "belt counts as ammo");
        // Extraction goes through the wrapped view, not the raw inventory, so the belt routing is
        // what gets tested.
        int taken = gunItem.findAndExtractInventoryAmmo(gunView(p, minigun), minigun, 1);
        // Exactly one round must come back for a request of one.
        helper.assertValueEqual(taken, 1, "one round fed");
        // The belt started with 10 rounds; one fed round leaves 9.
        helper.assertValueEqual(MagazineItem.contents(p.getInventory().getItem(10))
                .map(c -> c.rounds()).orElse(-1), 9, "taken from the belt");
        // All 60 loose rounds must remain, so the round came from the belt alone.
        helper.assertValueEqual(p.getInventory().getItem(9).getCount(), 60, "loose rounds untouched");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    /** Without a belt the minigun rejects loose rifle ammo. */
    @GameTest(template = "platform")
    public static void minigunIgnoresLooseRounds(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        ItemStack gun = TaczBridgeGameTests.gun("minigun", 0);
        p.getInventory().setItem(9, TaczBridgeGameTests.ammo(AmmoClass.RIFLE, 60));
        AbstractGunItem gunItem = (AbstractGunItem) gun.getItem();

        // Both the presence check and the extraction through the wrapped view must refuse the 60
        // loose rounds when no belt is carried.
        helper.assertFalse(gunItem.hasInventoryAmmo(p, gun, true), "loose rounds are not fed");
        helper.assertValueEqual(gunItem.findAndExtractInventoryAmmo(gunView(p, gun), gun, 1),
                0, "nothing taken");

        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    /** An empty belt in the loader takes rifle ammo and gets filled. */
    @GameTest(template = "platform", timeoutTicks = 200)
    public static void loaderFillsEmptyBelt(GameTestHelper helper) {
        MagazineLoaderBlockEntity be = (MagazineLoaderBlockEntity) MachineGameTests.place(helper, ModBlocks.MAGAZINE_LOADER.get());
        // The belt starts empty, so the ammo id checked below can only come from the rifle rounds
        // in slot 1.
        be.inputs().setStackInSlot(0, AmmoBeltItem.empty());
        be.inputs().setStackInSlot(1, TaczBridgeGameTests.ammo(AmmoClass.RIFLE, 20));
        // Four coal rather than one, as filling may run over many ticks within the 200-tick
        // timeout.
        be.inputs().setStackInSlot(5, new ItemStack(Items.COAL, 4));
        // succeedWhen reruns this every tick; failing assertions only mean not yet, until the
        // timeout.
        helper.succeedWhen(() -> {
            ItemStack belt = be.inputs().getStackInSlot(0);
            var c = MagazineItem.contents(belt).orElse(null);
            // A null result fails this assertion and throws, so the next line never dereferences
            // null.
            helper.assertTrue(c != null && c.ammoId().equals(AmmoClass.RIFLE.ammoId()), "belt took the assault rifle ammo");
            // At least 10 of the 20 rounds, so the test passes while filling is still in progress.
            helper.assertTrue(c.rounds() >= 10, "belt is being filled");
            // and what the loader put there is a belt, not a magazine
            var handler = new net.neoforged.neoforge.items.ItemStackHandler(1);
            // A copy, so the probe handler shares no stack with the loader.
            handler.setStackInSlot(0, belt.copy());
            // -1 means no magazine was found in the handler.
            helper.assertValueEqual(MagazineFinder.best(handler, AmmoClass.RIFLE.ammoId(), 500),
                    -1, "belt is no magazine");
        });
    }

    /** Auto-pickup off leaves ammo in the regular inventory, the pouch never receives anything. */
    @GameTest(template = "platform")
    public static void pickupOptionKeepsAmmoInInventory(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        com.selrino.pouch.PouchAccess.unlock(p);
        // Access is unlocked first, so the casings staying out of the pouch can only come from
        // this setting being false.
        p.setData(com.selrino.registry.ModAttachments.POUCH_AUTO_PICKUP, false);
        var item = new net.minecraft.world.entity.item.ItemEntity(helper.getLevel(), p.getX(), p.getY(), p.getZ(),
                new ItemStack(ModItems.PISTOL_CASING.get(), 4), 0.0, 0.0, 0.0);
        // Without the pickup delay, the touch below can collect the item at once.
        item.setNoPickUpDelay();
        helper.getLevel().addFreshEntity(item);
        // Called directly instead of waiting for entity ticks, so the assertions run in the same
        // tick.
        item.playerTouch(p);

        helper.assertTrue(com.selrino.pouch.AmmoPouch.of(p).getStackInSlot(0).isEmpty(), "pouch stays empty");
        // Exactly the 4 dropped casings must be in the inventory.
        helper.assertTrue(p.getInventory().countItem(ModItems.PISTOL_CASING.get()) == 4, "casings in the inventory");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    /**
     * End-to-end minigun firing: draw, shoot every tick once the draw cooldown is over,
     * and see the belt get spent one round per shot while loose rounds stay untouched.
     */
    @GameTest(template = "platform", timeoutTicks = 300)
    public static void minigunShootingDrainsBelt(GameTestHelper helper) {
        // Each test gets a fresh player; the gun, belt and loose rounds are all set on it before
        // the draw starts.
        ServerPlayer p = TestPlayers.survival(helper);
        // Placed in the main hand because the draw reads the gun from the main hand.
        p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, TaczBridgeGameTests.gun("minigun", 0));
        // Here the belt is in slot 9 and the loose rounds in slot 10, the reverse of
        // minigunFiresFromBelt.
        p.getInventory().setItem(9, com.selrino.magazine.AmmoBeltItem.create(AmmoClass.RIFLE.ammoId(), 60));
        p.getInventory().setItem(10, TaczBridgeGameTests.ammo(AmmoClass.RIFLE, 60));

        // fromLivingEntity gives TaCZ's operator for the player, through which draw, cooldown and
        // shoot are driven.
        var op = com.tacz.guns.api.entity.IGunOperator.fromLivingEntity(p);
        // The operator is initialised before the draw is started.
        op.initialData();
        // draw takes a supplier, so the operator reads the main-hand stack itself.
        op.draw(p::getMainHandItem);

        // Held in a one-element array because the tick lambda can only capture effectively final
        // locals.
        int[] shots = {0};
        // Sorted map so the result counts print in a stable order in the failure message and the
        // log.
        java.util.Map<String, Integer> results = new java.util.TreeMap<>();
        helper.onEachTick(() -> {
            // Each tick is padded with a short wall-clock pause before the player tick and the
            // shot attempt.
            RealTime.sleep(25);
            // The player is ticked by hand every game tick so the operator's draw cooldown and
            // shot timing move forward.
            p.doTick();
            // Shots start only after the draw cooldown reaches zero. The 40-shot cap keeps the
            // 60-round belt from running out, so at least 20 rounds stay in it and the check
            // against 60 minus shots stays meaningful.
            if (op.getSynDrawCoolDown() == 0 && shots[0] < 40) {
                // The first supplier always gives 0.0F; the yaw is read from the player at the
                // time of the shot.
                var r = op.shoot(() -> 0.0F, p::getYRot);
                // Every result is counted, failures included, so a stalled run shows why it is not
                // firing.
                results.merge(r.name(), 1, Integer::sum);
                // Only SUCCESS raises the shot count that the belt check compares against.
                if (r == ShootResult.SUCCESS) shots[0]++;
            }
        });
        // Rechecked every tick until it passes or the 300-tick timeout ends the test; at least 10
        // successful shots are required first.
        helper.succeedWhen(() -> {
            // The message carries the shot count and the result map, so a timeout shows which
            // results came back.
            helper.assertTrue(shots[0] >= 10, "fired " + shots[0] + " " + results);
            // The gun is read from the main hand on every check, so the logged ammo count is
            // current.
            ItemStack gun = p.getMainHandItem();
            var iGun = (com.tacz.guns.api.item.IGun) gun.getItem();
            int belt = com.selrino.magazine.MagazineItem.contents(p.getInventory().getItem(9))
                    .map(c -> c.rounds()).orElse(-1);
            // Logged on every check that reaches this point, passing or not.
            SelriNo.LOGGER.info("MINIGUN shots={} belt={} loose={} gunAmmo={} results={}",
                    shots[0], belt, p.getInventory().getItem(10).getCount(), iGun.getCurrentAmmoCount(gun), results);
            // With at most 40 shots, 60 - shots is at least 20, so a belt read of -1 can never
            // pass; for example 12 shots need exactly 48 rounds left.
            helper.assertValueEqual(belt, 60 - shots[0], "one round per shot from the belt");
            helper.assertValueEqual(p.getInventory().getItem(10).getCount(), 60, "loose rounds untouched");
            // Reached only on the tick where every assertion above has passed.
            TestPlayers.remove(helper, p);
        });
    }
}
