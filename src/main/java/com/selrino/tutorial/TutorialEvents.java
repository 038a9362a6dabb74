package com.selrino.tutorial;

import com.selrino.config.TmConfig;
import com.selrino.registry.ModItems;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Hands out the Field Manual exactly once per player. Guarded by a persistent
 * data tag so the manual is never duplicated (kept across respawn by the
 * {@link net.neoforged.neoforge.event.entity.player.PlayerEvent.Clone} handler).
 */
@EventBusSubscriber(modid = "selrino")
public final class TutorialEvents {

    /** Set true the first time the manual is granted; survives death/respawn and relog. */
    public static final String TAG_GIVEN = "selrino:field_manual_given";

    private TutorialEvents() {
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            giveManualOnce(player);
        }
    }

    /** Grants the manual if enabled and not granted before; returns whether it was given. */
    public static boolean giveManualOnce(Player player) {
        // Config gate: until the server config is loaded, the manual is given by default.
        if (TmConfig.SERVER_SPEC.isLoaded() && !TmConfig.GIVE_MANUAL.get()) {
            return false;
        }
        CompoundTag data = player.getPersistentData();
        // A missing key reads as false, so players without the tag get the manual.
        if (data.getBoolean(TAG_GIVEN)) {
            return false;
        }
        // The flag is set before the item is made, so the grant counts as done even when the
        // manual ends up dropped instead of stored.
        data.putBoolean(TAG_GIVEN, true);

        ItemStack manual = new ItemStack(ModItems.FIELD_MANUAL.get());
        // add returns false when the inventory cannot take the stack; dropping it at the player
        // keeps the manual from being lost.
        if (!player.getInventory().add(manual)) {
            player.drop(manual, false);
        }
        return true;
    }

    /**
     * Carry the grant flag across death/respawn so the manual isn't re-given.
     */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // Only a true flag needs copying, since an absent key already reads as false.
        if (event.getOriginal().getPersistentData().getBoolean(TAG_GIVEN)) {
            event.getEntity().getPersistentData().putBoolean(TAG_GIVEN, true);
        }
    }
}
