/*
 * Defines the chip fab recipe record, its map codec for recipe files, its network codec, and the
 * slot matching used by both the recipe system and ChipFabBlockEntity. Matching gives each
 * ingredient its own slot holding at least the needed count, using depth-first backtracking that
 * matches and slotAssignment share. The result is copied on every return, so callers never hold
 * the stored stack.
 */
package com.selrino.machine;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.selrino.registry.ModRecipes;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.crafting.SizedIngredient;

/**
 * A chip-fabrication recipe: one to four sized ingredients that must be
 * found in the fab's four input slots. Order is flexible, but every
 * ingredient needs its own slot holding a sufficient count.
 */
public record ChipFabRecipe(List<SizedIngredient> ingredients, ItemStack result, int energy, int time)
        implements Recipe<ChipFabRecipe.Input> {

    /**
     * Caps the ingredient list in both codecs and fixes Input.size.
     */
    public static final int SLOTS = 4;

    /** The contents of the four fab slots, in slot order. */
    public record Input(List<ItemStack> stacks) implements RecipeInput {
        @Override
        public ItemStack getItem(int index) {
            // Out-of-range indices give EMPTY instead of throwing.
            return index >= 0 && index < stacks.size() ? stacks.get(index) : ItemStack.EMPTY;
        }

        @Override
        public int size() {
            // Reports 4 even if the list is shorter.
            return SLOTS;
        }
    }

    /**
     * Between 1 and SLOTS ingredients. Energy defaults to 6000 within 0 to 100000, and time
     * defaults to 300 within 1 to 6000.
     */
    public static final MapCodec<ChipFabRecipe> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            SizedIngredient.FLAT_CODEC.listOf(1, SLOTS).fieldOf("ingredients").forGetter(ChipFabRecipe::ingredients),
            ItemStack.STRICT_CODEC.fieldOf("result").forGetter(ChipFabRecipe::result),
            Codec.intRange(0, 100_000).optionalFieldOf("energy", 6_000).forGetter(ChipFabRecipe::energy),
            Codec.intRange(1, 6_000).optionalFieldOf("time", 300).forGetter(ChipFabRecipe::time))
            .apply(i, ChipFabRecipe::new));

    /**
     * The network list is capped at SLOTS. Energy and time travel as plain varints without the map
     * codec's ranges.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ChipFabRecipe> STREAM_CODEC = StreamCodec.composite(
            SizedIngredient.STREAM_CODEC.apply(ByteBufCodecs.list(SLOTS)), ChipFabRecipe::ingredients,
            ItemStack.STREAM_CODEC, ChipFabRecipe::result,
            ByteBufCodecs.VAR_INT, ChipFabRecipe::energy,
            ByteBufCodecs.VAR_INT, ChipFabRecipe::time,
            ChipFabRecipe::new);

    /**
     * A perfect matching from ingredients to slots (backtracking): the
     * slot indices, ingredient by ingredient, or null if the stacks
     * can't satisfy this recipe.
     */
    public int[] slotAssignment(List<ItemStack> slots) {
        // picked[i] will hold the slot index given to ingredient i.
        int[] picked = new int[ingredients.size()];
        // used has one flag per slot, so no slot serves two ingredients.
        return assign(slots, 0, picked, new boolean[slots.size()]) ? picked : null;
    }

    private boolean assign(List<ItemStack> slots, int index, int[] picked, boolean[] used) {
        if (index == ingredients.size()) return true;
        SizedIngredient need = ingredients.get(index);
        for (int s = 0; s < slots.size(); s++) {
            if (used[s]) continue;
            // The count check runs before the ingredient test, so short stacks are skipped
            // cheaply.
            if (slots.get(s).getCount() < need.count()) continue;
            if (!need.ingredient().test(slots.get(s))) continue;
            used[s] = true;
            picked[index] = s;
            if (assign(slots, index + 1, picked, used)) return true;
            // Frees the slot so a later ingredient can try it. With ingredients [X×2, Y] and slots
            // [X×1, X×3, Y], X skips slot 0, takes slot 1, and Y takes slot 2, giving [1, 2].
            used[s] = false;
        }
        return false;
    }

    @Override
    public boolean matches(Input input, Level level) {
        return slotAssignment(input.stacks()) != null;
    }

    @Override
    public ItemStack assemble(Input input, HolderLookup.Provider registries) {
        return result.copy();
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        // No crafting grid is involved, so any dimensions pass.
        return true;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result.copy();
    }

    @Override
    public boolean isSpecial() {
        // As a special recipe it is skipped by vanilla's recipe book.
        return true;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModRecipes.CHIP_FAB_SERIALIZER.get();
    }

    @Override
    public RecipeType<?> getType() {
        return ModRecipes.CHIP_FAB_TYPE.get();
    }

    /**
     * Exposes the two codecs above to the recipe registry.
     */
    public static final class Serializer implements RecipeSerializer<ChipFabRecipe> {
        @Override
        public MapCodec<ChipFabRecipe> codec() {
            return CODEC;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, ChipFabRecipe> streamCodec() {
            return STREAM_CODEC;
        }
    }
}
