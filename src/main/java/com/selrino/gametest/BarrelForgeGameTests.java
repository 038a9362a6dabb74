/*
 * Game tests that place a barrel forge in the test structure, put barrel blanks in its first input
 * slot, give it energy and check what lands in its output slots. Each test calls place() to set
 * the block and get its block entity. It then drives the forge through inputs(), energy() and
 * selectRecipe(), and checks the result with made(), either polled by succeedWhen or read once
 * after runAfterDelay. All five tests share the "barrel_forge" batch, the same position and the
 * "platform" template.
 */
package com.selrino.gametest;

import com.selrino.SelriNo;
import com.selrino.gunparts.BarrelForgeBlockEntity;
import com.selrino.gunparts.GunPartsRegistry;
import com.selrino.machine.MachineStatus;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Barrel forge tests: power, the automatic choice and the "several fit, pick one"
 * hand-off.
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class BarrelForgeGameTests {

    /**
     * Relative to the test structure: GameTestHelper converts it to a world position for setBlock
     * and getBlockEntity.
     */
    static final BlockPos POS = new BlockPos(4, 2, 4);

    /**
     * Sets the block first so that its block entity exists; the cast then fails the test if the
     * block entity at POS is not a BarrelForgeBlockEntity.
     */
    private static BarrelForgeBlockEntity place(GameTestHelper helper) {
        helper.setBlock(POS, GunPartsRegistry.BARREL_FORGE.get());
        return (BarrelForgeBlockEntity) helper.getBlockEntity(POS);
    }

    /**
     * Builds one stack of barrel_blank with the given count; the tests put it in input slot 0
     * only.
     */
    private static ItemStack blanks(int count) {
        return new ItemStack(GunPartsRegistry.part("barrel_blank"), count);
    }

    /**
     * Looks the item up by its mod id and sums matching stacks over every output slot, for example
     * 1 in one slot and 2 in another give 3, so a split output still counts in full.
     */
    private static int made(BarrelForgeBlockEntity be, String id) {
        Item item = BuiltInRegistries.ITEM.get(SelriNo.id(id));
        int n = 0;
        for (int i = 0; i < be.outputs().getSlots(); i++) {
            ItemStack s = be.outputs().getStackInSlot(i);
            if (!s.isEmpty() && s.is(item)) n += s.getCount();
        }
        return n;
    }

    @GameTest(template = "platform", timeoutTicks = 400, batch = "barrel_forge")
    public static void forgeMakesALongBarrel(GameTestHelper helper) {
        // Two blanks plus an explicit choice; succeedWhen retries both assertions each tick until
        // they pass or the 400-tick timeout ends the test.
        BarrelForgeBlockEntity be = place(helper);
        be.inputs().setStackInSlot(0, blanks(2));
        be.selectRecipe(SelriNo.id("barrel_forging/barrel_long"));
        be.energy().generate(20000);
        helper.succeedWhen(() -> {
            helper.assertValueEqual(made(be, "barrel_long"), 1, "one rifle barrel");
            helper.assertTrue(be.inputs().getStackInSlot(0).isEmpty(), "blanks used");
        });
    }

    /** A single blank fits only one barrel: the forge makes it without a choice. */
    @GameTest(template = "platform", timeoutTicks = 400, batch = "barrel_forge")
    public static void forgePicksTheShortBarrelByItself(GameTestHelper helper) {
        // No selectRecipe call here, so a short barrel can only come from the forge's own choice
        // for a single blank.
        BarrelForgeBlockEntity be = place(helper);
        be.inputs().setStackInSlot(0, blanks(1));
        be.energy().generate(20000);
        helper.succeedWhen(() -> helper.assertValueEqual(made(be, "barrel_short"), 1,
                "one pistol barrel without a choice"));
    }

    @GameTest(template = "platform", timeoutTicks = 100, batch = "barrel_forge")
    public static void forgeIdlesWithoutPower(GameTestHelper helper) {
        // No energy is generated, and the check runs once after 60 ticks instead of being polled.
        BarrelForgeBlockEntity be = place(helper);
        be.inputs().setStackInSlot(0, blanks(1));
        helper.runAfterDelay(60, () -> {
            helper.assertValueEqual(made(be, "barrel_short"), 0, "nothing without power");
            helper.assertValueEqual(be.status(), MachineStatus.NO_ENERGY, "status: no energy");
            helper.succeed();
        });
    }

    /** Several barrels fit the blanks: the forge asks instead of guessing, then
     *  makes the chosen one. */
    @GameTest(template = "platform", timeoutTicks = 400, batch = "barrel_forge")
    public static void forgeAsksWhenTwoRecipesFit(GameTestHelper helper) {
        // Two blanks with energy but no choice; after 40 ticks the forge must report NO_RECIPE
        // with no output of any of the three barrels.
        BarrelForgeBlockEntity be = place(helper);
        be.inputs().setStackInSlot(0, blanks(2));
        be.energy().generate(20000);
        helper.runAfterDelay(40, () -> {
            helper.assertValueEqual(be.status(), MachineStatus.NO_RECIPE, "several barrels fit: asks");
            helper.assertValueEqual(made(be, "barrel_short") + made(be, "barrel_long") + made(be, "barrel_smooth"),
                    0, "nothing yet");
            // The choice is made inside the delayed task, so the polled check below can pass only
            // after the forge has waited at least 40 ticks.
            be.selectRecipe(SelriNo.id("barrel_forging/barrel_smooth"));
        });
        helper.succeedWhen(() -> helper.assertValueEqual(made(be, "barrel_smooth"), 1,
                "the chosen shotgun barrel"));
    }

    /** A leftover choice that does not fit the input is ignored. */
    @GameTest(template = "platform", timeoutTicks = 400, batch = "barrel_forge")
    public static void forgeIgnoresAStaleChoice(GameTestHelper helper) {
        BarrelForgeBlockEntity be = place(helper);
        // The choice is set before any input exists and names a recipe that one plain blank does
        // not match; the test expects the forge to fall back to the short barrel.
        be.selectRecipe(SelriNo.id("barrel_forging/barrel_long_diamond"));
        be.inputs().setStackInSlot(0, blanks(1));
        be.energy().generate(20000);
        helper.succeedWhen(() -> helper.assertValueEqual(made(be, "barrel_short"), 1,
                "works on despite the old choice"));
    }
}
