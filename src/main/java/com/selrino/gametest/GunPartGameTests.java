/*
 * Game tests that read the loaded recipe manager to check crafted gun parts and the gunsmith-table
 * recipes for guns. recipe looks up a part's workbench recipe under the mod's parts/ path and
 * fails the test if the recipe is missing or is not a crafting recipe. The part test then compares
 * each result with the registered part item. The gun tests group every gunsmith-table recipe by
 * the gun id of its result, assert that named recipes are gone or present, and check the plank
 * ingredient of one recipe.
 */
package com.selrino.gametest;

import com.tacz.guns.api.item.IGun;
import com.tacz.guns.crafting.GunSmithTableIngredient;
import com.tacz.guns.crafting.GunSmithTableRecipe;
import com.selrino.SelriNo;
import com.selrino.gunparts.GunParts;
import com.selrino.gunparts.GunPartsRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.RegistryAccess;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Crafted gun parts and the gunsmith recipes for guns. The part
 *  recipes are checked by their <em>result</em>, so a recipe that
 *  reads fine but makes the wrong thing is caught. */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class GunPartGameTests {
    private static CraftingRecipe recipe(
            GameTestHelper helper, String id) {
        Optional<?> holder = helper.getLevel().getRecipeManager()
                .byKey(SelriNo.id("parts/" + id));
        helper.assertTrue(holder.isPresent(), "workbench recipe for " + id);
        // byKey yields a RecipeHolder; if its value is not a crafting recipe, the method throws,
        // which fails the test with the id in the message.
        if (((RecipeHolder<?>) holder.get()).value() instanceof CraftingRecipe c) return c;
        throw new IllegalStateException("not a crafting recipe: " + id);
    }

    @GameTest(template = "platform", batch = "part_recipes")
    public static void everyPartHasAWorkbenchRecipe(GameTestHelper helper) {
        for (String id : GunParts.OTHER_PARTS) {
            ItemStack result = recipe(helper, id)
                    .getResultItem(helper.getLevel().registryAccess());
            // Comparing the result item rather than the recipe id catches a parts/ recipe that
            // outputs some other part.
            helper.assertTrue(result.is(GunPartsRegistry.part(id)),
                    id + " makes itself, not " + result);
        }
        helper.succeed();
    }

    @GameTest(template = "platform", batch = "gun_recipes")
    public static void everyGunHasExactlyOurRecipe(GameTestHelper helper) {
        // Each gun should have exactly one gunsmith recipe, and it should be ours.
        RecipeManager manager = helper.getLevel().getRecipeManager();
        RegistryAccess access = helper.getLevel().registryAccess();
        Map<ResourceLocation, List<ResourceLocation>> byGun = new HashMap<>();
        for (RecipeHolder<?> holder : manager.getRecipes()) {
            if (!(holder.value() instanceof GunSmithTableRecipe)) continue;
            ItemStack out = holder.value().getResultItem(access);
            // Grouping uses the gun id read from the result stack, so each gun gets its own list;
            // results that are not IGun items are skipped.
            if (out.getItem() instanceof IGun gun) {
                byGun.computeIfAbsent(gun.getGunId(out), k -> new ArrayList<>())
                        .add(holder.id());
            }
        }
        helper.assertTrue(manager.byKey(ResourceLocation.parse("tacz:gun/ak47")).isEmpty(),
                "TacZ's AK-47 recipe is gone");
        helper.assertTrue(manager.byKey(SelriNo.id("gun/m3e1")).isEmpty(),
                "the old M3E1 pack recipe is gone");
        helper.assertTrue(manager.byKey(SelriNo.id("gunsmith/ak47")).isPresent(),
                "our AK-47 recipe is there");
        for (String gun : List.of("tacz:ak47", "tacz:glock_17", "tacz:m107",
                "tacz:minigun", "tacz:rpg7", "selrino:m3e1")) {
            List<ResourceLocation> recipes = byGun.getOrDefault(ResourceLocation.parse(gun), List.of());
            // Only the path is checked, not the namespace. For example, tacz:ak47 with both
            // tacz:gun/ak47 and selrino:gunsmith/ak47 would give a list of size 2 and fail.
            helper.assertTrue(recipes.size() == 1 && recipes.get(0).getPath().startsWith("gunsmith/"),
                    gun + " recipes: " + recipes);
        }
        long ours = byGun.values().stream()
                .filter(l -> l.size() == 1 && l.get(0).getPath().startsWith("gunsmith/")).count();
        // Counts every gun, not only the six listed above, whose single recipe lives under
        // gunsmith/; 71 is the lower bound this test accepts.
        helper.assertTrue(ours >= 71, "guns with exactly our recipe: " + ours);
        helper.succeed();
    }

    @GameTest(template = "platform", batch = "gun_recipes")
    public static void gunRecipeTakesAnyPlanks(GameTestHelper helper) {
        // Any planks, not only oak.
        Optional<RecipeHolder<?>> holder = helper.getLevel().getRecipeManager()
                .byKey(SelriNo.id("gunsmith/ak47"));
        helper.assertTrue(holder.isPresent() && holder.get().value() instanceof GunSmithTableRecipe,
                "our AK-47 recipe");
        GunSmithTableRecipe recipe = (GunSmithTableRecipe) holder.get().value();
        boolean planks = false;
        for (GunSmithTableIngredient in : recipe.getInputs()) {
            // OR-ing across the inputs passes if any one input takes 3 items and accepts both oak
            // and spruce planks; an oak-only ingredient fails the spruce test.
            planks |= in.getCount() == 3
                    && in.getIngredient().test(new ItemStack(Items.OAK_PLANKS))
                    && in.getIngredient().test(new ItemStack(Items.SPRUCE_PLANKS));
        }
        helper.assertTrue(planks, "AK-47: 3 planks of any wood");
        helper.succeed();
    }
}
