/*
 * Builds throwaway server players for game tests and removes them again. Every public factory
 * funnels into one private create(helper, sink, channels), which makes a player with a fresh
 * random profile and wires a Connection to an EmbeddedChannel. It then installs a packet listener
 * whose send overloads put packets into the optional sink list instead of the channel, and that
 * can claim every channel is present. The new player is switched to survival, placed at a fixed
 * spot inside the test structure and added to the level; remove is the matching teardown.
 */
package com.selrino.gametest;

import com.mojang.authlib.GameProfile;

import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Server players for game tests. Their connection sends nothing; outbound
 * packets are dropped or collected into a sink.
 */
public final class TestPlayers {

    /** A survival player in the level. */
    public static ServerPlayer survival(GameTestHelper helper) {
        // A null sink makes both send overloads drop every outbound packet.
        return create(helper, null);
    }

    /** A survival player whose outbound packets are collected instead of sent. */
    public static ServerPlayer recording(GameTestHelper helper, List<Packet<?>> sink) {
        return create(helper, sink, false);
    }

    /**
     * A survival player whose outbound packets are collected and whose
     * connection reports every channel as present.
     */
    public static ServerPlayer withChannels(GameTestHelper helper, List<Packet<?>> sink) {
        return create(helper, sink, true);
    }

    private static ServerPlayer create(GameTestHelper helper, @Nullable List<Packet<?>> sink) {
        return create(helper, sink, false);
    }

    /**
     * Each call gets a new UUID from UUID.randomUUID, so several players made in one test have
     * distinct profiles.
     */
    private static ServerPlayer create(GameTestHelper helper, @Nullable List<Packet<?>> sink, boolean channels) {
        ServerLevel level = helper.getLevel();
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), "tm-test"), false);
        ServerPlayer player = new ServerPlayer(level.getServer(), level, cookie.gameProfile(),
                cookie.clientInformation());

        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(new ChannelHandler[]{connection});   // gives the connection a channel
        player.connection = new ServerGamePacketListenerImpl(level.getServer(), connection, player, cookie) {
            @Override
            public boolean hasChannel(ResourceLocation channel) {
                // With channels true every hasChannel query answers true, so code that checks for
                // a client channel before sending goes ahead as if the client had it; otherwise
                // the normal listener answers.
                return channels || super.hasChannel(channel);
            }

            // Both send overloads are replaced, so nothing is written to the embedded channel;
            // packets either land in the sink in send order or vanish.
            @Override public void send(Packet<?> packet) { if (sink != null) sink.add(packet); }
            public void send(Packet<?> packet, @Nullable PacketSendListener listener) {
                if (sink != null) sink.add(packet);
            }
        };

        player.setGameMode(GameType.SURVIVAL);
        // The offset is relative to the test structure, the centre of column (4, 4) at height 2,
        // and absoluteVec turns it into world coordinates.
        Vec3 pos = helper.absoluteVec(new Vec3(4.5, 2, 4.5));
        player.moveTo(pos.x, pos.y, pos.z, 0f, 0f);

        // Adding the player to the level makes it visible to level and entity queries, which is
        // why remove must be called at the end of a test.
        level.addNewPlayer(player);
        return player;
    }

    public static void remove(GameTestHelper helper, ServerPlayer player) {
        // DISCARDED takes the player out of the level at once rather than at the end of the tick.
        helper.getLevel().removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
    }

    private TestPlayers() {}
}
