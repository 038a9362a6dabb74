// Stand-in for TACZ's GunSmithTableRecipe: a gunsmith-table recipe (inputs and result); it never matches a crafting grid.
package com.tacz.guns.crafting;

import com.tacz.guns.crafting.result.GunSmithTableResult;
import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public class GunSmithTableRecipe implements Recipe<RecipeInput> {
    // TACZ registers tacz:gun_smith_table_crafting through its ModRecipe; the stand-in keeps an unregistered one
    private static final RecipeType<GunSmithTableRecipe> TYPE =
            RecipeType.simple(ResourceLocation.fromNamespaceAndPath("tacz", "gun_smith_table_crafting"));

    private final GunSmithTableResult result;
    private final List<GunSmithTableIngredient> inputs;

    public GunSmithTableRecipe(GunSmithTableResult result, List<GunSmithTableIngredient> inputs) {
        this.result = result;
        this.inputs = inputs;
    }

    @Override
    public boolean matches(RecipeInput input, Level level) {
        return false;
    }

    @Override
    public ItemStack assemble(RecipeInput input, HolderLookup.Provider registries) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return true;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result.getResult().copy();
    }

    // no serializer: the stand-in never reads gunsmith recipes from data
    @Override
    public RecipeSerializer<?> getSerializer() {
        return null;
    }

    @Override
    public RecipeType<?> getType() {
        return TYPE;
    }

    public List<GunSmithTableIngredient> getInputs() {
        return inputs;
    }
}
