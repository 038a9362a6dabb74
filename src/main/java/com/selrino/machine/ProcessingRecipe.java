/*
 * Recipe with one or two sized ingredients and a result that is either an ammo item given by id
 * and count or a fixed item stack. acceptsKinds is a loose check on item kinds only, used to find
 * candidate recipes. slotAssignment puts each ingredient in its own slot, trying both orders, and
 * the caller then checks counts. CODEC reads datapack data with defaults and ranges, and
 * STREAM_CODEC carries the same fields to clients.
 */
package com.selrino.machine;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.tacz.guns.api.item.builder.AmmoItemBuilder;
import com.selrino.registry.ModRecipes;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.crafting.SizedIngredient;

/**
 * one or two ingredients, matched against the two input slots in either order
 */
public record ProcessingRecipe(
        List<SizedIngredient> ingredients, Optional<ItemStack> result,
        Optional<ResourceLocation> ammo, int ammoCount, int energy, int time)
        implements Recipe<ProcessingRecipe.Input> {

    /**
     * a and b are the two input slots; any other index returns EMPTY.
     */
    public record Input(ItemStack a, ItemStack b) implements RecipeInput {
        @Override
        public ItemStack getItem(int index) {
            // size is always 2, even when one slot is empty.
            return index == 0 ? a : index == 1 ? b : ItemStack.EMPTY;
        }

        @Override
        public int size() {
            return 2;
        }
    }

    /**
     * Limits: 1 or 2 ingredients, ammo_count 1 to 64 (default 1), energy 0 to 100000 (default
     * 300), time 1 to 6000 (default 40). result and ammo are both optional; with neither,
     * resultStack returns EMPTY.
     */
    public static final MapCodec<ProcessingRecipe> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            SizedIngredient.FLAT_CODEC.listOf(1, 2).fieldOf("ingredients").forGetter(ProcessingRecipe::ingredients),
            ItemStack.STRICT_CODEC.optionalFieldOf("result").forGetter(ProcessingRecipe::result),
            ResourceLocation.CODEC.optionalFieldOf("ammo").forGetter(ProcessingRecipe::ammo),
            Codec.intRange(1, 64).optionalFieldOf("ammo_count", 1).forGetter(ProcessingRecipe::ammoCount),
            Codec.intRange(0, 100000).optionalFieldOf("energy", 300).forGetter(ProcessingRecipe::energy),
            Codec.intRange(1, 6000).optionalFieldOf("time", 40).forGetter(ProcessingRecipe::time)
    ).apply(i, ProcessingRecipe::new));

    /**
     * Fields are read back in this order into the constructor, so the order must match the record;
     * the ingredient list is limited to two entries.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ProcessingRecipe> STREAM_CODEC = StreamCodec.composite(
            SizedIngredient.STREAM_CODEC.apply(ByteBufCodecs.list(2)), ProcessingRecipe::ingredients,
            ByteBufCodecs.optional(ItemStack.STREAM_CODEC), ProcessingRecipe::result,
            ByteBufCodecs.optional(ResourceLocation.STREAM_CODEC), ProcessingRecipe::ammo,
            ByteBufCodecs.VAR_INT, ProcessingRecipe::ammoCount,
            ByteBufCodecs.VAR_INT, ProcessingRecipe::energy,
            ByteBufCodecs.VAR_INT, ProcessingRecipe::time,
            ProcessingRecipe::new);

    /**
     * ammo takes priority over result, even if both are present.
     */
    public ItemStack resultStack() {
        if (ammo.isPresent())
            return AmmoItemBuilder.create().setId(ammo.get()).setCount(ammoCount).build();
        // result is copied so callers cannot change the stack held by the recipe.
        return result.map(ItemStack::copy).orElse(ItemStack.EMPTY);
    }

    /** input slot for each ingredient, null if the inputs don't fit */
    public int[] slotAssignment(Input in) {
        return assign(ingredients, in);
    }

    /** true if every ingredient's item matches one of the inputs, ignoring counts */
    public boolean acceptsKinds(Input in) {
        return acceptsKinds(ingredients, in);
    }

    /**
     * Expects 1 or 2 ingredients, as CODEC enforces. With one ingredient, slot A is tried first,
     * so {0} wins when both slots match. With two, the direct order is tried before the swap; if
     * ingredient 0 matches only b and ingredient 1 only a, the result is {1, 0}. This uses
     * SizedIngredient.test, while acceptsKinds tests only the inner Ingredient.
     */
    public static int[] assign(List<SizedIngredient> ingredients, Input in) {
        if (ingredients.size() == 1) {
            if (ingredients.get(0).test(in.a())) return new int[]{0};
            if (ingredients.get(0).test(in.b())) return new int[]{1};
            return null;
        }
        if (ingredients.get(0).test(in.a()) && ingredients.get(1).test(in.b())) return new int[]{0, 1};
        if (ingredients.get(0).test(in.b()) && ingredients.get(1).test(in.a())) return new int[]{1, 0};
        return null;
    }

    /**
     * Each ingredient is checked against both slots on its own, so one stack can satisfy two
     * ingredients here.
     */
    public static boolean acceptsKinds(List<SizedIngredient> ingredients, Input in) {
        for (var ing : ingredients)
            if (!ing.ingredient().test(in.a()) && !ing.ingredient().test(in.b())) return false;
        return true;
    }

    @Override
    public boolean matches(Input input, Level level) {
        // Vanilla matching uses the strict assignment, not acceptsKinds.
        return slotAssignment(input) != null;
    }

    @Override
    public ItemStack assemble(Input input, HolderLookup.Provider registries) {
        return resultStack();
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return true;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return resultStack();
    }

    @Override
    public boolean isSpecial() {
        // A special recipe is left out of the vanilla recipe book.
        return true;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModRecipes.PROCESSING_SERIALIZER.get();
    }

    @Override
    public RecipeType<?> getType() {
        return ModRecipes.PROCESSING_TYPE.get();
    }

    /**
     * Hands the record's codecs to the recipe serializer interface.
     */
    public static final class Serializer implements RecipeSerializer<ProcessingRecipe> {
        @Override
        public MapCodec<ProcessingRecipe> codec() {
            return CODEC;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, ProcessingRecipe> streamCodec() {
            return STREAM_CODEC;
        }
    }
}
