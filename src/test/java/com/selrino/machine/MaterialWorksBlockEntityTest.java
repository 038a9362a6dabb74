/*
 * Tests for the material works, which needs a recipe chosen by the player when an input fits
 * several recipes. It also makes magazines sized from guns registered with TACZ. A pistol is
 * registered and the caliber caches are dropped, then brass sheets wait in NO_RECIPE until a
 * rifle-casing recipe is picked through the menu. After that, a magazine blank and a sheet become
 * an empty 15-round magazine. The helper choose turns a recipe id into its button id by the
 * recipe's position in the list.
 */
package com.selrino.machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.SelriNo;
import com.selrino.TestMod;
import com.selrino.ammo.CaliberIndex;
import com.selrino.magazine.MagazineContents;
import com.selrino.magazine.MagazineItem;
import com.selrino.registry.ModBlocks;
import com.selrino.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The material works runs its processing recipes and makes magazines for the loaded guns. */
class MaterialWorksBlockEntityTest {

    @Test
    void makesTheChosenProductAndMagazinesForTheLoadedGuns() {
        // A 15-round pistol, as TACZ loads it from a gun pack; the recipe caches drop as on a reload.
        TestMod.gun("tacz:glock_17", "pistol", "{\"ammo\":\"selrino:pistol\",\"ammo_amount\":15}");
        // Invalidating the cache makes the pistol registered above count when the magazine recipes
        // are worked out.
        CaliberIndex.invalidate(false);

        ServerLevel level = TestMod.level();
        BlockPos pos = new BlockPos(200, 100, -500);
        level.setBlock(pos, ModBlocks.MATERIAL_WORKS.get().defaultBlockState(), 3);
        MaterialWorksBlockEntity be = (MaterialWorksBlockEntity) level.getBlockEntity(pos);
        // Stored energy replaces fuel, so only the inputs and the chosen recipe decide what
        // happens.
        be.energy().setStoredForSync(20_000);
        be.inputs().setStackInSlot(MaterialWorksBlockEntity.SLOT_A, new ItemStack(ModItems.BRASS_SHEET.get(), 2));
        level.tick(() -> true);
        assertEquals(MachineStatus.NO_RECIPE, be.status(), "pistol, rifle or sniper casings: the player chooses");

        ServerPlayer player = TestMod.player(201.5, 100, -498.5);
        level.getBlockState(pos).useWithoutItem(level, player, MachineBlockTest.hit(pos));
        choose(player, "processing/rifle_casing");
        // Runs until both sheets are used up; at four casings a sheet, two sheets give the 8
        // checked below.
        MachineBlockTest.tickUntil(() -> be.inputs().getStackInSlot(MaterialWorksBlockEntity.SLOT_A).isEmpty(), 200);
        assertTrue(be.outputs().getStackInSlot(0).is(ModItems.RIFLE_CASING.get()));
        assertEquals(8, be.outputs().getStackInSlot(0).getCount(), "four rifle casings a sheet");

        // The output slot is cleared so the magazine made next is the only thing in slot 0.
        be.outputs().setStackInSlot(0, ItemStack.EMPTY);
        be.inputs().setStackInSlot(MaterialWorksBlockEntity.SLOT_A, new ItemStack(ModItems.MAGAZINE_BLANK.get()));
        be.inputs().setStackInSlot(MaterialWorksBlockEntity.SLOT_B, new ItemStack(ModItems.BRASS_SHEET.get()));
        choose(player, "magazine/pistol_15");
        MachineBlockTest.tickUntil(() -> !be.outputs().getStackInSlot(0).isEmpty(), 200);
        MagazineContents made = MagazineItem.contents(be.outputs().getStackInSlot(0)).orElseThrow();
        // The capacity 15 comes from the registered gun's ammo_amount, and a newly made magazine
        // holds no rounds.
        assertEquals(15, made.capacity());
        assertEquals(0, made.rounds());
    }

    /**
     * Button ids are BUTTON_RECIPE_BASE plus the recipe's position in
     * MaterialWorksBlockEntity.recipes, so a change in the list's order changes which button picks
     * a recipe.
     */
    private static void choose(ServerPlayer player, String recipe) {
        int index = MaterialWorksBlockEntity.recipes(TestMod.level()).stream().map(h -> h.id()).toList()
                .indexOf(SelriNo.id(recipe));
        // indexOf returns -1 for a recipe that is not listed; failing here keeps a missing recipe
        // from becoming a wrong button id.
        assertTrue(index >= 0, recipe + " listed");
        assertTrue(player.containerMenu.clickMenuButton(player, MaterialWorksBlockEntity.BUTTON_RECIPE_BASE + index));
    }
}
