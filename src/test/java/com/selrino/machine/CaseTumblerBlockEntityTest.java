/*
 * Places a case tumbler loaded with fired pistol casings and 20,000 FE, then ticks it with or
 * without sand in the media slot. One test counts the cleaned casings and the scrap across every
 * output slot and checks how much media one sand leaves. The other checks that nothing runs
 * without sand.
 */
package com.selrino.machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.TestMod;
import com.selrino.registry.ModBlocks;
import com.selrino.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** The case tumbler cleans fired casings in batches on sand, cracking some to scrap. */
class CaseTumblerBlockEntityTest {

    /**
     * fired sets how many fired casings are loaded; setting the energy directly means power never
     * limits the run.
     */
    private static CaseTumblerBlockEntity place(BlockPos pos, int fired) {
        TestMod.level().setBlock(pos, ModBlocks.CASE_TUMBLER.get().defaultBlockState(), 3);
        CaseTumblerBlockEntity be = (CaseTumblerBlockEntity) TestMod.level().getBlockEntity(pos);
        be.inputs().setStackInSlot(CaseTumblerBlockEntity.SLOT_INPUT, new ItemStack(ModItems.FIRED_PISTOL_CASING.get(), fired));
        be.energy().setStoredForSync(20_000);
        return be;
    }

    @Test
    void cleansTwoBatchesOnOneSandAndCracksSomeToScrap() {
        CaseTumblerBlockEntity be = place(new BlockPos(300, 100, -500), 32);
        be.inputs().setStackInSlot(CaseTumblerBlockEntity.SLOT_MEDIA, new ItemStack(Items.SAND));
        // Runs until the input slot is empty, with 400 ticks as the limit.
        MachineBlockTest.tickUntil(() -> be.inputs().getStackInSlot(CaseTumblerBlockEntity.SLOT_INPUT).isEmpty(), 400);

        int clean = 0;
        int scrap = 0;
        for (int i = 0; i < be.outputs().getSlots(); i++) {
            ItemStack s = be.outputs().getStackInSlot(i);
            clean += s.is(ModItems.PISTOL_CASING.get()) ? s.getCount() : 0;
            scrap += s.is(ModItems.CASING_SCRAP.get()) ? s.getCount() : 0;
        }
        assertEquals(32, clean + scrap, "every casing comes out cleaned or as scrap");
        // The crack rolls are seeded by position and batch count: here they crack SCRAP casings.
        assertEquals(SCRAP, scrap);
        assertTrue(be.inputs().getStackInSlot(CaseTumblerBlockEntity.SLOT_MEDIA).isEmpty(), "the sand is used");
        // DATA_EXTRA holds the media left: 32 casings in two batches of 16 drew twice on one sand,
        // leaving MEDIA_PER_SAND - 2.
        assertEquals(CaseTumblerBlockEntity.MEDIA_PER_SAND - 2, be.data().get(MachineBlockEntity.DATA_EXTRA),
                "one sand lasts four batches");
    }

    /**
     * Declared after its use; it is the scrap count the seeded rolls give at (300, 100, -500).
     */
    private static final int SCRAP = 1;

    @Test
    void waitsForSandAsMedia() {
        CaseTumblerBlockEntity be = place(new BlockPos(304, 100, -500), 8);
        for (int i = 0; i < 10; i++) {
            TestMod.level().tick(() -> true);
        }
        assertEquals(MachineStatus.NO_MEDIA, be.status());
        // All eight casings are still in the input slot.
        assertEquals(8, be.inputs().getStackInSlot(CaseTumblerBlockEntity.SLOT_INPUT).getCount());
    }
}
