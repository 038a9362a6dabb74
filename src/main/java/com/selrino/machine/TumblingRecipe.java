/*
 * Recipe for one input slot: any non-empty stack the input ingredient accepts matches, and the
 * result is a copy of a fixed stack. batch, crackChance, energy and time are stored for the
 * machine that runs the recipe; this record only reads, syncs and matches them. CODEC supplies
 * defaults for all fields except input and result.
 */
package com.selrino.machine;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.selrino.registry.ModRecipes;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;

/** single-input tumbling recipe with batch size and crack chance */
public record TumblingRecipe(
        Ingredient input, ItemStack result, int batch,
        float crackChance, int energy, int time) implements Recipe<SingleRecipeInput> {

    /**
     * input must be a non-empty ingredient. Limits: batch 1 to 64 (default 16), crack_chance 0 to
     * 1 (default 0.05), energy 0 to 100000 (default 600), time 1 to 6000 (default 80).
     */
    public static final MapCodec<TumblingRecipe> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Ingredient.CODEC_NONEMPTY.fieldOf("input").forGetter(TumblingRecipe::input),
            ItemStack.STRICT_CODEC.fieldOf("result").forGetter(TumblingRecipe::result),
            Codec.intRange(1, 64).optionalFieldOf("batch", 16).forGetter(TumblingRecipe::batch),
            Codec.floatRange(0f, 1f).optionalFieldOf("crack_chance", 0.05f)
                    .forGetter(TumblingRecipe::crackChance),
            Codec.intRange(0, 100000).optionalFieldOf("energy", 600).forGetter(TumblingRecipe::energy),
            Codec.intRange(1, 6000).optionalFieldOf("time", 80).forGetter(TumblingRecipe::time)
    ).apply(i, TumblingRecipe::new));

    /**
     * Fields are read back in this order into the constructor, so the order must match the record;
     * crackChance travels as a FLOAT.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TumblingRecipe> STREAM_CODEC = StreamCodec.composite(
            Ingredient.CONTENTS_STREAM_CODEC, TumblingRecipe::input,
            ItemStack.STREAM_CODEC, TumblingRecipe::result,
            ByteBufCodecs.VAR_INT, TumblingRecipe::batch,
            ByteBufCodecs.FLOAT, TumblingRecipe::crackChance,
            ByteBufCodecs.VAR_INT, TumblingRecipe::energy,
            ByteBufCodecs.VAR_INT, TumblingRecipe::time,
            TumblingRecipe::new);

    @Override
    public boolean matches(SingleRecipeInput input, Level level) {
        // The count check rejects an empty stack even if the ingredient would accept it.
        return input.item().getCount() > 0 && this.input.test(input.item());
    }

    @Override
    public ItemStack assemble(SingleRecipeInput input, HolderLookup.Provider registries) {
        // A copy is returned so callers cannot change the recipe's own result stack.
        return result.copy();
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return true;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result.copy();
    }

    @Override
    public boolean isSpecial() {
        // A special recipe is left out of the vanilla recipe book.
        return true;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModRecipes.TUMBLING_SERIALIZER.get();
    }

    @Override
    public RecipeType<?> getType() {
        return ModRecipes.TUMBLING_TYPE.get();
    }

    public static final class Serializer implements RecipeSerializer<TumblingRecipe> {
        @Override
        public MapCodec<TumblingRecipe> codec() {
            return CODEC;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, TumblingRecipe> streamCodec() {
            return STREAM_CODEC;
        }
    }
}
