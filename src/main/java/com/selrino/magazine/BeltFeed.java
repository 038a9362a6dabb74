package com.selrino.magazine;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.selrino.config.TmConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * The belt-fed track. Which guns are belt-fed comes from {@link TmConfig#BELT_GUNS}; the config
 * defaults are used while the server config is not loaded.
 * While {@link TmConfig#BELT_ONLY} is on, {@link #beltOnly} reports exactly those guns.
 */
public final class BeltFeed {
    private BeltFeed() {
    }

    /** Whether the gun id is listed in the belt gun config. */
    public static boolean isBeltGun(ResourceLocation gunId) {
        // Before the server config loads, the default list stands in, so early and client-side
        // checks still answer.
        List<? extends String> guns = TmConfig.SERVER_SPEC.isLoaded()
                ? TmConfig.BELT_GUNS.get()
                : TmConfig.BELT_GUNS.getDefault();
        // The match is on the full "namespace:path" string, so config entries must include the
        // namespace.
        return guns.contains(gunId.toString());
    }

    public static boolean isBeltGun(ItemStack gun) {
        // Stacks that are not tacz guns are never belt guns.
        return gun.getItem() instanceof IGun iGun && isBeltGun(iGun.getGunId(gun));
    }

    /** Whether this gun may only be fed by belts (belt-only is treated as on until the config loads). */
    public static boolean beltOnly(ItemStack gun) {
        // Until the config loads, every belt gun counts as belt-only.
        boolean only = !TmConfig.SERVER_SPEC.isLoaded() || TmConfig.BELT_ONLY.get();
        return only && isBeltGun(gun);
    }

    public static int capacity() {
        return TmConfig.SERVER_SPEC.isLoaded()
                ? TmConfig.BELT_CAPACITY.get()
                : TmConfig.BELT_CAPACITY.getDefault();
    }

    /** Distinct ammo ids used by the configured belt guns. */
    public static Set<ResourceLocation> calibers() {
        // The TreeSet drops calibers shared by several guns and keeps ids sorted.
        Set<ResourceLocation> set = new TreeSet<>();
        for (Map.Entry<ResourceLocation, CommonGunIndex> e : TimelessAPI.getAllCommonGunIndex()) {
            if (isBeltGun(e.getKey())) {
                set.add(e.getValue().getGunData().getAmmoId());
            }
        }
        return set;
    }

    /** Belt guns chambering this caliber — the tooltip's "fits …" line. */
    public static List<String> gunNames(ResourceLocation ammoId) {
        List<String> names = new ArrayList<>();
        for (Map.Entry<ResourceLocation, CommonGunIndex> e : TimelessAPI.getAllCommonGunIndex()) {
            if (isBeltGun(e.getKey()) && e.getValue().getGunData().getAmmoId().equals(ammoId)) {
                // Names are translation keys in index iteration order. The tooltip translates
                // them.
                names.add(e.getValue().getPojo().getName());
            }
        }
        return names;
    }

    /**
     * Filters an item handler view down to belts: other stacks read as empty and cannot be
     * extracted. Inserts are refused outright.
     */
    public static IItemHandler onlyBelts(IItemHandler inner) {
        return new IItemHandler() {
            // This is checked again on every call, so the view tracks the inner handler's current
            // contents.
            private boolean visible(int slot) {
                return inner.getStackInSlot(slot).getItem() instanceof AmmoBeltItem;
            }

            @Override
            public int getSlots() {
                return inner.getSlots();
            }

            @Override
            public ItemStack getStackInSlot(int slot) {
                return visible(slot) ? inner.getStackInSlot(slot) : ItemStack.EMPTY;
            }

            @Override
            public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                // Handing back the whole stack means nothing was inserted.
                return stack;
            }

            @Override
            public ItemStack extractItem(int slot, int amount, boolean simulate) {
                // Non-belt slots give nothing, so only belts can leave through this view.
                return visible(slot) ? inner.extractItem(slot, amount, simulate) : ItemStack.EMPTY;
            }

            @Override
            public int getSlotLimit(int slot) {
                return inner.getSlotLimit(slot);
            }

            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return false;
            }
        };
    }
}
