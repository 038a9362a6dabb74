/*
 * Opens the manual through a hook that the client installs. This way the item never refers to the
 * screen itself and still works on a dedicated server, where the hook stays null.
 */
package com.selrino.tutorial;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The field manual. Its screen is client-only, so the client setup installs {@link #clientOpener}
 * and using the item on the client runs it; the server side does nothing.
 */
public class FieldManualItem extends Item {

    /** Opens the manual screen; set by the client setup, null on a dedicated server. */
    public static Runnable clientOpener;

    public FieldManualItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Both checks are needed: the server never opens a screen, and a client without the hook
        // skips the call rather than failing. The stack is returned unshrunk in every case.
        if (level.isClientSide() && clientOpener != null) {
            clientOpener.run();
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }
}
