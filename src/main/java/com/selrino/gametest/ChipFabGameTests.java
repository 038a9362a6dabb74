/*
 * Game tests for the chip fab: crafting through its block entity, the display-stage math in
 * ChipFabStages, recipe data in the level's recipe manager, and the item handler the block
 * exposes. The machine tests place the block with place() and fill the four input slots with
 * sandInputs. Slot 0 holds the main material, slot 1 redstone, slot 2 copper and slot 3 gold
 * nuggets. They then give the fab energy and count microchips over all output slots with chips().
 * needsChip scans a crafting recipe's ingredients for one that accepts a microchip.
 */
package com.selrino.gametest;

import com.selrino.SelriNo;
import com.selrino.machine.ChipFabBlockEntity;
import com.selrino.machine.ChipFabRecipe;
import com.selrino.machine.ChipFabStages;
import com.selrino.machine.MachineStatus;
import com.selrino.registry.ModBlocks;
import com.selrino.registry.ModItems;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class ChipFabGameTests {

    /**
     * Relative to the test structure, the same spot for every machine test here.
     */
    static final BlockPos POS = new BlockPos(4, 2, 4);

    private static ChipFabBlockEntity place(GameTestHelper helper) {
        helper.setBlock(POS, ModBlocks.CHIP_FAB.get());
        return (ChipFabBlockEntity) helper.getBlockEntity(POS);
    }

    /** One sand recipe: 4 sand, 1 redstone, 1 copper, 2 gold -> 2 microchips. */
    private static void sandInputs(ChipFabBlockEntity be) {
        // The quartz test overwrites only slot 0, so the other three slots must stay as set here.
        be.inputs().setStackInSlot(0, new ItemStack(Items.SAND, 4));
        be.inputs().setStackInSlot(1, new ItemStack(Items.REDSTONE, 1));
        be.inputs().setStackInSlot(2, new ItemStack(Items.COPPER_INGOT, 1));
        be.inputs().setStackInSlot(3, new ItemStack(Items.GOLD_NUGGET, 2));
    }

    /**
     * Sums microchip counts over all output slots, so a split output still counts in full.
     */
    private static int chips(ChipFabBlockEntity be) {
        int n = 0;
        for (int i = 0; i < be.outputs().getSlots(); i++)
            if (be.outputs().getStackInSlot(i).is(ModItems.MICROCHIP.get()))
                n += be.outputs().getStackInSlot(i).getCount();
        return n;
    }

    @GameTest(template = "platform", timeoutTicks = 500)
    public static void chipFabMakesMicrochips(GameTestHelper helper) {
        ChipFabBlockEntity be = place(helper);
        sandInputs(be);
        be.energy().generate(12_000);
        // Polled each tick until the chip count reaches 2 and slots 0 and 3 are empty, or the
        // 500-tick timeout fails the test.
        helper.succeedWhen(() -> {
            helper.assertValueEqual(chips(be), 2, "two microchips from the sand recipe");
            helper.assertTrue(be.inputs().getStackInSlot(0).isEmpty(), "sand used");
            helper.assertTrue(be.inputs().getStackInSlot(3).isEmpty(), "gold nuggets used");
        });
    }

    @GameTest(template = "platform", timeoutTicks = 500)
    public static void chipFabQuartzRecipeMakesThree(GameTestHelper helper) {
        ChipFabBlockEntity be = place(helper);
        sandInputs(be);
        // Two quartz in slot 0 with the same other three inputs must yield 3 chips instead of 2.
        be.inputs().setStackInSlot(0, new ItemStack(Items.QUARTZ, 2));   // instead of sand
        be.energy().generate(12_000);
        helper.succeedWhen(() -> helper.assertValueEqual(chips(be), 3, "three microchips from quartz"));
    }

    /** The display stage advances 1..10 over the craft and never goes back. */
    @GameTest(template = "platform")
    public static void chipFabStagesFollowProgress(GameTestHelper helper) {
        // With 300 ticks and 10 equal stages, each stage covers 30 ticks: progress 0 to 29 gives
        // stage 0 and 270 to 299 gives stage 9.
        int total = 300;   // a 15 s craft
        helper.assertValueEqual(ChipFabStages.stageAt(0, total), 0, "start is stage 1");
        helper.assertValueEqual(ChipFabStages.stageAt(total - 1, total), 9, "end is stage 10");
        // Walks every progress tick, checking that the stage never drops and stays in 0..9, and
        // tallies how often each stage appears.
        int last = 0;
        int[] seen = new int[10];
        for (int p = 0; p < total; p++) {
            int s = ChipFabStages.stageAt(p, total);
            helper.assertTrue(s >= last, "stage never goes backwards at " + p);
            helper.assertTrue(s >= 0 && s < 10, "stage in range at " + p);
            seen[s]++;
            last = s;
        }
        // equal parts: every stage covers the same share of the craft
        for (int s = 0; s < 10; s++)
            helper.assertValueEqual(seen[s], total / 10, "stage " + s + " lasts the same time");
        // degenerate inputs stay inside the range
        helper.assertValueEqual(ChipFabStages.stageAt(5, 0), 0, "no total: stage 1");
        helper.assertValueEqual(ChipFabStages.stageAt(1000, 10), 9, "beyond total: last stage");
        helper.succeed();
    }

    @GameTest(template = "platform", timeoutTicks = 60)
    public static void chipFabNeedsEnergy(GameTestHelper helper) {
        ChipFabBlockEntity be = place(helper);
        sandInputs(be);
        // Without energy, after 40 ticks there must be no chips, a NO_ENERGY status and all 4 sand
        // still in slot 0.
        helper.runAfterDelay(40, () -> {
            helper.assertValueEqual(chips(be), 0, "no chips without energy");
            helper.assertValueEqual(be.status(), MachineStatus.NO_ENERGY, "status says no energy");
            helper.assertValueEqual(be.inputs().getStackInSlot(0).getCount(), 4, "inputs untouched");
            helper.succeed();
        });
    }

    @GameTest(template = "platform", timeoutTicks = 60)
    public static void chipFabNeedsAllIngredients(GameTestHelper helper) {
        ChipFabBlockEntity be = place(helper);
        sandInputs(be);
        // Clearing slot 3 leaves the sand recipe one ingredient short, which the fab must report
        // as MISSING_INPUT even with energy.
        be.inputs().setStackInSlot(3, ItemStack.EMPTY);   // no gold nuggets
        be.energy().generate(12_000);
        helper.runAfterDelay(40, () -> {
            helper.assertValueEqual(chips(be), 0, "no chips without bond wires");
            helper.assertValueEqual(be.status(), MachineStatus.MISSING_INPUT, "status says missing input");
            helper.succeed();
        });
    }

    /** True if the recipe's crafting grid contains the microchip. */
    private static boolean needsChip(GameTestHelper helper, String recipe) {
        // Looks the recipe up by its mod id; the assertion throws when it is absent, so
        // holder.get() runs only with a recipe present.
        Optional<RecipeHolder<?>> holder = helper.getLevel().getRecipeManager().byKey(SelriNo.id(recipe));
        helper.assertTrue(holder.isPresent(), "recipe exists: " + recipe);
        // Only crafting recipes are checked; any other type fails the test, and the return after
        // fail exists only to satisfy the compiler.
        if (holder.get().value() instanceof CraftingRecipe crafting) {
            ItemStack chip = new ItemStack(ModItems.MICROCHIP.get());
            // True as soon as any ingredient accepts a single microchip stack.
            for (Ingredient ing : crafting.getIngredients())
                if (ing.test(chip)) return true;
            return false;
        }
        helper.fail("not a crafting recipe: " + recipe);
        return false;
    }

    /** The electronics items need a microchip. */
    @GameTest(template = "platform")
    public static void electronicsNeedMicrochips(GameTestHelper helper) {
        // Each listed recipe id must exist, be a crafting recipe and take a microchip.
        for (String r : List.of("combat_drone", "fpv_drone", "sentry_turret",
                "drone_controller", "override_chip", "speed_upgrade", "efficiency_upgrade"))
            helper.assertTrue(needsChip(helper, r), r + " needs a microchip");
        helper.succeed();
    }

    /** Everything else stays reachable — the chip fab included, or it sits locked forever. */
    @GameTest(template = "platform")
    public static void machinesAndFabNeedNoMicrochips(GameTestHelper helper) {
        // The reverse check: each of these recipes must exist and not take a microchip.
        for (String r : List.of("chip_fab", "ammo_press", "material_works",
                "case_tumbler", "magazine_loader", "machine_frame"))
            helper.assertTrue(!needsChip(helper, r), r + " needs no microchip");
        helper.succeed();
    }

    /** Both chip fab recipes load with their result counts. */
    @GameTest(template = "platform")
    public static void chipFabRecipesAreLoaded(GameTestHelper helper) {
        // Requires at least two recipes, so extra chip fab recipes do not break the test; the two
        // named ids must each be present with their result counts.
        List<RecipeHolder<ChipFabRecipe>> recipes =
                ChipFabBlockEntity.recipes(helper.getLevel());
        helper.assertValueEqual(recipes.size() >= 2, true, "two chip fab recipes");
        ResourceLocation sand = SelriNo.id("chip_fab/microchip_from_sand");
        ResourceLocation quartz = SelriNo.id("chip_fab/microchip_from_quartz");
        helper.assertTrue(recipes.stream().anyMatch(h -> h.id().equals(sand)
                && h.value().result().getCount() == 2), "sand recipe gives 2");
        helper.assertTrue(recipes.stream().anyMatch(h -> h.id().equals(quartz)
                && h.value().result().getCount() == 3), "quartz recipe gives 3");
        helper.succeed();
    }

    /**
     * The fab exposes one item handler over all four input slots — a feed pipe
     * must not be able to fill several input slots with one material.
     */
    @GameTest(template = "platform")
    public static void chipFabInputsDoNotClogWithOneMaterial(GameTestHelper helper) {
        ChipFabBlockEntity be = place(helper);
        // Asks the level for the block's item capability from the top face; a null result fails
        // the test.
        IItemHandler handler = helper.getLevel().getCapability(Capabilities.ItemHandler.BLOCK,
                be.getBlockPos(), Direction.UP);
        helper.assertTrue(handler != null, "fab exposes an item handler");

        // two stacks of sand may occupy only one input slot
        ItemHandlerHelper.insertItem(handler, new ItemStack(Items.SAND, 64), false);
        ItemHandlerHelper.insertItem(handler, new ItemStack(Items.SAND, 64), false);
        int sandSlots = 0;
        for (int i = 0; i < 4; i++)
            if (be.inputs().getStackInSlot(i).is(Items.SAND)) sandSlots++;
        helper.assertValueEqual(sandSlots, 1, "sand uses one input slot");

        // the free slots take the other ingredients through the same handler
        for (Item item : List.of(Items.REDSTONE, Items.COPPER_INGOT, Items.GOLD_NUGGET)) {
            // Each of the other three ingredients, 8 at a time, must fit completely through the
            // same handler after the sand.
            ItemStack rest = ItemHandlerHelper.insertItem(handler, new ItemStack(item, 8), false);
            helper.assertTrue(rest.isEmpty(), item + " still fits");
        }
        helper.succeed();
    }
}
