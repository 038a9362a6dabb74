package com.selrino.machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.SelriNo;
import com.selrino.TestMod;
import com.selrino.ammo.AmmoClass;
import com.selrino.ammo.AmmoVariant;
import com.selrino.ammo.AmmoVariants;
import com.selrino.ammo.CaliberIndex;
import com.selrino.registry.ModBlocks;
import com.selrino.registry.ModItems;
import com.tacz.guns.api.item.IAmmo;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** J06: the ammo press presses class ammo from its pressing recipes and recycles it. */
class AmmoPressBlockEntityTest {

    private static AmmoPressBlockEntity place(BlockPos pos) {
        TestMod.level().setBlock(pos, ModBlocks.AMMO_PRESS.get().defaultBlockState(), 3);
        return (AmmoPressBlockEntity) TestMod.level().getBlockEntity(pos);
    }

    private static int recipeIndex(String path) {
        var recipes = CaliberIndex.recipes(TestMod.level());
        for (int i = 0; i < recipes.size(); i++) {
            if (recipes.get(i).id().equals(SelriNo.id(path))) {
                return i;
            }
        }
        throw new AssertionError(path + " not loaded");
    }

    @Test
    void pressesRoundsOfTheProjectilesVariantAndRecyclesThemBack() {
        ServerLevel level = TestMod.level();
        BlockPos pos = new BlockPos(100, 100, -500);
        AmmoPressBlockEntity be = place(pos);
        ServerPlayer player = TestMod.player(101.5, 100, -498.5);
        level.getBlockState(pos).useWithoutItem(level, player, MachineBlockTest.hit(pos));
        assertTrue(player.containerMenu.clickMenuButton(player,
                AmmoPressBlockEntity.BUTTON_RECIPE_BASE + recipeIndex("pressing/pistol")));
        be.inputs().setStackInSlot(AmmoPressBlockEntity.SLOT_INPUT, new ItemStack(ModItems.PISTOL_CASING.get(), 4));
        be.inputs().setStackInSlot(AmmoPressBlockEntity.SLOT_POWDER, new ItemStack(Items.GUNPOWDER));
        be.inputs().setStackInSlot(AmmoPressBlockEntity.SLOT_PROJECTILE, new ItemStack(ModItems.PROJECTILE_AP.get(), 4));
        be.inputs().setStackInSlot(AmmoPressBlockEntity.SLOT_FUEL, new ItemStack(Items.COAL, 2));
        MachineBlockTest.tickUntil(() -> !be.outputs().getStackInSlot(0).isEmpty(), 200);

        ItemStack rounds = be.outputs().getStackInSlot(0);
        assertEquals(AmmoClass.PISTOL.ammoId(), ((IAmmo) rounds.getItem()).getAmmoId(rounds));
        assertEquals(4, rounds.getCount());
        assertEquals(AmmoVariant.ARMOR_PIERCING, AmmoVariants.of(rounds));
        assertTrue(be.inputs().getStackInSlot(AmmoPressBlockEntity.SLOT_INPUT).isEmpty(), "casings used");

        assertTrue(player.containerMenu.clickMenuButton(player, AmmoPressBlockEntity.BUTTON_MODE));
        assertEquals(PressMode.RECYCLE, be.mode());
        be.outputs().setStackInSlot(0, ItemStack.EMPTY);
        be.inputs().setStackInSlot(AmmoPressBlockEntity.SLOT_INPUT, rounds.copy());
        MachineBlockTest.tickUntil(() -> be.inputs().getStackInSlot(AmmoPressBlockEntity.SLOT_INPUT).isEmpty(), 200);
        assertEquals(4, count(be, new ItemStack(ModItems.PISTOL_CASING.get())));
        assertEquals(1, count(be, new ItemStack(Items.GUNPOWDER)));
        assertEquals(4, count(be, new ItemStack(ModItems.PROJECTILE_AP.get())), "the variant's projectile comes back");
    }

    private static int count(MachineBlockEntity be, ItemStack kind) {
        int n = 0;
        for (int i = 0; i < be.outputs().getSlots(); i++) {
            if (ItemStack.isSameItem(be.outputs().getStackInSlot(i), kind)) {
                n += be.outputs().getStackInSlot(i).getCount();
            }
        }
        return n;
    }

    @Test
    void pressWaitsForAChoiceAndRefusesAVariantTheRecipeDoesNotAllow() {
        AmmoPressBlockEntity be = place(new BlockPos(104, 100, -500));
        be.inputs().setStackInSlot(AmmoPressBlockEntity.SLOT_INPUT, new ItemStack(ModItems.RIFLE_CASING.get(), 2));
        be.inputs().setStackInSlot(AmmoPressBlockEntity.SLOT_POWDER, new ItemStack(Items.GUNPOWDER));
        be.inputs().setStackInSlot(AmmoPressBlockEntity.SLOT_PROJECTILE, new ItemStack(ModItems.SHOT_BIRDSHOT.get(), 2));
        be.energy().generate(20_000);
        TestMod.level().tick(() -> true);
        assertEquals(MachineStatus.NO_RECIPE, be.status());

        be.selectRecipe(SelriNo.id("pressing/rifle"));
        for (int i = 0; i < 20; i++) {
            TestMod.level().tick(() -> true);
        }
        assertEquals(MachineStatus.WRONG_AMMO, be.status(), "birdshot is for shotgun shells only");
        assertEquals(2, be.inputs().getStackInSlot(AmmoPressBlockEntity.SLOT_PROJECTILE).getCount());
    }

    @Test
    void pressingRecipesTeachTheCaliberIndexEveryCasingFamily() {
        for (AmmoClass cls : AmmoClass.values()) {
            assertEquals(cls.casing(), CaliberIndex.casingFor(TestMod.level(), cls.ammoId()), cls.name());
        }
    }
}
