/*
 * Registers four zombie variant entity types and a spawn egg for each, then fills in their data as
 * NeoForge mod-bus events arrive. The two deferred registers are hooked to the mod bus through
 * register. The annotated listeners then resolve the same holders to attach attributes, spawn
 * placement rules and an item-handler capability for the soldier. Natural-spawn rules first ask
 * the server config through naturalAllowed, and only then run each variant's own spawn check.
 * all() exposes the four type holders to other code as one list.
 */
package com.selrino.registry;

import com.selrino.config.TmConfig;
import com.selrino.mob.zombie.BruteZombie;
import com.selrino.mob.zombie.FrozenZombie;
import com.selrino.mob.zombie.MinerZombie;
import com.selrino.mob.zombie.SoldierZombie;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.EventPriority;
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
 * The zombie variants: their entity types, attributes, spawn placements,
 * a spawn egg apiece and the soldier's item capability.
 */
@EventBusSubscriber(modid = "selrino", bus = EventBusSubscriber.Bus.MOD)
public final class ZombieVariants {

    private ZombieVariants() {}

    /**
     * Both registers must be hooked to the mod event bus through register(IEventBus) before their
     * holders can resolve; attributes, spawnPlacements and capabilities all call get() on them.
     */
    public static final DeferredRegister<EntityType<?>> TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "selrino");

    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("selrino");

    /**
     * Every variant is built by zombieType, so all four share one hitbox, eye height and tracking
     * range and differ only in the entity class whose constructor serves as the factory.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MinerZombie>> MINER_ZOMBIE =
            TYPES.register("miner_zombie", () -> zombieType(MinerZombie::new, "miner_zombie"));
    public static final DeferredHolder<EntityType<?>, EntityType<SoldierZombie>> SOLDIER_ZOMBIE =
            TYPES.register("soldier_zombie", () -> zombieType(SoldierZombie::new, "soldier_zombie"));
    public static final DeferredHolder<EntityType<?>, EntityType<FrozenZombie>> FROZEN_ZOMBIE =
            TYPES.register("frozen_zombie", () -> zombieType(FrozenZombie::new, "frozen_zombie"));
    public static final DeferredHolder<EntityType<?>, EntityType<BruteZombie>> BRUTE_ZOMBIE =
            TYPES.register("brute_zombie", () -> zombieType(BruteZombie::new, "brute_zombie"));

    /**
     * Each egg is given the entity holder rather than a resolved type, so the item can be built
     * during item registration without looking the entity type up first; the two hex values are
     * the egg's base and spot colors.
     */
    public static final DeferredItem<DeferredSpawnEggItem> MINER_ZOMBIE_SPAWN_EGG = ITEMS.register(
            "miner_zombie_spawn_egg",
            () -> new DeferredSpawnEggItem(MINER_ZOMBIE, 0x5B7A4F, 0xE0B020, new Item.Properties()));
    public static final DeferredItem<DeferredSpawnEggItem> SOLDIER_ZOMBIE_SPAWN_EGG = ITEMS.register(
            "soldier_zombie_spawn_egg",
            () -> new DeferredSpawnEggItem(SOLDIER_ZOMBIE, 0x4A5240, 0x7FA06C, new Item.Properties()));
    public static final DeferredItem<DeferredSpawnEggItem> FROZEN_ZOMBIE_SPAWN_EGG = ITEMS.register(
            "frozen_zombie_spawn_egg",
            () -> new DeferredSpawnEggItem(FROZEN_ZOMBIE, 0x8FC3DC, 0xEAF6FC, new Item.Properties()));
    public static final DeferredItem<DeferredSpawnEggItem> BRUTE_ZOMBIE_SPAWN_EGG = ITEMS.register(
            "brute_zombie_spawn_egg",
            () -> new DeferredSpawnEggItem(BRUTE_ZOMBIE, 0x4F6B3A, 0x6B3A28, new Item.Properties()));

    /**
     * Fixed list of the four holders in declaration order; a variant registered above but left out
     * here is missing from anything that iterates this list.
     */
    public static List<DeferredHolder<EntityType<?>, ? extends EntityType<? extends Zombie>>> all() {
        return List.of(MINER_ZOMBIE, SOLDIER_ZOMBIE, FROZEN_ZOMBIE, BRUTE_ZOMBIE);
    }

    /**
     * Builds a MONSTER-category type 0.6 blocks wide and 1.95 tall; clientTrackingRange is counted
     * in chunks, and build receives the registry path as the type's name.
     */
    private static <T extends Zombie> EntityType<T> zombieType(EntityType.EntityFactory<T> factory, String name) {
        return EntityType.Builder.of(factory, MobCategory.MONSTER)
                .sized(0.6F, 1.95F)
                .eyeHeight(1.74F)
                .passengerAttachments(2.0125F)
                .ridingOffset(-0.70F)
                .clientTrackingRange(8)
                .build(name);
    }

    /**
     * Must be called with the mod event bus, or none of the entity types or eggs above are
     * registered and every get() on their holders fails.
     */
    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
        ITEMS.register(modBus);
    }

    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent event) {
        event.put(MINER_ZOMBIE.get(), MinerZombie.attributes().build());
        event.put(SOLDIER_ZOMBIE.get(), SoldierZombie.attributes().build());
        event.put(FROZEN_ZOMBIE.get(), FrozenZombie.attributes().build());
        event.put(BRUTE_ZOMBIE.get(), BruteZombie.attributes().build());
    }

    /**
     * Natural spawns are allowed unless the loaded server config turns them
     * off; every other spawn reason always passes.
     */
    private static boolean naturalAllowed(MobSpawnType reason) {
        // Short-circuit order matters: the config value is read only when the reason is NATURAL
        // and the server spec is loaded, so a natural spawn checked before the config loads is let
        // through instead of reading an unloaded value.
        return reason != MobSpawnType.NATURAL
                || !TmConfig.SERVER_SPEC.isLoaded()
                || TmConfig.MOB_NATURAL_SPAWNS.get();
    }

    @SubscribeEvent
    public static void spawnPlacements(RegisterSpawnPlacementsEvent event) {
        // REPLACE overrides any placement already registered for these types instead of combining
        // with it.
        RegisterSpawnPlacementsEvent.Operation replace = RegisterSpawnPlacementsEvent.Operation.REPLACE;
        // naturalAllowed runs first, so a natural spawn turned off by config never reaches the
        // variant's rules; miner and soldier use their own class's checkSpawnRules, while frozen
        // and brute below use the plain Monster rules.
        event.register(MINER_ZOMBIE.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, reason, pos, random) -> naturalAllowed(reason)
                        && MinerZombie.checkSpawnRules(type, level, reason, pos, random),
                replace);
        event.register(SOLDIER_ZOMBIE.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, reason, pos, random) -> naturalAllowed(reason)
                        && SoldierZombie.checkSpawnRules(type, level, reason, pos, random),
                replace);
        event.register(FROZEN_ZOMBIE.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, reason, pos, random) -> naturalAllowed(reason)
                        && Monster.checkMonsterSpawnRules(type, level, reason, pos, random),
                replace);
        event.register(BRUTE_ZOMBIE.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, reason, pos, random) -> naturalAllowed(reason)
                        && Monster.checkMonsterSpawnRules(type, level, reason, pos, random),
                replace);
    }

    /**
     * Exposes the soldier zombie's gun stash as its item handler.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void capabilities(RegisterCapabilitiesEvent event) {
        // The provider is registered only for the soldier type. HIGH priority runs this before
        // normal-priority listeners.
        event.registerEntity(
                Capabilities.ItemHandler.ENTITY,
                SOLDIER_ZOMBIE.get(),
                (entity, ctx) -> entity.stash());
    }
}
