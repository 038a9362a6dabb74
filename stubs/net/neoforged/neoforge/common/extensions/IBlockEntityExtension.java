// Stand-in for NeoForge's IBlockEntityExtension: the block-entity hooks NeoForge adds (load, unload, client sync).
package net.neoforged.neoforge.common.extensions;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface IBlockEntityExtension {
    /** Called when the block entity's data packet arrives on the client; loads its tag. */
    default void onDataPacket(Connection net, ClientboundBlockEntityDataPacket pkt, HolderLookup.Provider lookupProvider) {
        CompoundTag tag = pkt.getTag();
        if (!tag.isEmpty()) {
            ((BlockEntity) this).loadWithComponents(tag, lookupProvider);
        }
    }

    /** Called on the client with the chunk's update tag. */
    default void handleUpdateTag(CompoundTag tag, HolderLookup.Provider lookupProvider) {
        ((BlockEntity) this).loadWithComponents(tag, lookupProvider);
    }

    default void onChunkUnloaded() {
    }

    /** Called when the block entity is added to a loaded level. */
    default void onLoad() {
    }
}
