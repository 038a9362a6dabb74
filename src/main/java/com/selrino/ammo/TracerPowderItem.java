package com.selrino.ammo;

import com.tacz.guns.api.item.IAmmo;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Tracer powder: right-click it onto standard ammo, or the ammo onto it, to
 * coat {@value TracerCoating#ROUNDS_PER_POWDER} rounds per powder as tracers.
 */
public class TracerPowderItem extends Item {
    public TracerPowderItem(Item.Properties properties) {
        super(properties);
    }

    static boolean coatable(ItemStack ammo) {
        // The ammo id must map to a legacy AmmoClass. An unknown class is never coatable, nor are
        // variants other than STANDARD.
        return ammo.getItem() instanceof IAmmo a
                && AmmoClass.legacy(a.getAmmoId(ammo))
                .map(c -> TracerCoating.coatable(c, AmmoVariants.of(ammo)))
                .orElse(false);
    }

    /**
     * Coats as much of {@code ammo} as {@code powder} covers and returns the
     * tracer stack. The uncoated rest goes to the player's inventory or is
     * dropped, and the used powder is consumed.
     */
    private static ItemStack coat(ItemStack ammo, ItemStack powder, Player player) {
        TracerCoating.Coat coat = TracerCoating.plan(ammo.getCount(), powder.getCount());
        // Zero rounds returns EMPTY before anything changes. Callers treat EMPTY as an unhandled
        // click, so no powder is used.
        if (coat.rounds() <= 0) {
            return ItemStack.EMPTY;
        }
        // The ammo stack itself becomes the tracers before the rest is handed out, so the rest
        // cannot merge back into the slot the caller then fills with the returned tracers.
        ItemStack rest = ammo.copyWithCount(ammo.getCount() - coat.rounds());
        ItemStack tracers = AmmoVariants.with(ammo, AmmoVariant.TRACER);
        tracers.setCount(coat.rounds());
        // Uncoated rounds go to the inventory first. Whatever add() rejects is dropped at the
        // player.
        if (!rest.isEmpty() && !player.getInventory().add(rest)) {
            player.drop(rest, false);
        }
        // Powder is shrunk only after a non-empty result is certain.
        powder.shrink(coat.powder());
        player.playSound(SoundEvents.GLOW_INK_SAC_USE, 0.8F, 1.3F);
        return tracers;
    }

    @Override
    public boolean overrideStackedOnOther(ItemStack powder, Slot slot, ClickAction action, Player player) {
        // Only a right-click (SECONDARY) on a slot the player may modify coats anything. Other
        // clicks fall through to vanilla handling.
        if (action != ClickAction.SECONDARY || !slot.allowModification(player) || !coatable(slot.getItem())) {
            return false;
        }
        ItemStack tracers = coat(slot.getItem(), powder, player);
        if (tracers.isEmpty()) {
            return false;
        }
        // The slot's whole ammo stack becomes the tracers. The rest was already given to the
        // player.
        slot.set(tracers);
        return true;
    }

    @Override
    public boolean overrideOtherStackedOnMe(ItemStack powder, ItemStack ammo, Slot slot,
                                            ClickAction action, Player player, SlotAccess carried) {
        // Here the ammo is on the cursor and the powder is in the slot, so the tracers go back to
        // the cursor.
        if (action != ClickAction.SECONDARY || !slot.allowModification(player) || !coatable(ammo)) {
            return false;
        }
        ItemStack tracers = coat(ammo, powder, player);
        if (tracers.isEmpty()) {
            return false;
        }
        carried.set(tracers);
        // Emptied powder leaves the slot EMPTY rather than a zero-count stack.
        slot.set(powder.isEmpty() ? ItemStack.EMPTY : powder);
        return true;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.selrino.tracer_powder",
                TracerCoating.ROUNDS_PER_POWDER).withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.translatable("tooltip.selrino.tracer_powder.hint")
                .withStyle(ChatFormatting.GRAY));
    }
}
