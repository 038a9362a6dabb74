/*
 * GameTests that check the ammo layer on a live server level. CaliberIndex.casingFor maps each
 * AmmoClass ammo id to the casing it leaves, and TaczAmmoRecipeRemover.shouldRemove decides from a
 * recipe holder, the registry access and a whitelist of recipe ids whether a recipe is dropped.
 * The blocker test builds recipe holders by hand to probe one id or whitelist at a time. It then
 * checks the real recipe manager, so these tests also confirm that the load-time removal has
 * already run once the level exists.
 */
package com.selrino.gametest;

import com.tacz.guns.api.item.builder.AmmoItemBuilder;
import com.selrino.SelriNo;
import com.selrino.ammo.AmmoClass;
import com.selrino.ammo.CaliberIndex;
import com.selrino.ammo.CasingType;
import com.selrino.ammo.TaczAmmoRecipeRemover;

import java.util.Optional;
import java.util.Set;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** GameTests for the ammo layer: the caliber index and the foreign-ammo recipe blocker. */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class AmmoGameTests {

    /**
     * Builds an id in the tacz namespace, used below both for the old caliber ammo id and for
     * TacZ's own recipe keys.
     */
    private static ResourceLocation tacz(String path) {
        return ResourceLocation.fromNamespaceAndPath("tacz", path);
    }

    @GameTest(template = "platform")
    public static void caliberIndexMapsDefaults(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Pistol, rifle and shotgun each expect their matching casing; the message text is only
        // the label printed when the assertion fails.
        helper.assertValueEqual(CaliberIndex.casingFor(level, AmmoClass.PISTOL.ammoId()),
                Optional.of(CasingType.PISTOL), "9mm");
        helper.assertValueEqual(CaliberIndex.casingFor(level, AmmoClass.RIFLE.ammoId()),
                Optional.of(CasingType.RIFLE), "308");
        helper.assertValueEqual(CaliberIndex.casingFor(level, AmmoClass.SHOTGUN.ammoId()),
                Optional.of(CasingType.SHOTGUN), "12g");
        // Rockets give Optional.empty rather than a default casing, so callers of casingFor must
        // handle the no-casing case.
        helper.assertValueEqual(CaliberIndex.casingFor(level, AmmoClass.ROCKET.ammoId()),
                Optional.empty(), "rockets have no casing");
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void foreignAmmoRecipesAreBlocked(GameTestHelper helper) {
        RegistryAccess access = helper.getLevel().registryAccess();
        // The output stack is built through TacZ's AmmoItemBuilder, so it carries the ammo id in
        // the form TacZ reads from a stack.
        ItemStack ammo = AmmoItemBuilder.create().setId(AmmoClass.PISTOL.ammoId()).setCount(10).build();
        // A one-ingredient shapeless recipe whose single ingredient is dirt; the stack it crafts
        // is TacZ ammo.
        ShapelessRecipe shapeless = new ShapelessRecipe("", CraftingBookCategory.MISC, ammo,
                NonNullList.of(Ingredient.EMPTY, Ingredient.of(Items.DIRT)));
        // The foreign namespace stands for a datapack recipe; its full id "somepack:cheap_ammo" is
        // the string the whitelist assertion below passes.
        RecipeHolder<ShapelessRecipe> foreign = new RecipeHolder<>(
                ResourceLocation.fromNamespaceAndPath("somepack", "cheap_ammo"), shapeless);

        // A datapack recipe crafting somebody else's ammo is blocked.
        helper.assertTrue(TaczAmmoRecipeRemover.shouldRemove(foreign, access, Set.of()),
                "datapack ammo recipe blocked");
        // The whitelist keeps it.
        helper.assertFalse(TaczAmmoRecipeRemover.shouldRemove(foreign, access, Set.of("somepack:cheap_ammo")),
                "whitelisted recipe kept");
        // Our own pressing recipe survives load.
        RecipeHolder<?> pressing = helper.getLevel().getRecipeManager()
                .byKey(SelriNo.id("pressing/pistol")).orElseThrow();
        // The real pressing recipe is looked up in the live recipe manager; orElseThrow fails the
        // test if it is missing, before shouldRemove is even asked.
        helper.assertFalse(TaczAmmoRecipeRemover.shouldRemove(pressing, access, Set.of()),
                "own pressing kept");

        // A recipe for the OLD caliber (9mm) is blocked even from our own namespace.
        ItemStack oldCaliber = AmmoItemBuilder.create().setId(tacz("9mm")).setCount(4).build();
        // The id sits in the mod's own namespace but the output is the old tacz:9mm caliber, so
        // removal here cannot depend on namespace alone.
        RecipeHolder<ShapelessRecipe> ownOld = new RecipeHolder<>(
                SelriNo.id("ammo/old_9mm"),
                new ShapelessRecipe("", CraftingBookCategory.MISC, oldCaliber,
                        NonNullList.of(Ingredient.EMPTY, Ingredient.of(Items.DIRT))));
        // Expected true: for this recipe the output caliber decides removal even though its id is
        // in the mod's own namespace.
        helper.assertTrue(TaczAmmoRecipeRemover.shouldRemove(ownOld, access, Set.of()),
                "own recipe for an old caliber removed");
        // Nothing that crafts ammo survived the load-time removal.
        helper.assertTrue(helper.getLevel().getRecipeManager().getRecipes().stream()
                        .noneMatch(h -> TaczAmmoRecipeRemover.shouldRemove(h, access, Set.of())),
                "no ammo recipe left after load");
        // Each assertion above throws on failure, so succeed is reached only when all five checks
        // pass.
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void taczAmmoRecipeRemoved(GameTestHelper helper) {
        // Only the recipe keys are checked; an empty lookup means the recipe was removed at load.
        RecipeManager recipes = helper.getLevel().getRecipeManager();
        helper.assertTrue(recipes.byKey(tacz("ammo/9mm")).isEmpty(),
                "tacz:ammo/9mm should be removed");
        // 40mm ammo comes only from the Material Works.
        helper.assertTrue(recipes.byKey(tacz("ammo/40mm")).isEmpty(),
                "tacz:ammo/40mm removed too (ordnance comes from the Material Works)");
        // Both TacZ keys must be absent for the test to pass.
        helper.succeed();
    }
}
