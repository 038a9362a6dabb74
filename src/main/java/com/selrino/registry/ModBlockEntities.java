/*
 * Registers one block-entity type per machine, each valid only on its matching block from
 * ModBlocks, and answers the capability registration event on the mod bus. ModBlocks and this
 * class refer to each other only inside suppliers, so each side is looked up only when the
 * registry builds it. The capability handler walks a fixed list of the five types. Through one
 * generic helper it exposes each machine's side-dependent item handler and its energy storage.
 */
package com.selrino.registry;

import com.selrino.machine.AmmoPressBlockEntity;
import com.selrino.machine.CaseTumblerBlockEntity;
import com.selrino.machine.ChipFabBlockEntity;
import com.selrino.machine.MachineBlockEntity;
import com.selrino.machine.MagazineLoaderBlockEntity;
import com.selrino.machine.MaterialWorksBlockEntity;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Block-entity types for the machines. Item and energy capabilities are
 * registered here for every machine type.
 */
@EventBusSubscriber(modid = "selrino", bus = EventBusSubscriber.Bus.MOD)
public final class ModBlockEntities {
    public static final DeferredRegister<BlockEntityType<?>> TYPES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "selrino");

    /**
     * Passing null to build attaches no data-fixer type, the usual choice for mod block entities.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AmmoPressBlockEntity>> AMMO_PRESS =
            TYPES.register("ammo_press",
                    () -> BlockEntityType.Builder.of(AmmoPressBlockEntity::new, ModBlocks.AMMO_PRESS.get())
                            .build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MaterialWorksBlockEntity>> MATERIAL_WORKS =
            TYPES.register("material_works",
                    () -> BlockEntityType.Builder.of(MaterialWorksBlockEntity::new, ModBlocks.MATERIAL_WORKS.get())
                            .build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ChipFabBlockEntity>> CHIP_FAB =
            TYPES.register("chip_fab",
                    () -> BlockEntityType.Builder.of(ChipFabBlockEntity::new, ModBlocks.CHIP_FAB.get())
                            .build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CaseTumblerBlockEntity>> CASE_TUMBLER =
            TYPES.register("case_tumbler",
                    () -> BlockEntityType.Builder.of(CaseTumblerBlockEntity::new, ModBlocks.CASE_TUMBLER.get())
                            .build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MagazineLoaderBlockEntity>> MAGAZINE_LOADER =
            TYPES.register("magazine_loader",
                    () -> BlockEntityType.Builder.of(MagazineLoaderBlockEntity::new, ModBlocks.MAGAZINE_LOADER.get())
                            .build(null));

    /**
     * Must be called with the mod bus, or the types above never bind.
     */
    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
    }

    /**
     * Picked up through the class-level subscriber annotation on the mod bus, so no manual
     * listener registration is needed.
     */
    @SubscribeEvent
    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        // A type left out of this list gets no item or energy capability, so a new machine must be
        // added here as well.
        for (DeferredHolder<BlockEntityType<?>, ? extends BlockEntityType<? extends MachineBlockEntity>> type
                : List.of(AMMO_PRESS, MATERIAL_WORKS, CHIP_FAB, CASE_TUMBLER, MAGAZINE_LOADER)) {
            // Resolving the holder here depends on this event firing after the block-entity types
            // are registered.
            register(event, type.get());
        }
    }

    /**
     * Generic so each lambda sees be as the concrete MachineBlockEntity subtype and can call its
     * accessors.
     */
    private static <T extends MachineBlockEntity> void register(RegisterCapabilitiesEvent event, BlockEntityType<T> type) {
        // The side is passed through unchanged, so itemHandlerFor decides what each face exposes.
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, type, (be, side) -> be.itemHandlerFor(side));
        // Energy ignores the side and returns the same storage from every face.
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, type, (be, side) -> be.energy());
    }

    private ModBlockEntities() {}
}
