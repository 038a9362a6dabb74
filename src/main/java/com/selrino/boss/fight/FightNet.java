/*
 * Registers three server-to-client payloads for the fight: a boss-bar link, a camera shake, and a
 * flashbang dazzle, each with a fixed wire layout. Each handler queues work on the client main
 * thread, which hands the payload to a static sink that client code can replace. The server side
 * sends through send(), which skips players whose connection lacks the payload's channel.
 * Flashbang uses this path to send FlashPacket with a strength and a duration.
 */
package com.selrino.boss.fight;

import com.selrino.SelriNo;

import io.netty.buffer.ByteBuf;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The fight's server→client payloads: boss-bar links, camera shake, and flashbang
 * dazzle. Each is handed on the client's main thread to its sink.
 */
@EventBusSubscriber(modid = "selrino", bus = EventBusSubscriber.Bus.MOD)
public final class FightNet {
    /** Client-side handlers; no-ops until set. */
    public static Consumer<BarLink> barSink = p -> {};
    public static Consumer<ShakePacket> shakeSink = p -> {};

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Registers under version "1" as optional, so clients without these payloads can still
        // connect; send() checks the channel for that reason.
        PayloadRegistrar registrar = event.registrar("1").optional();
        registrar.playToClient(BarLink.TYPE, BarLink.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> barSink.accept(p)));
        registrar.playToClient(ShakePacket.TYPE, ShakePacket.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> shakeSink.accept(p)));
        registrar.playToClient(FlashPacket.TYPE, FlashPacket.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> flashSink.accept(p)));
    }

    /** Client-side handler for flashbang dazzle. */
    public static Consumer<FlashPacket> flashSink = p -> {};

    /** A flashbang's dazzle: a [0,1] strength and its duration in ticks. */
    public record FlashPacket(float strength, int ticks) implements CustomPacketPayload {
        public static final Type<FlashPacket> TYPE = new Type<>(SelriNo.id("boss_flash"));
        /**
         * Writes the float strength and then the ticks as a var-int; the reading side decodes
         * fields in this same order.
         */
        public static final StreamCodec<ByteBuf, FlashPacket> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.FLOAT, FlashPacket::strength,
                ByteBufCodecs.VAR_INT, FlashPacket::ticks,
                FlashPacket::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Bind one client's boss bar to a fighter entity + its style. */
    public record BarLink(UUID bar, int entity, int style) implements CustomPacketPayload {
        public static final Type<BarLink> TYPE = new Type<>(SelriNo.id("boss_bar_link"));
        /**
         * Written as the bar's UUID, then the entity id and the style number, each as a var-int.
         */
        public static final StreamCodec<ByteBuf, BarLink> STREAM_CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, BarLink::bar,
                ByteBufCodecs.VAR_INT, BarLink::entity,
                ByteBufCodecs.VAR_INT, BarLink::style,
                BarLink::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A camera shake: its strength and how long it lasts, in ticks. */
    public record ShakePacket(float strength, int ticks) implements CustomPacketPayload {
        public static final Type<ShakePacket> TYPE = new Type<>(SelriNo.id("boss_shake"));
        public static final StreamCodec<ByteBuf, ShakePacket> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.FLOAT, ShakePacket::strength,
                ByteBufCodecs.VAR_INT, ShakePacket::ticks,
                ShakePacket::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    private FightNet() {
    }

    /** Sends only if the client has this payload's channel. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        // A null connection, as for a player whose connection is not set up, is skipped rather
        // than sent to.
        if (player.connection != null && player.connection.hasChannel(payload.type())) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }
}
