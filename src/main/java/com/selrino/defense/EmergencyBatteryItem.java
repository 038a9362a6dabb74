/*
 * Recharges a drone when a player uses this item on it. The server checks that the player owns the
 * drone or is allied with it, refuses if the battery is already full, and adds one emergency
 * charge through DroneBattery. It then reports the amount taken and the resulting level, both as
 * percentages of capacity. The charge size is derived from the current capacity, so the tooltip
 * and the effect always agree.
 */
package com.selrino.defense;

import com.selrino.companion.PlayerDrone;
import com.selrino.companion.UnitLogic;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Quarter-charge battery used on an owned or allied drone to recharge it
 * away from its station.
 */
public class EmergencyBatteryItem extends Item {
    public EmergencyBatteryItem(Properties properties) {
        super(properties);
    }

    /** 25 % of the drone battery capacity, recomputed on every read. */
    public static int charge() {
        // The value is rounded to the nearest int, so a capacity of 1000 with a fraction of 0.25
        // gives 250.
        return (int) Math.round(DroneBattery.capacity() * DroneBattery.EMERGENCY_FRACTION);
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        if (!(target instanceof PlayerDrone drone)) return InteractionResult.PASS;
        // The client reports success without acting, and only the server changes the battery or
        // the stack.
        if (player.level().isClientSide()) return InteractionResult.SUCCESS;
        // PASS leaves a stranger's drone to other interactions, and the item is not spent.
        if (!drone.isOwnedBy(player) && !UnitLogic.allied(drone, player)) return InteractionResult.PASS;
        if (drone.battery() >= DroneBattery.capacity()) {
            player.displayClientMessage(Component.translatable("message.selrino.battery.full"), true);
            return InteractionResult.SUCCESS;
        }
        // The returned amount, not charge(), feeds the first percentage in the message.
        int took = DroneBattery.charge(drone, charge());
        // Creative players keep the item.
        if (!player.getAbilities().instabuild) stack.shrink(1);
        drone.playSound(SoundEvents.BEACON_ACTIVATE, 0.5F, 1.8F);
        // The percentages use float math, so taking 250 of a capacity of 1000 shows 25.
        player.displayClientMessage(Component.translatable("message.selrino.battery.charged",
                Math.round(100F * took / DroneBattery.capacity()),
                Math.round(100F * drone.battery() / DroneBattery.capacity())), true);
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.selrino.emergency_battery",
                charge(), Math.round(100 * DroneBattery.EMERGENCY_FRACTION)).withStyle(ChatFormatting.GRAY));
    }
}
