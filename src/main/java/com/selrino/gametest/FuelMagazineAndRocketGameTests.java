/*
 * Game tests for machine fuel, creative reloading, loading magazines in the magazine loader,
 * crafting magazine extensions and assembling rockets. The machine tests place a block, cast its
 * block entity, and write items straight into input slots. They then wait with runAfterDelay for a
 * fixed check, or with succeedWhen, which retries the check until it passes or the test times out.
 * Small static helpers are shared by the tests: total and magazines for player counts, craft for a
 * 2x1 crafting grid, and assemble and rocketOut for the material works. The player tests remove
 * the player only after all assertions have passed.
 */
package com.selrino.gametest;

import com.tacz.guns.api.item.IAmmo;
import com.selrino.SelriNo;
import com.selrino.ammo.AmmoClass;
import com.selrino.ammo.AmmoVariant;
import com.selrino.ammo.AmmoVariants;
import com.selrino.machine.AmmoPressBlockEntity;
import com.selrino.machine.MachineStatus;
import com.selrino.machine.MagazineLoaderBlockEntity;
import com.selrino.machine.MaterialWorksBlockEntity;
import com.selrino.magazine.InsertedMagazine;
import com.selrino.magazine.MagazineContents;
import com.selrino.magazine.MagazineItem;
import com.selrino.magazine.MagazineReload;
import com.selrino.magazine.MagazineSizes;
import com.selrino.pouch.AmmoPouch;
import com.selrino.registry.ModBlocks;
import com.selrino.registry.ModItems;

import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class FuelMagazineAndRocketGameTests {

    /**
     * The 40-tick timeout leaves room after the single check at tick 5.
     */
    @GameTest(template = "platform", timeoutTicks = 40)
    public static void allKindsOfFuelGiveEnergy(GameTestHelper helper) {
        // Seven fuels, one per press, cover single items, a block, wood items and a bucket.
        var fuels = List.of(Items.COAL, Items.CHARCOAL, Items.BLAZE_ROD,
                Items.COAL_BLOCK, Items.STICK, Items.OAK_LOG,
                /* der einzige Sonderfall: kein leerer Slot, sondern ein Rückstand */
                Items.LAVA_BUCKET);
        // Eine Presse je Brennstoff.
        AmmoPressBlockEntity[] presses = new AmmoPressBlockEntity[fuels.size()];
        for (int i = 0; i < fuels.size(); i++) {
            // Each fuel gets its own press, from x = 1 to x = 7.
            var pos = new net.minecraft.core.BlockPos(1 + i, 2, 1);
            // The block must be set before getBlockEntity, because the cast needs the press's
            // block entity at that position.
            helper.setBlock(pos, ModBlocks.AMMO_PRESS.get());
            presses[i] = (AmmoPressBlockEntity) helper.getBlockEntity(pos);
            // Slot 3 is the fuel slot.
            presses[i].inputs().setStackInSlot(3, new ItemStack(fuels.get(i)));
        }
        // Und was kein Brennstoff ist, wird nicht angenommen.
        var rejected = presses[0].inputs().insertItem(3, new ItemStack(Items.IRON_INGOT), false);

        // After 5 ticks every fuel must have started burning and stored some energy.
        helper.runAfterDelay(5, () -> {
            // Each press is checked only against its own fuel, so a failure message names the fuel
            // that did not burn.
            for (int i = 0; i < fuels.size(); i++) {
                String name = fuels.get(i).toString();
                // Energy above zero shows that burning started, even if the fuel is not used up
                // yet.
                helper.assertTrue(presses[i].energy().getEnergyStored() > 0, name + " gives energy");
                var left = presses[i].inputs().getStackInSlot(3);
                // The lava bucket is the only fuel that leaves a residue.
                if (fuels.get(i) == Items.LAVA_BUCKET) {
                    // Der Lavaeimer hinterlässt einen leeren Eimer im Brennstoff-Slot.
                    helper.assertTrue(left.is(Items.BUCKET), "empty bucket stays in the fuel slot");
                } else {
                    // Every other fuel is a single item, so an empty slot means it was taken to
                    // burn.
                    helper.assertTrue(left.isEmpty(), name + " burning");
                }
            }
            // insertItem with simulate set to false returns what could not be inserted, so a count
            // of 1 means the whole ingot came back.
            helper.assertValueEqual(rejected.getCount(), 1, "iron ingot is no fuel");
            helper.succeed();
        });
    }

    /**
     * The reload tests use this count as the number of rounds in the gun.
     */
    static int total(ServerPlayer p) { return SpeedloaderGameTests.total(p); }

    /**
     * Counts magazine stacks, not items, in the main inventory and the ammo pouch together.
     */
    static int magazines(ServerPlayer p) {
        // Only main inventory items and pouch slots are counted, not armour or offhand slots.
        int n = 0;
        for (ItemStack s : p.getInventory().items) {
            if (s.getItem() instanceof MagazineItem) n++;
        }
        // The pouch is read through its slot count, so a pouch with no slots adds nothing.
        AmmoPouch pouch = AmmoPouch.of(p);
        for (int i = 0; i < pouch.getSlots(); i++) {
            if (pouch.getStackInSlot(i).getItem() instanceof MagazineItem) n++;
        }
        return n;
    }

    // ------------------------------------------------------------------
    // Kreativspieler ↔ Nachladen ohne Magazin
    // ------------------------------------------------------------------

    /**
     * Im Kreativmodus wird die Glock ohne Magazin nachgeladen, und es wird
     * kein Magazin ausgegeben.
     */
    @GameTest(template = "platform", timeoutTicks = 300)
    public static void creativeReloadNeedsNoMagazine(GameTestHelper helper) {
        // TestPlayers gives a survival player, so the game mode has to be changed afterwards.
        ServerPlayer p = TestPlayers.survival(helper);
        // The player is created in survival and then switched to creative.
        p.setGameMode(GameType.CREATIVE);
        p.setItemInHand(InteractionHand.MAIN_HAND, TaczBridgeGameTests.gun("glock_17", 0));

        // A one-element array lets the callback store the reload time. -1 means the reload has not
        // finished yet.
        long[] ms = { -1 };
        // Reloads until the gun holds at least 15 rounds.
        SpeedloaderGameTests.reload(helper, p, () -> total(p) >= 15, t -> ms[0] = t);
        // succeedWhen runs this block every tick until no assertion throws or the 300-tick timeout
        // ends the test.
        helper.succeedWhen(() -> {
            helper.assertTrue(ms[0] > 0, "reload finished");
            helper.assertTrue(total(p) >= 15, "glock full (" + total(p) + ")");
            // Zero counts magazines in both the main inventory and the pouch, so a magazine placed
            // in the pouch would also fail this check.
            helper.assertValueEqual(magazines(p), 0, "no magazine handed out");
            // The log line is reached only on the passing attempt, so it reports the final time
            // and round count.
            SelriNo.LOGGER.info("CREATIVE reload without magazines: {} ms, {} rounds", ms[0], total(p));
            // This runs only after every assertion above has passed, so the player is not removed
            // during an attempt that will be retried.
            TestPlayers.remove(helper, p);
        });
    }

    /**
     * Das Nachladen im Kreativmodus lässt ein Magazin im Inventar unberührt.
     */
    @GameTest(template = "platform", timeoutTicks = 300)
    public static void creativeReloadIgnoresMagazines(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        p.setGameMode(GameType.CREATIVE);
        p.setItemInHand(InteractionHand.MAIN_HAND, TaczBridgeGameTests.gun("glock_17", 3));
        // A full 15/15 pistol magazine in slot 9. After the creative reload it must still hold 15
        // rounds.
        p.getInventory().setItem(9, MagazineItem.create(new MagazineContents(AmmoClass.PISTOL.ammoId(), 15, 15)));

        long[] ms = { -1 };
        SpeedloaderGameTests.reload(helper, p, () -> total(p) >= 15, t -> ms[0] = t);
        helper.succeedWhen(() -> {
            helper.assertTrue(ms[0] > 0, "reload finished");
            helper.assertTrue(total(p) >= 15, "glock full");
            // A stack without magazine contents maps to -1, which fails the check instead of
            // throwing.
            helper.assertValueEqual(MagazineItem.contents(p.getInventory().getItem(9))
                            .map(MagazineContents::rounds).orElse(-1), 15,
                    "magazine in the inventory untouched");
            // One stack means the existing magazine is the only one, so reloading handed out no
            // extra magazine.
            helper.assertValueEqual(magazines(p), 1, "no second magazine handed out");
            // This comes after the assertions, so it runs only on the passing attempt.
            TestPlayers.remove(helper, p);
        });
    }

    // ------------------------------------------------------------------
    // Leere Magazine produzieren
    // ------------------------------------------------------------------

    /** Das Magazin kommt leer in den Lader und übernimmt das Kaliber der
     *  Patronen. */
    @GameTest(template = "platform", timeoutTicks = 200)
    public static void emptyMagazineTakesCaliberWhenFilled(GameTestHelper helper) {
        // The loader's input slot 0 holds the magazine, slot 1 the rounds and slot 5 the fuel.
        helper.setBlock(new net.minecraft.core.BlockPos(4, 2, 4), ModBlocks.MAGAZINE_LOADER.get());
        MagazineLoaderBlockEntity be = (MagazineLoaderBlockEntity) helper.getBlockEntity(new net.minecraft.core.BlockPos(4, 2, 4));
        // The empty magazine is created with the rifle caliber, capacity 30 and zero rounds.
        be.inputs().setStackInSlot(0,
                MagazineItem.create(new MagazineContents(AmmoClass.RIFLE.ammoId(), 30, 0)));
        // Thirty rounds fill the 30-round magazine exactly, so isFull can become true.
        be.inputs().setStackInSlot(1, TaczBridgeGameTests.ammo(AmmoClass.RIFLE, 30));
        // Slot 5 holds the loader's fuel.
        be.inputs().setStackInSlot(5, new ItemStack(Items.COAL_BLOCK));

        // The default timeout of 200 ticks limits how long the loader has to finish.
        helper.succeedWhen(() -> {
            ItemStack out = be.outputs().getStackInSlot(0);
            // orElse(null) turns a missing result into null, and the next assertion fails on that.
            MagazineContents c = MagazineItem.contents(out).orElse(null);
            // If c is null, this assertion throws first, so the next lines never dereference null.
            helper.assertTrue(c != null && c.isFull(), "full magazine in the output");
            helper.assertValueEqual(c.ammoId(), AmmoClass.RIFLE.ammoId(), "the empty magazine took the caliber of the rounds");
            // The capacity must stay 30, so loading does not change the magazine's size.
            helper.assertValueEqual(c.capacity(), 30, "same size");
        });
    }

    /** Ein leeres Magazin nimmt kein Kaliber an, für das es seine Größe
     *  nicht gibt. */
    @GameTest(template = "platform", timeoutTicks = 60)
    public static void emptyMagazineRejectsCaliberWithoutThatSize(GameTestHelper helper) {
        // Eine Pistolen-Magazingröße, die es für Schrot nicht gibt.
        int size = MagazineSizes.sizes(AmmoClass.PISTOL.ammoId()).stream()
                .filter(n -> !MagazineSizes.sizes(AmmoClass.SHOTGUN.ammoId()).contains(n))
                .findFirst().orElseThrow();
        // The loader is set up the same way as in the previous test, with only the magazine size
        // and ammo changed.
        helper.setBlock(new net.minecraft.core.BlockPos(4, 2, 4), ModBlocks.MAGAZINE_LOADER.get());
        MagazineLoaderBlockEntity be = (MagazineLoaderBlockEntity) helper.getBlockEntity(new net.minecraft.core.BlockPos(4, 2, 4));
        // The empty magazine has the pistol caliber and a size that exists for pistols but not for
        // shotgun shells.
        be.inputs().setStackInSlot(0,
                MagazineItem.create(new MagazineContents(AmmoClass.PISTOL.ammoId(), size, 0)));
        be.inputs().setStackInSlot(1, TaczBridgeGameTests.ammo(AmmoClass.SHOTGUN, 10));
        be.inputs().setStackInSlot(5, new ItemStack(Items.COAL_BLOCK));

        // A fixed delay is used because this test checks that nothing happens, and succeedWhen
        // could pass before the loader has even tried.
        helper.runAfterDelay(30, () -> {
            // After 30 ticks all 10 shells must still be in slot 1, so none were consumed.
            helper.assertValueEqual(be.inputs().getStackInSlot(1).getCount(),
                    10, "no shotgun shells loaded");
            // The status shows why the loader stopped, so the test also fails if it stopped for
            // another reason such as missing fuel.
            helper.assertValueEqual(be.status(), MachineStatus.WRONG_AMMO, "wrong ammo");
            helper.succeed();
        });
    }

    // ------------------------------------------------------------------
    // Magazinverlängerung
    // ------------------------------------------------------------------

    /** Fertigt zwei Items nebeneinander in einem 2x1-Raster; leer, wenn kein
     *  Rezept passt. */
    static ItemStack craft(GameTestHelper helper, ItemStack a, ItemStack b) {
        var level = helper.getLevel();
        // a goes on the left and b on the right of a 2x1 grid.
        var input = net.minecraft.world.item.crafting.CraftingInput.of(2, 1, List.of(a, b));
        // getRecipeFor looks for a crafting recipe that matches the grid. assemble builds the
        // result from the same input, and ItemStack.EMPTY is returned when no recipe matches.
        return level.getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, input, level)
                .map(r -> r.value().assemble(input, level.registryAccess()))
                .orElse(ItemStack.EMPTY);
    }

    @GameTest(template = "platform")
    public static void extensionRaisesCapacity(GameTestHelper helper) {
        ItemStack ext = new ItemStack(ModItems.MAGAZINE_EXTENSION.get());
        // The magazine holds 10 of 15 rounds, so the test can check that crafting keeps the round
        // count.
        ItemStack mag = MagazineItem.create(new MagazineContents(AmmoClass.PISTOL.ammoId(), 15, 10));

        // The magazine is on the left and the extension on the right, and the extension recipe
        // must accept that order.
        ItemStack once = craft(helper, mag, ext);
        MagazineContents c1 = MagazineItem.contents(once).orElseThrow();
        // The extension adds half of the base capacity, rounded down: 15 * 1.5 = 22.5, so 22.
        helper.assertValueEqual(c1.capacity(), 22, "+50 %");
        helper.assertValueEqual(c1.rounds(), 10, "rounds kept");
        helper.assertValueEqual(c1.baseCapacity(), 15, "base size kept");

        // The once-extended result is fed back in, so the second craft reads the base capacity
        // stored on that stack.
        ItemStack twice = craft(helper, once, ext);
        // The second extension also counts from the base of 15, so 15 * 2 = 30, not 22 * 1.5 = 33.
        helper.assertValueEqual(MagazineItem.contents(twice).orElseThrow().capacity(), 30, "+100 %");

        // An empty result means no recipe accepted a magazine that already has two extensions.
        helper.assertTrue(craft(helper, twice, ext).isEmpty(), "no third extension");

        // Das verlängerte Magazin passt weiterhin in die Glock.
        helper.assertTrue(c1.fits(AmmoClass.PISTOL.ammoId(), 15), "still fits the Glock (15)");
        // Only recipe results and magazine data are checked, so no player or block is needed.
        helper.succeed();
    }

    /** Ein verlängertes Magazin lässt sich in die Glock einsetzen, und die
     *  Waffe merkt sich die Grundgröße. */
    @GameTest(template = "platform")
    public static void extendedMagazineReloadsGlock(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        ItemStack glock = TaczBridgeGameTests.gun("glock_17", 0);
        p.setItemInHand(InteractionHand.MAIN_HAND, glock);
        // The contents start as a full 15-round magazine, are extended, and are then filled to 22
        // rounds to match the new capacity.
        p.getInventory().setItem(9, MagazineItem.create(
                new MagazineContents(AmmoClass.PISTOL.ammoId(), 15, 15).extended().withRounds(22)));

        // swap returns the number of rounds loaded into the gun.
        int loaded = MagazineReload.swap(p, p.getMainHandItem());
        // Loading 22 shows that all rounds up to the extended capacity went into the gun, not only
        // the base 15.
        helper.assertValueEqual(loaded, 22, "22 rounds from the extended magazine");
        // The gun keeps the inserted magazine. The test fails here if it keeps none.
        MagazineContents inserted = InsertedMagazine.get(p.getMainHandItem()).orElseThrow();
        helper.assertValueEqual(inserted.capacity(), 22, "inserted extended magazine");
        // A base capacity of 15 shows that the gun kept the extension and did not treat the
        // magazine as a plain 22-round one.
        helper.assertValueEqual(inserted.baseCapacity(), 15, "extension remembered by the gun");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    // ------------------------------------------------------------------
    // Raketen
    // ------------------------------------------------------------------

    static ItemStack assemble(GameTestHelper helper, net.minecraft.core.BlockPos pos, net.minecraft.world.item.Item warhead) {
        // Input slot 0 holds the motor, slot 1 the warhead and slot 2 a coal block as fuel.
        helper.setBlock(pos, ModBlocks.MATERIAL_WORKS.get());
        MaterialWorksBlockEntity be = (MaterialWorksBlockEntity) helper.getBlockEntity(pos);
        be.inputs().setStackInSlot(0, new ItemStack(ModItems.ROCKET_MOTOR.get()));
        be.inputs().setStackInSlot(1, new ItemStack(warhead));
        be.inputs().setStackInSlot(2, new ItemStack(Items.COAL_BLOCK));
        // The machine needs later ticks to build the rocket, so the returned stack is always empty
        // and the result is read from the outputs with rocketOut.
        return ItemStack.EMPTY;
    }

    /**
     * The block entity is fetched again at the position, so the helper can be called from any
     * later tick.
     */
    static ItemStack rocketOut(GameTestHelper helper, net.minecraft.core.BlockPos pos) {
        MaterialWorksBlockEntity be = (MaterialWorksBlockEntity) helper.getBlockEntity(pos);
        for (int i = 0; i < be.outputs().getSlots(); i++) {
            ItemStack s = be.outputs().getStackInSlot(i);
            // A rocket is found by its ammo id in any output slot. The first match wins, and the
            // result is empty if there is none.
            if (s.getItem() instanceof IAmmo a && a.getAmmoId(s).equals(AmmoClass.ROCKET.ammoId())) return s;
        }
        // An empty stack lets the caller's isEmpty assertion report that the rocket is not built
        // yet.
        return ItemStack.EMPTY;
    }

    @GameTest(template = "platform", timeoutTicks = 200)
    public static void rocketsAreAssembledFromParts(GameTestHelper helper) {
        // The HEAT machine stands at x = 2 and the thermobaric one at x = 6, in the same row.
        var heat = new net.minecraft.core.BlockPos(2, 2, 2);
        // The two machines are four blocks apart, so their positions do not overlap.
        var thermo = new net.minecraft.core.BlockPos(6, 2, 2);
        // Both machines get their inputs in the same tick, so they work side by side.
        assemble(helper, heat, ModItems.ROCKET_WARHEAD_HEAT.get());
        assemble(helper, thermo, ModItems.ROCKET_WARHEAD_THERMOBARIC.get());

        // succeedWhen retries every tick until both rockets exist or 200 ticks pass.
        helper.succeedWhen(() -> {
            // Each lookup reads only its own machine, so one rocket cannot satisfy both checks.
            ItemStack a = rocketOut(helper, heat);
            ItemStack b = rocketOut(helper, thermo);
            helper.assertFalse(a.isEmpty(), "HEAT rocket assembled");
            helper.assertFalse(b.isEmpty(), "thermobaric rocket assembled");
            // Beide Raketen haben dasselbe Kaliber; der Gefechtskopf bestimmt die Variante.
            helper.assertValueEqual(AmmoVariants.of(a), AmmoVariant.STANDARD, "standard rocket");
            // The thermobaric warhead must give the INCENDIARY variant, while the HEAT warhead
            // gives STANDARD.
            helper.assertValueEqual(AmmoVariants.of(b), AmmoVariant.INCENDIARY, "incendiary rocket");
        });
    }
}
