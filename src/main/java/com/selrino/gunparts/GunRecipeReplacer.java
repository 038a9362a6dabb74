package com.selrino.gunparts;

import com.tacz.guns.api.item.IGun;
import com.tacz.guns.crafting.GunSmithTableRecipe;
import com.selrino.SelriNo;
import com.selrino.config.TmConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

/**
 * Decides, gun by gun, whose gunsmith table recipes survive: TaCZ's, ours, or both, per the gun
 * recipe policy config. Runs on server starting and again when the recipes are re-synced to all
 * players.
 */
@EventBusSubscriber(modid = "selrino")
public final class GunRecipeReplacer {

    /** Path prefix of our gun recipes. */
    public static final String OUR_PATH = "gunsmith/";

    public enum Policy {
        /** Our recipe replaces TaCZ's for every gun we ship one for. */
        REPLACE,
        /** TaCZ's recipes stay; our gun recipes are removed. */
        KEEP_TACZ,
        /** Both stay craftable. */
        BOTH
    }

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        apply(event.getServer());
    }

    @SubscribeEvent
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        // A null player means a sync to every player, such as after a reload. Per-player login
        // syncs are skipped so recipes aren't recomputed on every join.
        if (event.getPlayer() == null) apply(event.getPlayerList().getServer());
    }

    /** @return true for our gun recipes */
    static boolean isOurs(ResourceLocation recipeId) {
        return "selrino".equals(recipeId.getNamespace())
                && recipeId.getPath().startsWith(OUR_PATH);
    }

    /**
     * @param gunId the gun a recipe produces, or null when it produces no gun
     * @return true when the recipe must be removed
     */
    public static boolean shouldRemove(
            ResourceLocation recipeId,
            @Nullable ResourceLocation gunId,
            Set<ResourceLocation> ours,
            Policy policy) {
        // Recipes that produce no gun are never removed, whatever the policy.
        if (gunId == null) return false;
        return switch (policy) {
            // Only guns that have one of our recipes lose TaCZ's; other guns keep their TaCZ
            // recipes.
            case REPLACE -> !isOurs(recipeId) && ours.contains(gunId);
            case KEEP_TACZ -> isOurs(recipeId);
            case BOTH -> false;
        };
    }

    /** @return the gun the given recipe produces, or null */
    @Nullable
    static ResourceLocation gunOf(RecipeHolder<?> holder, RegistryAccess access) {
        // Only gunsmith table recipes are checked, so getResultItem is never called on other
        // recipe kinds.
        if (!(holder.value() instanceof GunSmithTableRecipe)) return null;
        try {
            ItemStack out = holder.value().getResultItem(access);
            return out.getItem() instanceof IGun gun ? gun.getGunId(out) : null;
        } catch (RuntimeException e) {
            return null; // a broken recipe survives rather than taking the server down
        }
    }

    public static void apply(MinecraftServer server) {
        // Without a loaded config, fall back to REPLACE.
        Policy policy = TmConfig.SERVER_SPEC.isLoaded()
                ? TmConfig.GUN_RECIPE_POLICY.get()
                : Policy.REPLACE;
        RecipeManager manager = server.getRecipeManager();
        RegistryAccess access = server.registryAccess();
        Set<ResourceLocation> ours = new HashSet<>();
        // This first pass must finish before any removal, since REPLACE needs the full set of guns
        // we cover.
        for (RecipeHolder<?> holder : manager.getRecipes()) {
            // Only our own recipes add guns to the set.
            ResourceLocation gun = isOurs(holder.id()) ? gunOf(holder, access) : null;
            if (gun != null) ours.add(gun);
        }
        List<RecipeHolder<?>> keep = new ArrayList<>();
        List<String> removed = new ArrayList<>();
        for (RecipeHolder<?> holder : manager.getRecipes()) {
            if (shouldRemove(holder.id(), gunOf(holder, access), ours, policy)) {
                removed.add(holder.id().toString());
            } else {
                keep.add(holder);
            }
        }
        // The recipe manager is left untouched when nothing is removed.
        if (!removed.isEmpty()) {
            manager.replaceRecipes(keep);
            SelriNo.LOGGER.info(
                    "Gun recipe policy {}: {} gun recipes of ours, removed {}: {}",
                    policy, ours.size(), removed.size(), removed);
        }
    }

    private GunRecipeReplacer() {}
}
