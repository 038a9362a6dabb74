package com.selrino.magazine;

import com.selrino.registry.ModItems;
import com.selrino.registry.ModRecipes;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * Shapeless crafting of a magazine extension onto a magazine: one magazine plus one extension kit yields the
 * same magazine one extension level higher.
 */
public class MagazineExtensionRecipe extends CustomRecipe {

    /**
     * Each craft raises the extension level by exactly one, and only levels 0 and 1 can be
     * extended.
     */
    public MagazineExtensionRecipe(CraftingBookCategory category) {
        super(category);
    }

    /** The slot of the magazine to extend, or -1 unless the grid is exactly one magazine (below level 2) and one extension. */
    private static int magazineSlot(CraftingInput input) {
        int magazine = -1;
        int extensions = 0;
        for (int i = 0; i < input.size(); i++) {
            ItemStack stack = input.getItem(i);
            if (stack.isEmpty()) {
                continue;
            }
            // Any number of extension kits is counted here, and the count is checked after the
            // loop so that zero or two kits both fail.
            if (stack.is(ModItems.MAGAZINE_EXTENSION.get())) {
                extensions++;
            } else if (stack.is(ModItems.MAGAZINE.get()) && magazine < 0) {
                magazine = i;
            } else {
                return -1; // a second magazine or any other item
            }
        }
        // An empty grid, a grid with only kits, or a grid with two or more kits all end here with
        // no magazine slot.
        if (extensions != 1 || magazine < 0) {
            return -1;
        }
        // extension level is capped at 2
        Optional<MagazineContents> contents = MagazineItem.contents(input.getItem(magazine));
        // A magazine with no readable contents is never extended, so its level is never treated as
        // zero.
        return contents.isPresent() && contents.get().extensionLevel() < MagazineContents.MAX_EXTENSION ? magazine : -1;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        return magazineSlot(input) >= 0;
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        // The slot is found again rather than reusing the result of matches, so an invalid grid
        // gives an empty result.
        int slot = magazineSlot(input);
        if (slot < 0) {
            return ItemStack.EMPTY;
        }
        // A stacked magazine still yields a single extended magazine.
        ItemStack result = input.getItem(slot).copyWithCount(1);
        // same magazine, one extension level up
        MagazineItem.contents(result).ifPresent(contents -> MagazineItem.setContents(result, contents.extended()));
        return result;
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        // The recipe needs two items, so any grid of at least two slots (1x2, 2x1 or larger)
        // qualifies.
        return width * height >= 2;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModRecipes.MAGAZINE_EXTENSION.get();
    }
}
