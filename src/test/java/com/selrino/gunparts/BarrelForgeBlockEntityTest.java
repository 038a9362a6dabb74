/*
 * Tests that the barrel forge turns barrel blanks into barrel parts through its barrel_forging
 * recipes. With one blank, only the short barrel fits and is made on its own. With two blanks the
 * forge reports NO_RECIPE until a player opens its menu and presses the button for the wanted
 * recipe, and a selected recipe that the input can't satisfy is passed over.
 */
package com.selrino.gunparts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.SelriNo;
import com.selrino.TestMod;
import com.selrino.machine.MachineBlockEntity;
import com.selrino.machine.MachineStatus;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The barrel forge makes barrel parts from its barrel_forging recipes. */
class BarrelForgeBlockEntityTest {

    /**
     * Sets the forge, puts the given number of barrel blanks in slot A and gives it 20,000 energy,
     * so power never limits these tests.
     */
    private static BarrelForgeBlockEntity place(BlockPos pos, int blanks) {
        TestMod.level().setBlock(pos, GunPartsRegistry.BARREL_FORGE.get().defaultBlockState(), 3);
        BarrelForgeBlockEntity be = (BarrelForgeBlockEntity) TestMod.level().getBlockEntity(pos);
        be.inputs().setStackInSlot(BarrelForgeBlockEntity.SLOT_A, new ItemStack(GunPartsRegistry.part("barrel_blank"), blanks));
        be.energy().generate(20_000);
        return be;
    }

    private static void tickUntilMade(MachineBlockEntity be, String part) {
        // Ticks up to 300 times, stopping as soon as output slot 0 holds the part, then checks for
        // exactly one of it.
        for (int t = 0; t < 300 && !be.outputs().getStackInSlot(0).is(GunPartsRegistry.part(part)); t++) {
            TestMod.level().tick(() -> true);
        }
        assertEquals(1, be.outputs().getStackInSlot(0).getCount(), part);
        assertTrue(be.outputs().getStackInSlot(0).is(GunPartsRegistry.part(part)), part);
    }

    @Test
    void forgesTheOnlyFittingBarrelAndAsksWhenSeveralFit() {
        // With a single blank, barrel_short is the only recipe that fits, so it is made without a
        // choice.
        tickUntilMade(place(new BlockPos(700, 100, -500), 1), "barrel_short");

        ServerLevel level = TestMod.level();
        BlockPos pos = new BlockPos(702, 100, -500);
        BarrelForgeBlockEntity be = place(pos, 2);
        level.tick(() -> true);
        // Two blanks fit more than one recipe, so after a tick the forge waits with NO_RECIPE.
        assertEquals(MachineStatus.NO_RECIPE, be.status(), "long or smooth barrel: the player chooses");
        ServerPlayer player = TestMod.player(703.5, 100, -498.5);
        level.getBlockState(pos).useWithoutItem(level, player,
                new BlockHitResult(Vec3.atCenterOf(pos), net.minecraft.core.Direction.UP, pos, false));
        // The button id is BUTTON_RECIPE_BASE plus the recipe's index in the list returned by
        // recipes(level), so the index is looked up by id.
        int index = BarrelForgeBlockEntity.recipes(level).stream().map(h -> h.id())
                .toList().indexOf(SelriNo.id("barrel_forging/barrel_long"));
        assertTrue(player.containerMenu.clickMenuButton(player, BarrelForgeBlockEntity.BUTTON_RECIPE_BASE + index));
        tickUntilMade(be, "barrel_long");
        // The long barrel uses both blanks, leaving slot A empty.
        assertTrue(be.inputs().getStackInSlot(BarrelForgeBlockEntity.SLOT_A).isEmpty(), "both blanks used");
    }

    @Test
    void aChoiceThatDoesNotFitTheInputIsPassedOver() {
        BarrelForgeBlockEntity be = place(new BlockPos(704, 100, -500), 1);
        // The diamond long barrel is selected while only one plain blank is present; the forge
        // skips the choice and falls back to the short barrel.
        be.selectRecipe(SelriNo.id("barrel_forging/barrel_long_diamond"));
        tickUntilMade(be, "barrel_short");
    }
}
