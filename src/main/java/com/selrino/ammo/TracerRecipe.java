package com.selrino.ammo;

import com.selrino.registry.ModItems;
import com.selrino.registry.ModRecipes;
import com.tacz.guns.api.item.IAmmo;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * Tracer powder in the crafting grid: one powder and up to eight standard rounds of a single ammo
 * id give the same rounds back as tracers. Rockets, grenades and rounds of another variant never
 * match, as with the powder's right-click coating.
 */
public class TracerRecipe extends CustomRecipe {

    public TracerRecipe(CraftingBookCategory category) {
        super(category);
    }

    /** The first round cell, or EMPTY when the grid is not one powder plus matching rounds. */
    private static ItemStack firstRound(CraftingInput input) {
        int powder = 0;
        ItemStack first = ItemStack.EMPTY;
        ResourceLocation ammoId = null;
        for (int i = 0; i < input.size(); i++) {
            ItemStack s = input.getItem(i);
            if (s.isEmpty()) {
                continue;
            }
            if (s.is(ModItems.TRACER_POWDER.get())) {
                powder++;
                continue;
            }
            if (!TracerPowderItem.coatable(s)) {
                return ItemStack.EMPTY;
            }
            ResourceLocation id = ((IAmmo) s.getItem()).getAmmoId(s);
            if (ammoId != null && !ammoId.equals(id)) {
                return ItemStack.EMPTY;
            }
            ammoId = id;
            if (first.isEmpty()) {
                first = s;
            }
        }
        return powder == 1 ? first : ItemStack.EMPTY;
    }

    /** Round cells in the grid; each cell gives one round to the craft. */
    private static int roundCells(CraftingInput input) {
        int n = 0;
        for (int i = 0; i < input.size(); i++) {
            ItemStack s = input.getItem(i);
            if (!s.isEmpty() && !s.is(ModItems.TRACER_POWDER.get())) {
                n++;
            }
        }
        return n;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        return !firstRound(input).isEmpty()
                && TracerCoating.plan(roundCells(input), 1).rounds() == roundCells(input);
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        ItemStack first = firstRound(input);
        if (first.isEmpty()) {
            return ItemStack.EMPTY;
        }
        int rounds = TracerCoating.plan(roundCells(input), 1).rounds();
        return AmmoVariants.with(first.copyWithCount(rounds), AmmoVariant.TRACER);
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return width * height >= 2;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModRecipes.TRACER_ROUNDS.get();
    }
}
