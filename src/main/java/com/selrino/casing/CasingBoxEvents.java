package com.selrino.casing;

import net.minecraft.stats.Stats;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;

/**
 * Auto-pickup for the {@linkplain CasingBoxItem casing box}. When a casing item entity reaches a player,
 * this handler moves as much of the stack as the player's boxes admit into them; any excess stays in the
 * item entity and is left to vanilla's normal pickup.
 */
@EventBusSubscriber(modid = "selrino")
public final class CasingBoxEvents {

    /**
     * HIGH priority lets the boxes claim the casings before normal-priority listeners see the
     * event.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPickup(ItemEntityPickupEvent.Pre event) {
        Player player = event.getPlayer();
        ItemEntity item = event.getItemEntity();
        // The server alone moves items. An entity still under pickup delay is left untouched, as
        // vanilla pickup would leave it.
        if (player.level().isClientSide() || item.hasPickUpDelay()) return;
        // An item entity targeted at another player is not ours to take.
        if (item.getTarget() != null && !item.getTarget().equals(player.getUUID())) return;
        ItemStack stack = item.getItem();
        if (CasingBoxItem.kindOf(stack) == null) return; // not a casing — don't touch the event at all
        // insert() shrinks its argument in place, so the work runs on a copy. The entity's stack
        // changes only once the total moved is known.
        ItemStack rest = stack.copy();
        Inventory inventory = player.getInventory();
        // Boxes are filled in slot order, and the loop stops as soon as nothing is left.
        for (int i = 0; i < inventory.getContainerSize() && !rest.isEmpty(); i++) {
            ItemStack held = inventory.getItem(i);
            if (held.getItem() instanceof CasingBoxItem) {
                CasingBoxItem.insert(held, rest);
            }
        }
        // The amount moved is the difference between the entity's stack and the shrunken copy.
        int taken = stack.getCount() - rest.getCount();
        if (taken <= 0) return; // no box / box full → vanilla pickup proceeds as usual
        // Same feedback and accounting as vanilla pickup, then take the moved count out of the entity.
        player.take(item, taken);
        player.awardStat(Stats.ITEM_PICKED_UP.get(stack.getItem()), taken);
        // Only when the whole stack went into boxes is the entity removed and vanilla pickup
        // cancelled. A remainder stays on the entity for normal pickup.
        stack.shrink(taken);
        if (stack.isEmpty()) {
            item.discard();
            event.setCanPickup(TriState.FALSE);
        }
    }

    private CasingBoxEvents() {}
}
