/*
 * Checks the recipe clean-up that runs on a datapack sync. The first test adds gun smith table
 * recipes to the server's manager: one for a TACZ ammo, one for a TACZ gun, the mod's own recipe
 * for that same gun, and one for another pack's gun. It then posts the sync event and checks which
 * recipes remain. The second test calls the two removal decisions directly, with each policy and
 * with a whitelist. Guns are indexed through TestMod before their stacks are built.
 */
package com.selrino.ammo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.TestMod;
import com.selrino.gunparts.GunRecipeReplacer;
import com.tacz.guns.api.item.builder.AmmoItemBuilder;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.tacz.guns.crafting.GunSmithTableRecipe;
import com.tacz.guns.crafting.result.GunSmithTableResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;

import org.junit.jupiter.api.Test;

/** On a datapack sync the TACZ ammo recipes go, and TACZ's gun recipes give way to the mod's own. */
class TaczAmmoRecipeRemoverTest {

    @Test
    void syncRemovesTaczAmmoAndReplacedGunRecipes() {
        MinecraftServer server = TestMod.server();
        RecipeManager manager = server.getRecipeManager();
        // Starts from a copy of the live recipes, so the mod's own data recipes stay alongside the
        // four added here; the last assertion relies on that.
        List<RecipeHolder<?>> recipes = new ArrayList<>(manager.getRecipes());
        recipes.add(table("tacz:ammo/9mm", AmmoItemBuilder.create().setId(ResourceLocation.parse("tacz:9mm")).build()));
        recipes.add(table("tacz:gun/ak47", gun("tacz:ak47")));
        recipes.add(table("selrino:gunsmith/ak47", gun("tacz:ak47")));
        recipes.add(table("otherpack:gun/m4a1", gun("otherpack:m4a1")));
        manager.replaceRecipes(recipes);

        // Posted on the game bus as the server posts it, with the player list and no single target
        // player.
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(server.getPlayerList(), null));
        assertTrue(manager.byKey(ResourceLocation.parse("tacz:ammo/9mm")).isEmpty(), "TACZ's own ammo recipe is gone");
        // Removed only because selrino:gunsmith/ak47 makes the same gun. The otherpack gun has no
        // such counterpart, so its recipe stays.
        assertTrue(manager.byKey(ResourceLocation.parse("tacz:gun/ak47")).isEmpty(), "replaced by the mod's");
        assertTrue(manager.byKey(ResourceLocation.parse("selrino:gunsmith/ak47")).isPresent());
        assertTrue(manager.byKey(ResourceLocation.parse("otherpack:gun/m4a1")).isPresent(), "another pack's gun the mod has no recipe for");
        assertTrue(manager.byKey(ResourceLocation.parse("selrino:tracer_rounds")).isPresent(), "other recipes stay");
    }

    @Test
    void gunRecipePolicies() {
        ResourceLocation ak = ResourceLocation.parse("tacz:ak47");
        ResourceLocation ours = ResourceLocation.parse("selrino:gunsmith/ak47");
        ResourceLocation tacz = ResourceLocation.parse("tacz:gun/ak47");
        // Each call passes a recipe id, the gun ak47, a set holding ak47, and a policy. Under
        // KEEP_TACZ, the mod's own recipe is the one that goes while TACZ's stays; BOTH keeps
        // TACZ's as well.
        assertTrue(GunRecipeReplacer.shouldRemove(ours, ak, Set.of(ak), GunRecipeReplacer.Policy.KEEP_TACZ));
        assertFalse(GunRecipeReplacer.shouldRemove(tacz, ak, Set.of(ak), GunRecipeReplacer.Policy.KEEP_TACZ));
        assertFalse(GunRecipeReplacer.shouldRemove(tacz, ak, Set.of(ak), GunRecipeReplacer.Policy.BOTH));
        assertFalse(GunRecipeReplacer.shouldRemove(tacz, null, Set.of(ak), GunRecipeReplacer.Policy.REPLACE),
                "a recipe that makes no gun stays");
        RecipeHolder<?> whitelisted = table("tacz:ammo/9mm", AmmoItemBuilder.create().setId(ResourceLocation.parse("tacz:9mm")).build());
        // The same TACZ ammo recipe is kept while its id is in the given set, and removed when the
        // set is empty.
        assertFalse(TaczAmmoRecipeRemover.shouldRemove(whitelisted, TestMod.server().registryAccess(), Set.of("tacz:ammo/9mm")));
        assertEquals(true, TaczAmmoRecipeRemover.shouldRemove(whitelisted, TestMod.server().registryAccess(), Set.of()));
    }

    private static ItemStack gun(String id) {
        // Puts the gun index in with empty data before building the stack, as TestMod's own gun
        // helpers do.
        TestMod.gun(id, "rifle", "{}");
        return GunItemBuilder.create().setId(ResourceLocation.parse(id)).build();
    }

    private static RecipeHolder<?> table(String id, ItemStack result) {
        // A gun smith table recipe with the given result in the misc group and an empty ingredient
        // list.
        return new RecipeHolder<>(ResourceLocation.parse(id), new GunSmithTableRecipe(new GunSmithTableResult(result, "misc"), List.of()));
    }
}
