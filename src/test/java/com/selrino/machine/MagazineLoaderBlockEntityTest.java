/*
 * Tests for the magazine loader, which takes an empty magazine and loose rounds and loads them in
 * the order set by its pattern buttons. Each test places a loader with its own helper, holding an
 * empty six-round pistol magazine and 20,000 energy, then ticks the level and checks the output
 * slots, the leftover rounds and the reported status. The tests cover a two-variant pattern, a
 * full magazine being moved out, an empty belt taking on its rounds' type, and rounds of the wrong
 * caliber.
 */
package com.selrino.machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.TestMod;
import com.selrino.ammo.AmmoClass;
import com.selrino.ammo.AmmoVariant;
import com.selrino.ammo.AmmoVariants;
import com.selrino.magazine.AmmoBeltItem;
import com.selrino.magazine.MagazineContents;
import com.selrino.magazine.MagazineItem;
import com.selrino.registry.ModBlocks;
import com.tacz.guns.api.item.builder.AmmoItemBuilder;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The magazine loader fills magazines round by round in the pattern set on its buttons. */
class MagazineLoaderBlockEntityTest {

    /**
     * Its own energy lets the loader run with no fuel, and the magazine is empty, with room for 6.
     */
    private static MagazineLoaderBlockEntity place(BlockPos pos) {
        TestMod.level().setBlock(pos, ModBlocks.MAGAZINE_LOADER.get().defaultBlockState(), 3);
        MagazineLoaderBlockEntity be = (MagazineLoaderBlockEntity) TestMod.level().getBlockEntity(pos);
        be.inputs().setStackInSlot(MagazineLoaderBlockEntity.SLOT_MAGAZINE,
                MagazineItem.create(new MagazineContents(AmmoClass.PISTOL.ammoId(), 6, 0)));
        be.energy().setStoredForSync(20_000);
        return be;
    }

    /**
     * Returns a stack of 10 rounds of the class's ammo id, tagged with the variant through
     * AmmoVariants.with.
     */
    private static ItemStack rounds(AmmoClass cls, AmmoVariant variant) {
        return AmmoVariants.with(AmmoItemBuilder.create().setId(cls.ammoId()).setCount(10).build(), variant);
    }

    /**
     * The loader is given 10 armour-piercing and 10 standard rounds and a pattern of AP then
     * standard. The six-round magazine must come out full, firing AP, standard, AP, standard, AP,
     * standard, with the two-entry pattern repeated down the magazine.
     */
    @Test
    void loadsByThePatternAndOutputsTheFullMagazine() {
        ServerLevel level = TestMod.level();
        BlockPos pos = new BlockPos(500, 100, -500);
        MagazineLoaderBlockEntity be = place(pos);
        be.inputs().setStackInSlot(1, rounds(AmmoClass.PISTOL, AmmoVariant.ARMOR_PIERCING));
        be.inputs().setStackInSlot(2, rounds(AmmoClass.PISTOL, AmmoVariant.STANDARD));
        ServerPlayer player = TestMod.player(501.5, 100, -498.5);
        level.getBlockState(pos).useWithoutItem(level, player, MachineBlockTest.hit(pos));
        // Each press steps a pattern entry to the next variant: AP first, then standard.
        for (int i = 0; i <= AmmoVariant.ARMOR_PIERCING.ordinal(); i++) {
            player.containerMenu.clickMenuButton(player, MagazineLoaderBlockEntity.BUTTON_PATTERN_BASE);
        }
        player.containerMenu.clickMenuButton(player, MagazineLoaderBlockEntity.BUTTON_PATTERN_BASE + 1);

        // The magazine appears in the output only once it is full, so waiting for the output means
        // waiting for all six rounds.
        MachineBlockTest.tickUntil(() -> !be.outputs().getStackInSlot(0).isEmpty(), 200);
        MagazineContents full = MagazineItem.contents(be.outputs().getStackInSlot(0)).orElseThrow();
        assertTrue(full.isFull());
        assertEquals(List.of(AmmoVariant.ARMOR_PIERCING, AmmoVariant.STANDARD, AmmoVariant.ARMOR_PIERCING,
                AmmoVariant.STANDARD, AmmoVariant.ARMOR_PIERCING, AmmoVariant.STANDARD), full.firingOrder());
        // Twenty rounds went in and six were loaded, so 14 must be left across the two input
        // slots.
        assertEquals(14, be.inputs().getStackInSlot(1).getCount() + be.inputs().getStackInSlot(2).getCount());
    }

    /**
     * A magazine that is already full needs no loading and moves straight to the output. It stacks
     * onto the identical magazine in slot 0, giving a count of 2, even though slot 1 holds the
     * same magazine too.
     */
    @Test
    void aFullMagazineStacksOntoTheSameInTheOutputs() {
        MagazineLoaderBlockEntity be = place(new BlockPos(512, 100, -500));
        ItemStack full = MagazineItem.create(new MagazineContents(AmmoClass.PISTOL.ammoId(), 6, 6));
        be.inputs().setStackInSlot(MagazineLoaderBlockEntity.SLOT_MAGAZINE, full.copy());
        be.outputs().setStackInSlot(0, full.copy());
        be.outputs().setStackInSlot(1, full.copy());
        MachineBlockTest.tickUntil(() -> be.inputs().getStackInSlot(MagazineLoaderBlockEntity.SLOT_MAGAZINE).isEmpty(), 200);
        assertEquals(2, be.outputs().getStackInSlot(0).getCount());
    }

    /**
     * An empty belt becomes a belt for the rounds it is given, here rifle rounds. It is then
     * filled with all ten of them and stays in the magazine slot, since 10 rounds do not fill it.
     */
    @Test
    void turnsAnEmptyBeltIntoABeltOfItsRoundsAndFillsIt() {
        // A belt-fed gun chambering rifle rounds, as TACZ loads it from a gun pack.
        TestMod.gun("tacz:minigun", "mg", "{\"ammo\":\"selrino:rifle\",\"ammo_amount\":200}");
        MagazineLoaderBlockEntity be = place(new BlockPos(508, 100, -500));
        be.inputs().setStackInSlot(MagazineLoaderBlockEntity.SLOT_MAGAZINE, AmmoBeltItem.empty());
        be.inputs().setStackInSlot(1, rounds(AmmoClass.RIFLE, AmmoVariant.STANDARD));
        // The condition is that the round slot is empty, which shows every one of the ten rounds
        // was taken.
        MachineBlockTest.tickUntil(() -> be.inputs().getStackInSlot(1).isEmpty(), 200);
        ItemStack belt = be.inputs().getStackInSlot(MagazineLoaderBlockEntity.SLOT_MAGAZINE);
        assertTrue(belt.getItem() instanceof AmmoBeltItem);
        MagazineContents contents = MagazineItem.contents(belt).orElseThrow();
        assertEquals(AmmoClass.RIFLE.ammoId(), contents.ammoId());
        assertEquals(10, contents.rounds());
    }

    /**
     * A pistol magazine offered rifle rounds makes the loader report WRONG_AMMO, and all 10 rounds
     * stay where they are.
     */
    @Test
    void refusesRoundsOfAnotherCaliber() {
        MagazineLoaderBlockEntity be = place(new BlockPos(504, 100, -500));
        be.inputs().setStackInSlot(1, rounds(AmmoClass.RIFLE, AmmoVariant.STANDARD));
        // Twenty ticks give the loader time to act; an untouched count afterwards means it never
        // took any rounds.
        for (int i = 0; i < 20; i++) {
            TestMod.level().tick(() -> true);
        }
        assertEquals(MachineStatus.WRONG_AMMO, be.status());
        assertEquals(10, be.inputs().getStackInSlot(1).getCount());
    }
}
