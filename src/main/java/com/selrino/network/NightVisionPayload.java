/*
 * Defines an empty client-to-server request that ModNetwork answers by activating armor night
 * vision for the sending player.
 */
package com.selrino.network;

import com.selrino.SelriNo;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client request to activate armor night vision. */
public record NightVisionPayload() implements CustomPacketPayload {

    public static final NightVisionPayload INSTANCE = new NightVisionPayload();
    public static final CustomPacketPayload.Type<NightVisionPayload> TYPE =
            new CustomPacketPayload.Type<>(SelriNo.id("night_vision"));
    /**
     * StreamCodec.unit writes no bytes and decodes to the shared INSTANCE, which is declared first
     * because its value is captured here.
     */
    public static final StreamCodec<ByteBuf, NightVisionPayload> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
