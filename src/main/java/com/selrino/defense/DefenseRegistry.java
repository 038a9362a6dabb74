/*
 * Declares deferred registers under the "selrino" namespace and fills them with the sentry turret,
 * its head entities, the drone stations, their items, menus and block entities, and two item data
 * components. A static block registers tactical specs for both turret heads; the attribute handler
 * later reads them back by the same entity ids. register(modBus) binds every register to the mod
 * bus. The two mod-bus event handlers then add entity attributes and expose item and energy
 * capabilities from the block entities and heads. Suppliers that call another holder's get() run
 * only when the registry event fires.
 */
package com.selrino.defense;

import com.selrino.mob.tactical.Faction;
import com.selrino.mob.tactical.TacticalMob;
import com.selrino.mob.tactical.TacticalSpec;
import com.selrino.mob.tactical.TacticalSpecs;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** All of the defense feature's registrations. */
@EventBusSubscriber(modid = "selrino", bus = EventBusSubscriber.Bus.MOD)
public final class DefenseRegistry {
    private DefenseRegistry() {
    }

    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("selrino");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("selrino");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "selrino");
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "selrino");
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "selrino");
    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents("selrino");

    /** Tactical specs for the two turret heads, keyed by entity id. */
    static {
        // Static initializers run in textual order, so both specs exist before any later field is
        // built. The keys must equal the entity ids passed to ENTITIES.register, because
        // attributes() looks them up by those ids.
        TacticalSpecs.register("turret_head", TacticalSpec.of(
                Faction.PLAYER, TacticalSpec.Role.TURRET, 60, 12, 0, 1, 0)
                .knockback(1.0).follow(28));
        // This spec matches the player one except for the faction and a follow value of 32 instead
        // of 28.
        TacticalSpecs.register("enemy_turret_head", TacticalSpec.of(
                Faction.IRON_COMPANY, TacticalSpec.Role.TURRET, 60, 12, 0, 1, 0)
                .knockback(1.0).follow(32));
    }

    /**
     * The block has hardness 5 and blast resistance 1200. The light level reads the ALERT
     * property, so the block needs that property in its state definition or the lambda fails.
     */
    public static final DeferredBlock<TurretBlock> SENTRY_TURRET_BLOCK = BLOCKS.register(
            "sentry_turret",
            () -> new TurretBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(5.0f, 1200.0f)
                    .requiresCorrectToolForDrops()
                    .sound(SoundType.NETHERITE_BLOCK)
                    .noOcclusion()
                    // Brighter while alert.
                    .lightLevel(state -> state.getValue(TurretBlock.ALERT) ? 9 : 2)));

    /**
     * The supplier calls SENTRY_TURRET_BLOCK.get(), which only works once the block registry has
     * fired. The item stacks to 1, perhaps because each item can carry its own TURRET_STATE data.
     */
    public static final DeferredItem<TurretItem> SENTRY_TURRET = ITEMS.register(
            "sentry_turret",
            () -> new TurretItem(SENTRY_TURRET_BLOCK.get(),
                    new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));

    /**
     * build(null) means no data-fixer type. The block entity is valid only on the sentry turret
     * block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TurretBlockEntity>>
            TURRET_BLOCK_ENTITY =
            BLOCK_ENTITIES.register("sentry_turret", () -> BlockEntityType.Builder
                    .of(TurretBlockEntity::new, SENTRY_TURRET_BLOCK.get())
                    .build(null));

    /**
     * The head is 0.9 wide and 0.6 tall with eyes at 0.35. noSave keeps it out of chunk saves. It
     * is tracked within 10 chunks and synced every 2 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PlayerTurretHead>> TURRET_HEAD =
            ENTITIES.register("turret_head", () -> EntityType.Builder
                    .<PlayerTurretHead>of(PlayerTurretHead::new, MobCategory.MISC)
                    .sized(0.9f, 0.6f)
                    .eyeHeight(0.35f)
                    .noSave()
                    .fireImmune()
                    .clientTrackingRange(10)
                    .updateInterval(2)
                    .build("turret_head"));

    /**
     * The builder is identical to TURRET_HEAD except for the entity class and id.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<EnemyTurretHead>> ENEMY_TURRET_HEAD =
            ENTITIES.register("enemy_turret_head", () -> EntityType.Builder
                    .<EnemyTurretHead>of(EnemyTurretHead::new, MobCategory.MISC)
                    .sized(0.9f, 0.6f)
                    .eyeHeight(0.35f)
                    .noSave()
                    .fireImmune()
                    .clientTrackingRange(10)
                    .updateInterval(2)
                    .build("enemy_turret_head"));

    /**
     * IMenuTypeExtension.create hands the menu constructor the extra buffer written when the menu
     * is opened, so the client side can be built from it.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<TurretMenu>> TURRET_MENU =
            MENUS.register("sentry_turret", () -> IMenuTypeExtension.create(TurretMenu::new));

    /** Turret state carried on the item as custom data. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<net.minecraft.world.item.component.CustomData>>
            TURRET_STATE = COMPONENTS.registerComponentType("turret_state", b -> b
                    .persistent(CustomData.CODEC)
                    .networkSynchronized(CustomData.STREAM_CODEC));

    // ---- drone stations ----

    public static final DeferredBlock<DroneStationBlock> DRONE_CHARGER_BLOCK =
            BLOCKS.register("drone_charger", () -> new DroneStationBlock(stationProperties()));

    /**
     * Both station blocks share one class and one property set; only their ids differ.
     */
    public static final DeferredBlock<DroneStationBlock> DRONE_GUARD_STATION_BLOCK =
            BLOCKS.register("drone_guard_station", () -> new DroneStationBlock(stationProperties()));

    /**
     * Unlike the turret item, these block items keep the default stack size.
     */
    public static final DeferredItem<net.minecraft.world.item.BlockItem> DRONE_CHARGER = ITEMS.register(
            "drone_charger", () -> new net.minecraft.world.item.BlockItem(
                    DRONE_CHARGER_BLOCK.get(), new Item.Properties().rarity(Rarity.UNCOMMON)));

    public static final DeferredItem<net.minecraft.world.item.BlockItem> DRONE_GUARD_STATION = ITEMS.register(
            "drone_guard_station", () -> new net.minecraft.world.item.BlockItem(
                    DRONE_GUARD_STATION_BLOCK.get(), new Item.Properties().rarity(Rarity.UNCOMMON)));

    public static final DeferredItem<EmergencyBatteryItem> EMERGENCY_BATTERY = ITEMS.register(
            "emergency_battery", () -> new EmergencyBatteryItem(
                    new Item.Properties().stacksTo(16)));

    /**
     * One block entity type serves both station blocks, so DroneStationBlockEntity handles both.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DroneStationBlockEntity>>
            DRONE_STATION_BLOCK_ENTITY =
            BLOCK_ENTITIES.register("drone_station", () -> BlockEntityType.Builder
                    .of(DroneStationBlockEntity::new,
                            DRONE_CHARGER_BLOCK.get(), DRONE_GUARD_STATION_BLOCK.get())
                    .build(null));

    public static final DeferredHolder<MenuType<?>, MenuType<DroneStationMenu>> DRONE_STATION_MENU =
            MENUS.register("drone_station", () -> IMenuTypeExtension.create(DroneStationMenu::new));

    /** A drone's battery level as a non-negative int component. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> DRONE_BATTERY =
            COMPONENTS.registerComponentType("drone_battery", b -> b
                    .persistent(net.minecraft.util.ExtraCodecs.NON_NEGATIVE_INT)
                    .networkSynchronized(net.minecraft.network.codec.ByteBufCodecs.VAR_INT));

    /**
     * Builds a fresh Properties on each call, so the two station blocks never share a builder.
     * Hardness is 4, one below the turret. The light level reads the CHARGING property.
     */
    private static BlockBehaviour.Properties stationProperties() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL)
                .strength(4.0f, 1200.0f)
                .requiresCorrectToolForDrops()
                .sound(SoundType.NETHERITE_BLOCK)
                .noOcclusion()
                // Brighter while charging.
                .lightLevel(state -> state.getValue(DroneStationBlock.CHARGING) ? 8 : 3);
    }

    /**
     * This must be called with the mod event bus; until it is, none of the holders above is bound
     * and their get() cannot resolve.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        ENTITIES.register(modBus);
        MENUS.register(modBus);
        COMPONENTS.register(modBus);
    }

    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent event) {
        // Attributes come from the spec stored under each head's entity id in the static block.
        event.put(TURRET_HEAD.get(),
                TacticalMob.attributes(TacticalSpecs.ALL.get("turret_head")).build());
        event.put(ENEMY_TURRET_HEAD.get(),
                TacticalMob.attributes(TacticalSpecs.ALL.get("enemy_turret_head")).build());
    }

    @SubscribeEvent
    public static void capabilities(RegisterCapabilitiesEvent event) {
        // The item handler depends on the side being queried, while the energy storage ignores the
        // side.
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, TURRET_BLOCK_ENTITY.get(),
                (be, side) -> be.itemHandlerFor(side));
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, TURRET_BLOCK_ENTITY.get(),
                (be, side) -> be.energy());
        // Turret heads expose their stash as an item handler.
        event.registerEntity(Capabilities.ItemHandler.ENTITY, TURRET_HEAD.get(),
                (entity, ctx) -> entity.stash());
        // The enemy head exposes its stash the same way as the player head.
        event.registerEntity(Capabilities.ItemHandler.ENTITY, ENEMY_TURRET_HEAD.get(),
                (entity, ctx) -> entity.stash());
        // Drone stations expose the same pair of capabilities as the turret block entity.
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, DRONE_STATION_BLOCK_ENTITY.get(),
                (be, side) -> be.itemHandlerFor(side));
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, DRONE_STATION_BLOCK_ENTITY.get(),
                (be, side) -> be.energy());
    }
}
