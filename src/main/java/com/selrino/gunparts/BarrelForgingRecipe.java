/*
 * Describes a forging recipe with one or two sized ingredients, a fixed result stack, an energy
 * cost and a duration. A map codec reads it from data files and a stream codec syncs it over the
 * network; the Serializer class exposes both. Slot placement and kind checks are passed to the
 * ProcessingRecipe helpers, while the forge checks the counts itself.
 */
package com.selrino.gunparts;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.selrino.machine.ProcessingRecipe;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.crafting.SizedIngredient;

/**
 * Rezept der Laufschmiede: ein bis zwei Zutaten mit Mengen ergeben ein festes Ergebnis.
 */
public record BarrelForgingRecipe(List<SizedIngredient> ingredients, ItemStack result, int energy, int time)
        implements Recipe<ProcessingRecipe.Input> {

    /**
     * Data files must list one or two ingredients. energy defaults to 400 within 0 to 100000, and
     * time defaults to 100 within 1 to 6000, so a zero-length recipe is rejected.
     */
    public static final MapCodec<BarrelForgingRecipe> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            SizedIngredient.FLAT_CODEC.listOf(1, 2).fieldOf("ingredients").forGetter(BarrelForgingRecipe::ingredients),
            ItemStack.STRICT_CODEC.fieldOf("result").forGetter(BarrelForgingRecipe::result),
            Codec.intRange(0, 100000).optionalFieldOf("energy", 400).forGetter(BarrelForgingRecipe::energy),
            Codec.intRange(1, 6000).optionalFieldOf("time", 100).forGetter(BarrelForgingRecipe::time)
    ).apply(i, BarrelForgingRecipe::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, BarrelForgingRecipe> STREAM_CODEC =
            StreamCodec.composite(
                    SizedIngredient.STREAM_CODEC.apply(ByteBufCodecs.list(2)), BarrelForgingRecipe::ingredients,
                    ItemStack.STREAM_CODEC, BarrelForgingRecipe::result,
                    ByteBufCodecs.VAR_INT, BarrelForgingRecipe::energy,
                    ByteBufCodecs.VAR_INT, BarrelForgingRecipe::time,
                    BarrelForgingRecipe::new);

    /** Welcher Eingabe-Slot welche Zutat belegt, oder null. */
    public int[] slotAssignment(ProcessingRecipe.Input in) {
        // Returns null when the ingredients cannot be placed on the two inputs.
        return ProcessingRecipe.assign(ingredients, in);
    }

    /** Ob die Art passt, ohne Rücksicht auf Mengen. */
    public boolean acceptsKinds(ProcessingRecipe.Input in) {
        return ProcessingRecipe.acceptsKinds(ingredients, in);
    }

    /** Frische Ergebniskopie. */
    public ItemStack resultStack() {
        // The copy lets callers change or consume the stack without touching the stored result.
        return result.copy();
    }

    @Override
    public boolean matches(ProcessingRecipe.Input input, Level level) {
        // Succeeds whenever a slot placement exists, and the level is not used.
        return slotAssignment(input) != null;
    }

    @Override
    public ItemStack assemble(ProcessingRecipe.Input input, HolderLookup.Provider registries) {
        return resultStack();
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        // There is no crafting grid, so any size is accepted.
        return true;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        // This returns the stored stack itself, unlike resultStack.
        return result;
    }

    @Override
    public boolean isSpecial() {
        // Being special keeps the recipe out of the recipe book.
        return true;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return GunPartsRegistry.BARREL_FORGING_SERIALIZER.get();
    }

    @Override
    public RecipeType<?> getType() {
        return GunPartsRegistry.BARREL_FORGING_TYPE.get();
    }

    public static final class Serializer implements RecipeSerializer<BarrelForgingRecipe> {
        @Override
        public MapCodec<BarrelForgingRecipe> codec() {
            return CODEC;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, BarrelForgingRecipe> streamCodec() {
            return STREAM_CODEC;
        }
    }
}
