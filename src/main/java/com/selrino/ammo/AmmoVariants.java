package com.selrino.ammo;

import com.tacz.guns.api.item.builder.AmmoItemBuilder;
import com.selrino.registry.ModDataComponents;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Variant read/write for rounds: the data component plus, for tracers, the enchantment glint. */
public final class AmmoVariants {

    /**
     * A stack without the component reads as STANDARD.
     */
    public static AmmoVariant of(ItemStack ammo) {
        AmmoVariant v = ammo.get(ModDataComponents.AMMO_VARIANT.get());
        return v == null ? AmmoVariant.STANDARD : v;
    }

    /** Stamps {@code variant} onto a round's stack, keeping the glint in lockstep. */
    public static ItemStack with(ItemStack ammo, AmmoVariant variant) {
        // STANDARD is stored as the absence of the component, so standard rounds carry the same
        // components as plain rounds and can merge with them. The stack passed in is changed and
        // returned.
        if (variant == AmmoVariant.STANDARD) {
            ammo.remove(ModDataComponents.AMMO_VARIANT.get());
        } else {
            ammo.set(ModDataComponents.AMMO_VARIANT.get(), variant);
        }
        if (variant == AmmoVariant.TRACER) {
            ammo.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        } else {
            // For every non-tracer this clears any glint override, including one set by something
            // else.
            ammo.remove(DataComponents.ENCHANTMENT_GLINT_OVERRIDE);
        }
        return ammo;
    }

    /** Builds a stack of {@code count} TaCZ rounds of the given ammo id and variant. */
    public static ItemStack cartridges(ResourceLocation ammoId, AmmoVariant variant, int count) {
        return with(AmmoItemBuilder.create().setId(ammoId).setCount(count).build(), variant);
    }

    private AmmoVariants() {}
}
