/*
 * Deploys a mob unit from an unstackable kit used on a block face, and summarizes the kit's stored
 * loadout and battery in its tooltip and bar. For kits other than the sentry turret kit, useOn
 * works only on the server with a player: it picks a spot beside the clicked face, asks
 * UnitLogic.deploy to spawn the unit from the held stack, and uses up the kit unless the player
 * can build instantly. The tooltip reads the CONTAINER component as nine stacks, gun first. Combat
 * drone kits also show charge, and the tooltip colour, bar width and bar colour all come from one
 * fraction of battery over capacity.
 */
package com.selrino.companion;

import com.tacz.guns.api.item.IAmmo;
import com.selrino.defense.DroneBattery;
import com.selrino.defense.DroneStationBlockEntity;
import com.selrino.defense.TurretLegacy;
import com.selrino.registry.Companions;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.Vec3;

/**
 * Kit item that deploys a unit. Right-click a block face to place the unit
 * next to it and consume the kit.
 */
public class UnitKitItem extends Item {

    private final Supplier<? extends EntityType<? extends Mob>> type;
    private final boolean flying;

    public UnitKitItem(Supplier<? extends EntityType<? extends Mob>> type, boolean flying,
                       Item.Properties properties) {
        // Forcing a stack size of one means the shrink in useOn always uses up the whole kit.
        super(properties.stacksTo(1));
        this.type = type;
        this.flying = flying;
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        // The sentry turret kit is placed through TurretLegacy.
        if (this == Companions.SENTRY_TURRET_KIT.get()) {
            return TurretLegacy.placeFromKit(ctx);
        }
        if (!(ctx.getLevel() instanceof ServerLevel level) || ctx.getPlayer() == null) {
            // Client calls, and calls with no player, report success without spawning anything.
            return InteractionResult.SUCCESS;
        }
        BlockPos at = ctx.getClickedPos().relative(ctx.getClickedFace());
        // Flying units start 0.6 blocks up; clicking the top of a block at y 64 places a flyer at
        // y 65.6 and a ground unit at y 65.0.
        Vec3 pos = Vec3.atBottomCenterOf(at).add(0, flying ? 0.6 : 0, 0);
        // Spawn the unit from the kit; null means it could not be deployed.
        Mob unit = UnitLogic.deploy(type.get(), level, pos,
                ctx.getPlayer().getYRot(), ctx.getPlayer(), ctx.getItemInHand());
        // The kit is kept when deployment fails.
        if (unit == null) return InteractionResult.FAIL;
        if (!ctx.getPlayer().getAbilities().instabuild) {
            ctx.getItemInHand().shrink(1);
        }
        ctx.getPlayer().displayClientMessage(
                Component.translatable("message.selrino.unit.deployed", unit.getDisplayName()), true);
        return InteractionResult.CONSUME;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // Read the packed loadout from CONTAINER (slot 0 = gun, 1..8 = ammo).
        NonNullList<ItemStack> items = NonNullList.withSize(9, ItemStack.EMPTY);
        // Kits without the component show no gun and no rounds.
        stack.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).copyInto(items);

        if (!items.get(0).isEmpty()) {
            tooltip.add(Component.translatable("tooltip.selrino.unit.gun", items.get(0).getHoverName())
                    .withStyle(ChatFormatting.GRAY));
        } else if (this != Companions.FPV_DRONE_ITEM.get()) {
            // The FPV drone kit shows no line at all when it has no gun.
            tooltip.add(Component.translatable("tooltip.selrino.unit.no_gun").withStyle(ChatFormatting.DARK_GRAY));
        }

        int rounds = 0;
        // Only ammo stacks in slots 1 to 8 count toward the total.
        for (int i = 1; i < items.size(); i++) {
            if (items.get(i).getItem() instanceof IAmmo) rounds += items.get(i).getCount();
        }
        if (rounds > 0) {
            tooltip.add(Component.translatable("tooltip.selrino.unit.rounds", rounds).withStyle(ChatFormatting.GRAY));
        }

        if (this == Companions.COMBAT_DRONE.get()) {
            int battery = DroneStationBlockEntity.kitBattery(stack);
            // The floor of 1 avoids dividing by zero; 300 of 1200 gives 25 percent, which is not
            // above 0.25, so the line turns yellow.
            int capacity = Math.max(1, DroneBattery.capacity());
            // Charge percentage and time left.
            tooltip.add(Component.translatable("tooltip.selrino.unit.battery",
                    Math.round(100f * battery / capacity),
                    DroneBattery.timeLeft(battery))
                    .withStyle(batteryStyle((float) battery / capacity)));
        }
    }

    /** Battery bar, shown on combat drone kits below full charge. */
    @Override
    public boolean isBarVisible(ItemStack stack) {
        // The bar hides at full charge and never shows on other kits.
        return this == Companions.COMBAT_DRONE.get()
                && DroneStationBlockEntity.kitBattery(stack) < DroneBattery.capacity();
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        // The bar is 13 pixels wide; 600 of 1200 gives 6.5, rounded to 7.
        return Math.round(13f * DroneStationBlockEntity.kitBattery(stack)
                / Math.max(1, DroneBattery.capacity()));
    }

    @Override
    public int getBarColor(ItemStack stack) {
        float f = (float) DroneStationBlockEntity.kitBattery(stack)
                / Math.max(1, DroneBattery.capacity());
        // Same thresholds as batteryStyle: green above a quarter, yellow above 15 percent, red at
        // or below.
        return f > 0.25f ? 0x4CD964 : f > 0.15f ? 0xFFCC00 : 0xFF3B30;
    }

    private static ChatFormatting batteryStyle(float fraction) {
        return fraction > 0.25f ? ChatFormatting.GRAY
                : fraction > 0.15f ? ChatFormatting.YELLOW
                : ChatFormatting.RED;
    }
}
