/*
 * Creates two deferred registers in the "selrino" namespace, one for recipe types and one for
 * recipe serializers, and fills them through static holder fields whose values exist only after
 * the registers run on the mod event bus. Each of the four machine recipes gets a recipe type and
 * a serializer, both registered under the same path. Each of the four crafting recipes gets only a
 * serializer, which wraps a SimpleCraftingRecipeSerializer around the recipe's constructor. Call
 * register once with the mod bus; a holder's get() fails until its register has been bound.
 */
package com.selrino.registry;

import com.selrino.SelriNo;
import com.selrino.ammo.PressingRecipe;
import com.selrino.ammo.TracerRecipe;
import com.selrino.machine.ChipFabRecipe;
import com.selrino.machine.ProcessingRecipe;
import com.selrino.machine.TumblingRecipe;
import com.selrino.magazine.MagazineEmptyRecipe;
import com.selrino.magazine.MagazineExtensionRecipe;
import com.selrino.magazine.MagazineFromGunRecipe;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers the mod's recipe types and serializers. */
public final class ModRecipes {

    /**
     * Holds only static registrations, so it is never instantiated.
     */
    private ModRecipes() {}

    // --- Registries -------------------------------------------------------

    public static final DeferredRegister<RecipeType<?>> TYPES = DeferredRegister.create(Registries.RECIPE_TYPE, "selrino");
    /**
     * Both registers share the namespace string, so every entry's ID becomes selrino:<path>, e.g.
     * selrino:pressing for both the pressing type and its serializer.
     */
    public static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS = DeferredRegister.create(Registries.RECIPE_SERIALIZER, "selrino");

    // --- Pressing ---------------------------------------------------------

    public static final DeferredHolder<RecipeType<?>, RecipeType<PressingRecipe>> PRESSING_TYPE =
        TYPES.register("pressing", () -> RecipeType.simple(SelriNo.id("pressing")));

    /**
     * A recipe JSON's "type" field names a serializer ID, so data files refer to these paths;
     * renaming a path breaks every recipe file that uses it.
     */
    public static final DeferredHolder<RecipeSerializer<?>, PressingRecipe.Serializer> PRESSING_SERIALIZER =
        SERIALIZERS.register("pressing", PressingRecipe.Serializer::new);

    // --- Processing -------------------------------------------------------

    public static final DeferredHolder<RecipeType<?>, RecipeType<ProcessingRecipe>> PROCESSING_TYPE =
        TYPES.register("processing", () -> RecipeType.simple(SelriNo.id("processing")));

    /**
     * A type and its serializer are separate registry entries; reusing the same path in both
     * registers is allowed and keeps the pairing easy to follow.
     */
    public static final DeferredHolder<RecipeSerializer<?>, ProcessingRecipe.Serializer> PROCESSING_SERIALIZER =
        SERIALIZERS.register("processing", ProcessingRecipe.Serializer::new);

    // --- Chip Fab ---------------------------------------------------------

    public static final DeferredHolder<RecipeType<?>, RecipeType<ChipFabRecipe>> CHIP_FAB_TYPE =
        TYPES.register("chip_fab", () -> RecipeType.simple(SelriNo.id("chip_fab")));

    public static final DeferredHolder<RecipeSerializer<?>, ChipFabRecipe.Serializer> CHIP_FAB_SERIALIZER =
        SERIALIZERS.register("chip_fab", ChipFabRecipe.Serializer::new);

    // --- Tumbling ---------------------------------------------------------

    public static final DeferredHolder<RecipeType<?>, RecipeType<TumblingRecipe>> TUMBLING_TYPE =
        TYPES.register("tumbling", () -> RecipeType.simple(SelriNo.id("tumbling")));

    /**
     * Same pattern as the other machines: a simple RecipeType keyed by SelriNo.id, plus the recipe
     * class's own Serializer.
     */
    public static final DeferredHolder<RecipeSerializer<?>, TumblingRecipe.Serializer> TUMBLING_SERIALIZER =
        SERIALIZERS.register("tumbling", TumblingRecipe.Serializer::new);

    // --- Magazine crafting recipes ---------------------------------------

    public static final DeferredHolder<RecipeSerializer<?>,
        SimpleCraftingRecipeSerializer<MagazineFromGunRecipe>> MAGAZINE_FROM_GUN =
        SERIALIZERS.register("magazine_from_gun",
            () -> new SimpleCraftingRecipeSerializer<>(MagazineFromGunRecipe::new));

    /**
     * SimpleCraftingRecipeSerializer stores only the crafting category, so matching and output
     * come entirely from the recipe class built by the constructor reference.
     */
    public static final DeferredHolder<RecipeSerializer<?>,
        SimpleCraftingRecipeSerializer<MagazineExtensionRecipe>> MAGAZINE_EXTENSION =
        SERIALIZERS.register("magazine_extension",
            () -> new SimpleCraftingRecipeSerializer<>(MagazineExtensionRecipe::new));

    public static final DeferredHolder<RecipeSerializer<?>,
        SimpleCraftingRecipeSerializer<MagazineEmptyRecipe>> MAGAZINE_EMPTY =
        SERIALIZERS.register("magazine_empty",
            () -> new SimpleCraftingRecipeSerializer<>(MagazineEmptyRecipe::new));

    // --- Tracer rounds ---------------------------------------------------

    public static final DeferredHolder<RecipeSerializer<?>,
        SimpleCraftingRecipeSerializer<TracerRecipe>> TRACER_ROUNDS =
        SERIALIZERS.register("tracer_rounds",
            () -> new SimpleCraftingRecipeSerializer<>(TracerRecipe::new));

    // --- Hook --------------------------------------------------------------

    /** Registers both deferred registers on the mod bus. */
    public static void register(IEventBus modBus) {
        // Both registers must be attached before the registry events fire; attaching later leaves
        // every holder above unbound.
        TYPES.register(modBus);
        SERIALIZERS.register(modBus);
    }
}
