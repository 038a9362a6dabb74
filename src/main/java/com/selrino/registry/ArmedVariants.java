package com.selrino.registry;

import com.selrino.config.TmConfig;
import com.selrino.mob.GunnerMob;
import com.selrino.mob.GunnerPiglin;
import com.selrino.mob.GunnerPiglinBrute;
import com.selrino.mob.GunnerStray;
import com.selrino.mob.GunnerWitherSkeleton;
import com.selrino.mob.GunnerZombifiedPiglin;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.entity.monster.ZombifiedPiglin;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Blocks;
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
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Armed variants of the Wither Skeleton, Stray, Zombified Piglin, Piglin and Piglin Brute,
 * together with their spawn eggs.
 *
 * <p>Each of the five vanilla mobs has an armed sibling. On a natural, structure or
 * chunk-generation spawn, a configurable chance cancels the vanilla mob and spawns the
 * sibling in its place.</p>
 */
@EventBusSubscriber(modid = "selrino", bus = EventBusSubscriber.Bus.MOD)
public final class ArmedVariants {

    public static final DeferredRegister<EntityType<?>> TYPES
            = DeferredRegister.create(Registries.ENTITY_TYPE, "selrino");

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("selrino");

    /**
     * Each size, eye height and tracking range is set per variant, so a change to one affects only
     * that variant's hitbox and view.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GunnerWitherSkeleton>> GUNNER_WITHER_SKELETON
            = TYPES.register("gunner_wither_skeleton", () -> EntityType.Builder.of(GunnerWitherSkeleton::new, MobCategory.MONSTER)
            .fireImmune().immuneTo(Blocks.WITHER_ROSE).sized(0.7F, 2.4F).eyeHeight(2.1F).ridingOffset(-0.875F)
            .clientTrackingRange(8).build("gunner_wither_skeleton"));
    public static final DeferredHolder<EntityType<?>, EntityType<GunnerStray>> GUNNER_STRAY
            = TYPES.register("gunner_stray", () -> EntityType.Builder.of(GunnerStray::new, MobCategory.MONSTER)
            .sized(0.6F, 1.99F).eyeHeight(1.74F).ridingOffset(-0.7F).immuneTo(Blocks.POWDER_SNOW)
            .clientTrackingRange(8).build("gunner_stray"));
    public static final DeferredHolder<EntityType<?>, EntityType<GunnerZombifiedPiglin>> GUNNER_ZOMBIFIED_PIGLIN
            = TYPES.register("gunner_zombified_piglin", () -> EntityType.Builder.of(GunnerZombifiedPiglin::new, MobCategory.MONSTER)
            .fireImmune().sized(0.6F, 1.95F).eyeHeight(1.79F).passengerAttachments(2.0F)
            .ridingOffset(-0.7F).clientTrackingRange(8).build("gunner_zombified_piglin"));
    public static final DeferredHolder<EntityType<?>, EntityType<GunnerPiglin>> GUNNER_PIGLIN
            = TYPES.register("gunner_piglin", () -> EntityType.Builder.of(GunnerPiglin::new, MobCategory.MONSTER)
            .fireImmune().sized(0.6F, 1.95F).eyeHeight(1.79F).passengerAttachments(2.0125F)
            .ridingOffset(-0.7F).clientTrackingRange(8).build("gunner_piglin"));
    public static final DeferredHolder<EntityType<?>, EntityType<GunnerPiglinBrute>> GUNNER_PIGLIN_BRUTE
            = TYPES.register("gunner_piglin_brute", () -> EntityType.Builder.of(GunnerPiglinBrute::new, MobCategory.MONSTER)
            .fireImmune().sized(0.6F, 1.95F).eyeHeight(1.79F).passengerAttachments(2.0125F)
            .ridingOffset(-0.7F).clientTrackingRange(8).build("gunner_piglin_brute"));

    public static final DeferredItem<DeferredSpawnEggItem> GUNNER_WITHER_SKELETON_SPAWN_EGG
            = egg("gunner_wither_skeleton", GUNNER_WITHER_SKELETON, 0x2b2b2b, 0x9c9c9c);
    public static final DeferredItem<DeferredSpawnEggItem> GUNNER_STRAY_SPAWN_EGG
            = egg("gunner_stray", GUNNER_STRAY, 0x6e7c86, 0xc7d4dc);
    public static final DeferredItem<DeferredSpawnEggItem> GUNNER_ZOMBIFIED_PIGLIN_SPAWN_EGG
            = egg("gunner_zombified_piglin", GUNNER_ZOMBIFIED_PIGLIN, 0x4f8a4f, 0xc48f8a);
    public static final DeferredItem<DeferredSpawnEggItem> GUNNER_PIGLIN_SPAWN_EGG
            = egg("gunner_piglin", GUNNER_PIGLIN, 0xb58a6a, 0xf5d9a8);
    public static final DeferredItem<DeferredSpawnEggItem> GUNNER_PIGLIN_BRUTE_SPAWN_EGG
            = egg("gunner_piglin_brute", GUNNER_PIGLIN_BRUTE, 0x6b4a3a, 0xd9a441);

    /**
     * Every vanilla mob that has an armed sibling, and the sibling it becomes.
     */
    private static final Map<EntityType<?>, DeferredHolder<EntityType<?>, ? extends EntityType<? extends Mob>>> REPLACEMENTS = Map.of(
            EntityType.WITHER_SKELETON, GUNNER_WITHER_SKELETON,
            EntityType.STRAY, GUNNER_STRAY,
            EntityType.ZOMBIFIED_PIGLIN, GUNNER_ZOMBIFIED_PIGLIN,
            EntityType.PIGLIN, GUNNER_PIGLIN,
            EntityType.PIGLIN_BRUTE, GUNNER_PIGLIN_BRUTE);

    /**
     * The spawn reasons under which a vanilla mob may be replaced.
     */
    private static final Set<MobSpawnType> REPLACED_SPAWNS = Set.of(
            MobSpawnType.NATURAL, MobSpawnType.STRUCTURE, MobSpawnType.CHUNK_GENERATION);

    /**
     * Returns every armed variant.
     *
     * @return A list of all the registered armed variant types.
     */
    public static List<DeferredHolder<EntityType<?>, ? extends EntityType<? extends Mob>>> all() {
        // The capability loop uses this list, so it must name the same five holders that
        // REPLACEMENTS maps to.
        return List.of(GUNNER_WITHER_SKELETON, GUNNER_STRAY,
                GUNNER_ZOMBIFIED_PIGLIN, GUNNER_PIGLIN, GUNNER_PIGLIN_BRUTE);
    }

    /**
     * The item is registered as the entity name plus "_spawn_egg", for example
     * "gunner_stray_spawn_egg". Base and spots are the two egg colours as 0xRRGGBB.
     */
    private static DeferredItem<DeferredSpawnEggItem> egg(String name,
            DeferredHolder<EntityType<?>, ? extends EntityType<? extends Mob>> type, int base, int spots) {
        return ITEMS.register(name + "_spawn_egg", () -> new DeferredSpawnEggItem(type, base, spots, new Item.Properties()));
    }

    /**
     * Returns null for any type without an armed sibling, including the siblings themselves.
     */
    public static EntityType<?> replacementFor(EntityType<?> type) {
        DeferredHolder<EntityType<?>, ? extends EntityType<? extends Mob>> sibling = REPLACEMENTS.get(type);

        return sibling == null ? null : sibling.get();
    }

    /**
     * The chance that a vanilla mob is replaced by its armed sibling.
     *
     * <p>The Piglin Brute has its own config value. Before the server config is loaded,
     * built-in defaults are used.</p>
     *
     * @param type The vanilla mob type being evaluated.
     * @return The probability of replacement, in the range 0 to 1; 0 for mobs without a sibling.
     */
    public static double chanceFor(EntityType<?> type) {
        // Config values are read only after the server config has loaded. Until then the literal
        // defaults below apply.
        boolean loaded = TmConfig.SERVER_SPEC.isLoaded();

        if (type == EntityType.PIGLIN_BRUTE) {
            // The Brute is checked before the general case, so it never falls through to the
            // shared chance. Its default of 0.04 is about 1 in 25.
            return loaded ? TmConfig.ARMED_BRUTE_CHANCE.get() : 0.04;
        }
        if (REPLACEMENTS.containsKey(type)) {
            return loaded ? TmConfig.ARMED_VARIANT_CHANCE.get() : 0.02;
        }

        return 0.0;
    }

    /**
     * Tells whether a spawn with the given reason may be replaced.
     *
     * @param reason The origin of the spawn in question.
     * @return A value indicating whether the replacement may take place in that circumstance.
     */
    public static boolean replacesVanillaSpawn(MobSpawnType reason) {
        return REPLACED_SPAWNS.contains(reason);
    }

    /**
     * Decides whether the vanilla mob should be replaced by its armed sibling.
     *
     * @param type An entity type of the vanilla mob being evaluated.
     * @param reason The spawn type in the circumstance.
     * @param roll A random value between zero and one provided by the caller.
     * @return A value indicating whether the vanilla mob will be replaced.
     */
    public static boolean shouldReplace(EntityType<?> type, MobSpawnType reason, double roll) {
        // The checks run in order and stop at the first false, so the roll is compared only for a
        // mob with a sibling and an allowed reason. With a chance of 0.02, rolls below 0.02
        // replace, about 1 spawn in 50. A chance of 0 never replaces, because the roll is at least
        // 0.
        return replacementFor(type) != null && replacesVanillaSpawn(reason) && roll < chanceFor(type);
    }

    /**
     * Determines whether the config allows armed variants to spawn naturally. Non-natural
     * spawns, and any spawn before the config is loaded, are always allowed.
     *
     * @param reason The context of the spawn event.
     * @return A value indicating whether the spawn is allowed.
     */
    private static boolean naturalAllowed(MobSpawnType reason) {
        // The toggle applies only to NATURAL spawns. Spawner, egg, structure and chunk-generation
        // spawns pass regardless.
        return reason != MobSpawnType.NATURAL || !TmConfig.SERVER_SPEC.isLoaded() || TmConfig.MOB_NATURAL_SPAWNS.get();
    }

    /**
     * Both registers must be attached to the mod bus before registration runs, or none of the
     * holders above resolve.
     */
    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
        ITEMS.register(modBus);
    }

    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent event) {
        event.put(GUNNER_WITHER_SKELETON.get(), WitherSkeleton.createAttributes().build());
        event.put(GUNNER_STRAY.get(), AbstractSkeleton.createAttributes().build());
        event.put(GUNNER_ZOMBIFIED_PIGLIN.get(), ZombifiedPiglin.createAttributes().build());
        // Each Piglin variant builds on the general monster attributes, with its own health, speed
        // and damage.
        event.put(GUNNER_PIGLIN.get(), Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 16.0).add(Attributes.MOVEMENT_SPEED, 0.35)
                .add(Attributes.ATTACK_DAMAGE, 5.0).build());
        event.put(GUNNER_PIGLIN_BRUTE.get(), Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 50.0).add(Attributes.MOVEMENT_SPEED, 0.35)
                .add(Attributes.ATTACK_DAMAGE, 7.0).build());
    }

    @SubscribeEvent
    public static void spawnPlacements(RegisterSpawnPlacementsEvent event) {
        // REPLACE overrides any placement already registered for these types, rather than
        // combining with it.
        RegisterSpawnPlacementsEvent.Operation replace = RegisterSpawnPlacementsEvent.Operation.REPLACE;

        event.register(GUNNER_WITHER_SKELETON.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, reason, pos, random) -> naturalAllowed(reason) && Monster.checkMonsterSpawnRules(type, level, reason, pos, random), replace);
        event.register(GUNNER_STRAY.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, reason, pos, random) -> naturalAllowed(reason) && Monster.checkMonsterSpawnRules(type, level, reason, pos, random)
                        && (MobSpawnType.isSpawner(reason) || level.canSeeSky(pos)), replace);
        // Unlike the others, this rule skips the general monster spawn rule. It only refuses
        // Peaceful difficulty and nether wart blocks underfoot.
        event.register(GUNNER_ZOMBIFIED_PIGLIN.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, reason, pos, random) -> naturalAllowed(reason) && level.getDifficulty() != Difficulty.PEACEFUL
                        && !level.getBlockState(pos.below()).is(Blocks.NETHER_WART_BLOCK), replace);
        // The Piglins follow the general monster spawn rule.
        event.register(GUNNER_PIGLIN.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, reason, pos, random) -> naturalAllowed(reason) && Monster.checkMonsterSpawnRules(type, level, reason, pos, random), replace);
        event.register(GUNNER_PIGLIN_BRUTE.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, reason, pos, random) -> naturalAllowed(reason) && Monster.checkMonsterSpawnRules(type, level, reason, pos, random), replace);
    }

    /**
     * Exposes each armed variant's stash as an entity item handler.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void capabilities(RegisterCapabilitiesEvent event) {
        // Expose the stash
        for (DeferredHolder<EntityType<?>, ? extends EntityType<? extends Mob>> variant : all()) {
            // The cast assumes every entity created from a type in all() is a GunnerMob, and it
            // fails on the first one that is not.
            event.registerEntity(Capabilities.ItemHandler.ENTITY, variant.get(), (mob, ctx) -> ((GunnerMob) mob).stash());
        }
    }

    private ArmedVariants() {
    }

    /**
     * Game-bus listeners for armed variants.
     */
    @EventBusSubscriber(modid = "selrino")
    public static final class GameEvents {
        /*
         * Cancels a qualifying vanilla spawn and spawns the armed sibling in its place,
         * at the same position and rotation.
         */
        @SubscribeEvent
        public static void replaceVanillaSpawns(FinalizeSpawnEvent event) {
            // The reason is checked first because it is the cheapest way to rule out most spawns.
            if (!replacesVanillaSpawn(event.getSpawnType())) {
                return;
            }

            EntityType<?> variant = replacementFor(event.getEntity().getType());

            if (variant == null) {
                return;
            }

            // The roll comes from the vanilla entity's random. The early returns above mean no
            // value is drawn for spawns that could never qualify.
            if (!shouldReplace(event.getEntity().getType(), event.getSpawnType(), event.getEntity().getRandom().nextDouble())) {
                return;
            }

            // The vanilla mob is cancelled before the sibling exists, so if creation below returns
            // null, neither mob spawns.
            event.setSpawnCancelled(true);

            // The sibling is created in the server level behind the event's level accessor.
            Mob mob = (Mob) variant.create(event.getLevel().getLevel());

            if (mob == null) {
                return;
            }

            // The sibling takes the event's position and the vanilla mob's yaw and pitch.
            mob.moveTo(event.getX(), event.getY(), event.getZ(), event.getEntity().getYRot(), event.getEntity().getXRot());
            // The sibling type is not a key of REPLACEMENTS. If this call raises
            // FinalizeSpawnEvent again, the handler returns at the variant check, so replacement
            // cannot chain.
            mob.finalizeSpawn(event.getLevel(), event.getDifficulty(), event.getSpawnType(), event.getSpawnData());

            // Structure and chunk-generation siblings are always kept from despawning. A natural
            // sibling keeps the vanilla mob's persistence flag.
            if (event.getSpawnType() != MobSpawnType.NATURAL || event.getEntity().isPersistenceRequired()) {
                mob.setPersistenceRequired();
            }

            // Any passengers attached during finalizeSpawn are added together with the sibling.
            event.getLevel().addFreshEntityWithPassengers(mob);
        }

        private GameEvents() {
        }
    }
}
