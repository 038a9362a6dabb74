package com.selrino.magazine;

import com.tacz.guns.api.item.IGun;
import com.selrino.registry.ModItems;
import com.selrino.registry.ModRecipes;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/** Shapeless crafting of a {@link com.selrino.registry.ModItems#MAGAZINE_BLANK magazine template}
 *  plus any TACZ gun yields that gun's magazine, or its speedloader if it has no magazine. The gun is
 *  returned to the grid. */
public class MagazineFromGunRecipe extends CustomRecipe {

    public MagazineFromGunRecipe(CraftingBookCategory category) {
        super(category);
    }

    /** The grid slot of the gun, or -1 unless the grid is exactly one magazine blank and one gun. */
    private static int gunSlot(CraftingInput input) {
        // Only the first gun is recorded; the check on gun keeps a second gun from overwriting it,
        // so that gun falls through to the rejection below.
        int blanks = 0;
        int gun = -1;
        for (int i = 0; i < input.size(); i++) {
            ItemStack stack = input.getItem(i);
            if (stack.isEmpty()) {
                continue;
            }
            if (stack.is(ModItems.MAGAZINE_BLANK.get())) {
                blanks++;
            } else if (stack.getItem() instanceof IGun && gun < 0) {
                gun = i;
            } else {
                return -1; // a second gun or any other item
            }
        }
        // Exactly one blank is required, and gun stays -1 when the grid held only blanks.
        return blanks == 1 ? gun : -1;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        int gun = gunSlot(input);
        // A gun with neither a magazine nor a speedloader does not match, so the recipe offers no
        // output for it.
        return gun >= 0 && (MagazineSpec.forGun(input.getItem(gun)).isPresent()
                || Speedloaders.forGun(input.getItem(gun)).isPresent());
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        int gun = gunSlot(input);
        if (gun < 0) {
            return ItemStack.EMPTY;
        }
        ItemStack held = input.getItem(gun);
        // the gun's magazine takes precedence
        return MagazineSpec.magazineFor(held)
                .map(mag -> MagazineItem.create(MagazineItem.neutralIfEmpty(mag)))
                // otherwise the gun's speedloader
                .or(() -> Speedloaders.forGun(held).map(SpeedloaderItem::create))
                .orElse(ItemStack.EMPTY);
    }

    /** Return the gun to the grid; only the blank is consumed. */
    @Override
    public NonNullList<ItemStack> getRemainingItems(CraftingInput input) {
        // The default remainders are kept for every other slot, so only the gun's slot is
        // overwritten.
        NonNullList<ItemStack> remaining = super.getRemainingItems(input);
        int gun = gunSlot(input);
        if (gun >= 0) {
            // A single copy of the gun goes back to its own slot, so only the blank is used up.
            remaining.set(gun, input.getItem(gun).copyWithCount(1));
        }
        return remaining;
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        // The recipe needs two items, so any grid of at least two slots qualifies.
        return width * height >= 2;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModRecipes.MAGAZINE_FROM_GUN.get();
    }
}
