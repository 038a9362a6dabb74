/*
 * Registers five fire-immune humanoid monster types and a spawn egg for each, stores per-mob
 * tuning in TacticalSpecs under the same registry names, and installs natural-spawn rules. The
 * helper human() derives the hitbox and attachment points from one scale factor. The static block
 * runs when the class loads, after the holder fields above it. register(modBus) binds both
 * deferred registers and adds two listeners. spawnPlacements uses units() to give each type the
 * same ground placement and checkSpawn predicate, and fillCreativeTab puts every entry in ITEMS
 * into the spawn-egg tab.
 */
package com.selrino.registry;

import com.selrino.ammo.AmmoVariant;
import com.selrino.config.TmConfig;
import com.selrino.mob.tactical.Faction;
import com.selrino.mob.tactical.LegionMobs;
import com.selrino.mob.tactical.TacticalMob;
import com.selrino.mob.tactical.TacticalSpec;
import com.selrino.mob.tactical.TacticalSpecs;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The Nether Legion faction: its mobs, their spawn eggs, and their spawn rules.
 * This class is registry + per-mob tuning only.
 */
public final class NetherLegion {

    /**
     * Holds only static registrations, so it is never instantiated.
     */
    private NetherLegion() {}

    /**
     * Entity types and spawn-egg items sit in separate registers; register(modBus) must bind both.
     */
    public static final DeferredRegister<EntityType<?>> TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "selrino");
    /**
     * Holds only spawn eggs; fillCreativeTab adds every entry to the spawn-egg tab, so any other
     * item registered here would show up there too.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("selrino");

    /**
     * Every dimension scales from a standard humanoid except ridingOffset, which stays fixed. For
     * example, scale 1.15 gives a 0.69 × 2.2425 hitbox, eye height 1.863 and passenger attachment
     * 2.3. The tracking range is counted in chunks.
     */
    private static <T extends TacticalMob> DeferredHolder<EntityType<?>, EntityType<T>> human(
            String name, EntityType.EntityFactory<T> factory, float scale) {
        return TYPES.register(name, () -> EntityType.Builder.of(factory, MobCategory.MONSTER)
                .sized(0.6f * scale, 1.95f * scale)
                .eyeHeight(1.62f * scale)
                .passengerAttachments(2.0f * scale)
                .ridingOffset(-0.7f)
                .fireImmune()
                .clientTrackingRange(10)
                .build(name));
    }

    /**
     * Four of the five types share TacticalMob::new, so the registry name, which also keys the
     * spec below, is what sets them apart.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TacticalMob>> LEGION_TROOPER =
            human("legion_trooper", TacticalMob::new, 1.0f);
    public static final DeferredHolder<EntityType<?>, EntityType<TacticalMob>> LEGION_BREACHER =
            human("legion_breacher", TacticalMob::new, 1.0f);
    public static final DeferredHolder<EntityType<?>, EntityType<TacticalMob>> LEGION_MARKSMAN =
            human("legion_marksman", TacticalMob::new, 1.0f);
    public static final DeferredHolder<EntityType<?>, EntityType<LegionMobs.Officer>> LEGION_OFFICER =
            human("legion_officer", LegionMobs.Officer::new, 1.0f);
    /**
     * The 1.15 hitbox scale is repeated as scaled(1.15f) in this mob's spec; changing one without
     * the other leaves them out of step.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TacticalMob>> LEGION_HEAVY =
            human("legion_heavy", TacticalMob::new, 1.15f);

    static {
        // Specs — numbers in one place.
        TacticalSpecs.register("legion_trooper", TacticalSpec
            .of(Faction.NETHER_LEGION, TacticalSpec.Role.RIFLEMAN, 28, 8, 0.28, 3, 11)
            .ammo(AmmoVariant.INCENDIARY));
        // Each spec key repeats a registry name passed to human(); keep them equal when renaming a
        // mob.
        TacticalSpecs.register("legion_breacher", TacticalSpec
            .of(Faction.NETHER_LEGION, TacticalSpec.Role.SHOTGUNNER, 32, 9, 0.29, 2, 12).knockback(0.3)
            .ammo(AmmoVariant.INCENDIARY));
        TacticalSpecs.register("legion_marksman", TacticalSpec
            .of(Faction.NETHER_LEGION, TacticalSpec.Role.SNIPER, 22, 5, 0.27, 2, 13).follow(56)
            .ammo(AmmoVariant.INCENDIARY));
        // The officer is the only unit with its own entity class, LegionMobs.Officer.
        TacticalSpecs.register("legion_officer", TacticalSpec
            .of(Faction.NETHER_LEGION, TacticalSpec.Role.COMMANDER, 44, 10, 0.28, 2, 24).follow(40).knockback(0.3)
            .ammo(AmmoVariant.INCENDIARY));
        TacticalSpecs.register("legion_heavy", TacticalSpec
            .of(Faction.NETHER_LEGION, TacticalSpec.Role.HEAVY, 56, 13, 0.22, 2, 24).knockback(0.7)
            .scaled(1.15f)
            .ammo(AmmoVariant.INCENDIARY));
    }

    /**
     * Returns an immutable list in fixed order; spawnPlacements reads only this list, so a new mob
     * gets spawn rules only once it is added here.
     */
    public static List<DeferredHolder<EntityType<?>, ? extends EntityType<? extends Mob>>> units() {
        return List.of(LEGION_TROOPER, LEGION_BREACHER, LEGION_MARKSMAN, LEGION_OFFICER, LEGION_HEAVY);
    }

    // --- Spawn eggs --------------------------------------------------------

    private static DeferredItem<DeferredSpawnEggItem> egg(String name,
            DeferredHolder<EntityType<?>, ? extends EntityType<? extends Mob>> type, int base, int spots) {
        // The item ID is the mob name plus "_spawn_egg", e.g. legion_trooper_spawn_egg. The egg
        // takes the holder rather than the type, so the type is resolved later.
        return ITEMS.register(name + "_spawn_egg", () ->
                new DeferredSpawnEggItem(type, base, spots, new Item.Properties()));
    }

    /**
     * The two ints are the RGB colors of the egg's base and spots.
     */
    public static final DeferredItem<DeferredSpawnEggItem> LEGION_TROOPER_SPAWN_EGG =
            egg("legion_trooper", LEGION_TROOPER, 0x1C1A1B, 0xE8641A);
    public static final DeferredItem<DeferredSpawnEggItem> LEGION_BREACHER_SPAWN_EGG =
            egg("legion_breacher", LEGION_BREACHER, 0x1C1A1B, 0xB32A1A);
    public static final DeferredItem<DeferredSpawnEggItem> LEGION_MARKSMAN_SPAWN_EGG =
            egg("legion_marksman", LEGION_MARKSMAN, 0x1C1A1B, 0xFFB040);
    public static final DeferredItem<DeferredSpawnEggItem> LEGION_OFFICER_SPAWN_EGG =
            egg("legion_officer", LEGION_OFFICER, 0x4A1210, 0xFF8A2B);
    public static final DeferredItem<DeferredSpawnEggItem> LEGION_HEAVY_SPAWN_EGG =
            egg("legion_heavy", LEGION_HEAVY, 0x2B2220, 0xE8641A);

    // --- Spawn chances ------------------------------------------------------

    /**
     * Natural spawns need the config switch on and then pass a configurable chance;
     * no spawns inside fluids or above lava, otherwise the usual monster rules apply.
     */
    public static boolean checkSpawn(EntityType<? extends Mob> type, ServerLevelAccessor level,
            MobSpawnType reason, BlockPos pos, RandomSource random) {
        // Natural approach gated twice: master switch off = never; on = still rare.
        if (reason == MobSpawnType.NATURAL
                && TmConfig.SERVER_SPEC.isLoaded()
                && !TmConfig.MOB_NATURAL_SPAWNS.get()) return false;
        // The unnumbered check above rejects natural spawns only once the server config is loaded,
        // so before then the master switch is ignored. Any fluid in the spawn block, water or
        // lava, blocks the spawn.
        if (!level.getFluidState(pos).isEmpty()) return false;               // no underwater spawns
        // Also rejects a spawn standing on lava, even though the spawn block itself is dry.
        if (level.getFluidState(pos.below()).is(FluidTags.LAVA)) return false;
        // Only natural spawns roll the chance; other spawn reasons skip it.
        if (reason == MobSpawnType.NATURAL) {
            // Falls back to 0.35 until the server config loads. nextDouble is in [0, 1), so with
            // 0.35 about 35 of 100 attempts pass; 0 blocks every natural spawn and 1 lets all
            // through.
            double chance = TmConfig.SERVER_SPEC.isLoaded()
                    ? TmConfig.LEGION_SPAWN_CHANCE.get() : 0.35;
            if (random.nextDouble() >= chance) return false;
        }
        // The raw cast meets the vanilla method's Monster-bounded type parameter. That rule
        // ignores light level but still rejects Peaceful difficulty and checks the block below.
        return Monster.checkAnyLightMonsterSpawnRules((EntityType) type, level, reason, pos, random);
    }

    /**
     * REPLACE overwrites any placement already registered for the type, giving ground placement on
     * the heightmap that skips leaves, with checkSpawn as the predicate.
     */
    private static <T extends Mob> void placement(RegisterSpawnPlacementsEvent e, EntityType<T> type) {
        e.register(type, SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                NetherLegion::checkSpawn, RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    private static void spawnPlacements(RegisterSpawnPlacementsEvent e) {
        // holder.get() resolves here because placement registration happens after entity types are
        // registered.
        for (var holder : units()) placement(e, holder.get());
    }

    // --- Creative tab --------------------------------------------------------

    private static void fillCreativeTab(BuildCreativeModeTabContentsEvent e) {
        // Adds the eggs only to the vanilla spawn-egg tab; every other tab is left untouched.
        if (e.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
            // One single-item stack per egg, in registration order.
            ITEMS.getEntries().forEach(egg -> e.accept(new ItemStack(egg.get())));
        }
    }

    // --- Hook ----------------------------------------------------------------

    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
        ITEMS.register(modBus);
        // Both listeners go on the mod bus, where the spawn-placement and creative-tab events are
        // posted.
        modBus.addListener(NetherLegion::spawnPlacements);
        modBus.addListener(NetherLegion::fillCreativeTab);
    }
}
