/*
 * A custom packet payload that carries a single boolean, the pouch auto-pickup mode, under its own
 * registered payload type.
 */
package com.selrino.network;

import com.selrino.SelriNo;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Carries the player's pouch auto-pickup mode. */
public record PickupModePayload(boolean intoPouch) implements CustomPacketPayload {

    public static final Type<PickupModePayload> TYPE = new Type<>(SelriNo.id("pickup_mode"));

    /**
     * The wire form is one boolean; decoding passes it straight back to the constructor.
     */
    public static final StreamCodec<ByteBuf, PickupModePayload> STREAM_CODEC =
            ByteBufCodecs.BOOL.map(PickupModePayload::new, PickupModePayload::intoPouch);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
