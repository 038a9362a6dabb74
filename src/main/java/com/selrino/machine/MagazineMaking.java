/*
 * Builds processing recipes that turn one magazine blank plus one brass plate into an empty
 * magazine, one for each casing family, size and magazine form that some loaded gun accepts, and
 * appends them to the datapack processing recipes. Both lists are built lazily on first request
 * and cached in separate static fields for the client and server sides. invalidate clears one
 * side's two caches together, because withMagazines layers its cache over magazines and would
 * otherwise keep stale generated recipes.
 */
package com.selrino.machine;

import com.tacz.guns.api.TimelessAPI;
import com.selrino.SelriNo;
import com.selrino.ammo.CaliberIndex;
import com.selrino.ammo.CasingType;
import com.selrino.magazine.MagazineContents;
import com.selrino.magazine.MagazineForm;
import com.selrino.magazine.MagazineItem;
import com.selrino.magazine.MagazineSizes;
import com.selrino.registry.ModItems;
import com.selrino.registry.ModRecipes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.crafting.SizedIngredient;

/**
 * Magazine processing recipes generated from the loaded guns, cached per side
 */
public final class MagazineMaking {
    private MagazineMaking() {
    }

    /**
     * Energy and time given to every generated magazine recipe.
     */
    public static final int ENERGY = 800;
    public static final int TIME = 60;

    /**
     * For size 30 this gives "magazine/<family>_30" in the mod namespace; build appends "_<form
     * id>" for any form other than the family's standard one.
     */
    public static ResourceLocation id(CasingType family, int size) {
        return SelriNo.id("magazine/" + family.serializedName() + "_" + size);
    }

    /**
     * Datapack processing recipes come first, in CaliberIndex.sorted order, followed by the
     * generated ones. MaterialWorksBlockEntity uses positions in this list as button and sync
     * indices, so the order must stay the same until invalidate is called. List.copyOf makes the
     * cached list unmodifiable.
     */
    public static List<RecipeHolder<ProcessingRecipe>> withMagazines(Level level) {
        List<RecipeHolder<ProcessingRecipe>> all = level.isClientSide() ? clientAll : serverAll;
        if (all == null) {
            List<RecipeHolder<ProcessingRecipe>> list = new ArrayList<>(
                    CaliberIndex.sorted(level, ModRecipes.PROCESSING_TYPE.get()));
            list.addAll(magazines(level));
            all = List.copyOf(list);
            if (level.isClientSide()) clientAll = all; else serverAll = all;
        }
        return all;
    }

    /**
     * Returns only the generated magazine recipes, cached per side like withMagazines.
     */
    public static List<RecipeHolder<ProcessingRecipe>> magazines(Level level) {
        List<RecipeHolder<ProcessingRecipe>> list = level.isClientSide() ? client : server;
        if (list == null) {
            list = build(level);
            if (level.isClientSide()) client = list; else server = list;
        }
        return list;
    }

    /**
     * TreeMap and TreeSet keep families, sizes and forms sorted and free of duplicates, so recipe
     * ids and list positions come out in a deterministic order.
     */
    private static List<RecipeHolder<ProcessingRecipe>> build(Level level) {
        Map<CasingType, TreeSet<Integer>> sizes = new TreeMap<>();
        Map<CasingType, List<Map.Entry<ResourceLocation, Integer>>> guns = new TreeMap<>();
        for (var e : TimelessAPI.getAllCommonGunIndex()) {
            var ammo = e.getValue().getGunData().getAmmoId();
            var family = CaliberIndex.casingFor(level, ammo);
            // Guns whose ammo maps to no casing family contribute nothing.
            if (family.isEmpty()) continue;
            // A family's sizes are the union of MagazineSizes.sizes over the ammo of every gun in
            // that family.
            sizes.computeIfAbsent(family.get(), f -> new TreeSet<>()).addAll(MagazineSizes.sizes(ammo));
            // Each gun id is kept with its ammo amount so MagazineForm.accepts can decide which
            // form the gun takes at each size.
            guns.computeIfAbsent(family.get(), f -> new ArrayList<>())
                    .add(Map.entry(e.getKey(), e.getValue().getGunData().getAmmoAmount()));
        }
        List<RecipeHolder<ProcessingRecipe>> out = new ArrayList<>();
        sizes.forEach((family, set) -> set.forEach(size -> {
            var std = MagazineForm.of(family, size);
            var forms = new TreeSet<MagazineForm>();
            // forms holds only forms some gun accepts, so a size no gun accepts produces no recipe
            // at all, not even the standard form.
            for (var gun : guns.getOrDefault(family, List.of()))
                MagazineForm.accepts(gun.getKey(), family, gun.getValue(), size).ifPresent(forms::add);
            for (var form : forms) {
                // Only the standard form gets the bare id; for example, a non-standard form with
                // id "x" at size 30 gets "magazine/<family>_30_x".
                ResourceLocation id = form == std ? id(family, size) : id(family, size).withSuffix("_" + form.id());
                // ammo is empty, so resultStack returns a copy of this magazine stack.
                out.add(new RecipeHolder<>(id, new ProcessingRecipe(
                        List.of(new SizedIngredient(Ingredient.of(ModItems.MAGAZINE_BLANK.get()), 1),
                                new SizedIngredient(Ingredient.of(ItemTags.create(
                                        ResourceLocation.parse("c:plates/brass"))), 1)),
                        Optional.of(MagazineItem.create(new MagazineContents(
                                MagazineContents.neutralId(family), size, "", 0).withForm(form))),
                        Optional.empty(), 0, ENERGY, TIME)));
            }
        }));
        return List.copyOf(out);
    }

    /**
     * Only the named side is cleared; the next withMagazines or magazines call on that side
     * rebuilds from the current guns and recipes.
     */
    public static void invalidate(boolean clientSide) {
        if (clientSide) { client = null; clientAll = null; } else { server = null; serverAll = null; }
    }

    /**
     * null means not built yet; volatile makes a list built on one thread visible to readers on
     * other threads.
     */
    private static volatile List<RecipeHolder<ProcessingRecipe>> server;
    private static volatile List<RecipeHolder<ProcessingRecipe>> client;
    private static volatile List<RecipeHolder<ProcessingRecipe>> serverAll;
    private static volatile List<RecipeHolder<ProcessingRecipe>> clientAll;
}
