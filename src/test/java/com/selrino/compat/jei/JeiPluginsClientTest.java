/*
 * Runs each JEI plugin of the mod against a recorder that stands in for JEI's registration
 * objects, then checks what the plugin registered. run checks that the plugin carries @JeiPlugin,
 * builds it through its no-argument constructor, and calls registerCategories, registerRecipes and
 * registerRecipeCatalysts on one Recorder. The Recorder fills ordered maps keyed by recipe type
 * id. The test compares these maps with the recipes loaded in the client level's recipe manager,
 * and with the expected categories, info lines and catalysts.
 */
package com.selrino.compat.jei;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.TestMod;
import com.selrino.ammo.AmmoClass;
import com.selrino.gunparts.GunPartsRegistry;
import com.selrino.registry.ModItems;
import com.selrino.registry.ModRecipes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.drawable.IDrawableStatic;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The JEI plugins, called as JEI calls a plugin, register categories, recipes, info pages and catalysts. */
class JeiPluginsClientTest {

    /** Records what a plugin registers, as JEI's registration objects take it. */
    static final class Recorder implements IRecipeCategoryRegistration, IRecipeRegistration, IRecipeCatalystRegistration {
        /**
         * Linked maps keep registration order, which the category assertions compare directly.
         */
        final Map<ResourceLocation, IRecipeCategory<?>> categories = new LinkedHashMap<>();
        final Map<ResourceLocation, List<Object>> recipes = new LinkedHashMap<>();
        /**
         * Info lines are kept as resolved strings per item, so they can be compared with
         * translated components.
         */
        final Map<Item, List<String>> info = new LinkedHashMap<>();
        final Map<ResourceLocation, List<Item>> catalysts = new LinkedHashMap<>();

        /**
         * Returns a drawable of the given size whose draw does nothing, enough for a category to
         * be built without any rendering.
         */
        private static IDrawableStatic blank(int w, int h) {
            return new IDrawableStatic() {
                public int getWidth() { return w; }
                public int getHeight() { return h; }
                public void draw(net.minecraft.client.gui.GuiGraphics g, int x, int y) { }
            };
        }

        @Override
        public void addRecipeCategories(IRecipeCategory<?>... recipeCategories) {
            // A second category with the same uid replaces the first.
            for (IRecipeCategory<?> c : recipeCategories) categories.put(c.getRecipeType().getUid(), c);
        }

        @Override
        public IJeiHelpers getJeiHelpers() {
            // Each call builds a fresh helper whose item, slot and arrow drawables are blank ones
            // of fixed sizes: 16 by 16, 18 by 18 and 24 by 17.
            return () -> new IGuiHelper() {
                public IDrawable createDrawableItemStack(ItemStack ingredient) { return blank(16, 16); }
                public IDrawableStatic getSlotDrawable() { return blank(18, 18); }
                public IDrawableStatic getRecipeArrow() { return blank(24, 17); }
            };
        }

        @Override
        public <T> void addRecipes(RecipeType<T> recipeType, List<T> list) {
            // Recipes of one type add up over several calls rather than replacing each other.
            recipes.computeIfAbsent(recipeType.getUid(), k -> new ArrayList<>()).addAll(list);
        }

        @Override
        public <T> void addIngredientInfo(T ingredient, IIngredientType<T> type, Component... lines) {
            // A single ingredient goes through the list form, so both paths record alike.
            addIngredientInfo(List.of(ingredient), type, lines);
        }

        @Override
        public <T> void addIngredientInfo(List<T> ingredients, IIngredientType<T> type, Component... lines) {
            for (T i : ingredients) {
                // Each ingredient is cast to ItemStack, so only item ingredients can be recorded;
                // the lines are appended under the stack's item.
                info.computeIfAbsent(((ItemStack) i).getItem(), k -> new ArrayList<>())
                        .addAll(List.of(lines).stream().map(Component::getString).toList());
            }
        }

        @Override
        public void addRecipeCatalyst(ItemStack ingredient, RecipeType<?>... recipeTypes) {
            // One catalyst stack is recorded under every recipe type it is given for.
            for (RecipeType<?> t : recipeTypes) catalysts.computeIfAbsent(t.getUid(), k -> new ArrayList<>()).add(ingredient.getItem());
        }
    }

    private static Recorder run(Class<? extends IModPlugin> type) throws ReflectiveOperationException {
        // Without this annotation JEI would not pick the plugin up, so its absence fails before
        // anything else runs.
        assertNotNull(type.getAnnotation(JeiPlugin.class), type + " is a @JeiPlugin");
        IModPlugin plugin = type.getDeclaredConstructor().newInstance();
        Recorder r = new Recorder();
        // The three calls follow the order in which JEI drives a plugin: categories, then recipes,
        // then catalysts.
        plugin.registerCategories(r);
        plugin.registerRecipes(r);
        plugin.registerRecipeCatalysts(r);
        return r;
    }

    @Test
    void pluginsRegisterCategoriesRecipesInfoAndCatalysts() throws ReflectiveOperationException {
        TestMod.load();
        var level = TestMod.clientLevel();
        // A magazine-fed gun from the gun packs, so the magazine guides have a page to show.
        TestMod.gun("jei_rifle", AmmoClass.RIFLE, 0);
        Recorder tm = run(TmJeiPlugin.class);
        // The five categories are expected in exactly this order.
        assertEquals(List.of(TmJeiPlugin.PRESSING.getUid(), TmJeiPlugin.PROCESSING.getUid(), TmJeiPlugin.CHIP_FAB.getUid(),
                TmJeiPlugin.TUMBLING.getUid(), MagazineGuideCategory.TYPE.getUid()), List.copyOf(tm.categories.keySet()));
        // The count comes from the client level's own recipe manager, so the plugin must register
        // every pressing recipe, and at least one must exist for the check to mean anything.
        int pressing = level.getRecipeManager().getAllRecipesFor(ModRecipes.PRESSING_TYPE.get()).size();
        assertTrue(pressing > 0, "the press recipes are loaded");
        assertEquals(pressing, tm.recipes.get(TmJeiPlugin.PRESSING.getUid()).size());
        assertEquals(level.getRecipeManager().getAllRecipesFor(ModRecipes.TUMBLING_TYPE.get()).size(),
                tm.recipes.get(TmJeiPlugin.TUMBLING.getUid()).size());
        assertFalse(tm.recipes.get(MagazineGuideCategory.TYPE.getUid()).isEmpty(), "magazine guide pages");
        // The microchip gets exactly one info line: its translated text.
        assertEquals(List.of(Component.translatable("jei.selrino.info.microchip").getString()), tm.info.get(ModItems.MICROCHIP.get()));
        assertTrue(tm.info.containsKey(ModItems.FIRED_RIFLE_CASING.get()));
        assertEquals(List.of(ModItems.AMMO_PRESS.get()), tm.catalysts.get(TmJeiPlugin.PRESSING.getUid()));

        // The gun parts plugin registers only barrel forging, with the barrel forge as its single
        // catalyst.
        Recorder parts = run(GunPartsJeiPlugin.class);
        assertEquals(List.of(GunPartsJeiPlugin.BARREL_FORGING.getUid()), List.copyOf(parts.categories.keySet()));
        assertEquals(level.getRecipeManager().getAllRecipesFor(GunPartsRegistry.BARREL_FORGING_TYPE.get()).size(),
                parts.recipes.get(GunPartsJeiPlugin.BARREL_FORGING.getUid()).size());
        assertEquals(List.of(GunPartsRegistry.BARREL_FORGE_ITEM.get()), parts.catalysts.get(GunPartsJeiPlugin.BARREL_FORGING.getUid()));
    }
}
