package com.selrino.pouch;

import com.tacz.guns.api.item.IAmmo;
import com.tacz.guns.api.item.IAmmoBox;
import com.selrino.ammo.CasingItem;
import com.selrino.registry.ModItems;
import com.selrino.registry.ModTags;

import net.minecraft.world.item.ItemStack;

/** Content rule for the ammo pouch: TACZ ammo and ammo boxes, casings, casing scrap and
 *  anything tagged as a pouch item. */
public final class PouchRules {

    private PouchRules() {
    }

    public static boolean accepts(ItemStack stack) {
        // Empty stacks are rejected first. The handler, the slot and ground pickup all use this
        // rule, so a change applies to all three.
        if (stack.isEmpty()) {
            return false;
        }
        return stack.getItem() instanceof IAmmo
                || stack.getItem() instanceof IAmmoBox
                || stack.getItem() instanceof CasingItem
                || stack.is(ModItems.CASING_SCRAP.get())
                || stack.is(ModTags.POUCH_ITEMS);
    }
}
