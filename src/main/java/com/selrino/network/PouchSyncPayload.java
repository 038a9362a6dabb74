/*
 * A network payload that carries a full list of item stacks and two boolean flags under its own
 * payload type. The composite codec writes and reads the fields in declaration order: the stacks,
 * then unlocked, then autoPickup. Both sides must keep that order.
 */
package com.selrino.network;

import com.selrino.SelriNo;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

/** The complete ammo-pouch snapshot plus the unlock and auto-pickup flags. */
public record PouchSyncPayload(List<ItemStack> stacks, boolean unlocked, boolean autoPickup)
        implements CustomPacketPayload {

    public static final Type<PouchSyncPayload> TYPE = new Type<>(SelriNo.id("pouch_sync"));

    /**
     * The optional list codec encodes empty stacks instead of rejecting them, so each slot keeps
     * its position in the snapshot. The registry-aware buffer is needed for item components.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PouchSyncPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ItemStack.OPTIONAL_LIST_STREAM_CODEC, PouchSyncPayload::stacks,
                    ByteBufCodecs.BOOL, PouchSyncPayload::unlocked,
                    ByteBufCodecs.BOOL, PouchSyncPayload::autoPickup,
                    PouchSyncPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
