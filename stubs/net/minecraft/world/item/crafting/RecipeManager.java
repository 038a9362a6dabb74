// Stand-in for Minecraft's RecipeManager: the loaded recipes by id and by type, read from data/<ns>/recipe/*.json
// (with NeoForge's load conditions: a recipe whose "neoforge:conditions" fail is left out).
package net.minecraft.world.item.crafting;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mojang.serialization.JsonOps;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecipeManager extends SimpleJsonResourceReloadListener {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Logger LOGGER = LoggerFactory.getLogger(RecipeManager.class);

    private final HolderLookup.Provider registries;
    private Map<RecipeType<?>, List<RecipeHolder<?>>> byType = Map.of();
    private Map<ResourceLocation, RecipeHolder<?>> byName = Map.of();
    private boolean hasErrors;

    public RecipeManager(HolderLookup.Provider registries) {
        super(GSON, "recipe");
        this.registries = registries;
    }

    /** Decodes every recipe file through Recipe.CODEC (its "type" names the serializer); bad files are logged and skipped. */
    @Override
    protected void apply(Map<ResourceLocation, JsonElement> object, ResourceManager resourceManager, ProfilerFiller profiler) {
        hasErrors = false;
        List<RecipeHolder<?>> recipes = new ArrayList<>();
        RegistryOps<JsonElement> ops = registries.createSerializationContext(JsonOps.INSTANCE);
        for (Map.Entry<ResourceLocation, JsonElement> entry : object.entrySet()) {
            ResourceLocation id = entry.getKey();
            if (id.getPath().startsWith("_")) {
                continue;
            }
            try {
                if (!conditionsMet(entry.getValue())) {
                    LOGGER.debug("Skipping loading recipe {} as its conditions were not met", id);
                    continue;
                }
                Recipe<?> recipe = Recipe.CODEC.parse(ops, entry.getValue()).getOrThrow(JsonParseException::new);
                recipes.add(new RecipeHolder<>(id, recipe));
            } catch (IllegalArgumentException | JsonParseException e) {
                hasErrors = true;
                LOGGER.error("Parsing error loading recipe {}", id, e);
            }
        }
        replaceRecipes(recipes);
        LOGGER.info("Loaded {} recipes", byName.size());
    }

    /** NeoForge's "neoforge:conditions": the recipe loads only when every condition holds. */
    private static boolean conditionsMet(JsonElement json) {
        JsonElement conditions = json.isJsonObject() ? json.getAsJsonObject().get("neoforge:conditions") : null;
        if (conditions == null) {
            return true;
        }
        for (JsonElement condition : conditions.getAsJsonArray()) {
            if (!test(condition.getAsJsonObject())) {
                return false;
            }
        }
        return true;
    }

    private static boolean test(JsonObject condition) {
        // Only mod_loaded and not are known here, and any other type throws, so the recipe is
        // logged as a parsing error and left out; NeoForge also defines and, or, true, false,
        // item_exists and tag_empty conditions.
        return switch (condition.get("type").getAsString()) {
            case "neoforge:mod_loaded" -> ModList.get().isLoaded(condition.get("modid").getAsString());
            case "neoforge:not" -> !test(condition.getAsJsonObject("value"));
            default -> throw new JsonParseException("Unknown condition type: " + condition.get("type"));
        };
    }

    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> recipeType, I input, Level level) {
        return getRecipeFor(recipeType, input, level, (RecipeHolder<T>) null);
    }

    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> recipeType, I input, Level level,
                                                                                           @Nullable RecipeHolder<T> lastRecipe) {
        if (input.isEmpty()) {
            return Optional.empty();
        }
        if (lastRecipe != null && lastRecipe.value().matches(input, level)) {
            return Optional.of(lastRecipe);
        }
        for (RecipeHolder<T> holder : this.<I, T>byType(recipeType)) {
            if (holder.value().matches(input, level)) {
                return Optional.of(holder);
            }
        }
        return Optional.empty();
    }

    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> recipeType) {
        return List.copyOf(this.<I, T>byType(recipeType));
    }

    @SuppressWarnings("unchecked")
    private <I extends RecipeInput, T extends Recipe<I>> Collection<RecipeHolder<T>> byType(RecipeType<T> type) {
        return (Collection<RecipeHolder<T>>) (Collection<?>) byType.getOrDefault(type, List.of());
    }

    /** The remaining items of the matching recipe, or the input stacks themselves when no recipe matches. */
    public <I extends RecipeInput, T extends Recipe<I>> NonNullList<ItemStack> getRemainingItemsFor(RecipeType<T> recipeType, I input, Level level) {
        Optional<RecipeHolder<T>> recipe = getRecipeFor(recipeType, input, level);
        if (recipe.isPresent()) {
            return recipe.get().value().getRemainingItems(input);
        }
        NonNullList<ItemStack> items = NonNullList.withSize(input.size(), ItemStack.EMPTY);
        for (int i = 0; i < items.size(); i++) {
            items.set(i, input.getItem(i));
        }
        return items;
    }

    public Optional<RecipeHolder<?>> byKey(ResourceLocation recipeId) {
        return Optional.ofNullable(byName.get(recipeId));
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        List<RecipeHolder<?>> all = new ArrayList<>();
        byType.values().forEach(all::addAll);
        return Collections.unmodifiableList(all);
    }

    /** Replaces all recipes, keeping their order; a later recipe with the same id replaces the earlier one. */
    public void replaceRecipes(Iterable<RecipeHolder<?>> recipes) {
        hasErrors = false;
        Map<ResourceLocation, RecipeHolder<?>> names = new LinkedHashMap<>();
        for (RecipeHolder<?> holder : recipes) {
            names.put(holder.id(), holder);
        }
        Map<RecipeType<?>, List<RecipeHolder<?>>> types = new LinkedHashMap<>();
        for (RecipeHolder<?> holder : names.values()) {
            types.computeIfAbsent(holder.value().getType(), type -> new ArrayList<>()).add(holder);
        }
        this.byName = names;
        this.byType = types;
    }
}
