// Stand-in for NeoForge's RegisterCapabilitiesEvent: records block, block-entity and entity capability providers.
package net.neoforged.neoforge.capabilities;

import java.util.Objects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Unlike NeoForge's event, which also has registerBlock and registerItem, this one registers only
 * block-entity and entity providers.
 */
public class RegisterCapabilitiesEvent extends Event implements IModBusEvent {
    public RegisterCapabilitiesEvent() {
    }

    /** Registers a provider for every block entity of the given type. */
    @SuppressWarnings("unchecked")
    public <T, C, BE extends BlockEntity> void registerBlockEntity(BlockCapability<T, C> capability, BlockEntityType<BE> blockEntityType, ICapabilityProvider<? super BE, C, T> provider) {
        Objects.requireNonNull(provider);
        ICapabilityProvider<BlockEntity, C, T> cast = (blockEntity, context) -> blockEntity.getType() == blockEntityType
                ? ((ICapabilityProvider<BlockEntity, C, T>) (ICapabilityProvider<?, C, T>) provider).getCapability(blockEntity, context)
                : null;
        capability.addBlockEntityProvider(blockEntityType, cast);
    }

    /** Registers a provider for every entity of the given type. */
    @SuppressWarnings("unchecked")
    public <T, C, E extends Entity> void registerEntity(EntityCapability<T, C> capability, EntityType<E> entityType, ICapabilityProvider<? super E, C, T> provider) {
        Objects.requireNonNull(provider);
        capability.addProvider(entityType, (ICapabilityProvider<Entity, C, T>) (ICapabilityProvider<?, C, T>) provider);
    }
}
