/*
 * Checks tracer coating both ways it happens in play: a right-click of carried powder onto a stack
 * in the inventory menu, and a crafting-grid recipe. It then checks TracerCoating's rules for how
 * many rounds and powders a batch takes and which rounds can be coated.
 */
package com.selrino.ammo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.TestMod;
import com.selrino.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;

import org.junit.jupiter.api.Test;

/** Tracer powder coats standard rounds by a right-click and in the crafting grid; rockets are refused. */
class TracerPowderItemTest {

    @Test
    void powderCoatsRoundsByClickAndInTheGrid() {
        ServerPlayer player = TestMod.player(0.5, 70, 0.5);
        player.getInventory().setItem(9, TestMod.rounds(AmmoClass.RIFLE, 20));
        player.inventoryMenu.setCarried(new ItemStack(ModItems.TRACER_POWDER.get()));
        // Button 1 with PICKUP is a right-click, dropping the carried powder onto the 20 rounds in
        // menu slot 9, which is inventory slot 9.
        player.inventoryMenu.clicked(9, 1, ClickType.PICKUP, player);
        ItemStack coated = player.getInventory().getItem(9);
        assertEquals(AmmoVariant.TRACER, AmmoVariants.of(coated));
        assertEquals(TracerCoating.ROUNDS_PER_POWDER, coated.getCount(), "one powder coats eight rounds");
        assertTrue(player.inventoryMenu.getCarried().isEmpty(), "the powder is used up");
        // countItem counts every stack of that item whatever its variant. So 20 in total minus the
        // 8 coated leaves 12 standard rounds, now held outside slot 9.
        assertEquals(12, player.getInventory().countItem(coated.getItem()) - 8, "the rest stays standard");

        ServerLevel level = TestMod.level();
        List<ItemStack> grid = new ArrayList<>(List.of(new ItemStack(ModItems.TRACER_POWDER.get())));
        for (int i = 0; i < 5; i++) {
            grid.add(TestMod.rounds(AmmoClass.RIFLE, 1));
        }
        // Pads the list to nine entries to fill a 3x3 input: the powder, five rifle rounds, then
        // three empties.
        while (grid.size() < 9) {
            grid.add(ItemStack.EMPTY);
        }
        CraftingInput input = CraftingInput.of(3, 3, grid);
        Optional<RecipeHolder<CraftingRecipe>> recipe = level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level);
        assertEquals("selrino:tracer_rounds", recipe.orElseThrow().id().toString());
        ItemStack out = recipe.get().value().assemble(input, level.registryAccess());
        assertEquals(5, out.getCount());
        assertEquals(AmmoVariant.TRACER, AmmoVariants.of(out));

        // Index 6 was empty, so the grid now holds the powder, five rifle rounds and one rocket.
        grid.set(6, TestMod.rounds(AmmoClass.ROCKET, 1));
        assertFalse(level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, CraftingInput.of(3, 3, grid), level).isPresent(),
                "a rocket spoils the mix");
    }

    @Test
    void coatingRule() {
        // Twenty rounds with two powders: eight rounds per powder coats sixteen, and both powders
        // are spent.
        assertEquals(new TracerCoating.Coat(16, 2), TracerCoating.plan(20, 2));
        // Five rounds with three powders: all five are coated, and only one powder is spent.
        assertEquals(new TracerCoating.Coat(5, 1), TracerCoating.plan(5, 3), "a part batch costs one whole powder");
        assertFalse(TracerCoating.coatable(AmmoClass.GRENADE, AmmoVariant.STANDARD));
        assertFalse(TracerCoating.coatable(AmmoClass.PISTOL, AmmoVariant.TRACER), "only standard rounds");
    }
}
