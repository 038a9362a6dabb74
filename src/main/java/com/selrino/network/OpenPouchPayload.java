/*
 * Defines an empty client-to-server request that ModNetwork answers by calling
 * PouchEvents.openPouch for the sending player.
 */
package com.selrino.network;

import com.selrino.SelriNo;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client request to open the ammo pouch. */
public record OpenPouchPayload() implements CustomPacketPayload {

    public static final OpenPouchPayload INSTANCE = new OpenPouchPayload();
    public static final CustomPacketPayload.Type<OpenPouchPayload> TYPE =
            new CustomPacketPayload.Type<>(SelriNo.id("open_pouch"));
    /**
     * Encodes to zero bytes, and every decoded request is the same INSTANCE, so the payload
     * carries nothing beyond its type.
     */
    public static final StreamCodec<ByteBuf, OpenPouchPayload> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
