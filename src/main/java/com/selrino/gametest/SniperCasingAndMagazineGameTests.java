/*
 * Game tests for sniper casings, magazine stacking, magazine loading and emptying, and casing
 * ejection. Each test places a machine block or makes a survival player, drives the mod's static
 * APIs or block entity slots directly, and asserts on stacks, counts and entity positions. Machine
 * tests fill the input handler, select a recipe (right away or after a delay), and then poll with
 * succeedWhen. Player tests build the player through TestPlayers and remove it before succeeding.
 * The mag helper (magazines made through neutralIfEmpty) and craftOne (recipe assembly without
 * consuming inputs) are shared by several tests.
 */
package com.selrino.gametest;

import com.selrino.SelriNo;
import com.selrino.ammo.AmmoClass;
import com.selrino.ammo.AmmoVariant;
import com.selrino.ammo.AmmoVariants;
import com.selrino.ammo.CaliberIndex;
import com.selrino.ammo.CasingType;
import com.selrino.casing.CasingEjector;
import com.selrino.machine.MachineStatus;
import com.selrino.machine.MagazineLoaderBlockEntity;
import com.selrino.machine.MaterialWorksBlockEntity;
import com.selrino.magazine.MagazineContents;
import com.selrino.magazine.MagazineEmptyRecipe;
import com.selrino.magazine.MagazineItem;
import com.selrino.magazine.SpeedloaderItem;
import com.selrino.pouch.AmmoPouch;
import com.selrino.pouch.PouchAccess;
import com.selrino.registry.ModBlocks;
import com.selrino.registry.ModItems;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Sniper casings, magazines, magazine loading/emptying, no scrap from firing. */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class SniperCasingAndMagazineGameTests {

    /**
     * Only static lookups are checked here, so no block or player is placed and the test succeeds
     * on its first run.
     */
    @GameTest(template = "platform")
    public static void sniperCalibersUseSniperCasings(GameTestHelper helper) {
        var level = helper.getLevel();
        // casingFor returns an Optional, so each expected value is wrapped in Optional.of; a
        // caliber with no mapping fails the equality check rather than throwing.
        helper.assertValueEqual(CaliberIndex.casingFor(level, AmmoClass.SNIPER.ammoId()),
                Optional.of(CasingType.SNIPER), "50bmg");
        helper.assertValueEqual(CaliberIndex.casingFor(level, AmmoClass.SNIPER.ammoId()),
                Optional.of(CasingType.SNIPER), "338");
        helper.assertValueEqual(CaliberIndex.casingFor(level, AmmoClass.RIFLE.ammoId()),
                Optional.of(CasingType.RIFLE), "308"); // a rifle stays a rifle
        // Identity comparison works because each registry entry has a single item instance.
        helper.assertTrue(CasingType.SNIPER.item() == ModItems.SNIPER_CASING.get(), "sniper casing item");
        helper.assertTrue(CasingType.SNIPER.firedItem() == ModItems.FIRED_SNIPER_CASING.get(),
                "fired sniper casing item");
        helper.succeed();
    }

    /**
     * The 300-tick timeout bounds how long the machine has to turn its inputs into at least one
     * sniper casing.
     */
    @GameTest(template = "platform", timeoutTicks = 300)
    public static void materialWorksMakesSniperCasings(GameTestHelper helper) {
        // The position is relative to the test structure.
        BlockPos pos = new BlockPos(2, 2, 2);
        helper.setBlock(pos, ModBlocks.MATERIAL_WORKS.get());
        MaterialWorksBlockEntity be = (MaterialWorksBlockEntity) helper.getBlockEntity(pos);
        // Input slot 0 gets two brass sheets and slot 2 a coal block; slot 1 is left empty.
        be.inputs().setStackInSlot(0, new ItemStack(ModItems.BRASS_SHEET.get(), 2));
        be.inputs().setStackInSlot(2, new ItemStack(Items.COAL_BLOCK));
        // The recipe is chosen explicitly; the magazine test below shows this machine reports
        // NO_RECIPE until a selection is made.
        be.selectRecipe(SelriNo.id("processing/sniper_casing"));
        // succeedWhen re-runs the check each tick until it passes or the 300-tick timeout ends the
        // test.
        helper.succeedWhen(() -> {
            // n is declared inside the check, so it restarts at zero on every retry and counts
            // never add up across ticks.
            int n = 0;
            // Every output slot is summed, since the casings may land in any of them.
            for (int i = 0; i < be.outputs().getSlots(); i++) {
                ItemStack s = be.outputs().getStackInSlot(i);
                if (s.is(ModItems.SNIPER_CASING.get())) n += s.getCount();
            }
            helper.assertTrue(n > 0, "sniper casings made in the material works");
        });
    }

    // --- magazines ---

    static ItemStack mag(AmmoClass ammo, int capacity, int rounds) {
        // Every test magazine is built through neutralIfEmpty, so the stacking checks compare
        // magazines in the form that helper gives for each fill.
        return MagazineItem.create(MagazineItem.neutralIfEmpty(
                new MagazineContents(ammo.ammoId(), capacity, rounds)));
    }

    @GameTest(template = "platform")
    public static void magazinesStack(GameTestHelper helper) {
        // Both stacks are built with the same arguments (pistol, capacity 15, zero rounds) through
        // separate calls, so the comparison checks two distinct stacks.
        ItemStack empty9 = mag(AmmoClass.PISTOL, 15, 0);
        ItemStack empty45 = mag(AmmoClass.PISTOL, 15, 0);
        // Two separately built stacks must compare equal on item and components, or they could
        // never merge.
        helper.assertTrue(ItemStack.isSameItemSameComponents(empty9, empty45),
                "empty pistol magazines are the same item");
        // The max stack size follows the stack's contents: an empty magazine reports 16, while the
        // pouch test shows a full one reports 1.
        helper.assertValueEqual(empty9.getMaxStackSize(), 16, "magazines stack to 16");
        helper.assertTrue(MagazineItem.isNeutral(empty9), "empty magazine is neutral");
        // a full magazine is a different item/stack from a half-full one
        helper.assertTrue(ItemStack.isSameItemSameComponents(mag(AmmoClass.PISTOL, 15, 15),
                mag(AmmoClass.PISTOL, 15, 15)), "equally filled magazines stack");
        // A 15-of-15 and a 14-of-15 magazine carry different contents, so the component comparison
        // fails and they never merge.
        helper.assertFalse(ItemStack.isSameItemSameComponents(mag(AmmoClass.PISTOL, 15, 15),
                mag(AmmoClass.PISTOL, 15, 14)), "different fill does not stack");
        // neutral magazines only unify when compatible
        helper.assertFalse(ItemStack.isSameItemSameComponents(mag(AmmoClass.PISTOL, 30, 0),
                mag(AmmoClass.RIFLE, 30, 0)), "pistol and rifle empties stay apart");
        // speedloaders do not stack
        ItemStack loader = SpeedloaderItem.create(new MagazineContents(AmmoClass.PISTOL.ammoId(), 8, 0));
        // A speedloader stays at 1 even when empty, unlike empty magazines at 16.
        helper.assertValueEqual(loader.getMaxStackSize(), 1, "speedloaders do not stack");
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void fullMagazinesStackOnlyInPouch(GameTestHelper helper) {
        // A full magazine has a max stack of 1, so each one gets its own inventory slot...
        ServerPlayer p = TestPlayers.survival(helper);
        // A 15-round pistol magazine holding all 15 rounds counts as full.
        ItemStack full = mag(AmmoClass.PISTOL, 15, 15);
        helper.assertValueEqual(full.getMaxStackSize(), 1, "full magazine does not stack in the inventory");
        // ...while the empty ones still stack to 16.
        helper.assertValueEqual(mag(AmmoClass.PISTOL, 15, 0).getMaxStackSize(), 16,
                "empty magazines still stack");
        // Inventory.add only merges up to the max stack size. With a max of 1, each full magazine
        // takes its own slot.
        p.getInventory().add(full.copy());
        p.getInventory().add(full.copy());
        // Only stacks whose magazine contents hold rounds are counted. Stacks that are not
        // magazines give false through orElse, and empty magazines are skipped.
        int stacks = 0;
        for (var s : p.getInventory().items)
            if (MagazineItem.contents(s).map(c -> !c.isEmpty()).orElse(false)) stacks++;
        helper.assertValueEqual(stacks, 2, "two full magazines take two inventory slots");

        // ...but the pouch keeps them in ONE stack, 16 deep.
        PouchAccess.unlock(p);
        // The pouch is fetched only after PouchAccess.unlock has run for this player; the inserts
        // below all go through this one pouch object.
        AmmoPouch pouch = AmmoPouch.of(p);
        // Sixteen separate single copies are inserted, matching the count of 16 asserted for slot
        // 0 afterwards.
        for (int i = 0; i < 16; i++) {
            // An empty remainder from insert means the whole magazine went into the pouch.
            helper.assertTrue(pouch.insert(full.copy()).isEmpty(), "pouch takes full magazine " + (i + 1));
        }
        // All 16 must sit in slot 0, so the pouch holds this item well beyond its max stack size
        // of 1.
        helper.assertValueEqual(pouch.getStackInSlot(0).getCount(), 16,
                "16 full magazines in one pouch slot");
        // filling an empty magazine makes it unstackable, so it no longer merges with empties
        ItemStack fresh = MagazineItem.create(new MagazineContents(AmmoClass.PISTOL.ammoId(), 15, 0));
        // setContents changes the existing stack, and its max stack size follows the new contents.
        MagazineItem.setContents(fresh, new MagazineContents(AmmoClass.PISTOL.ammoId(), 15, 5));
        // The stack from create started empty, and empty magazines report 16. After five rounds
        // are set, the same stack must report 1.
        helper.assertValueEqual(fresh.getMaxStackSize(), 1,
                "filling a magazine makes it unstackable in the inventory");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    /**
     * The 200-tick timeout bounds how long the loader has to fill one 30-round rifle magazine.
     */
    @GameTest(template = "platform", timeoutTicks = 200)
    public static void loaderFillsNeutralMagazineOfItsFamily(GameTestHelper helper) {
        BlockPos pos = new BlockPos(2, 2, 2);
        helper.setBlock(pos, ModBlocks.MAGAZINE_LOADER.get());
        MagazineLoaderBlockEntity be = (MagazineLoaderBlockEntity) helper.getBlockEntity(pos);
        // an empty RIFLE magazine with rifle AND pistol rounds around: it must
        // fill with rifle, never mix in pistol
        be.inputs().setStackInSlot(0, mag(AmmoClass.RIFLE, 30, 0));
        // Pistol rounds are in slot 1 and rifle rounds in slot 2. The pistol stack must still hold
        // all 30 afterwards.
        be.inputs().setStackInSlot(1, TaczBridgeGameTests.ammo(AmmoClass.PISTOL, 30));
        be.inputs().setStackInSlot(2, TaczBridgeGameTests.ammo(AmmoClass.RIFLE, 30));
        be.inputs().setStackInSlot(5, new ItemStack(net.minecraft.world.item.Items.COAL_BLOCK));
        helper.succeedWhen(() -> {
            // Only output slot 0 is checked, so a filled magazine placed in any other output slot
            // would not count.
            ItemStack out = be.outputs().getStackInSlot(0);
            Optional<MagazineContents> c = MagazineItem.contents(out);
            // assertTrue throws on failure, so c.get() on the next line only runs once the
            // magazine is present; inside succeedWhen a thrown assertion means retry on the next
            // tick.
            helper.assertTrue(c.isPresent() && c.get().isFull(), "full magazine in the output");
            helper.assertValueEqual(c.get().ammoId(), AmmoClass.RIFLE.ammoId(), "filled with the rifle caliber");
            // Slot 1 held 30 pistol rounds. An unchanged count shows none were drawn into the
            // rifle magazine.
            helper.assertValueEqual(be.inputs().getStackInSlot(1).getCount(), 30, "no pistol rounds used");
        });
    }

    /**
     * Builds a grid grid.length wide and one high, so a single stack is a 1x1 grid. It only
     * assembles the result: nothing is consumed and no take handler runs. It returns EMPTY when no
     * crafting recipe matches.
     */
    static ItemStack craftOne(GameTestHelper helper, ItemStack... grid) {
        var level = helper.getLevel();
        // CraftingInput.of takes width, height and the item list in that order, so the grid stacks
        // sit side by side in a single row.
        var input = net.minecraft.world.item.crafting.CraftingInput.of(grid.length, 1, java.util.List.of(grid));
        // The matching recipe's assemble is given the same input that matched and the level's
        // registry access. The grid stacks themselves are passed in but never shrunk.
        return level.getRecipeManager().getRecipeFor(
                        net.minecraft.world.item.crafting.RecipeType.CRAFTING, input, level)
                .map(r -> r.value().assemble(input, level.registryAccess())).orElse(ItemStack.EMPTY);
    }

    @GameTest(template = "platform")
    public static void magazineEmptiesInCraftingGrid(GameTestHelper helper) {
        java.util.ArrayList<AmmoVariant> order = new java.util.ArrayList<>();
        // That makes 10 rounds in a 15-round magazine: the first 4 are armor-piercing and the
        // remaining 6 are standard. These are the 4 and 6 checked after giveRounds.
        for (int i = 0; i < 10; i++) order.add(i < 4 ? AmmoVariant.ARMOR_PIERCING : AmmoVariant.STANDARD);
        // ofFiringOrder takes the rounds in the order they will fire, so the four armor-piercing
        // rounds come first.
        ItemStack full = MagazineItem.create(MagazineContents.ofFiringOrder(
                AmmoClass.PISTOL.ammoId(), 15, order));
        // The full magazine alone fills a 1x1 grid; the matched recipe must yield an empty,
        // neutral magazine.
        ItemStack result = craftOne(helper, full);
        Optional<MagazineContents> c = MagazineItem.contents(result);
        // The conditions are joined with &&, so a missing contents component fails here before
        // c.get() runs on the next line.
        helper.assertTrue(c.isPresent() && c.get().isEmpty() && MagazineItem.isNeutral(result),
                "empty neutral magazine (got " + result + ")");
        // The emptied magazine keeps the 15-round capacity of the magazine it came from.
        helper.assertValueEqual(c.get().capacity(), 15, "same size");
        // an empty magazine has nothing to return
        helper.assertTrue(craftOne(helper, mag(AmmoClass.PISTOL, 15, 0)).isEmpty(),
                "an empty magazine cannot be emptied");
        // the rounds come back in firing order
        ServerPlayer p = TestPlayers.survival(helper);
        // craftOne never runs the take logic, so the rounds are handed back by calling giveRounds
        // directly on the same full magazine.
        MagazineEmptyRecipe.giveRounds(p, full);
        // Two separate counters let the test check that each variant came back in its own amount,
        // 4 and 6, not just 10 in total.
        int ap = 0, std = 0;
        for (ItemStack s : p.getInventory().items) {
            // Only ammo items are counted, so the magazine and anything else in the inventory do
            // not add to the totals.
            if (!(s.getItem() instanceof com.tacz.guns.api.item.IAmmo)) continue;
            // Anything that is not armor-piercing counts as standard.
            if (AmmoVariants.of(s) == AmmoVariant.ARMOR_PIERCING) ap += s.getCount();
            else std += s.getCount();
        }
        helper.assertValueEqual(ap, 4, "armor-piercing rounds back");
        helper.assertValueEqual(std, 6, "standard rounds back");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    /**
     * Taking the empty magazine out of the INVENTORY's 2x2 crafting grid must
     * return the rounds to the player and consume the full magazine.
     */
    @GameTest(template = "platform")
    public static void emptyingInInventoryGridKeepsRounds(GameTestHelper helper) {
        // The player is made first because the test works through this player's own inventory
        // menu.
        ServerPlayer p = TestPlayers.survival(helper);
        java.util.ArrayList<AmmoVariant> order = new java.util.ArrayList<>();
        // That makes 12 rounds in a 15-round magazine: 3 incendiary first, then 9 standard. Only
        // the total of 12 is checked below.
        for (int i = 0; i < 12; i++) order.add(i < 3 ? AmmoVariant.INCENDIARY : AmmoVariant.STANDARD);
        ItemStack full = MagazineItem.create(MagazineContents.ofFiringOrder(
                AmmoClass.PISTOL.ammoId(), 15, order));
        // The pouch is unlocked as in the pouch test, yet the check below counts ammo only in the
        // main inventory list.
        PouchAccess.unlock(p);
        var menu = p.inventoryMenu;
        // In the player's inventory menu, slot 0 is the crafting result and slots 1 to 4 are the
        // 2x2 grid.
        menu.getSlot(1).set(full); // craft slot 1
        // Setting a grid slot directly does not recompute the result; slotsChanged triggers the
        // recipe lookup that fills slot 0.
        menu.slotsChanged(menu.getCraftSlots());
        // Slot 0 is read after slotsChanged, so it holds whatever result the grid now matches.
        var result = menu.getSlot(0);
        helper.assertTrue(MagazineItem.isNeutral(result.getItem()),
                "result is the empty magazine (got " + result.getItem() + ")");
        // taking the result: onTake returns the rounds and consumes the grid
        ItemStack out = result.remove(1);
        result.onTake(p, out);
        // The emptied magazine is added to the inventory. It is not an IAmmo item, so the round
        // count below skips it.
        p.getInventory().add(out);
        int rounds = 0;
        for (ItemStack s : p.getInventory().items)
            if (s.getItem() instanceof com.tacz.guns.api.item.IAmmo) rounds += s.getCount();
        helper.assertValueEqual(rounds, 12, "all 12 rounds came back into the inventory");
        // Grid slot 1 held the full magazine and must be empty once onTake has run.
        helper.assertTrue(menu.getSlot(1).getItem().isEmpty(), "magazine consumed from the grid");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    // --- offhand loading ---

    @GameTest(template = "platform")
    public static void offhandLoadingSpeedPerCaliber(GameTestHelper helper) {
        // ticksPerRound is keyed by casing type. The asserted values rise from 6 for pistol to 14
        // for sniper, and the round-by-round test below relies on the pistol value.
        helper.assertValueEqual(MagazineItem.ticksPerRound(CasingType.PISTOL), 6, "pistol");
        helper.assertValueEqual(MagazineItem.ticksPerRound(CasingType.SHOTGUN), 8, "shotgun");
        helper.assertValueEqual(MagazineItem.ticksPerRound(CasingType.RIFLE), 9, "rifle");
        helper.assertValueEqual(MagazineItem.ticksPerRound(CasingType.SNIPER), 14, "sniper");
        helper.succeed();
    }

    @GameTest(template = "platform", timeoutTicks = 100)
    public static void offhandLoadingFillsRoundByRound(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        // Three empties share one offhand stack; starting to load must split off all but one.
        ItemStack empties = mag(AmmoClass.PISTOL, 15, 0).copyWithCount(3);
        p.setItemInHand(InteractionHand.OFF_HAND, empties);
        p.setItemInHand(InteractionHand.MAIN_HAND, TaczBridgeGameTests.ammo(AmmoClass.PISTOL, 20));

        // using the offhand magazines with loose ammo in the main hand: loading starts, one magazine only
        p.getOffhandItem().use(helper.getLevel(), p, InteractionHand.OFF_HAND);
        helper.assertTrue(p.isUsingItem(), "loading started");
        // Once loading starts, the offhand keeps a single magazine; the spare count at the end
        // checks where the other two went.
        helper.assertValueEqual(p.getOffhandItem().getCount(), 1,
                "one magazine is loaded, the others go to the inventory");
        // ~30 ticks: about 4-5 rounds at 6 ticks a round
        for (int i = 0; i < 30; i++) p.doTick();
        // orElseThrow fails the test outright if the offhand no longer holds a magazine after the
        // 30 ticks.
        MagazineContents c = MagazineItem.contents(p.getOffhandItem()).orElseThrow();
        // After loading, the magazine must report the pistol ammo id of the rounds taken from the
        // main hand.
        helper.assertValueEqual(c.ammoId(), AmmoClass.PISTOL.ammoId(), "magazine took the caliber");
        // 30 ticks at 6 ticks a round gives 5 rounds. 4 is also accepted, so a one-tick difference
        // in when the first round lands does not fail the test.
        helper.assertTrue(c.rounds() >= 4 && c.rounds() <= 5,
                "about 5 rounds in 30 ticks (got " + c.rounds() + ")");
        // The main hand loses exactly the loaded rounds, for example 5 loaded leaves 15 of 20.
        helper.assertValueEqual(p.getMainHandItem().getCount(), 20 - c.rounds(),
                "rounds taken from the main hand");
        // the two spare empties sit in the inventory
        int spare = 0;
        // The loaded magazine sits in the offhand, which is not part of the items list, so only
        // magazines in the main inventory are counted here.
        for (ItemStack s : p.getInventory().items)
            if (MagazineItem.isNeutral(s)) spare += s.getCount();
        helper.assertValueEqual(spare, 2, "two spare empties in the inventory");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    /**
     * Sums the item counts of casing entities within 6 blocks of the player's bounding box, not
     * the number of entities.
     */
    static int casingsAround(GameTestHelper helper, ServerPlayer p) {
        int n = 0;
        // The search box is the player's own bounding box grown by 6 blocks in every direction, so
        // it moves with the player.
        for (var e : helper.getLevel().getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                p.getBoundingBox().inflate(6D))) {
            // Only item entities whose item is a CasingItem are counted; any other dropped items
            // near the player are ignored.
            if (e.getItem().getItem() instanceof com.selrino.ammo.CasingItem)
                n += e.getItem().getCount();
        }
        return n;
    }

    @GameTest(template = "platform")
    public static void revolverKeepsCasingsUntilReload(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        // The revolver is held in the main hand, and each later call reads it back from there, so
        // all state is kept on that one stack.
        p.setItemInHand(InteractionHand.MAIN_HAND, TaczBridgeGameTests.gun("rhino357", 6));
        // firing drops nothing
        for (int i = 0; i < 3; i++) {
            // For a revolver, onShot must return no entity; the spent casing is tracked on the gun
            // stack instead.
            helper.assertTrue(CasingEjector.onShot(p, p.getMainHandItem()).isEmpty(),
                    "no casing while firing a revolver");
        }
        helper.assertValueEqual(casingsAround(helper, p), 0, "nothing on the ground yet");
        // spent reads the count kept on the gun stack, which must equal the three calls to onShot
        // above.
        helper.assertValueEqual(CasingEjector.spent(p.getMainHandItem()), 3,
                "three spent casings stay in the cylinder");
        // reloading empties the cylinder, each casing flying separately in front of the gun
        List<net.minecraft.world.entity.item.ItemEntity> out =
                CasingEjector.ejectSpent(p, p.getMainHandItem());
        // ejectSpent returns one entity per spent casing, so three shots give a list of three.
        helper.assertValueEqual(out.size(), 3, "reload drops all three, each one on its own");
        // The eye position and look direction are read once, after ejection, and every casing is
        // measured against them.
        net.minecraft.world.phys.Vec3 eye = p.getEyePosition();
        net.minecraft.world.phys.Vec3 look = p.getLookAngle();
        for (net.minecraft.world.entity.item.ItemEntity e : out) {
            helper.assertValueEqual(e.getItem().getCount(), 1, "one casing per item");
            // rel is the offset from the eye to the casing, so its y is the height relative to eye
            // level.
            net.minecraft.world.phys.Vec3 rel = e.position().subtract(eye);
            // getLookAngle is a unit vector, so the dot product is the distance along the view
            // direction. The check wants each casing 0.3 to 0.9 blocks ahead of the eye.
            double ahead = rel.dot(look);
            helper.assertTrue(ahead > 0.3 && ahead < 0.9,
                    "in front of the gun, not at the feet: " + ahead);
            // Negative y means below eye level, but by less than 0.45 blocks.
            helper.assertTrue(rel.y > -0.45 && rel.y < 0.0,
                    "at the height of the gun, in view: " + rel.y);
        }
        // ejectSpent also resets the count kept on the gun stack to zero.
        helper.assertValueEqual(CasingEjector.spent(p.getMainHandItem()), 0, "cylinder is empty of casings");
        // a pistol ejects right away again
        ItemStack glock = TaczBridgeGameTests.gun("glock_17", 10);
        // The pistol stack is passed straight to onShot without being held.
        helper.assertTrue(CasingEjector.onShot(p, glock).isPresent(),
                "a pistol ejects right away");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    /**
     * The 400-tick timeout covers the 20-tick wait before polling plus the time to make two
     * magazines.
     */
    @GameTest(template = "platform", timeoutTicks = 400)
    public static void materialWorksMakesSelectedMagazine(GameTestHelper helper) {
        BlockPos pos = new BlockPos(2, 2, 2);
        helper.setBlock(pos, ModBlocks.MATERIAL_WORKS.get());
        MaterialWorksBlockEntity be = (MaterialWorksBlockEntity) helper.getBlockEntity(pos);
        // the machine lists magazines instead of auto-selecting
        List<String> ids = MaterialWorksBlockEntity.recipes(helper.getLevel()).stream()
                .map(h -> h.id().toString()).toList();
        // Recipe ids are compared as full namespaced strings. The selectable sizes are pistol 15
        // and 30 and rifle 30, and pistol_16 must be absent.
        helper.assertTrue(ids.contains("selrino:magazine/pistol_15")
                && ids.contains("selrino:magazine/pistol_30")
                && !ids.contains("selrino:magazine/pistol_16"),
                "pistol 15 and 30 magazines selectable, no old sizes");
        helper.assertTrue(ids.contains("selrino:magazine/rifle_30"),
                "rifle 30 magazine selectable");
        // Two blanks and two brass sheets go in, and the output check expects exactly two
        // magazines.
        be.inputs().setStackInSlot(0, new ItemStack(ModItems.MAGAZINE_BLANK.get(), 2));
        be.inputs().setStackInSlot(1, new ItemStack(ModItems.BRASS_SHEET.get(), 2));
        be.inputs().setStackInSlot(2, new ItemStack(net.minecraft.world.item.Items.COAL_BLOCK));
        // no recipe without a choice
        helper.runAfterDelay(10, () -> {
            // At tick 10 no recipe has been chosen, so status must be NO_RECIPE even though every
            // input is present. The selection is made right after this check.
            helper.assertValueEqual(be.status(), MachineStatus.NO_RECIPE,
                    "player must choose the magazine");
            be.selectRecipe(SelriNo.id("magazine/rifle_30"));
        });
        // Polling starts at tick 20, after the selection, and keeps retrying until the 400-tick
        // timeout.
        helper.runAfterDelay(20, () -> helper.succeedWhen(() -> {
            ItemStack out = be.outputs().getStackInSlot(0);
            Optional<MagazineContents> c = MagazineItem.contents(out);
            // Both magazines must end up in output slot 0. That is only possible because empty
            // magazines stack.
            helper.assertTrue(c.isPresent() && out.getCount() == 2,
                    "two magazines stacked in the output (got " + out + ")");
            // The capacity of 30 matches the rifle_30 recipe selected at tick 10.
            helper.assertValueEqual(c.get().capacity(), 30, "30 rounds");
            // neutralFamily maps the output's ammo id to a casing family; a rifle magazine must
            // map to RIFLE.
            helper.assertValueEqual(MagazineContents.neutralFamily(c.get().ammoId()),
                    Optional.of(CasingType.RIFLE), "rifle magazine");
            helper.assertTrue(c.get().isEmpty(), "empty");
        }));
    }

    @GameTest(template = "platform")
    public static void firingNeverDropsScrap(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        p.setItemInHand(InteractionHand.MAIN_HAND, TaczBridgeGameTests.gun("glock_17", 10));
        // many shots in a row: every ejected item is a casing, never brass scrap
        for (int i = 0; i < 40; i++) {
            // eject is called directly rather than onShot, so every one of the 40 calls must
            // return an entity for the pistol.
            java.util.Optional<net.minecraft.world.entity.item.ItemEntity> item =
                    CasingEjector.eject(p, p.getMainHandItem());
            helper.assertTrue(item.isPresent(), "a casing is ejected");
            helper.assertFalse(item.get().getItem().is(ModItems.CASING_SCRAP.get()),
                    "no brass scrap when firing");
            // Each ejected entity is removed, so 40 shots do not pile item entities into the
            // level.
            item.get().discard();
        }
        // The player is removed before succeed, as in every player test here.
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

}
