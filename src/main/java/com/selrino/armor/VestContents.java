package com.selrino.armor;

import com.tacz.guns.api.item.IAmmo;
import com.selrino.ammo.CasingItem;
import com.selrino.magazine.AmmoBeltItem;
import com.selrino.magazine.MagazineItem;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

/**
 * Pocket storage of a carrier piece, kept in the stack's container component: three magazine
 * pockets, two ammo pockets and one utility slot.
 */
public final class VestContents {
    /**
     * Matches BONES and the kind layout: slots 0-2 magazines, 3-4 ammo, 5 utility.
     */
    public static final int KEVLAR_SLOTS = 6;
    public static final int AMMO_PER_POCKET = 8;

    /** Bone names per pocket, in slot order. */
    public static final List<String> BONES = List.of(
            "mag_0", "mag_1", "mag_2", "ammo_0", "ammo_1", "util_0");

    public enum Kind { MAGAZINE, AMMO, UTILITY }

    public static Kind kind(int slot) {
        // Any index from 5 up counts as utility, and negatives as magazine; callers bound slots
        // themselves.
        return slot < 3 ? Kind.MAGAZINE : slot < 5 ? Kind.AMMO : Kind.UTILITY;
    }

    public static int slots(ItemStack carrier) {
        // Non-tactical items and pieces with no pockets give 0.
        return carrier.getItem() instanceof TacticalArmorItem armor ? armor.piece().pockets() : 0;
    }

    public static boolean isCarrier(ItemStack stack) {
        return slots(stack) > 0;
    }

    static boolean magazine(ItemStack stack) {
        // Ammo belts never count as magazines; they go with ammo.
        return stack.getItem() instanceof MagazineItem && !(stack.getItem() instanceof AmmoBeltItem);
    }

    static boolean ammo(ItemStack stack) {
        return stack.getItem() instanceof IAmmo || stack.getItem() instanceof AmmoBeltItem;
    }

    /** What a pocket takes: mags into mag pockets, rounds and belts into ammo pockets, either into
     *  the utility slot, and armor pieces or casings into none. */
    public static boolean accepts(int slot, ItemStack stack) {
        if (stack.isEmpty() || stack.getItem() instanceof TacticalArmorItem
                || stack.getItem() instanceof CasingItem) {
            return false;
        }
        // Items that hold a container of their own stay out.
        if (stack.has(DataComponents.CONTAINER)) {
            return false;
        }
        return switch (kind(slot)) {
            case MAGAZINE -> magazine(stack);
            case AMMO -> ammo(stack);
            case UTILITY -> magazine(stack) || ammo(stack);
        };
    }

    public static int limit(int slot, ItemStack stack) {
        if (magazine(stack) || stack.getItem() instanceof AmmoBeltItem) {
            // Magazines and belts never stack in a pocket.
            return 1;
        }
        // Magazine pockets hold one item. Other pockets hold up to 8, or fewer when the item's max
        // stack size is smaller, and always at least 1. A max stack of 64 gives 8; a max stack of
        // 4 gives 4.
        return kind(slot) == Kind.MAGAZINE ? 1 : Math.min(AMMO_PER_POCKET, Math.max(1, stack.getMaxStackSize()));
    }

    public static NonNullList<ItemStack> read(ItemStack carrier) {
        // Sized to the pocket count, so a non-carrier gives an empty list.
        NonNullList<ItemStack> list = NonNullList.withSize(slots(carrier), ItemStack.EMPTY);
        carrier.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).copyInto(list);
        return list;
    }

    public static void write(ItemStack carrier, List<ItemStack> items) {
        // An emptied carrier drops the component entirely instead of storing a list of empties.
        if (items.stream().allMatch(ItemStack::isEmpty)) {
            carrier.remove(DataComponents.CONTAINER);
        } else {
            carrier.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(items));
        }
    }

    public static int used(ItemStack carrier) {
        return (int) read(carrier).stream().filter(s -> !s.isEmpty()).count();
    }

    private VestContents() {
    }
}
