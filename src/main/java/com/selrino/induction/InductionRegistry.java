/*
 * Declares the "selrino" deferred registers for blocks, items, block-entity types and menus, and
 * fills them with the induction station block, its item, five coil-core items, the station
 * block-entity type and its menu type. Entries are built lazily in suppliers, so the block entity
 * and item can call STATION_BLOCK.get() once the block registry has run. register must be called
 * with the mod bus for any of these to exist. The annotated capabilities handler then exposes the
 * station's energy and item handlers to other blocks.
 */
package com.selrino.induction;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Induction's registrations, with capabilities registered on the mod bus.
 */
@EventBusSubscriber(modid = "selrino", bus = EventBusSubscriber.Bus.MOD)
public final class InductionRegistry {

    /**
     * All four registers share the "selrino" namespace, so every id below becomes selrino:<name>.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("selrino");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("selrino");
    public static final DeferredRegister<net.minecraft.world.level.block.entity.BlockEntityType<?>>
            BLOCK_ENTITIES = DeferredRegister.create(
            net.minecraft.core.registries.Registries.BLOCK_ENTITY_TYPE, "selrino");

    public static final DeferredRegister<net.minecraft.world.inventory.MenuType<?>> MENUS =
            DeferredRegister.create(net.minecraft.core.registries.Registries.MENU, "selrino");

    /**
     * Hardness 4 makes it a slow block to mine, and requiresCorrectToolForDrops means it drops
     * nothing when broken with the wrong tool. noOcclusion keeps neighbouring faces rendered next
     * to it.
     */
    public static final DeferredBlock<InductionStationBlock> STATION_BLOCK = BLOCKS.register(
            "induction_station",
            () -> new InductionStationBlock(BlockBehaviour.Properties
                    .of()
                    .mapColor(MapColor.COLOR_ORANGE)
                    // Breakable with the right tool, but very blast resistant.
                    .strength(4.0f, 1200.0f)
                    .requiresCorrectToolForDrops()
                    .sound(net.minecraft.world.level.block.SoundType.COPPER)
                    .noOcclusion()
                    // Light 7 while charging, 5 with a magnetar-tier core or better, else 1.
                    .lightLevel(state -> state.getValue(InductionStationBlock.CHARGING) ? 7 :
                            state.getValue(InductionStationBlock.CORE) >= CoreTier.MAGNETAR
                                    .ordinal() ? 5 : 1)));

    /**
     * The block is fetched inside the supplier, at registration time, not when the class loads.
     */
    public static final DeferredItem<BlockItem> STATION = ITEMS.register(
            "induction_station",
            () -> new BlockItem(STATION_BLOCK.get(), new Item.Properties().rarity(Rarity.UNCOMMON)));

    // Coil cores, one per tier.
    public static final DeferredItem<CoilCoreItem> FERRITE_CORE = ITEMS.register(
            "ferrite_core", () -> new CoilCoreItem(CoreTier.FERRITE, new Item.Properties()));

    /**
     * The transformer core is the IRON tier, whatever its id says.
     */
    public static final DeferredItem<CoilCoreItem> TRANSFORMER_CORE = ITEMS.register(
            "transformer_core", () -> new CoilCoreItem(CoreTier.IRON, new Item.Properties()));

    public static final DeferredItem<CoilCoreItem> SUPERCONDUCTING_COIL = ITEMS.register(
            "superconducting_coil",
            () -> new CoilCoreItem(CoreTier.SUPERCONDUCTOR, new Item.Properties().rarity(Rarity.UNCOMMON)));

    public static final DeferredItem<CoilCoreItem> MAGNETAR_CORE = ITEMS.register(
            "magnetar_core", () -> new CoilCoreItem(CoreTier.MAGNETAR,
                    new Item.Properties().rarity(Rarity.RARE).fireResistant()));

    public static final DeferredItem<CoilCoreItem> HENRY_CORE = ITEMS.register(
            "henry_core", () -> new CoilCoreItem(CoreTier.HENRY,
                    new Item.Properties().rarity(Rarity.EPIC).fireResistant()));

    /**
     * build(null) registers the type with no data-fixer type.
     */
    public static final DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>,
            net.minecraft.world.level.block.entity.BlockEntityType<InductionStationBlockEntity>>
            STATION_BLOCK_ENTITY = BLOCK_ENTITIES.register("induction_station", () ->
                    net.minecraft.world.level.block.entity.BlockEntityType.Builder
                            .of(InductionStationBlockEntity::new, STATION_BLOCK.get())
                            .build(null));

    /**
     * IMenuTypeExtension.create uses a factory that also receives the buffer the server writes
     * when it opens the menu.
     */
    public static final DeferredHolder<net.minecraft.world.inventory.MenuType<?>,
            net.minecraft.world.inventory.MenuType<InductionMenu>> STATION_MENU =
            MENUS.register("induction_station", () ->
                    net.neoforged.neoforge.common.extensions.IMenuTypeExtension.create(InductionMenu::new));

    /**
     * Each register is attached to the mod bus separately; a register left out would leave its
     * entries unregistered.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        MENUS.register(modBus);
    }

    /** Expose the station's energy buffer and per-side item handlers. */
    @SubscribeEvent
    public static void capabilities(RegisterCapabilitiesEvent event) {
        // The side is ignored, so every face shares the same energy buffer.
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, STATION_BLOCK_ENTITY.get(),
                (be, side) -> be.energy());
        // The side is passed on, so each face can get a different item handler; a query with no
        // side passes null.
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, STATION_BLOCK_ENTITY.get(),
                (be, side) -> be.itemHandlerFor(side));
    }

    /**
     * Holds only static registrations and is never instantiated.
     */
    private InductionRegistry() {}
}
