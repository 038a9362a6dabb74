// Stand-in for Minecraft's RecipeType: the kind of a recipe (crafting, smelting, a mod's own), registered by id.
package net.minecraft.world.item.crafting;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public interface RecipeType<T extends Recipe<?>> {
    /**
     * Only crafting and smelting exist here, and smelting is typed Recipe<SingleRecipeInput>
     * rather than the game's SmeltingRecipe.
     */
    RecipeType<CraftingRecipe> CRAFTING = register("crafting");
    RecipeType<Recipe<SingleRecipeInput>> SMELTING = register("smelting");

    static <T extends Recipe<?>> RecipeType<T> register(String identifier) {
        return Registry.register(BuiltInRegistries.RECIPE_TYPE, ResourceLocation.withDefaultNamespace(identifier), new RecipeType<T>() {
            @Override
            public String toString() {
                return identifier;
            }
        });
    }

    static <T extends Recipe<?>> RecipeType<T> simple(ResourceLocation name) {
        return new RecipeType<>() {
            @Override
            public String toString() {
                return name.toString();
            }
        };
    }
}
