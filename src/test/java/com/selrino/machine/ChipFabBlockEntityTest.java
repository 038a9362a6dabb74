/*
 * Places a chip fab and fills its four input slots, either by setting them directly or by
 * inserting through the block's item handler from above. The first test shows the sand recipe
 * waiting with MISSING_INPUT until both gold nuggets are present, then making two microchips and
 * using up all four slots. The second shows that a feed keeps each ingredient to one slot.
 */
package com.selrino.machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.TestMod;
import com.selrino.registry.ModBlocks;
import com.selrino.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

import org.junit.jupiter.api.Test;

/** The chip fab makes microchips from its chip_fab recipes. */
class ChipFabBlockEntityTest {

    private static ChipFabBlockEntity place(BlockPos pos) {
        TestMod.level().setBlock(pos, ModBlocks.CHIP_FAB.get().defaultBlockState(), 3);
        return (ChipFabBlockEntity) TestMod.level().getBlockEntity(pos);
    }

    @Test
    void makesTwoMicrochipsFromTheSandRecipe() {
        ChipFabBlockEntity be = place(new BlockPos(400, 100, -500));
        be.inputs().setStackInSlot(0, new ItemStack(Items.SAND, 4));
        be.inputs().setStackInSlot(1, new ItemStack(Items.REDSTONE));
        be.inputs().setStackInSlot(2, new ItemStack(Items.COPPER_INGOT));
        be.inputs().setStackInSlot(3, new ItemStack(Items.GOLD_NUGGET));
        // 12,000 FE is generated up front, so only the inputs decide whether the recipe runs.
        be.energy().generate(12_000);
        for (int i = 0; i < 10; i++) {
            TestMod.level().tick(() -> true);
        }
        // With one gold nugget the recipe's need for two is not met.
        assertEquals(MachineStatus.MISSING_INPUT, be.status(), "one gold nugget short");

        be.inputs().setStackInSlot(3, new ItemStack(Items.GOLD_NUGGET, 2));
        // Ticks until output appears, with 400 ticks as the limit.
        MachineBlockTest.tickUntil(() -> !be.outputs().getStackInSlot(0).isEmpty(), 400);
        assertTrue(be.outputs().getStackInSlot(0).is(ModItems.MICROCHIP.get()));
        assertEquals(2, be.outputs().getStackInSlot(0).getCount());
        // Each slot held exactly what one craft uses, so every input ends up empty.
        for (int i = 0; i < 4; i++) {
            assertTrue(be.inputs().getStackInSlot(i).isEmpty(), "slot " + i + " used up");
        }
    }

    @Test
    void aFeedFillsOneInputSlotPerIngredient() {
        BlockPos pos = new BlockPos(404, 100, -500);
        ChipFabBlockEntity be = place(pos);
        // The handler exposed on the top face is the one a feed from above uses; insertItem
        // returns whatever did not fit.
        IItemHandler top = TestMod.level().getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.UP);
        ItemHandlerHelper.insertItem(top, new ItemStack(Items.SAND, 64), false);
        // The first 64 sand take one slot, and the second 64 all come back because sand may not
        // claim another slot.
        ItemStack rest = ItemHandlerHelper.insertItem(top, new ItemStack(Items.SAND, 64), false);
        assertEquals(64, rest.getCount(), "a second stack of sand finds no slot");
        assertTrue(ItemHandlerHelper.insertItem(top, new ItemStack(Items.REDSTONE, 8), false).isEmpty(),
                "the other ingredients still fit");
        // Exactly one of the four input slots holds sand.
        assertEquals(1, (int) java.util.stream.IntStream.range(0, 4)
                .filter(i -> be.inputs().getStackInSlot(i).is(Items.SAND)).count());
    }
}
