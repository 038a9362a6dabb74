/*
 * Carries a block position from client to server to ask about a machine, and the nested Data
 * record carries that machine's state back. The request codec writes only the position. Data's
 * codec writes the position, five VarInts and a boolean, and its decoder must read them in that
 * same order. A received Data goes to the replaceable clientHandler, which does nothing until
 * client code assigns one.
 */
package com.selrino.network;

import com.selrino.SelriNo;

import io.netty.buffer.ByteBuf;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client request for a machine's status. */
public record MachineProbePayload(BlockPos pos) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<MachineProbePayload> TYPE = new CustomPacketPayload.Type<>(SelriNo.id("machine_probe"));
    /**
     * map converts between the record and its single BlockPos, so on the wire the request is just
     * the position.
     */
    public static final StreamCodec<ByteBuf, MachineProbePayload> STREAM_CODEC = BlockPos.STREAM_CODEC.map(MachineProbePayload::new, MachineProbePayload::pos);

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    /** Server reply with the machine's state, handled on the client through clientHandler. */
    public record Data(BlockPos pos, int status, int energy, int capacity, int progress,
            int maxProgress, boolean burning) implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<Data> TYPE = new CustomPacketPayload.Type<>(SelriNo.id("machine_probe_data"));
        /**
         * volatile, so a handler assigned from another thread is seen when a reply is handled.
         */
        public static volatile Consumer<Data> clientHandler = d -> {};
        public static final StreamCodec<ByteBuf, Data> STREAM_CODEC = StreamCodec.of((buf, d) -> {
            BlockPos.STREAM_CODEC.encode(buf, d.pos());
            // VarInt keeps small non-negative numbers short; a negative value still encodes but
            // takes five bytes.
            ByteBufCodecs.VAR_INT.encode(buf, d.status());
            ByteBufCodecs.VAR_INT.encode(buf, d.energy());
            ByteBufCodecs.VAR_INT.encode(buf, d.capacity());
            ByteBufCodecs.VAR_INT.encode(buf, d.progress());
            ByteBufCodecs.VAR_INT.encode(buf, d.maxProgress());
            ByteBufCodecs.BOOL.encode(buf, d.burning());
        }, buf -> new Data(BlockPos.STREAM_CODEC.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                ByteBufCodecs.BOOL.decode(buf)));

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
