/*
 * Sends Henry's lines to the action bar of every player within 64 blocks of the given entity,
 * either as a translatable key or as bold literal text, each in the given colour. Both public
 * methods build the component and share one distance loop.
 */
package com.selrino.boss.henry;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Henry speaking on the action bar, to players within range. */
final class HenryChat {
    /**
     * Compared squared, 4096, against each player's distance to the speaking entity.
     */
    static final double RANGE = 64.0;

    private HenryChat() {}

    static void tellNearby(ServerLevel level, Entity boss, String key, ChatFormatting color) {
        send(level, boss, Component.translatable(key).withStyle(color));
    }

    /** A literal, bold line for nearby players. */
    static void tellNearbyLiteral(ServerLevel level, Entity boss, String text, ChatFormatting color) {
        send(level, boss, Component.literal(text).withStyle(color, ChatFormatting.BOLD));
    }

    private static void send(ServerLevel level, Entity boss, Component text) {
        // The true flag puts the message on the action bar rather than in chat.
        for (ServerPlayer p : level.players())
            if (p.distanceToSqr(boss) <= RANGE * RANGE) p.displayClientMessage(text, true);
    }
}
