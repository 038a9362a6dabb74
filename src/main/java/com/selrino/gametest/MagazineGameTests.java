/*
 * Game tests for magazines. The crafting test builds a 2×1 grid of a magazine blank and a gun,
 * finds the matching crafting recipe, and checks both the assembled magazine's contents and that
 * the gun is left in the grid. MagazineSpec.forGun is checked for a gun with and without magazine
 * support. The pouch test creates a survival test player, loads a magazine from the player's ammo
 * pouch, unloads it back, and removes the player before succeeding.
 */
package com.selrino.gametest;

import com.selrino.magazine.MagazineItem;
import com.selrino.pouch.AmmoPouch;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Magazines: crafting a blank plus a gun yields the matching magazine, and
 * pouches load and unload them.
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class MagazineGameTests {

    @GameTest(template = "platform")
    public static void blankPlusGlockGivesMagazine(GameTestHelper helper) {
        net.minecraft.server.level.ServerLevel level = helper.getLevel();
        ItemStack blank = new ItemStack(com.selrino.registry.ModItems.MAGAZINE_BLANK.get());
        ItemStack glock = TaczBridgeGameTests.gun("glock_17", 0);

        // Blank and gun side by side in a 2-wide, 1-high grid. orElseThrow fails the test if no
        // crafting recipe matches.
        net.minecraft.world.item.crafting.CraftingInput input =
                net.minecraft.world.item.crafting.CraftingInput.of(2, 1, java.util.List.of(blank, glock));
        net.minecraft.world.item.crafting.RecipeHolder<net.minecraft.world.item.crafting.CraftingRecipe> recipe = level.getRecipeManager()
                .getRecipeFor(net.minecraft.world.item.crafting.RecipeType.CRAFTING, input, level).orElseThrow();

        ItemStack result = recipe.value().assemble(input, level.registryAccess());
        com.selrino.magazine.MagazineContents contents = com.selrino.magazine.MagazineItem.contents(result).orElseThrow();
        // The expected magazine: pistol ammo id, capacity 15, 0 rounds, neutral pistol casings and
        // pistol form.
        helper.assertValueEqual(contents, new com.selrino.magazine.MagazineContents(
                        com.selrino.ammo.AmmoClass.PISTOL.ammoId(), 15, 0)
                        .neutral(com.selrino.ammo.CasingType.PISTOL).withForm(com.selrino.magazine.MagazineForm.PISTOL),
                "magazine type");
        helper.assertTrue(MagazineItem.accepts(TaczBridgeGameTests.ammo(com.selrino.ammo.AmmoClass.PISTOL, 1), contents), "takes 9mm");

        // The gun must survive the crafting.
        net.minecraft.core.NonNullList<ItemStack> remaining = recipe.value().getRemainingItems(input);
        // getRemainingItems lists what stays in the grid after crafting, and the gun must be among
        // them.
        helper.assertTrue(remaining.stream().anyMatch(s -> s.is(glock.getItem())), "gun stays in grid");
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void exemptGunHasNoMagazine(GameTestHelper helper) {
        helper.assertTrue(com.selrino.magazine.MagazineSpec.forGun(TaczBridgeGameTests.gun("m870", 0)).isEmpty(),
                "tube shotgun loads single shells");
        helper.assertTrue(com.selrino.magazine.MagazineSpec.forGun(TaczBridgeGameTests.gun("glock_17", 0)).isPresent(),
                "glock uses magazines");
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void loadFromPouch(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        // 30 pistol rounds in pouch slot 0, and an empty magazine that holds 17.
        AmmoPouch.of(p).setStackInSlot(0, TaczBridgeGameTests.ammo(com.selrino.ammo.AmmoClass.PISTOL, 30));
        ItemStack mag = com.selrino.magazine.MagazineItem.create(
                new com.selrino.magazine.MagazineContents(com.selrino.ammo.AmmoClass.PISTOL.ammoId(), 17, 0));

        // The limit of 64 is above the capacity, so capacity decides: 17 load and 30 - 17 = 13
        // stay in the pouch.
        int loaded = com.selrino.magazine.MagazineItem.loadFrom(AmmoPouch.of(p), mag, 64);
        helper.assertValueEqual(loaded, 17, "loaded");
        helper.assertValueEqual(com.selrino.magazine.MagazineItem.contents(mag).orElseThrow().rounds(), 17, "magazine full");
        helper.assertValueEqual(AmmoPouch.of(p).getStackInSlot(0).getCount(), 13, "rest in pouch");

        // Unloading sends all 17 rounds back, restoring slot 0 to 30.
        int unloaded = com.selrino.magazine.MagazineItem.unloadTo(p, mag);
        helper.assertValueEqual(unloaded, 17, "unloaded");
        helper.assertValueEqual(AmmoPouch.of(p).getStackInSlot(0).getCount(), 30, "back in pouch");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

}
