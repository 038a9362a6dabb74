/*
 * Using the item unlocks the player's pouch and consumes one item. A player whose pouch is already
 * unlocked gets a pass and keeps the item.
 */
package com.selrino.pouch;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Strapping the pouch on unlocks the player's pouch inventory for good; the item itself is used up,
 * since the pouch then lives in the player's attachment.
 */
public class AmmoPouchItem extends Item {

    public AmmoPouchItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (PouchAccess.unlocked(player)) {
            return InteractionResultHolder.pass(stack);
        }
        // Only the server records the unlock. The stack shrinks on both sides so the client's held
        // item already matches before the server's update arrives.
        if (!level.isClientSide()) {
            PouchAccess.unlock(player);
        }
        stack.shrink(1);
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }
}
