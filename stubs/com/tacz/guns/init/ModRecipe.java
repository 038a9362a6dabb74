// Stand-in for TACZ's ModRecipe: the gunsmith table's recipe type and serializer (tacz:gun_smith_table_crafting), registered when this class is first used.
package com.tacz.guns.init;

import com.tacz.guns.crafting.GunSmithTableRecipe;
import com.tacz.guns.crafting.GunSmithTableSerializer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;

// TACZ registers these through DeferredRegisters; the stand-in registers them in its static init, as ModItems does.
public final class ModRecipe {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("tacz", "gun_smith_table_crafting");

    public static final RecipeSerializer<GunSmithTableRecipe> GUN_SMITH_TABLE_RECIPE_SERIALIZER =
            Registry.register(BuiltInRegistries.RECIPE_SERIALIZER, ID, new GunSmithTableSerializer());
    public static final RecipeType<GunSmithTableRecipe> GUN_SMITH_TABLE_CRAFTING =
            Registry.register(BuiltInRegistries.RECIPE_TYPE, ID, RecipeType.simple(ID));

    private ModRecipe() {
    }
}
