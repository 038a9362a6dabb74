/*
 * Declares all of the mod's entity types in one deferred register, then fills in their attributes,
 * spawn placement predicates and item-handler capabilities when the mod bus fires. Each holder is
 * created when the class loads, but its EntityType exists only after register has attached TYPES
 * to the mod bus and the registry event has run. So get() is used only inside the later event
 * handlers. Humanoid tactical units share one size template through human, and baseTactical and
 * tactical give the lists the handlers iterate. One config check gates natural spawning for every
 * placement registered here.
 */
package com.selrino.registry;

import com.selrino.config.TmConfig;
import com.selrino.drop.PhysicsItemEntity;
import com.selrino.mob.GunnerHusk;
import com.selrino.mob.GunnerMob;
import com.selrino.mob.GunnerPillager;
import com.selrino.mob.GunnerSkeleton;
import com.selrino.mob.GunnerZombie;
import com.selrino.mob.tactical.BanditMobs;
import com.selrino.mob.tactical.MachineMobs;
import com.selrino.mob.tactical.SupportMobs;
import com.selrino.mob.tactical.TacticalMob;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.PatrollingMonster;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the mod's entity types and wires their attributes, spawn placements
 * and item-handler capabilities.
 */
@EventBusSubscriber(modid = "selrino", bus = EventBusSubscriber.Bus.MOD)
public final class ModEntities {

  /**
   * Every holder below goes into this one register, and nothing is built until register(IEventBus)
   * hooks it to the mod bus. Its namespace is the same string as the modid on the subscriber
   * annotation.
   */
  public static final DeferredRegister<EntityType<?>> TYPES =
    DeferredRegister.create(Registries.ENTITY_TYPE, "selrino");

  /**
   * Zombie-shaped box of 0.6 by 1.95 with eyes at 1.74; the passenger attachment and riding offset
   * position riders and the mob itself when mounted.
   */
  public static final DeferredHolder<EntityType<?>, EntityType<GunnerZombie>> GUNNER_ZOMBIE =
    TYPES.register("gunner_zombie", () -> EntityType.Builder
      .of(GunnerZombie::new, MobCategory.MONSTER)
      .sized(0.6f, 1.95f)
      .eyeHeight(1.74f)
      .passengerAttachments(2.0125f)
      .ridingOffset(-0.7f)
      .clientTrackingRange(8)
      .build("gunner_zombie"));

  /**
   * Same box and eye height as the gunner zombie; only the passenger attachment differs, 2.075
   * against 2.0125.
   */
  public static final DeferredHolder<EntityType<?>, EntityType<GunnerHusk>> GUNNER_HUSK =
    TYPES.register("gunner_husk", () -> EntityType.Builder
      .of(GunnerHusk::new, MobCategory.MONSTER)
      .sized(0.6f, 1.95f)
      .eyeHeight(1.74f)
      .passengerAttachments(2.075f)
      .ridingOffset(-0.7f)
      .clientTrackingRange(8)
      .build("gunner_husk"));

  /**
   * Slightly taller box (1.99) and no passenger attachment call, so the builder's default
   * attachment applies.
   */
  public static final DeferredHolder<EntityType<?>, EntityType<GunnerSkeleton>> GUNNER_SKELETON =
    TYPES.register("gunner_skeleton", () -> EntityType.Builder
      .of(GunnerSkeleton::new, MobCategory.MONSTER)
      .sized(0.6f, 1.99f)
      .eyeHeight(1.74f)
      .ridingOffset(-0.7f)
      .clientTrackingRange(8)
      .build("gunner_skeleton"));

  /**
   * canSpawnFarFromPlayer lets this type spawn beyond the distance at which other monsters are
   * despawned or refused. There is no eyeHeight call, so the builder's default eye height is used.
   */
  public static final DeferredHolder<EntityType<?>, EntityType<GunnerPillager>> GUNNER_PILLAGER =
    TYPES.register("gunner_pillager", () -> EntityType.Builder
      .of(GunnerPillager::new, MobCategory.MONSTER)
      .canSpawnFarFromPlayer()
      .sized(0.6f, 1.95f)
      .passengerAttachments(2.0f)
      .ridingOffset(-0.6f)
      .clientTrackingRange(8)
      .build("gunner_pillager"));

  // ---------------------------------------------------------------- tactical roster

  public static final DeferredHolder<EntityType<?>, EntityType<TacticalMob>> BANDIT_THUG =
    human("bandit_thug", TacticalMob::new, 1.0f);
  public static final DeferredHolder<EntityType<?>, EntityType<TacticalMob>> BANDIT_GUNNER =
    human("bandit_gunner", TacticalMob::new, 1.0f);
  public static final DeferredHolder<EntityType<?>, EntityType<TacticalMob>> BANDIT_SHOTGUNNER =
    human("bandit_shotgunner", TacticalMob::new, 1.0f);
  public static final DeferredHolder<EntityType<?>, EntityType<TacticalMob>> BANDIT_SNIPER =
    human("bandit_sniper", TacticalMob::new, 1.0f);
  /**
   * Scale 1.2 through human gives a 0.72 by 2.34 box with eyes at 1.944 and a passenger attachment
   * of 2.4.
   */
  public static final DeferredHolder<EntityType<?>, EntityType<BanditMobs.Warlord>> BANDIT_WARLORD =
    human("bandit_warlord", BanditMobs.Warlord::new, 1.2f);
  /**
   * The hound is not humanoid, so it is built directly with its own low 0.7 by 0.9 box instead of
   * through human.
   */
  public static final DeferredHolder<EntityType<?>, EntityType<BanditMobs.WarHound>> WAR_HOUND =
    TYPES.register("war_hound", () -> EntityType.Builder
      .of(BanditMobs.WarHound::new, MobCategory.MONSTER)
      .sized(0.7f, 0.9f)
      .eyeHeight(0.75f)
      .clientTrackingRange(10)
      .build("war_hound"));

  public static final DeferredHolder<EntityType<?>, EntityType<TacticalMob>> MERC_RIFLEMAN =
    human("merc_rifleman", TacticalMob::new, 1.0f);
  public static final DeferredHolder<EntityType<?>, EntityType<SupportMobs.Medic>> MERC_MEDIC =
    human("merc_medic", SupportMobs.Medic::new, 1.0f);
  public static final DeferredHolder<EntityType<?>, EntityType<TacticalMob>> MERC_GRENADIER =
    human("merc_grenadier", TacticalMob::new, 1.0f);
  public static final DeferredHolder<EntityType<?>, EntityType<SupportMobs.Riot>> MERC_RIOT =
    human("merc_riot", SupportMobs.Riot::new, 1.0f);
  public static final DeferredHolder<EntityType<?>, EntityType<SupportMobs.Commander>> MERC_COMMANDER =
    human("merc_commander", SupportMobs.Commander::new, 1.0f);
  /**
   * Scale 1.15 gives a 0.69 by 2.2425 box with eyes at 1.863.
   */
  public static final DeferredHolder<EntityType<?>, EntityType<TacticalMob>> HEAVY_GUNNER =
    human("heavy_gunner", TacticalMob::new, 1.15f);

  /**
   * Machine units are built directly with their own boxes and keep the same tracking range of 10
   * as the humanoid units.
   */
  public static final DeferredHolder<EntityType<?>, EntityType<MachineMobs.Turret>> SENTRY_TURRET =
    TYPES.register("sentry_turret", () -> EntityType.Builder
      .of(MachineMobs.Turret::new, MobCategory.MONSTER)
      .sized(0.9f, 1.25f)
      .eyeHeight(1.0f)
      .clientTrackingRange(10)
      .build("sentry_turret"));
  public static final DeferredHolder<EntityType<?>, EntityType<MachineMobs.Drone>> SCOUT_DRONE =
    TYPES.register("scout_drone", () -> EntityType.Builder
      .of(MachineMobs.Drone::new, MobCategory.MONSTER)
      .sized(0.8f, 0.5f)
      .eyeHeight(0.3f)
      .clientTrackingRange(10)
      .build("scout_drone"));
  public static final DeferredHolder<EntityType<?>, EntityType<MachineMobs.Walker>> COMBAT_WALKER =
    TYPES.register("combat_walker", () -> EntityType.Builder
      .of(MachineMobs.Walker::new, MobCategory.MONSTER)
      .sized(1.4f, 2.6f)
      .eyeHeight(2.2f)
      .clientTrackingRange(10)
      .build("combat_walker"));
  /**
   * fireImmune stops fire and lava damage for this type. It is the largest type here and is
   * tracked from the furthest range, 12.
   */
  public static final DeferredHolder<EntityType<?>, EntityType<MachineMobs.Colossus>> IRON_COLOSSUS =
    TYPES.register("iron_colossus", () -> EntityType.Builder
      .of(MachineMobs.Colossus::new, MobCategory.MONSTER)
      .sized(2.2f, 3.4f)
      .eyeHeight(3.0f)
      .fireImmune()
      .clientTrackingRange(12)
      .build("iron_colossus"));

  /** Physics-based dropped item entity. */
  public static final DeferredHolder<EntityType<?>, EntityType<PhysicsItemEntity>> PHYSICS_ITEM =
    TYPES.register("physics_item", () -> EntityType.Builder
      .of(PhysicsItemEntity::new, MobCategory.MISC)
      .sized(0.25f, 0.25f)
      .eyeHeight(0.2125f)
      .clientTrackingRange(6)
      .updateInterval(20)
      .build("physics_item"));

  /** The bandit, mercenary and machine units. */
  public static java.util.List<DeferredHolder<EntityType<?>, ? extends EntityType<? extends Mob>>> baseTactical() {
    // Fixed-order immutable list. Spawn placements iterate only this list, while tactical()
    // extends it.
    return java.util.List.of(
      BANDIT_THUG, BANDIT_GUNNER, BANDIT_SHOTGUNNER, BANDIT_SNIPER, BANDIT_WARLORD, WAR_HOUND,
      MERC_RIFLEMAN, MERC_MEDIC, MERC_GRENADIER, MERC_RIOT, MERC_COMMANDER, HEAVY_GUNNER,
      SENTRY_TURRET, SCOUT_DRONE, COMBAT_WALKER, IRON_COLOSSUS);
  }

  /**
   * Every tactical mob: the base units plus the Nether Legion and commando rosters.
   */
  public static java.util.List<DeferredHolder<EntityType<?>, ? extends EntityType<? extends Mob>>> tactical() {
    // A mutable copy is needed because the list from List.of rejects addAll.
    java.util.List<DeferredHolder<EntityType<?>, ? extends EntityType<? extends Mob>>> all =
      new java.util.ArrayList<>(baseTactical());
    // Holders from the other rosters are appended after the base units, so the attribute and
    // capability loops cover them too.
    all.addAll(NetherLegion.units());
    all.addAll(CommandoBoss.units());
    // Returns a fresh unmodifiable copy on each call. List.copyOf throws if any roster supplied a
    // null holder.
    return java.util.List.copyOf(all);
  }

  /**
   * Width, height, eye height and passenger attachment all scale linearly with scale, while the
   * riding offset stays -0.7. At scale 1.0 the box is 0.6 by 1.95 with eyes at 1.62.
   */
  private static <T extends TacticalMob> DeferredHolder<EntityType<?>, EntityType<T>> human(
      String name, EntityType.EntityFactory<T> factory, float scale) {
    return TYPES.register(name, () -> EntityType.Builder
      .of(factory, MobCategory.MONSTER)
      .sized(0.6f * scale, 1.95f * scale)
      .eyeHeight(1.62f * scale)
      .passengerAttachments(2.0f * scale)
      .ridingOffset(-0.7f)
      .clientTrackingRange(10)
      .build(name));
  }

  /**
   * Must receive the mod event bus before the registry events fire. Without it no holder is bound,
   * and each get() in the handlers below throws.
   */
  public static void register(IEventBus modBus) {
    TYPES.register(modBus);
  }

  @SubscribeEvent
  public static void attributes(EntityAttributeCreationEvent event) {
    // The vanilla-based gunners reuse their base mob's attribute sets unchanged, and the husk
    // shares the zombie set.
    event.put(GUNNER_ZOMBIE.get(), Zombie.createAttributes().build());
    event.put(GUNNER_HUSK.get(), Zombie.createAttributes().build());
    event.put(GUNNER_SKELETON.get(), AbstractSkeleton.createAttributes().build());
    event.put(GUNNER_PILLAGER.get(), Pillager.createAttributes().build());
    // The spec comes from TacticalSpecs.ALL, keyed by the holder's registry path, such as
    // bandit_sniper.
    for (var holder : tactical()) {
      EntityType<? extends Mob> type = holder.get();
      com.selrino.mob.tactical.TacticalSpec spec =
        com.selrino.mob.tactical.TacticalSpecs.ALL.get(holder.getId().getPath());
      // Type identity picks the template: only the hound uses its own attribute builder, and every
      // other tactical unit uses the shared one.
      net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder builder = type == WAR_HOUND.get()
        ? BanditMobs.WarHound.attributes(spec)
        : com.selrino.mob.tactical.TacticalMob.attributes(spec);
      // Walkers and the colossus step over full blocks.
      boolean big = type == COMBAT_WALKER.get() || type == IRON_COLOSSUS.get();
      // Step height is added last. 1.1 lets the walker and colossus climb a full block, while 0.6
      // covers slabs but not full blocks.
      event.put(type, builder.add(net.minecraft.world.entity.ai.attributes.Attributes.STEP_HEIGHT,
        big ? 1.1 : 0.6).build());
    }
  }

  /**
   * When the server config is not loaded yet, the check passes instead of reading the config value
   * early.
   */
  private static boolean naturalAllowed(MobSpawnType reason) {
    // Only natural world spawns are gated by the config; other spawn reasons always pass.
    return reason != MobSpawnType.NATURAL
      || !TmConfig.SERVER_SPEC.isLoaded()
      || TmConfig.MOB_NATURAL_SPAWNS.get();
  }

  @SubscribeEvent
  public static void spawnPlacements(RegisterSpawnPlacementsEvent event) {
    // REPLACE overwrites any placement already registered for the type instead of combining it
    // with the existing predicate.
    RegisterSpawnPlacementsEvent.Operation replace = RegisterSpawnPlacementsEvent.Operation.REPLACE;
    event.register(GUNNER_ZOMBIE.get(), SpawnPlacementTypes.ON_GROUND,
      Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
      (type, level, reason, pos, random) ->
        naturalAllowed(reason)
          && Monster.checkMonsterSpawnRules(type, level, reason, pos, random), replace);
    // Husks also need sky access at the spawn position, unless a spawner placed them.
    event.register(GUNNER_HUSK.get(), SpawnPlacementTypes.ON_GROUND,
      Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
      (type, level, reason, pos, random) ->
        naturalAllowed(reason)
          && Monster.checkMonsterSpawnRules(type, level, reason, pos, random)
          && (MobSpawnType.isSpawner(reason) || level.canSeeSky(pos)), replace);
    // Skeletons use the same rules as the gunner zombie.
    event.register(GUNNER_SKELETON.get(), SpawnPlacementTypes.ON_GROUND,
      Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
      (type, level, reason, pos, random) ->
        naturalAllowed(reason)
          && Monster.checkMonsterSpawnRules(type, level, reason, pos, random), replace);
    // The drone is matched by holder identity, because the list holds the same SCOUT_DRONE
    // instance.
    for (var holder : baseTactical()) {
      // The drone flies; every other base unit spawns on the ground.
      registerTactical(event, holder.get(), holder == SCOUT_DRONE
        ? SpawnPlacementTypes.NO_RESTRICTIONS
        : SpawnPlacementTypes.ON_GROUND);
    }
    // Pillagers follow the patrolling monster rules instead of the general monster rules.
    event.register(GUNNER_PILLAGER.get(), SpawnPlacementTypes.ON_GROUND,
      Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
      (type, level, reason, pos, random) ->
        naturalAllowed(reason)
          && PatrollingMonster.checkPatrollingMonsterSpawnRules(type, level, reason, pos, random), replace);
  }

  /** Tactical spawn rules: any light level, at or above the surface heightmap. */
  private static <T extends Mob> void registerTactical(RegisterSpawnPlacementsEvent event,
                                                       EntityType<T> type,
                                                       net.minecraft.world.entity.SpawnPlacementType placement) {
    // Any light level is allowed, but the y check keeps spawns at or above the column's heightmap
    // top. With a heightmap value of 71, y 71 passes and y 40 is rejected, so there are no cave
    // spawns. The raw cast lets the wildcard type reach the generic check.
    event.register(type, placement, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
      (t, level, reason, pos, random) ->
        naturalAllowed(reason)
          && Monster.checkAnyLightMonsterSpawnRules((EntityType) t, level, reason, pos, random)
          && pos.getY() >= level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX(), pos.getZ()),
      RegisterSpawnPlacementsEvent.Operation.REPLACE);
  }

  /**
   * Exposes each gunner's {@link GunnerMob} stash as an item-handler capability.
   * War hounds get none.
   */
  @SubscribeEvent(priority = EventPriority.HIGH)
  public static void capabilities(RegisterCapabilitiesEvent event) {
    // Each entity is cast to GunnerMob, and its stash becomes the item handler. The context type
    // is Void, so lookups carry no side or extra context.
    for (net.minecraft.world.entity.EntityType<?> type : java.util.List.of(
        GUNNER_ZOMBIE.get(), GUNNER_HUSK.get(), GUNNER_SKELETON.get(), GUNNER_PILLAGER.get())) {
      event.registerEntity(Capabilities.ItemHandler.ENTITY, type,
        (net.minecraft.world.entity.Entity entity, Void ctx) -> ((GunnerMob) entity).stash());
    }
    // The hound is skipped by holder identity. The provider casts every other tactical entity to
    // GunnerMob when the capability is queried.
    for (var holder : tactical()) {
      if (holder != WAR_HOUND) {
        event.registerEntity(Capabilities.ItemHandler.ENTITY, holder.get(),
          (Mob entity, Void ctx) -> ((GunnerMob) entity).stash());
      }
    }
  }

  /**
   * Private constructor, because the class only holds static registrations and handlers.
   */
  private ModEntities() {}
}
