// Stand-in for TACZ's GunSmithTableSerializer: reads gunsmith-table recipes ("materials" and "result") from data.
package com.tacz.guns.crafting;

import com.mojang.serialization.MapCodec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.crafting.RecipeSerializer;

public class GunSmithTableSerializer implements RecipeSerializer<GunSmithTableRecipe> {
    @Override
    public MapCodec<GunSmithTableRecipe> codec() {
        return GunSmithTableRecipe.CODEC;
    }

    // no network codec: the stand-in never sends recipes to a client
    @Override
    public StreamCodec<RegistryFriendlyByteBuf, GunSmithTableRecipe> streamCodec() {
        return null;
    }
}
