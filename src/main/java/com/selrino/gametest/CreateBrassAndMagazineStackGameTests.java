/*
 * Independent game tests for how casings, brass, magazines and the magazine loader behave in a
 * running world. They share no state, and each one sets up its own test player or loader block and
 * finishes with succeed. The sound test only reads PhysicsItemEntity.landingSound, and the brass
 * test reads the recipe manager and registries and then spawns and carries brass. The TacZ test
 * installs attachments and reads TacZ's capacity calculation, and the pouch, offhand and
 * over-stack tests drive quick-move, item use and inventory ticks. The two loader tests place a
 * magazine loader and work through its input and output handlers.
 */
package com.selrino.gametest;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.item.builder.AttachmentItemBuilder;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import com.tacz.guns.util.AttachmentDataUtils;
import com.selrino.SelriNo;
import com.selrino.ammo.AmmoClass;
import com.selrino.compat.CreateBrass;
import com.selrino.config.TmConfig;
import com.selrino.drop.PhysicsItemEntity;
import com.selrino.machine.MagazineLoaderBlockEntity;
import com.selrino.machine.ProcessingRecipe;
import com.selrino.magazine.MagazineContents;
import com.selrino.magazine.MagazineItem;
import com.selrino.pouch.AmmoPouch;
import com.selrino.pouch.PouchAccess;
import com.selrino.pouch.PouchMenu;
import com.selrino.registry.ModBlocks;
import com.selrino.registry.ModItems;
import com.selrino.registry.ModSounds;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Tests for the casing landing sounds, the Create brass integration, shift-click
 * stacking into the pouch, TacZ ammo mods with extended mags, offhand loading,
 * over-stacked magazines and the magazine loader.
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class CreateBrassAndMagazineStackGameTests {

    @GameTest(template = "platform")
    public static void casingsLandWithTheirOwnSound(GameTestHelper helper) {
        // Each casing item is checked against the landing sound of its ammo class, and the clean
        // and fired pistol casings must both give the pistol sound.
        helper.assertValueEqual(PhysicsItemEntity.landingSound(new ItemStack(ModItems.FIRED_PISTOL_CASING.get())), ModSounds.CASING_LAND_PISTOL.get(), "fired pistol casing");
        helper.assertValueEqual(PhysicsItemEntity.landingSound(new ItemStack(ModItems.PISTOL_CASING.get())), ModSounds.CASING_LAND_PISTOL.get(), "clean pistol casing");
        helper.assertValueEqual(PhysicsItemEntity.landingSound(new ItemStack(ModItems.FIRED_RIFLE_CASING.get())), ModSounds.CASING_LAND_RIFLE.get(), "rifle casing");
        helper.assertValueEqual(PhysicsItemEntity.landingSound(new ItemStack(ModItems.FIRED_SNIPER_CASING.get())), ModSounds.CASING_LAND_SNIPER.get(), "sniper casing");
        helper.assertValueEqual(PhysicsItemEntity.landingSound(new ItemStack(ModItems.FIRED_SHOTGUN_HULL.get())), ModSounds.CASING_LAND_SHOTGUN.get(), "shotgun hull");
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void brassFollowsCreate(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        RecipeManager recipes = level.getRecipeManager();
        // This one flag decides the expected brass items and which recipe id variant must exist.
        // It also decides whether the Create-only ingredient check below can fail at all.
        boolean create = ModList.get().isLoaded("create");

        helper.assertValueEqual(CreateBrass.active(), create, "Create detected");
        // With Create loaded the expected items are looked up by Create's ids. Otherwise they are
        // this mod's own ingot and sheet.
        Item ingot = create ? BuiltInRegistries.ITEM.get(ResourceLocation.parse("create:brass_ingot")) : ModItems.BRASS_INGOT.get();
        Item sheet = create ? BuiltInRegistries.ITEM.get(ResourceLocation.parse("create:brass_sheet")) : ModItems.BRASS_SHEET.get();
        helper.assertValueEqual(CreateBrass.ingot(), ingot, "brass ingot");
        helper.assertValueEqual(CreateBrass.sheet(), sheet, "brass sheet");

        /* Conversions: exactly one of our/Create's recipes is active. */
        for (String id : List.of("brass_from_scrap_by_hand", "brass_ingot_by_hand", "processing/brass_from_scrap", "processing/brass_ingot", "processing/brass_sheet")) {
            // Only the sheet recipe yields a sheet. For example, processing/brass_sheet expects
            // the sheet, while processing/brass_ingot and brass_from_scrap_by_hand expect the
            // ingot.
            Item expected = id.endsWith("brass_sheet") ? sheet : ingot;
            // The recipe variant with the "_create" suffix must exist exactly when Create is
            // loaded, and the plain id exactly when it is not.
            Optional<RecipeHolder<?>> on = recipes.byKey(SelriNo.id(create ? id + "_create" : id));
            helper.assertTrue(on.isPresent(), "recipe active: " + id);
            // Checks the result item, not just the recipe, so a recipe that loads but still
            // outputs our own brass under Create fails here.
            helper.assertValueEqual(on.get().value().getResultItem(level.registryAccess()).getItem(), expected, "result of " + id);
            // This is the mirror check. With Create loaded, brass_ingot_by_hand_create must exist
            // and brass_ingot_by_hand must be absent; without Create it is the other way round.
            helper.assertFalse(recipes.byKey(SelriNo.id(create ? id : id + "_create")).isPresent(), "other variant off: " + id);
        }

        /* Casing pressing: takes the world's brass sheet and still our own. */
        for (String id : List.of("processing/pistol_casing", "processing/rifle_casing", "processing/sniper_casing", "processing/shotgun_hull")) {
            // The cast assumes these ids hold the mod's ProcessingRecipe, whose ingredients()
            // entries wrap an ingredient. orElseThrow fails the test if an id is missing.
            ProcessingRecipe r = (ProcessingRecipe) recipes.byKey(SelriNo.id(id)).orElseThrow().value();
            // Without Create, sheet is this mod's own sheet, so this check and the next test the
            // same item. Only with Create must both sheets be accepted.
            helper.assertTrue(r.ingredients().stream().anyMatch(i -> i.ingredient().test(new ItemStack(sheet))),
                    "takes the brass sheet: " + id);
            helper.assertTrue(r.ingredients().stream().anyMatch(i -> i.ingredient().test(new ItemStack(ModItems.BRASS_SHEET.get()))),
                    "still takes old sheets: " + id);
        }
        /* Crafting recipes: take whichever brass the world has. */
        for (String id : List.of("ammo_belt", "ammo_pouch", "combat_drone", "drone_controller", "sentry_turret")) {
            Recipe<?> r = recipes.byKey(SelriNo.id(id)).orElseThrow().value();
            // Any ingredient accepting either the world's ingot or its sheet is enough for this
            // check.
            helper.assertTrue(r.getIngredients().stream().anyMatch(i -> i.test(new ItemStack(ingot)) || i.test(new ItemStack(sheet))),
                    "takes the world's brass: " + id);
            // This fails only when Create is loaded and an ingredient accepts our ingot but not
            // Create's. Without Create the condition is always false, so the check passes.
            helper.assertFalse(r.getIngredients().stream().anyMatch(i -> i.test(new ItemStack(ModItems.BRASS_INGOT.get())))
                    && create && !r.getIngredients().stream().anyMatch(i -> i.test(new ItemStack(ingot))),
                    "no ingredient only takes our brass: " + id);
        }

        /* A dropped brass ingot becomes the world's brass, count intact. */
        BlockPos at = helper.absolutePos(new BlockPos(1, 2, 1));
        // Five of our own ingots are spawned on purpose. The stack must arrive as the world's
        // ingot with all five kept, not split or shrunk.
        level.addFreshEntity(new ItemEntity(level, at.getX() + 0.5, at.getY(), at.getZ() + 0.5, new ItemStack(ModItems.BRASS_INGOT.get(), 5)));
        // The query runs in the same tick as addFreshEntity, with no tick in between. So the swap
        // to the world's brass must already have happened when the entity joined the level.
        List<ItemEntity> lying = level.getEntitiesOfClass(ItemEntity.class,
                new AABB(Vec3.atCenterOf(at), Vec3.atCenterOf(at)).inflate(1.5));
        helper.assertValueEqual(lying.size(), 1, "one dropped stack");
        // Without Create the expected ingot is this mod's own, so the stack passes unchanged.
        helper.assertValueEqual(lying.get(0).getItem().getItem(), ingot, "dropped brass");
        // The count is compared against the five spawned above, so any shrink or growth during the
        // swap is caught.
        helper.assertValueEqual(lying.get(0).getItem().getCount(), 5, "count kept");
        // Discarded so the dropped stack does not linger in the test area for the player steps
        // below.
        lying.forEach(e -> e.discard());

        /* A carried brass sheet becomes the world's sheet, count intact. */
        ServerPlayer p = TestPlayers.survival(helper);
        // Slot 4 lies in the hotbar. Seven sheets are used, so a lost or added sheet changes the
        // count.
        p.getInventory().setItem(4, new ItemStack(ModItems.BRASS_SHEET.get(), 7));
        // The inventory tick is what swaps the carried sheet. Without it the slot would still hold
        // our own sheet.
        p.getInventory().tick();
        helper.assertValueEqual(p.getInventory().getItem(4).getItem(), sheet, "carried brass sheet");
        // Seven in, seven out, as with the dropped ingots.
        helper.assertValueEqual(p.getInventory().getItem(4).getCount(), 7, "carried count kept");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void ammoModsKeepTaczCapacity(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        ItemStack glock = TaczBridgeGameTests.gun("glock_17", 0);
        IGun iGun = (IGun) glock.getItem();
        // The gun's TacZ data comes from TacZ's common index by the gun id on the stack.
        // orElseThrow fails the test if TacZ has no entry for it.
        GunData data = TimelessAPI.getCommonGunIndex(iGun.getGunId(glock)).orElseThrow().getGunData();
        // base is the magazine size from the gun data alone, the reference that both capacity
        // checks compare against.
        int base = data.getAmmoAmount();

        /* FMJ must still add TacZ's magazine bonus. */
        iGun.installAttachment(p.registryAccess(), glock, AttachmentItemBuilder.create().setId(TaczBridgeGameTests.tacz("ammo_mod_fmj")).build());
        // Capacity is read through TacZ's own attachment calculation, so a broken bonus shows up
        // as withFmj equal to base.
        int withFmj = AttachmentDataUtils.getAmmoCountWithAttachment(glock, data);
        helper.assertTrue(withFmj > base, "FMJ keeps its TacZ magazine bonus (" + base + " -> " + withFmj + ")");

        /* An extended mag installed as in an old world changes nothing. */
        TaczExtendedMagGameTests.installAsInOldWorld(p, glock,
                AttachmentItemBuilder.create().setId(TaczBridgeGameTests.tacz("light_extended_mag_3")).build());
        // The attachment id is checked first, so the next check cannot pass merely because the
        // old-world install did nothing.
        helper.assertValueEqual(iGun.getAttachmentId(glock, AttachmentType.EXTENDED_MAG), TaczBridgeGameTests.tacz("light_extended_mag_3"), "extended mag really installed (old world)");
        // Even with the extended mag really installed, capacity must stay at the gun's base
        // amount.
        helper.assertValueEqual(AttachmentDataUtils.getAmmoCountWithAttachment(glock, data), base, "an installed extended mag has no effect");

        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void shiftClickStacksFullMagazinesInPouch(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        PouchAccess.unlock(p);
        // Three copies of one full magazine have identical components, so nothing but the pouch's
        // stacking rule keeps them apart.
        ItemStack full = MagazineItem.create(new MagazineContents(AmmoClass.PISTOL.ammoId(), 15, 15));
        // Inventory slots 9 to 11 are the first row of main inventory, clear of the hotbar.
        for (int i = 0; i < 3; i++) p.getInventory().setItem(9 + i, full.copy());

        /* From the pouch's menu: every magazine must end up in the one slot. */
        PouchMenu menu = new PouchMenu(0, p.getInventory(), AmmoPouch.of(p));
        // The test relies on menu indices 12 to 14 mapping onto inventory slots 9 to 11, where the
        // magazines were placed.
        for (int i = 0; i < 3; i++) menu.quickMoveStack(p, 12 + i);
        // Read after the quick-moves, so the counts reflect what the menu moved into the pouch.
        AmmoPouch pouch = AmmoPouch.of(p);
        helper.assertValueEqual(pouch.getStackInSlot(0).getCount(), 3, "pouch menu: three full magazines on one stack");
        // An empty slot 1 proves the three magazines merged instead of filling separate slots.
        helper.assertTrue(pouch.getStackInSlot(1).isEmpty(), "pouch menu: no second slot used");

        /* From the inventory tab: same. */
        for (int i = 0; i < 3; i++) p.getInventory().setItem(9 + i, full.copy());
        // Inventory menu indices 9 to 35 are the main inventory slots 9 to 35, so these are the
        // same three magazines.
        for (int i = 0; i < 3; i++) p.inventoryMenu.quickMoveStack(p, 9 + i);
        // 3 from the pouch menu plus 3 from the inventory tab gives 6, all on slot 0.
        helper.assertValueEqual(pouch.getStackInSlot(0).getCount(), 6, "inventory tab: stacked onto the same pouch slot");

        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void offhandLoadingNeverDuplicatesRounds(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        p.setItemInHand(InteractionHand.OFF_HAND, SniperCasingAndMagazineGameTests.mag(AmmoClass.PISTOL, 15, 0));
        // The main hand starts with 20 pistol rounds, and how far that stack shrinks is what the
        // test treats as rounds taken.
        p.setItemInHand(InteractionHand.MAIN_HAND, TaczBridgeGameTests.ammo(AmmoClass.PISTOL, 20));
        /* Use the offhand magazine, then let the player tick. */
        p.getOffhandItem().use(helper.getLevel(), p, InteractionHand.OFF_HAND);
        // Growing the offhand stack after use makes it a stack of two magazines. Loading must not
        // credit the same rounds to both, so the sums below multiply rounds by stack count.
        p.getOffhandItem().grow(1);
        // Thirty ticks give the loading time to run.
        for (int i = 0; i < 30; i++) p.doTick();

        // Rounds are summed over the main inventory and the offhand, with each magazine stack
        // weighted by its count. Two stacked magazines holding 5 rounds each add 10.
        int loaded = 0;
        for (ItemStack s : p.getInventory().items) loaded += MagazineItem.contents(s).map(c -> c.rounds() * s.getCount()).orElse(0);
        for (ItemStack s : p.getInventory().offhand) loaded += MagazineItem.contents(s).map(c -> c.rounds() * s.getCount()).orElse(0);
        // Rounds taken are whatever is missing from the 20 in the main hand. Any duplication makes
        // loaded exceed taken.
        int taken = 20 - p.getMainHandItem().getCount();
        // Without this, a loading that never ran would pass as 0 loaded equal to 0 taken.
        helper.assertTrue(taken > 0, "something was loaded");
        // Equal counts mean every round that left the main hand sits in exactly one magazine,
        // including both magazines of the grown offhand stack.
        helper.assertValueEqual(loaded, taken, "rounds in magazines = rounds taken");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void overstackedFullMagazinesAreSplit(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        ItemStack full = MagazineItem.create(new MagazineContents(AmmoClass.PISTOL.ammoId(), 15, 15));
        // Slot 0 holds five full magazines in one stack. After the inventory tick they must be
        // spread one per slot, with all five still present.
        p.getInventory().setItem(0, full.copyWithCount(5)); /* command-style over-stack */
        // The inventory tick is the step expected to spread the stack, and nothing else runs
        // between setItem and the count.
        p.getInventory().tick();
        // total catches lost or added magazines, and maxInSlot catches any slot still holding more
        // than one.
        int total = 0, maxInSlot = 0;
        for (ItemStack s : p.getInventory().items) {
            if (s.getItem() instanceof MagazineItem) {
                total += s.getCount();
                maxInSlot = Math.max(maxInSlot, s.getCount());
            }
        }
        helper.assertValueEqual(maxInSlot, 1, "full magazines one per slot");
        helper.assertValueEqual(total, 5, "none lost");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void loaderOutputsStackFullMagazines(GameTestHelper helper) {
        // This position is relative to the test structure, and setBlock and getBlockEntity both
        // take it that way.
        BlockPos pos = new BlockPos(1, 2, 1);
        helper.setBlock(pos, ModBlocks.MAGAZINE_LOADER.get());
        // The cast assumes the loader block creates a MagazineLoaderBlockEntity when placed.
        MagazineLoaderBlockEntity be = (MagazineLoaderBlockEntity) helper.getBlockEntity(pos);
        ItemStack full = MagazineItem.create(new MagazineContents(AmmoClass.PISTOL.ammoId(), 15, 15));
        /* Sixteen full magazines must fit one output slot. */
        ItemStack rest = be.outputs().insertItem(0, full.copyWithCount(16), false);
        // The remainder count is printed, so a partial fit shows how many did not fit.
        helper.assertTrue(rest.isEmpty(), "16 full magazines fit one output slot (rest " + rest.getCount() + ")");
        helper.succeed();
    }

    @GameTest(template = "platform", timeoutTicks = 700)
    public static void loaderLoadsSixRoundsPerCoal(GameTestHelper helper) {
        // The default is pinned at 50 FE per round, so six rounds from one coal means 300 FE.
        // Changing the default fails here first instead of in the count check.
        helper.assertTrue(TmConfig.LOADER_ENERGY_PER_ROUND.getDefault() == 50, "default is 50 FE per round");
        BlockPos pos = new BlockPos(1, 2, 1);
        helper.setBlock(pos, ModBlocks.MAGAZINE_LOADER.get());
        MagazineLoaderBlockEntity be = (MagazineLoaderBlockEntity) helper.getBlockEntity(pos);
        // Slot 0 takes the magazine to fill, slot 1 the rounds and slot 5 the single coal, which
        // is the only fuel given.
        be.inputs().setStackInSlot(0, MagazineItem.create(new MagazineContents(AmmoClass.RIFLE.ammoId(), 30, 0)));
        // 30 rounds supplied, so 24 left over means exactly 6 were taken.
        be.inputs().setStackInSlot(1, TaczBridgeGameTests.ammo(AmmoClass.RIFLE, 30));
        be.inputs().setStackInSlot(5, new ItemStack(Items.COAL, 1));
        /* One coal must load exactly six rounds. */
        helper.runAfterDelay(600L, () -> {
            // -1 when slot 0 no longer holds a magazine, which fails the check below.
            int loaded = MagazineItem.contents(be.inputs().getStackInSlot(0)).map(c -> c.rounds()).orElse(-1);
            int left = be.inputs().getStackInSlot(1).getCount();
            // Both numbers are checked together after 600 ticks, leaving 100 ticks before the
            // 700-tick timeout. Loading 6 but leaving 25 rounds, for instance, would fail.
            helper.assertTrue(loaded == 6 && left == 24, "one coal loads exactly 6 rounds (loaded " + loaded + ", rounds left " + left + ")");
            helper.succeed();
        });
    }
}
