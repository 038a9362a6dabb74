/*
 * Registers the drone and turret fleet under the "selrino" namespace: entity types, their kit and
 * controller items, a UUID-list data component and a sound. The static block stores a TacticalSpec
 * for each type, keyed by that type's path, and the attribute handler later reads these back
 * through all(); because that handler is a static method of this class, calling it initializes the
 * class and therefore fills the specs first. The mod-bus handlers are found through
 * @EventBusSubscriber, so register(IEventBus) only has to attach the four registers. The kamikaze
 * drone's natural spawning is governed entirely by the predicate in spawnPlacements together with
 * kamikazeSpawnAllowed.
 */
package com.selrino.registry;

import com.selrino.SelriNo;
import com.selrino.companion.DroneControllerItem;
import com.selrino.companion.FpvDrone;
import com.selrino.companion.KamikazeDrone;
import com.selrino.companion.PlayerDrone;
import com.selrino.companion.PlayerTurret;
import com.selrino.companion.UnitKitItem;
import com.selrino.config.TmConfig;
import com.selrino.mob.tactical.Faction;
import com.selrino.mob.tactical.TacticalMob;
import com.selrino.mob.tactical.TacticalSpec;
import com.selrino.mob.tactical.TacticalSpecs;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Wires the Companion Drone Fleet into NeoForge registries: the fleet's entity types, their items, the shared
 * "Unit Links" data component and the kamikaze buzz sound. The attribute, capability and spawn placement handlers
 * live here too; they iterate the types registered in this class.
 */
@EventBusSubscriber(modid = "selrino", bus = EventBusSubscriber.Bus.MOD)
public final class Companions {

    /* ----- registers ----- */
    public static final DeferredRegister<EntityType<?>> TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "selrino");
    /**
     * Uses the same namespace as the other registry classes, so item paths must be unique across
     * all of them.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("selrino");
    /**
     * The register for data component types, filled below by UNIT_LINKS.
     */
    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents("selrino");
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "selrino");

    /* ----- entity types ----- */
    public static final DeferredHolder<EntityType<?>, EntityType<PlayerDrone>> PLAYER_DRONE = TYPES.register("player_drone", () -> EntityType.Builder.of(PlayerDrone::new, MobCategory.MISC)
            .sized(0.8F, 0.5F).eyeHeight(0.3F).clientTrackingRange(10).updateInterval(1).build("player_drone"));
    /**
     * The turret has no updateInterval call, so it keeps the builder's default sync rate, while
     * both player drones and the FPV drone sync every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PlayerTurret>> PLAYER_TURRET = TYPES.register("player_turret", () -> EntityType.Builder.of(PlayerTurret::new, MobCategory.MISC)
            .sized(0.9F, 1.25F).eyeHeight(1.0F).clientTrackingRange(10).build("player_turret"));
    public static final DeferredHolder<EntityType<?>, EntityType<FpvDrone>> FPV_DRONE = TYPES.register("fpv_drone", () -> EntityType.Builder.of(FpvDrone::new, MobCategory.MISC)
            .sized(0.5F, 0.3F).eyeHeight(0.2F).clientTrackingRange(10).updateInterval(1).build("fpv_drone"));
    /** Enemy suicide drone of the Iron Company faction. */
    public static final DeferredHolder<EntityType<?>, EntityType<KamikazeDrone>> KAMIKAZE_DRONE = TYPES.register("kamikaze_drone", () -> EntityType.Builder.of(KamikazeDrone::new, MobCategory.MONSTER)
            .sized(0.7F, 0.4F).eyeHeight(0.25F).clientTrackingRange(10).build("kamikaze_drone"));

    /** All fleet entity types — single source for the attribute and capability registration. */
    public static List<DeferredHolder<EntityType<?>, ? extends EntityType<? extends TacticalMob>>> all() {
        // Includes the enemy kamikaze drone, so it too receives tactical attributes and an item
        // handler capability.
        return List.of(PLAYER_DRONE, PLAYER_TURRET, FPV_DRONE, KAMIKAZE_DRONE);
    }

    /* ----- tactical specs ----- */
    static {
        // Each key must equal the type's registry path exactly, because attributes() looks specs
        // up by holder.getId().getPath().
        TacticalSpecs.register("player_drone",
                TacticalSpec.of(Faction.PLAYER, TacticalSpec.Role.DRONE, 24, 4.0, 0.6, 2, 0));
        TacticalSpecs.register("player_turret",
                TacticalSpec.of(Faction.PLAYER, TacticalSpec.Role.TURRET, 40, 12.0, 0.0, 2, 0).knockback(1.0).follow(28.0));
        TacticalSpecs.register("fpv_drone",
                TacticalSpec.of(Faction.PLAYER, TacticalSpec.Role.DRONE, 6, 0.0, 0.9, 1, 0));
        // The kamikaze drone is the only spec here in the IRON_COMPANY faction, and its last
        // argument is nonzero where the player types pass 0.
        TacticalSpecs.register("kamikaze_drone",
                TacticalSpec.of(Faction.IRON_COMPANY, TacticalSpec.Role.DRONE, 8, 0.0, 0.8, 1, 6).follow(40.0));
    }

    /* ----- items ----- */
    public static final DeferredItem<UnitKitItem> COMBAT_DRONE =
            ITEMS.register("combat_drone", () -> new UnitKitItem(PLAYER_DRONE, true,
                    new Item.Properties().rarity(Rarity.UNCOMMON)));
    /**
     * The turret kit differs from the two drone kits only in passing false as its boolean
     * argument.
     */
    public static final DeferredItem<UnitKitItem> SENTRY_TURRET_KIT =
            ITEMS.register("sentry_turret_kit", () -> new UnitKitItem(PLAYER_TURRET, false,
                    new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final DeferredItem<UnitKitItem> FPV_DRONE_ITEM =
            ITEMS.register("fpv_drone", () -> new UnitKitItem(FPV_DRONE, true,
                    new Item.Properties()));
    public static final DeferredItem<DroneControllerItem> DRONE_CONTROLLER =
            ITEMS.register("drone_controller", () -> new DroneControllerItem(
                    new Item.Properties().rarity(Rarity.UNCOMMON)));
    /**
     * A plain Item with default properties and no behaviour of its own.
     */
    public static final DeferredItem<Item> OVERRIDE_CHIP =
            ITEMS.registerSimpleItem("override_chip");
    /**
     * Like the boss eggs, this takes the entity holder, so the type is resolved lazily.
     */
    public static final DeferredItem<DeferredSpawnEggItem> KAMIKAZE_DRONE_SPAWN_EGG =
            ITEMS.register("kamikaze_drone_spawn_egg", () -> new DeferredSpawnEggItem(
                    KAMIKAZE_DRONE, 0x2E3328, 0xC23A2B, new Item.Properties()));

    /* ----- the Unit Links component ----- */
    /** The linked unit UUIDs: persisted with the stack and synced to clients as a list of at most 8. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<List<UUID>>> UNIT_LINKS =
            COMPONENTS.registerComponentType("unit_links",
                    b -> b.persistent(UUIDUtil.CODEC.listOf())
                            .networkSynchronized(UUIDUtil.STREAM_CODEC
                                    .apply(ByteBufCodecs.list(DroneControllerItem.MAX_LINKS))));

    /* ----- sound ----- */
    public static final DeferredHolder<SoundEvent, SoundEvent> KAMIKAZE_BUZZ =
            SOUNDS.register("kamikaze_buzz", () -> SoundEvent.createVariableRangeEvent(
                    SelriNo.id("kamikaze_buzz")));

    /** Natural kamikaze spawns happen only at night under open sky, at the configured chance (0.05 until the
     *  server config is loaded). */
    public static boolean kamikazeSpawnAllowed(boolean night, boolean seesSky, RandomSource rand) {
        // Returns before drawing a random number, so daytime or covered positions never use up a
        // roll.
        if (!night || !seesSky) return false;
        // The config value is read only once the server spec is loaded; before that the fixed 0.05
        // applies.
        double chance = TmConfig.SERVER_SPEC.isLoaded()
                ? TmConfig.KAMIKAZE_SPAWN_CHANCE.get() : 0.05;
        // nextDouble is in [0, 1): with chance 0.05 a draw of 0.03 passes and 0.07 fails; a chance
        // of 0 never passes and 1 always does.
        return rand.nextDouble() < chance;
    }

    /** Population spawns (natural spawning and chunk generation), as opposed to eggs, spawners or commands. */
    private static boolean isNaturalSpawn(MobSpawnType reason) {
        // Spawns from eggs, spawners, commands and other reasons fall outside this and skip the
        // chance roll in the predicate.
        return reason == MobSpawnType.NATURAL
                || reason == MobSpawnType.CHUNK_GENERATION;
    }

    /**
     * Conditions are ANDed left to right and short-circuit. First, the MOB_NATURAL_SPAWNS switch
     * gates only NATURAL spawns, not CHUNK_GENERATION, and lets everything through while the
     * config is unloaded. Next come the vanilla monster rules without a light test. Then the
     * position must be at or above the motion-blocking surface (leaves ignored), which rules out
     * caves. Last, population spawns need night, open sky and the chance roll. A SPAWNER spawn at
     * the surface therefore skips the roll, and NO_RESTRICTIONS means no solid ground is required.
     */
    @SubscribeEvent
    public static void spawnPlacements(RegisterSpawnPlacementsEvent event) {
        // REPLACE: this predicate is the whole rule for the kamikaze drone, no vanilla merge.
        event.register(KAMIKAZE_DRONE.get(), SpawnPlacementTypes.NO_RESTRICTIONS, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, reason, pos, rand) -> (reason != MobSpawnType.NATURAL
                        || !TmConfig.SERVER_SPEC.isLoaded()
                        || TmConfig.MOB_NATURAL_SPAWNS.get())
                        && Monster.checkAnyLightMonsterSpawnRules(type, level, reason, pos, rand)
                        && pos.getY() >= level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX(), pos.getZ())
                        && (!isNaturalSpawn(reason) || kamikazeSpawnAllowed(
                                level.getLevel().isDay() == false, level.canSeeSky(pos), rand)),
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    /**
     * Runs once per type returned by all(); adding a type there without a spec under its path
     * would hand TacticalMob.attributes a null spec.
     */
    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent event) {
        for (var holder : all()) {
            TacticalSpec spec = TacticalSpecs.ALL.get(holder.getId().getPath());
            // Step height 0.6 is added on top of whatever TacticalMob.attributes builds from the
            // spec, before build() freezes the supplier.
            event.put(holder.get(), TacticalMob.attributes(spec)
                    .add(Attributes.STEP_HEIGHT, 0.6).build());
        }
    }

    /**
     * Exposes each unit's stash as its entity item handler for every side context.
     */
    @SubscribeEvent
    public static void capabilities(RegisterCapabilitiesEvent event) {
        // The provider ignores the context argument, so sided queries and the null context all
        // return the same stash.
        for (var holder : all()) {
            event.registerEntity(Capabilities.ItemHandler.ENTITY, holder.get(),
                    (entity, ctx) -> entity.stash());
        }
    }

    /** All four registers must be attached to the mod bus before registration runs. */
    public static void register(IEventBus modBus) {
        // The handlers for attributes, capabilities and spawn placements are wired by the
        // annotation, so nothing else needs adding to the bus here.
        TYPES.register(modBus);
        ITEMS.register(modBus);
        COMPONENTS.register(modBus);
        SOUNDS.register(modBus);
    }

    /**
     * Only static members; the private constructor keeps the class from being instantiated.
     */
    private Companions() {}
}
