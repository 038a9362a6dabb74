/*
 * Game tests for the pipeline machines. Each test puts a machine block at a fixed spot on the
 * "platform" template and fills its input, fuel or upgrade slots directly. It then checks outputs,
 * status, used inputs or dropped items, either by polling with succeedWhen until the timeout or
 * once after a fixed tick delay. The shared helpers place and count, and ammoCount, are used
 * across the tests. A few tests reach the machine through NeoForge capabilities, a save and
 * reload, or block breaking instead of its slots. The slot numbers follow each machine's layout as
 * the tests fill it: fuel is in slot 2 for the works and the tumbler, and in slot 5 for the
 * loader.
 */
package com.selrino.gametest;

import com.selrino.SelriNo;
import com.selrino.compat.CreateBrass;
import com.selrino.machine.MachineBlockEntity;
import com.selrino.machine.MaterialWorksBlockEntity;
import com.selrino.registry.ModBlocks;
import com.selrino.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Pipeline machines on a server: recipes, automation capabilities, upgrades
 * and state that survives a save/load cycle.
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class MachineGameTests {

    /**
     * Position relative to the test structure. GameTestHelper methods take it as is, but direct
     * level calls such as getCapability need helper.absolutePos(POS).
     */
    static final BlockPos POS = new BlockPos(4, 2, 4);

    /**
     * Sets the block and returns its block entity cast to whatever type the caller assigns it to.
     * Because T is erased, a mismatched subclass fails with ClassCastException at the caller's
     * assignment, not inside this method.
     */
    @SuppressWarnings("unchecked")
    static <T extends MachineBlockEntity> T place(GameTestHelper helper, net.minecraft.world.level.block.Block block) {
        helper.setBlock(POS, block);
        return (T) helper.getBlockEntity(POS);
    }

    /**
     * Sums the matching item across every output slot, so 8 in one slot and 4 in another gives 12.
     * Input slots are ignored.
     */
    static int count(MachineBlockEntity be, Item item) {
        int n = 0;
        for (int i = 0; i < be.outputs().getSlots(); i++) {
            if (be.outputs().getStackInSlot(i).is(item)) {
                n += be.outputs().getStackInSlot(i).getCount();
            }
        }
        return n;
    }

    /**
     * Matches by TACZ ammo id rather than by item: a stack counts only if its item implements
     * IAmmo and its id equals the one TaczBridgeGameTests.tacz builds from the caliber.
     */
    static int ammoCount(MachineBlockEntity be, String caliber) {
        int n = 0;
        for (int i = 0; i < be.outputs().getSlots(); i++) {
            ItemStack s = be.outputs().getStackInSlot(i);
            if (s.getItem() instanceof com.tacz.guns.api.item.IAmmo ammo
                    && ammo.getAmmoId(s).equals(TaczBridgeGameTests.tacz(caliber))) {
                n += s.getCount();
            }
        }
        return n;
    }

    @GameTest(template = "platform", timeoutTicks = 120)
    public static void worksPicksTheOnlyMatchingRecipe(GameTestHelper helper) {
        MaterialWorksBlockEntity be = place(helper, ModBlocks.MATERIAL_WORKS.get());
        be.inputs().setStackInSlot(0, new ItemStack(Items.IRON_INGOT));
        be.inputs().setStackInSlot(2, new ItemStack(Items.COAL, 4));
        helper.succeedWhen(() -> {
            helper.assertValueEqual(count(be, ModItems.PROJECTILE_STANDARD.get()), 12, "bullets from one iron ingot");
            helper.assertTrue(be.inputs().getStackInSlot(0).isEmpty(), "ingot used");
        });
    }

    @GameTest(template = "platform", timeoutTicks = 320)
    public static void worksWaitsForChoiceWhenAmbiguous(GameTestHelper helper) {
        // Two brass sheets and 12 coal, placed with no recipe selected.
        MaterialWorksBlockEntity be = place(helper, ModBlocks.MATERIAL_WORKS.get());
        be.inputs().setStackInSlot(0, new ItemStack(ModItems.BRASS_SHEET.get(), 2));
        be.inputs().setStackInSlot(2, new ItemStack(Items.COAL, 12));
        // Two matching recipes (pistol casings, rifle casings): claiming a material
        // without knowing the intended product must not happen.
        helper.runAfterDelay(10, () -> {
            helper.assertValueEqual(be.status(), com.selrino.machine.MachineStatus.NO_RECIPE,
                    "pistol or rifle casings? player must choose");
            helper.assertValueEqual(be.inputs().getStackInSlot(0).getCount(), 2, "nothing consumed yet");
            be.selectRecipe(SelriNo.id("processing/rifle_casing"));
        });
        // Polling only begins at tick 20, after the selection at tick 10. The expected 8 is 2
        // sheets × 4 rifle casings.
        helper.runAfterDelay(20, () -> helper.succeedWhen(() -> helper.assertValueEqual(
                count(be, ModItems.RIFLE_CASING.get()), 8, "4 rifle casings per sheet (more expensive)")));
    }

    @GameTest(template = "platform", timeoutTicks = 120)
    public static void worksRecyclesBrassScrap(GameTestHelper helper) {
        MaterialWorksBlockEntity be = place(helper, ModBlocks.MATERIAL_WORKS.get());
        // Scrap goes in slot 1, not the material slot 0. Three scraps are expected to yield
        // exactly one brass ingot, the item CreateBrass.ingot() resolves to.
        be.inputs().setStackInSlot(1, new ItemStack(ModItems.CASING_SCRAP.get(), 3));
        be.inputs().setStackInSlot(2, new ItemStack(Items.COAL, 4));
        helper.succeedWhen(() -> helper.assertValueEqual(count(be, CreateBrass.ingot()), 1, "brass from scrap"));
    }

    @GameTest(template = "platform", timeoutTicks = 200)
    public static void worksMakesPolymer(GameTestHelper helper) {
        MaterialWorksBlockEntity be = place(helper, ModBlocks.MATERIAL_WORKS.get());
        be.inputs().setStackInSlot(0, new ItemStack(Items.COAL));
        be.inputs().setStackInSlot(1, new ItemStack(Items.OAK_PLANKS));
        be.inputs().setStackInSlot(2, new ItemStack(Items.COAL, 4));
        // Looked up by id because the item has no ModItems field here. The defaulted item registry
        // returns Items.AIR for an unknown id, which the first assertion catches.
        Item polymer = BuiltInRegistries.ITEM.get(SelriNo.id("polymer"));
        helper.succeedWhen(() -> {
            helper.assertTrue(polymer != Items.AIR, "polymer item exists");
            helper.assertValueEqual(count(be, polymer), 2, "two polymer from coal and a plank");
            helper.assertTrue(be.inputs().getStackInSlot(0).isEmpty(), "coal used");
        });
    }

    @GameTest(template = "platform")
    public static void worksBuildsNoSeparateGrenades(GameTestHelper helper) {
        net.minecraft.world.item.crafting.RecipeManager recipes = helper.getLevel().getRecipeManager();
        helper.assertTrue(recipes.byKey(SelriNo.id("processing/grenade_40mm")).isEmpty(),
                "40mm grenade recipe gone");
        helper.assertTrue(recipes.byKey(SelriNo.id("processing/rocket")).isPresent(), "rocket recipe there");
        helper.succeed();
    }

    @GameTest(template = "platform", timeoutTicks = 320)
    public static void tumblerCleansFiredCasingsAndSortsOutCracks(GameTestHelper helper) {
        // 32 fired pistol casings, one sand as media and two coal blocks as fuel.
        com.selrino.machine.CaseTumblerBlockEntity be = place(helper, ModBlocks.CASE_TUMBLER.get());
        be.inputs().setStackInSlot(0, new ItemStack(ModItems.FIRED_PISTOL_CASING.get(), 32));
        be.inputs().setStackInSlot(1, new ItemStack(Items.SAND));
        be.inputs().setStackInSlot(2, new ItemStack(Items.COAL_BLOCK, 2));
        // Cracking may differ between runs, so the test checks conservation (clean + scrap = 32)
        // and a floor of 24 clean (75%) rather than exact counts.
        helper.succeedWhen(() -> {
            int clean = count(be, ModItems.PISTOL_CASING.get());
            int scrap = count(be, ModItems.CASING_SCRAP.get());
            helper.assertValueEqual(clean + scrap, 32, "every fired casing is either cleaned or scrapped");
            helper.assertTrue(clean >= 24, "most casings survive (got " + clean + ")");
            helper.assertTrue(be.inputs().getStackInSlot(1).isEmpty(), "sand used as media");
        });
    }

    @GameTest(template = "platform", timeoutTicks = 60)
    public static void tumblerExplainsMissingMedia(GameTestHelper helper) {
        com.selrino.machine.CaseTumblerBlockEntity be = place(helper, ModBlocks.CASE_TUMBLER.get());
        be.inputs().setStackInSlot(0, new ItemStack(ModItems.FIRED_RIFLE_CASING.get(), 8));
        be.inputs().setStackInSlot(2, new ItemStack(Items.COAL));
        helper.runAfterDelay(10, () -> {
            helper.assertValueEqual(be.status(), com.selrino.machine.MachineStatus.NO_MEDIA, "status names the missing sand");
            helper.assertValueEqual(count(be, ModItems.RIFLE_CASING.get()), 0, "nothing cleaned without media");
            helper.succeed();
        });
    }

    @GameTest(template = "platform")
    public static void tumblerRejectsCleanCasingsFromHoppers(GameTestHelper helper) {
        com.selrino.machine.CaseTumblerBlockEntity be = place(helper, ModBlocks.CASE_TUMBLER.get());
        // Queries the handler exposed on the top face, the side a hopper above would insert
        // through.
        net.neoforged.neoforge.items.IItemHandler top = helper.getLevel().getCapability(
                net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.BLOCK,
                helper.absolutePos(POS), net.minecraft.core.Direction.UP);
        helper.assertTrue(top != null, "item capability");
        ItemStack rest = new ItemStack(ModItems.PISTOL_CASING.get(), 8);
        // Offers the remainder to every slot in turn with real insertion, not simulation.
        // insertItem returns what did not fit, so a count still at 8 means no slot took any.
        for (int i = 0; i < top.getSlots(); i++) {
            rest = top.insertItem(i, rest, false);
        }
        helper.assertValueEqual(rest.getCount(), 8, "clean casings are not accepted");
        ItemStack fired = new ItemStack(ModItems.FIRED_PISTOL_CASING.get(), 8);
        for (int i = 0; i < top.getSlots(); i++) {
            fired = top.insertItem(i, fired, false);
        }
        helper.assertTrue(fired.isEmpty(), "fired casings are accepted");
        helper.succeed();
    }

    @GameTest(template = "platform", timeoutTicks = 400)
    public static void loaderFillsMagazineByPattern(GameTestHelper helper) {
        // An empty pistol magazine holding 6 rounds, 10 armor-piercing and 10 standard pistol
        // rounds in slots 1 and 2, and coal in slot 5.
        com.selrino.machine.MagazineLoaderBlockEntity be = place(helper, ModBlocks.MAGAZINE_LOADER.get());
        be.inputs().setStackInSlot(0, com.selrino.magazine.MagazineItem.create(
                new com.selrino.magazine.MagazineContents(com.selrino.ammo.AmmoClass.PISTOL.ammoId(), 6, 0)));
        be.inputs().setStackInSlot(1,
                com.selrino.ammo.AmmoVariants.with(TaczBridgeGameTests.ammo(com.selrino.ammo.AmmoClass.PISTOL, 10),
                        com.selrino.ammo.AmmoVariant.ARMOR_PIERCING));
        be.inputs().setStackInSlot(2, TaczBridgeGameTests.ammo(com.selrino.ammo.AmmoClass.PISTOL, 10));
        be.inputs().setStackInSlot(5, new ItemStack(Items.COAL));
        // A two-entry pattern, armor-piercing then standard, which the loader is expected to
        // repeat until the 6 rounds are filled.
        be.setPattern(0, com.selrino.ammo.AmmoVariant.ARMOR_PIERCING);
        be.setPattern(1, com.selrino.ammo.AmmoVariant.STANDARD);
        helper.succeedWhen(() -> {
            ItemStack out = be.outputs().getStackInSlot(0);
            com.selrino.magazine.MagazineContents c = com.selrino.magazine.MagazineItem.contents(out).orElse(null);
            // If contents is null, assertTrue throws before the next line dereferences c, and
            // succeedWhen retries on the next tick.
            helper.assertTrue(c != null && c.isFull(), "full magazine in output");
            helper.assertValueEqual(c.firingOrder(),
                    java.util.List.of(com.selrino.ammo.AmmoVariant.ARMOR_PIERCING, com.selrino.ammo.AmmoVariant.STANDARD,
                            com.selrino.ammo.AmmoVariant.ARMOR_PIERCING, com.selrino.ammo.AmmoVariant.STANDARD,
                            com.selrino.ammo.AmmoVariant.ARMOR_PIERCING, com.selrino.ammo.AmmoVariant.STANDARD),
                    "firing order follows the pattern");
            // 20 rounds were supplied and 6 loaded, so 14 should remain: three taken from each
            // slot.
            helper.assertValueEqual(be.inputs().getStackInSlot(1).getCount()
                    + be.inputs().getStackInSlot(2).getCount(), 14, "six rounds used");
        });
    }

    @GameTest(template = "platform", timeoutTicks = 60)
    public static void loaderRejectsWrongCaliber(GameTestHelper helper) {
        com.selrino.machine.MagazineLoaderBlockEntity be = place(helper, ModBlocks.MAGAZINE_LOADER.get());
        // A pistol magazine offered only rifle rounds, so nothing can load.
        be.inputs().setStackInSlot(0, com.selrino.magazine.MagazineItem.create(
                new com.selrino.magazine.MagazineContents(com.selrino.ammo.AmmoClass.PISTOL.ammoId(), 6, 0)));
        be.inputs().setStackInSlot(1, TaczBridgeGameTests.ammo(com.selrino.ammo.AmmoClass.RIFLE, 10));
        be.inputs().setStackInSlot(5, new ItemStack(Items.COAL));
        // By tick 20 the status must report the caliber mismatch and all 10 rifle rounds must
        // still be in slot 1.
        helper.runAfterDelay(20, () -> {
            helper.assertValueEqual(be.status(), com.selrino.machine.MachineStatus.WRONG_AMMO, "status names the wrong caliber");
            helper.assertValueEqual(be.inputs().getStackInSlot(1).getCount(), 10, "no rifle rounds used");
            helper.succeed();
        });
    }

    @GameTest(template = "platform")
    public static void loaderTakesOneMagazinePerSlot(GameTestHelper helper) {
        com.selrino.machine.MagazineLoaderBlockEntity be = place(helper, ModBlocks.MAGAZINE_LOADER.get());
        ItemStack mags = com.selrino.magazine.MagazineItem.create(
                new com.selrino.magazine.MagazineContents(com.selrino.ammo.AmmoClass.PISTOL.ammoId(), 6, 0)).copyWithCount(4);
        // Real insertion through the machine's own input handler. A remainder of 3 out of 4 shows
        // the magazine slot holds at most one.
        ItemStack rest = be.inputs().insertItem(0, mags, false);
        helper.assertValueEqual(rest.getCount(), 3, "only one magazine fits the loading slot");
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void loaderPatternSurvivesSaving(GameTestHelper helper) {
        com.selrino.machine.MagazineLoaderBlockEntity be = place(helper, ModBlocks.MAGAZINE_LOADER.get());
        // Sets pattern index 2, the third entry, so the check below reads a non-default slot.
        be.setPattern(2, com.selrino.ammo.AmmoVariant.INCENDIARY);
        be.setRedstoneMode(com.selrino.machine.RedstoneMode.ACTIVE_WITHOUT_SIGNAL);
        // saveWithFullMetadata writes the block entity type id, which loadStatic needs to build a
        // new instance of the right class.
        net.minecraft.nbt.CompoundTag tag = be.saveWithFullMetadata(helper.getLevel().registryAccess());
        net.minecraft.world.level.block.entity.BlockEntity copy = net.minecraft.world.level.block.entity.BlockEntity
                .loadStatic(be.getBlockPos(), be.getBlockState(), tag, helper.getLevel().registryAccess());
        helper.assertTrue(copy instanceof com.selrino.machine.MagazineLoaderBlockEntity, "reloaded");
        com.selrino.machine.MagazineLoaderBlockEntity loaded = (com.selrino.machine.MagazineLoaderBlockEntity) copy;
        // The test expects the third pattern entry at data index 10, stored as the variant's
        // ordinal plus one.
        helper.assertValueEqual(loaded.data().get(10),
                com.selrino.ammo.AmmoVariant.INCENDIARY.ordinal() + 1, "pattern slot 3");
        helper.assertValueEqual(loaded.redstoneMode(), com.selrino.machine.RedstoneMode.ACTIVE_WITHOUT_SIGNAL, "redstone mode");
        helper.succeed();
    }

    @GameTest(template = "platform", timeoutTicks = 160)
    public static void redstoneModePausesMachine(GameTestHelper helper) {
        MaterialWorksBlockEntity be = place(helper, ModBlocks.MATERIAL_WORKS.get());
        // This mode runs only with a redstone signal, and none is present yet.
        be.setRedstoneMode(com.selrino.machine.RedstoneMode.ACTIVE_WITH_SIGNAL);
        be.inputs().setStackInSlot(0, new ItemStack(Items.IRON_INGOT));
        be.inputs().setStackInSlot(2, new ItemStack(Items.COAL, 4));
        // At tick 50 the machine must show REDSTONE_PAUSED with no output and all 4 coal unburnt.
        // The redstone block then placed next to it supplies the signal.
        helper.runAfterDelay(50, () -> {
            helper.assertValueEqual(be.status(), com.selrino.machine.MachineStatus.REDSTONE_PAUSED, "waits for a signal");
            helper.assertValueEqual(count(be, ModItems.PROJECTILE_STANDARD.get()), 0, "no output while paused");
            helper.assertValueEqual(be.inputs().getStackInSlot(2).getCount(), 4, "no fuel burnt while paused");
            helper.setBlock(POS.east(), Blocks.REDSTONE_BLOCK);
        });
        // Polling starts at tick 55, after the signal, and still expects the normal 12 projectiles
        // from one ingot.
        helper.runAfterDelay(55, () -> helper.succeedWhen(() -> helper.assertValueEqual(
                count(be, ModItems.PROJECTILE_STANDARD.get()), 12, "runs with signal")));
    }

    @GameTest(template = "platform")
    public static void speedUpgradesShortenCycles(GameTestHelper helper) {
        MaterialWorksBlockEntity be = place(helper, ModBlocks.MATERIAL_WORKS.get());
        // Baseline values for a 40-tick, 300-energy cycle, read before any upgrade is installed.
        int base = be.effectiveTime(40);
        int baseEnergy = be.effectiveEnergy(300);
        be.upgrades().setStackInSlot(0, new ItemStack(ModItems.SPEED_UPGRADE.get()));
        be.upgrades().setStackInSlot(1, new ItemStack(ModItems.SPEED_UPGRADE.get()));
        helper.assertValueEqual(base, 40, "no upgrade");
        // 40 / 2.5 = 16 ticks with two speed upgrades.
        helper.assertValueEqual(be.effectiveTime(40), 16, "two speed upgrades: 40 / 2.5");
        helper.assertTrue(be.effectiveEnergy(300) > baseEnergy, "speed costs energy");
        // Swaps the second speed upgrade for an efficiency upgrade. The energy must then stay
        // below 450, which is 1.5 × the 300 base.
        be.upgrades().setStackInSlot(1, new ItemStack(ModItems.EFFICIENCY_UPGRADE.get()));
        helper.assertTrue(be.effectiveEnergy(300) < 450.0, "efficiency saves energy");
        // Simulated insertion of a diamond, so the slot is unchanged. A remainder of 1 means the
        // slot rejected it.
        helper.assertValueEqual(be.upgrades().insertItem(0, new ItemStack(Items.DIAMOND), true).getCount(), 1,
                "only upgrades fit");
        helper.succeed();
    }

    @GameTest(template = "platform", timeoutTicks = 120)
    public static void runsOnExternalEnergyWithoutFuel(GameTestHelper helper) {
        MaterialWorksBlockEntity be = place(helper, ModBlocks.MATERIAL_WORKS.get());
        // FE capability from the north face, the side an external cable would attach to.
        net.neoforged.neoforge.energy.IEnergyStorage energy = helper.getLevel().getCapability(
                net.neoforged.neoforge.capabilities.Capabilities.EnergyStorage.BLOCK,
                helper.absolutePos(POS), net.minecraft.core.Direction.NORTH);
        helper.assertTrue(energy != null && energy.canReceive(), "FE capability (e.g. Mekanism cables)");
        int accepted = 0;
        // Ten offers of 200 FE each. At least 1000 of the 2000 offered must be accepted.
        for (int i = 0; i < 10; i++) {
            accepted += energy.receiveEnergy(200, false);
        }
        helper.assertTrue(accepted >= 1000, "accepts FE (" + accepted + ")");
        // No coal is placed, so the 12 projectiles can only come from the stored FE.
        be.inputs().setStackInSlot(0, new ItemStack(Items.IRON_INGOT));
        helper.succeedWhen(() -> helper.assertValueEqual(count(be, ModItems.PROJECTILE_STANDARD.get()), 12,
                "worked on FE alone"));
    }

    @GameTest(template = "platform")
    public static void breakingMachineDropsContentsAndUpgrades(GameTestHelper helper) {
        com.selrino.machine.MagazineLoaderBlockEntity be = place(helper, ModBlocks.MAGAZINE_LOADER.get());
        be.inputs().setStackInSlot(1, TaczBridgeGameTests.ammo(com.selrino.ammo.AmmoClass.PISTOL, 20));
        be.upgrades().setStackInSlot(0, new ItemStack(ModItems.EFFICIENCY_UPGRADE.get()));
        // Breaks the block through the helper. The contents are looked for as item entities
        // afterwards.
        helper.destroyBlock(POS);
        // Searches a box around the machine grown by 2 blocks each way, so items that scatter on
        // dropping are still found.
        java.util.List<net.minecraft.world.entity.item.ItemEntity> drops = helper.getLevel().getEntitiesOfClass(
                net.minecraft.world.entity.item.ItemEntity.class,
                new net.minecraft.world.phys.AABB(helper.absolutePos(POS)).inflate(2));
        helper.assertTrue(drops.stream().anyMatch(e -> e.getItem().is(ModItems.EFFICIENCY_UPGRADE.get())), "upgrade dropped");
        // Adds up every dropped IAmmo stack, whatever its split, and expects all 20 rounds put in
        // slot 1.
        int dropped = drops.stream().map(net.minecraft.world.entity.item.ItemEntity::getItem)
                .filter(s -> s.getItem() instanceof com.tacz.guns.api.item.IAmmo)
                .mapToInt(ItemStack::getCount).sum();
        helper.assertValueEqual(dropped, 20, "all cartridges dropped");
        helper.succeed();
    }

}
