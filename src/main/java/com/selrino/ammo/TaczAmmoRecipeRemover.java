/*
 * Prunes recipes that output TacZ ammo or extended magazines from the server's recipe manager,
 * running apply on server start and again on each full datapack reload. apply first clears the
 * caliber index and strips extended-magazine recipes. Then, unless the policy is OFF or
 * DISABLE_TACZ_AMMO_RECIPES is false, it sends each recipe through shouldRemove and replaces the
 * recipe set with the kept ones. The nested Client class clears the client caliber index when
 * recipes arrive, and removeAmmoRecipes offers a narrower pass over gunsmith table recipes for a
 * given set of ammo ids.
 */
package com.selrino.ammo;

import com.tacz.guns.api.item.IAmmo;
import com.tacz.guns.crafting.GunSmithTableRecipe;
import com.selrino.SelriNo;
import com.selrino.compat.NoExtendedMags;
import com.selrino.config.TmConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RecipesUpdatedEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

/**
 * Removes recipes producing TacZ ammo according to {@link TmConfig#AMMO_RECIPE_POLICY},
 * and TacZ extended-magazine recipes when {@link NoExtendedMags} is enabled.
 */
@EventBusSubscriber(modid = "selrino")
public final class TaczAmmoRecipeRemover {
    private TaczAmmoRecipeRemover() {
    }

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        apply(event.getServer());
    }

    /** Datapack reload (not a single player's join): reapply the removal. */
    @SubscribeEvent
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        // A null player means the sync goes to everyone, as after a reload; the sync for a single
        // joining player carries that player and is skipped.
        if (event.getPlayer() == null) {
            apply(event.getPlayerList().getServer());
        }
    }

    public static void apply(MinecraftServer server) {
        CaliberIndex.invalidate(false);
        // Extended-magazine removal runs before the policy check, so it happens even when the ammo
        // policy is OFF.
        removeExtendedMagRecipes(server);
        TmConfig.AmmoRecipePolicy policy = TmConfig.AMMO_RECIPE_POLICY.get();
        if (policy == TmConfig.AmmoRecipePolicy.OFF
                || !TmConfig.DISABLE_TACZ_AMMO_RECIPES.get()) {
            return;
        }
        RecipeManager manager = server.getRecipeManager();
        // Whitelist entries are compared against full recipe id strings in namespace:path form.
        Set<String> whitelist = TmConfig.AMMO_RECIPE_WHITELIST.get().stream()
                .map(String::valueOf).collect(Collectors.toSet());
        // A single pass splits the recipes into kept holders and removed ids, and the manager then
        // receives only the kept list.
        List<RecipeHolder<?>> keep = new ArrayList<>();
        List<String> removedIds = new ArrayList<>();

        for (RecipeHolder<?> holder : manager.getRecipes()) {
            // STRICT sends every recipe through shouldRemove; any other non-OFF policy considers
            // only gunsmith table recipes.
            boolean remove = policy == TmConfig.AmmoRecipePolicy.STRICT
                    ? shouldRemove(holder, server.registryAccess(), whitelist)
                    : holder.value() instanceof GunSmithTableRecipe
                    && shouldRemove(holder, server.registryAccess(), whitelist);
            if (remove) {
                removedIds.add(holder.id().toString());
            } else {
                keep.add(holder);
            }
        }

        // The manager is left untouched when nothing matched.
        if (!removedIds.isEmpty()) {
            manager.replaceRecipes(keep);
            SelriNo.LOGGER.info("Ammo recipe policy {}: removed {} recipes producing TacZ ammo: {}",
                    policy, removedIds.size(), removedIds);
        }
    }

    /**
     * Whether a recipe should be removed: whitelisted ids are kept, legacy TacZ
     * ammo results are removed, recipes in this mod's namespace or of this mod's
     * recipe types are kept, and any other recipe producing TacZ ammo is removed.
     */
    public static boolean shouldRemove(RecipeHolder<?> holder, RegistryAccess access, Set<String> whitelist) {
        // The checks run in order, so a whitelisted id survives even a legacy result, and a legacy
        // result is removed even inside this mod's namespace or recipe types.
        if (whitelist.contains(holder.id().toString())) {
            return false;
        }
        if (legacyAmmoResult(holder, access)) {
            return true;
        }
        if ("selrino".equals(holder.id().getNamespace())) {
            return false;
        }
        // Recipes whose type is registered under this mod's namespace are kept even when their own
        // id is in another namespace.
        ResourceLocation typeId = BuiltInRegistries.RECIPE_TYPE.getKey(holder.value().getType());
        if (typeId != null && "selrino".equals(typeId.getNamespace())) {
            return false;
        }
        // A result that throws while resolving keeps the recipe instead of failing the whole pass.
        try {
            ItemStack out = holder.value().getResultItem(access);
            return out.getItem() instanceof IAmmo;
        } catch (RuntimeException ex) {
            return false;
        }
    }

    /** True when {@code holder} produces TacZ ammo whose id is not class ammo. */
    public static boolean legacyAmmoResult(RecipeHolder<?> holder, RegistryAccess access) {
        try {
            ItemStack out = holder.value().getResultItem(access);
            // Gives false when the result is not TacZ ammo or when AmmoClass treats its id as
            // class ammo.
            return out.getItem() instanceof IAmmo ammo
                    && !AmmoClass.isClassAmmo(ammo.getAmmoId(out));
        } catch (RuntimeException ex) {
            return false;
        }
    }

    /**
     * Removes TacZ extended-magazine recipes when the extended-mag compat is on.
     * Keyed on the produced stack.
     */
    static void removeExtendedMagRecipes(MinecraftServer server) {
        if (!NoExtendedMags.enabled()) {
            return;
        }
        RecipeManager manager = server.getRecipeManager();
        List<RecipeHolder<?>> keep = new ArrayList<>();
        List<String> removed = new ArrayList<>();
        // Each recipe's result is tested once; a lookup that fails counts as not an extended
        // magazine, so the recipe is kept.
        for (RecipeHolder<?> holder : manager.getRecipes()) {
            boolean ext;
            try {
                ext = NoExtendedMags.isExtendedMag(holder.value().getResultItem(server.registryAccess()));
            } catch (RuntimeException ex) {
                ext = false;
            }
            if (ext) {
                removed.add(holder.id().toString());
            } else {
                keep.add(holder);
            }
        }
        if (!removed.isEmpty()) {
            manager.replaceRecipes(keep);
            SelriNo.LOGGER.info("Removed {} TacZ extended magazine recipes: {}", removed.size(), removed);
        }
    }

    /** Removes gunsmith table recipes whose ammo result is in {@code pressedAmmo}; returns how many. */
    static int removeAmmoRecipes(RecipeManager manager, RegistryAccess access,
                                 Set<ResourceLocation> pressedAmmo) {
        List<RecipeHolder<?>> keep = new ArrayList<>();
        int removed = 0;
        for (RecipeHolder<?> holder : manager.getRecipes()) {
            // Only gunsmith table recipes are candidates here; recipes of other types are always
            // kept, whatever they produce.
            if (holder.value() instanceof GunSmithTableRecipe table
                    && isPressedAmmo(table, access, pressedAmmo)) {
                removed++;
            } else {
                keep.add(holder);
            }
        }
        // The returned count lets callers tell whether anything changed.
        if (removed > 0) {
            manager.replaceRecipes(keep);
        }
        return removed;
    }

    private static boolean isPressedAmmo(GunSmithTableRecipe recipe, RegistryAccess access,
                                         Set<ResourceLocation> pressedAmmo) {
        try {
            ItemStack out = recipe.getResultItem(access);
            return out.getItem() instanceof IAmmo ammo && pressedAmmo.contains(ammo.getAmmoId(out));
        } catch (RuntimeException ex) {
            return false;   // a result that fails to resolve counts as no match.
        }
    }

    /** Invalidates the client-side caliber index when recipes are synced. */
    @EventBusSubscriber(modid = "selrino", value = Dist.CLIENT)
    public static final class Client {
        private Client() {
        }

        @SubscribeEvent
        public static void onRecipesUpdated(RecipesUpdatedEvent event) {
            // Clears the cached index each time the client receives a recipe set.
            CaliberIndex.invalidate(true);
        }
    }
}
