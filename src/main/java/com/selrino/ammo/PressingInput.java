/*
 * Bundles the press's three input stacks into a recipe input, so PressingRecipe can read each slot
 * by index or by accessor.
 */
package com.selrino.ammo;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeInput;

/** Recipe input for the press: casing, propellant, projectile (slots 0..2). */
public record PressingInput(ItemStack casing, ItemStack powder, ItemStack projectile) implements RecipeInput {
    @Override
    public ItemStack getItem(int index) {
        return switch (index) {
            case 0 -> casing;
            case 1 -> powder;
            case 2 -> projectile;
            // Any index outside 0..2 reads as an empty stack instead of throwing.
            default -> ItemStack.EMPTY;
        };
    }

    @Override
    public int size() {
        return 3;
    }
}
