/*
 * Declares the mod's settings as two NeoForge ModConfigSpec objects, one for the server and one
 * for the client, both built once in the static initializer. The server builder groups keys into
 * named sections with push and pop. Each value field keeps the handle returned by define or
 * defineInRange, and other code reads the current setting through that handle. Per-variant ammo
 * stats are defined in a loop into EnumMaps. variantStats turns those entries into a VariantStats
 * record, falling back to the AmmoVariant defaults for STANDARD or while the server spec is not
 * yet loaded.
 */
package com.selrino.config;

import com.selrino.ammo.AmmoVariant;
import com.selrino.gunparts.GunRecipeReplacer;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Only static handles live here; the private constructor at the end keeps the class from being
 * instantiated, and every final field gets its value in the static block below.
 */
public final class TmConfig
{
    // === SERVER ===
    public static final ModConfigSpec SERVER_SPEC;

    public static final ModConfigSpec.BooleanValue EJECT_CASINGS;
    /**
     * Entries must be strings that ResourceLocation.tryParse accepts, such as "tacz:rhino357"; any
     * other element fails the validator, and an empty list is allowed.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> CASINGS_ON_RELOAD_GUNS;
    public static final ModConfigSpec.BooleanValue ITEM_PHYSICS;
    /**
     * The range is 100 to 6000 ticks; the default of 1200 ticks is 60 seconds at 20 ticks per
     * second.
     */
    public static final ModConfigSpec.IntValue CASING_LIFETIME_TICKS;
    public static final ModConfigSpec.BooleanValue AUTO_POUCH_PICKUP;
    /**
     * A double radius in blocks from 0.0 to 16.0, default 2.5.
     */
    public static final ModConfigSpec.DoubleValue CASING_MERGE_RADIUS;
    /**
     * The range is 0 to 512; the default is 32.
     */
    public static final ModConfigSpec.IntValue CASING_MAX_LOOSE;
    /**
     * Stored in seconds, from 0 to 600, not in ticks like lifetimeTicks.
     */
    public static final ModConfigSpec.IntValue CASING_GROUND_MERGE_SECONDS;

    /**
     * The default is STRICT; the value is read and written as the constant's name under the
     * recipes section.
     */
    public static final ModConfigSpec.EnumValue<AmmoRecipePolicy> AMMO_RECIPE_POLICY;
    /**
     * Uses the Policy enum declared in GunRecipeReplacer rather than one declared here; the
     * default is REPLACE.
     */
    public static final ModConfigSpec.EnumValue<GunRecipeReplacer.Policy> GUN_RECIPE_POLICY;
    public static final ModConfigSpec.BooleanValue DRAGONS_BREATH_IGNITES_BLOCKS;
    /**
     * Unlike the gun lists, this validator only checks that an element is a String, so ids that
     * would not parse as resource locations are still accepted.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> AMMO_RECIPE_WHITELIST;
    public static final ModConfigSpec.BooleanValue MAGAZINES_ENABLED;
    public static final ModConfigSpec.IntValue MAGAZINE_LOAD_TICKS;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> BELT_GUNS;
    public static final ModConfigSpec.BooleanValue BELT_ONLY;
    /**
     * From 20 to 2000 rounds per belt; the default is 250.
     */
    public static final ModConfigSpec.IntValue BELT_CAPACITY;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> SPEEDLOADER_GUNS;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> KEEP_LOADED_ROUNDS_GUNS;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> MAGAZINE_EXEMPT_GUNS;
    public static final ModConfigSpec.BooleanValue DISABLE_TACZ_AMMO_RECIPES;
    public static final ModConfigSpec.BooleanValue REMOVE_TACZ_EXTENDED_MAGS;

    /**
     * This key has no config comment; it ranges from 1_000 to 32_000 FE with a default of 20_000.
     */
    public static final ModConfigSpec.IntValue PRESS_ENERGY_CAPACITY;
    /**
     * Ranges from 1 to 32_000 FE per tick, so it can be set as high as the largest allowed buffer.
     */
    public static final ModConfigSpec.IntValue PRESS_MAX_RECEIVE;
    public static final ModConfigSpec.BooleanValue PRESS_COAL_FALLBACK;
    public static final ModConfigSpec.IntValue PRESS_FUEL_ENERGY_PER_TICK;
    public static final ModConfigSpec.IntValue LOADER_ENERGY_PER_ROUND;
    /**
     * With the default of 300, a coal block counts as 10 × 300 = 3000 FE, as the config comment
     * states.
     */
    public static final ModConfigSpec.IntValue FUEL_ENERGY_PER_COAL;

    // Defense
    public static final ModConfigSpec.IntValue DEVICE_ENERGY_CAPACITY;
    public static final ModConfigSpec.IntValue DEVICE_MAX_RECEIVE;
    public static final ModConfigSpec.DoubleValue TURRET_HEALTH;
    /**
     * Worked default: a Minecraft day is 24000 ticks, and 24000 / 8 = 3000 FE, which equals one
     * coal block at 300 FE per coal.
     */
    public static final ModConfigSpec.IntValue TURRET_READY_TICKS_PER_FE;
    public static final ModConfigSpec.IntValue TURRET_EXTEND_ENERGY;
    public static final ModConfigSpec.IntValue TURRET_SHOT_ENERGY;
    public static final ModConfigSpec.IntValue TURRET_SUPPLY_ROUNDS;
    public static final ModConfigSpec.BooleanValue TURRET_ENEMY_BLOCKS;
    public static final ModConfigSpec.BooleanValue TURRET_MIGRATE_LEGACY;
    public static final ModConfigSpec.IntValue DRONE_BATTERY_CAPACITY;
    /**
     * Worked default: a 3_000 FE battery at 1 FE per 12 ticks lasts 36_000 ticks, which is 1800
     * seconds or 30 minutes.
     */
    public static final ModConfigSpec.IntValue DRONE_DRAIN_TICKS_PER_FE;
    /**
     * A share of the battery, from 0.0 to 0.9; at the defaults the drone turns back below 0.15 ×
     * 3000 = 450 FE.
     */
    public static final ModConfigSpec.DoubleValue DRONE_RETURN_FRACTION;
    public static final ModConfigSpec.IntValue STATION_CHARGE_PER_TICK;
    public static final ModConfigSpec.IntValue GUARD_DEFAULT_RADIUS;
    // Radiation
    public static final ModConfigSpec.BooleanValue RADIATION_JAMS_ROBOTS;
    /**
     * The lower bound is 0.00001 rather than 0, so the threshold can never be set to zero.
     */
    public static final ModConfigSpec.DoubleValue RADIATION_MEKANISM_THRESHOLD;
    public static final ModConfigSpec.IntValue RADIATION_FALLOUT_RADIUS;
    public static final ModConfigSpec.IntValue RADIATION_FALLOUT_SECONDS;
    /**
     * A plain on/off switch in the radiation section.
     */
    public static final ModConfigSpec.BooleanValue RADIATION_GROUND_ZERO;

    /**
     * This key has no config comment; it is a plain on/off switch with a default of true.
     */
    public static final ModConfigSpec.BooleanValue MOB_NATURAL_SPAWNS;
    public static final ModConfigSpec.DoubleValue MOB_DAMAGE_MULTIPLIER;
    /**
     * Like the other chance values in the mobs section, this is a probability from 0.0 to 1.0.
     */
    public static final ModConfigSpec.DoubleValue MOB_MAGAZINE_DROP_CHANCE;
    public static final ModConfigSpec.DoubleValue MOB_GUN_DROP_CHANCE;
    public static final ModConfigSpec.DoubleValue MOB_STASH_DROP_FRACTION;
    /**
     * At the default of 0.02, about 2 in every 100 matching natural spawns come in armed.
     */
    public static final ModConfigSpec.DoubleValue ARMED_VARIANT_CHANCE;
    public static final ModConfigSpec.DoubleValue ARMED_BRUTE_CHANCE;
    public static final ModConfigSpec.DoubleValue KAMIKAZE_SPAWN_CHANCE;
    public static final ModConfigSpec.DoubleValue LEGION_SPAWN_CHANCE;
    public static final ModConfigSpec.BooleanValue BOSS_NUKE_BLOCK_DAMAGE;

    public static final ModConfigSpec.DoubleValue GIGA_STEVE_CHANCE;
    /**
     * Measured in blocks, from 1.0 to 128.0, with a default of 12.0.
     */
    public static final ModConfigSpec.DoubleValue HEROBRINE_NUKE_RADIUS;
    /**
     * Holds mod ids rather than full resource locations; a bare id such as "hbm" still passes the
     * tryParse validator because a path without a namespace parses.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> HEROBRINE_NUKE_MODS;

    // Giga Henry
    public static final ModConfigSpec.BooleanValue GIGA_HENRY_ENABLED;
    /**
     * Each of the three inductance values is range-checked on its own (1.0 to 1.0e15); the builder
     * does not relate them. The defaults rise from 1e8 (unstable) to 5e8 (danger) to 1e9
     * (threshold).
     */
    public static final ModConfigSpec.DoubleValue GIGA_HENRY_THRESHOLD;
    public static final ModConfigSpec.DoubleValue GIGA_HENRY_UNSTABLE;
    public static final ModConfigSpec.DoubleValue GIGA_HENRY_DANGER;
    /**
     * From 1 to 600 seconds; the default is 10.
     */
    public static final ModConfigSpec.IntValue GIGA_HENRY_ARM_SECONDS;
    public static final ModConfigSpec.IntValue GIGA_HENRY_BREAKTHROUGH_SECONDS;
    public static final ModConfigSpec.BooleanValue GIGA_HENRY_DESTROY_STATIONS;
    public static final ModConfigSpec.BooleanValue GIGA_HENRY_WARNINGS;
    /**
     * Ranges from 100.0 to 100000.0; the default is 6000.0.
     */
    public static final ModConfigSpec.DoubleValue GIGA_HENRY_HEALTH;

    /**
     * Three recipe modes chosen by the ammoRecipePolicy key; their meaning is given in that key's
     * config comment below.
     */
    public enum AmmoRecipePolicy { STRICT, TACZ_ONLY, OFF }

    /**
     * Defined in the tutorial section; the default is true.
     */
    public static final ModConfigSpec.BooleanValue GIVE_MANUAL;

    /**
     * The five maps are keyed by AmmoVariant and filled only by the loop in the static block,
     * which skips STANDARD. A lookup for STANDARD therefore returns null, which is why
     * variantStats handles STANDARD before touching these maps.
     */
    private static final Map<AmmoVariant, ModConfigSpec.DoubleValue> V_SPEED = new EnumMap<>(AmmoVariant.class);
    private static final Map<AmmoVariant, ModConfigSpec.DoubleValue> V_DAMAGE = new EnumMap<>(AmmoVariant.class);
    private static final Map<AmmoVariant, ModConfigSpec.DoubleValue> V_ARMOR = new EnumMap<>(AmmoVariant.class);
    /**
     * Pierce and ignite are whole numbers, so they use IntValue, while speed, damage and armor use
     * DoubleValue.
     */
    private static final Map<AmmoVariant, ModConfigSpec.IntValue> V_PIERCE = new EnumMap<>(AmmoVariant.class);
    private static final Map<AmmoVariant, ModConfigSpec.IntValue> V_IGNITE = new EnumMap<>(AmmoVariant.class);

    // === CLIENT ===
    public static final ModConfigSpec CLIENT_SPEC;

    /**
     * Defined at the top level of the client spec, with no section around it.
     */
    public static final ModConfigSpec.BooleanValue CASING_PARTICLES;
    public static final ModConfigSpec.BooleanValue SHOW_HINTS;
    public static final ModConfigSpec.BooleanValue BOSS_CAMERA_SHAKE;
    public static final ModConfigSpec.BooleanValue BOSS_MUSIC;
    public static final ModConfigSpec.BooleanValue VRR_FRAME_CAP;
    public static final ModConfigSpec.BooleanValue MUZZLE_LIGHT;

    /**
     * Every push in this block is closed by a pop before build is called. If a pop were missing,
     * the keys that follow would nest inside the previous section and change their paths in the
     * config file.
     */
    static
    {
        // One builder collects all server sections, in order, until SERVER_SPEC is built.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        // Keys defined until the matching pop are stored under casings, for example
        // casings.lifetimeTicks.
        b.push("casings");
        EJECT_CASINGS = b.comment("Players eject casings as items when firing").define("ejectCasings", true);
        CASING_LIFETIME_TICKS = b.comment("Lifetime of ejected casing items in ticks")
                .defineInRange("lifetimeTicks", 1200, 100, 6000);
        // The arguments are, in order: the key, the default list, a supplier for a new element
        // ("tacz:example"), and a per-element validator.
        CASINGS_ON_RELOAD_GUNS = b.comment("Guns that keep their fired casings (revolvers, break-action) and drop them all when reloading")
                .defineListAllowEmpty("keepUntilReload",
                        List.of("tacz:rhino357", "tacz:taurus943", "tacz:taurus500", "tacz:db_short",
                                "tacz:db_long", "tacz:springfield1873", "tacz:lonetrail"),
                        () -> "tacz:example",
                        o -> o instanceof String s && net.minecraft.resources.ResourceLocation.tryParse(s) != null);
        AUTO_POUCH_PICKUP = b.comment("Picked up cartridges and casings go into the ammo pouch first")
                .define("autoPouchPickup", true);
        CASING_MERGE_RADIUS = b.comment("Ejected casings merge into an existing casing item within this radius (limits item entities)")
                .defineInRange("mergeRadius", 2.5, 0.0, 16.0);
        // Ranges from 0 to 512, with a default of 32.
        CASING_MAX_LOOSE = b.comment("Each shot ejects its own casing; only with more loose casings than this nearby does it go into a pile")
                .defineInRange("maxLooseCasings", 32, 0, 512);
        CASING_GROUND_MERGE_SECONDS = b.comment("Casings lying on the ground stack with neighbours only after this many seconds")
                .defineInRange("groundMergeSeconds", 30, 0, 600);
        ITEM_PHYSICS = b.comment("Dropped items of this mod (and TacZ cartridges) tumble, bounce and lie flat instead of floating")
                .define("itemPhysics", true);
        b.pop();

        // The key enabled is reused in other sections; the section name keeps each one distinct,
        // for example magazines.enabled and gigaHenry.enabled.
        b.push("magazines");
        MAGAZINES_ENABLED = b.comment("Magazine-fed TacZ guns need loaded magazines to reload (players only)")
                .define("enabled", true);
        MAGAZINE_LOAD_TICKS = b.comment("Ticks per round when loading a held magazine")
                .defineInRange("loadTicksPerRound", 4, 1, 40);
        // Several default entries also appear in keepUntilReload, for example tacz:rhino357 and
        // tacz:db_short.
        MAGAZINE_EXEMPT_GUNS = b.comment("Guns that load single rounds (tube, revolver, stripper clip, break action) and never use magazine items")
                .defineListAllowEmpty("exemptGuns",
                        List.of("tacz:db_short", "tacz:db_long", "tacz:m870", "tacz:m1897", "tacz:spas_12",
                                "tacz:m1014", "tacz:kar98", "tacz:m1866", "tacz:springfield1873",
                                "tacz:taurus943", "tacz:rhino357", "tacz:taurus500"),
                        () -> "tacz:example",
                        o -> o instanceof String s && net.minecraft.resources.ResourceLocation.tryParse(s) != null);
        b.pop();

        // guns and capacity in this section share names with keys elsewhere; the belts section
        // keeps them apart.
        b.push("belts");
        BELT_GUNS = b.comment("Belt-fed guns: never reloaded, they fire straight from an ammo belt in the inventory or pouch")
                .defineListAllowEmpty("guns", List.of("tacz:minigun"), () -> "tacz:example",
                        o -> o instanceof String s && net.minecraft.resources.ResourceLocation.tryParse(s) != null);
        BELT_ONLY = b.comment("Belt-fed guns only take ammo belts (loose cartridges are not fed)")
                .define("beltOnly", true);
        BELT_CAPACITY = b.comment("Rounds per ammo belt")
                .defineInRange("capacity", 250, 20, 2000);
        b.pop();

        b.push("speedloaders");
        // Passing two strings to comment makes a two-line comment in the config file.
        SPEEDLOADER_GUNS = b.comment("Guns that TacZ loads round by round and whose reload script accepts several rounds per step:",
                        "a filled speedloader in the inventory or pouch loads all missing rounds at once")
                .defineListAllowEmpty("guns", List.of("tacz:taurus943", "tacz:m870", "tacz:m1897"),
                        () -> "tacz:example",
                        o -> o instanceof String s && net.minecraft.resources.ResourceLocation.tryParse(s) != null);
        // The default list holds only tacz:taurus943, which is also in the speedloader default
        // list.
        KEEP_LOADED_ROUNDS_GUNS = b.comment("Guns whose reload script would first eject all live rounds and then load every chamber again:",
                        "live rounds stay in, only the missing ones are loaded")
                .defineListAllowEmpty("keepLoadedRounds", List.of("tacz:taurus943"),
                        () -> "tacz:example",
                        o -> o instanceof String s && net.minecraft.resources.ResourceLocation.tryParse(s) != null);
        b.pop();

        b.push("recipes");
        DISABLE_TACZ_AMMO_RECIPES = b.comment("Remove TacZ gun smith table ammo recipes for calibers made in the ammo press")
                .define("disableTaczAmmoRecipes", true);
        REMOVE_TACZ_EXTENDED_MAGS = b.comment("Remove TacZ's extended magazine attachments (all levels): no recipe, cannot be installed, no effect.",
                        "This mod's Magazine Extension replaces them.")
                .define("removeTaczExtendedMags", true);
        // defineEnum takes its type from the default constant, so the allowed values are STRICT,
        // TACZ_ONLY and OFF.
        AMMO_RECIPE_POLICY = b.comment("STRICT: remove every non-TacZ-Munitions recipe (any mod, any datapack, any recipe type) whose result is TacZ ammo.",
                        "TACZ_ONLY: only remove TacZ gun smith table ammo recipes. OFF: keep everything.")
                .defineEnum("ammoRecipePolicy", AmmoRecipePolicy.STRICT);
        AMMO_RECIPE_WHITELIST = b.comment("Recipe ids that are never removed, e.g. \"somepack:special_ammo\"")
                .defineListAllowEmpty("ammoRecipeWhitelist", List.of(), () -> "modid:recipe", o -> o instanceof String);
        // The three lines passed to comment describe the modes of the GunRecipeReplacer.Policy
        // enum; the default is REPLACE.
        GUN_RECIPE_POLICY = b.comment("REPLACE: guns are built from this mod's parts (barrels, receivers, triggers, stocks) in the gun smith table;",
                        "TacZ's raw-material recipes for the same guns are removed. Guns from other packs keep their own recipe.",
                        "KEEP_TACZ: only TacZ's recipes. BOTH: both recipes.")
                .defineEnum("gunRecipePolicy", GunRecipeReplacer.Policy.REPLACE);
        DRAGONS_BREATH_IGNITES_BLOCKS = b.comment("Dragon's breath shotgun shells also set blocks on fire (targets always burn).")
                .define("dragonsBreathIgnitesBlocks", false);
        b.pop();

        // The ranges below let maxReceivePerTick reach energyCapacity, since both top out at
        // 32_000.
        b.push("press");
        // Defined without a comment, so the config file shows only the key and its range.
        PRESS_ENERGY_CAPACITY = b.defineInRange("energyCapacity", 20_000, 1_000, 32_000);
        PRESS_MAX_RECEIVE = b.defineInRange("maxReceivePerTick", 200, 1, 32_000);
        PRESS_COAL_FALLBACK = b.comment("Burn furnace fuel when no external power is supplied")
                .define("coalFallback", true);
        PRESS_FUEL_ENERGY_PER_TICK = b.comment("FE generated per tick while fuel burns (fuel lights as soon as it is inserted)")
                .defineInRange("fuelGenerationPerTick", 20, 1, 1_000);
        // The default of 300 FE per coal sets the scale for other fuels, whose value follows their
        // furnace burn time.
        FUEL_ENERGY_PER_COAL = b.comment("FE from one coal; other fuels scale with their furnace burn time (coal block = 10 coal = 3000 FE)")
                .defineInRange("fuelEnergyPerCoal", 300, 1, 100_000);
        // The lower bound of 0 allows free loading.
        LOADER_ENERGY_PER_ROUND = b.comment("FE the Magazine Loader uses per loaded round (default 50: one coal = 300 FE loads 6 rounds)")
                .defineInRange("loaderEnergyPerRound", 50, 0, 10_000);
        b.pop();

        // energyCapacity and maxReceivePerTick appear here a second time; under defense they are
        // separate keys from the press ones.
        b.push("defense");
        DEVICE_ENERGY_CAPACITY = b.comment("FE buffer of the sentry turret and the drone stations (menus show values up to 32767)")
                .defineInRange("energyCapacity", 30_000, 1_000, 32_000);
        DEVICE_MAX_RECEIVE = b.comment("FE per tick a turret or station accepts from cables")
                .defineInRange("maxReceivePerTick", 500, 1, 32_000);
        TURRET_HEALTH = b.comment("Hit points of a sentry turret (damage to its head goes to the base)")
                .defineInRange("turretHealth", 60.0, 1.0, 1000.0);
        // The lower bound of 1 means the drain can never be faster than 1 FE per tick.
        TURRET_READY_TICKS_PER_FE = b.comment("An extended turret uses 1 FE every this many ticks (8 = one coal block per Minecraft day)")
                .defineInRange("readyTicksPerFE", 8, 1, 1000);
        TURRET_EXTEND_ENERGY = b.comment("FE to extend the turret head once")
                .defineInRange("extendEnergy", 20, 0, 10_000);
        TURRET_SHOT_ENERGY = b.comment("FE per shot")
                .defineInRange("shotEnergy", 2, 0, 1000);
        TURRET_SUPPLY_ROUNDS = b.comment("Rounds the turret moves from its supply into the ammo bay, up to this many in the bay")
                .defineInRange("supplyRounds", 60, 1, 1000);
        TURRET_ENEMY_BLOCKS = b.comment("Iron Company commanders set up turret blocks (false: the old turret mob)")
                .define("enemyTurretBlocks", true);
        TURRET_MIGRATE_LEGACY = b.comment("Turn old player turret mobs into turret blocks when they load")
                .define("migrateLegacyTurrets", true);
        // Ranges from 100 to 32_000 FE, the same cap as the device buffers.
        DRONE_BATTERY_CAPACITY = b.comment("FE in a combat drone battery")
                .defineInRange("droneBattery", 3_000, 100, 32_000);
        DRONE_DRAIN_TICKS_PER_FE = b.comment("A flying combat drone uses 1 FE every this many ticks (12 = 30 minutes per charge)")
                .defineInRange("droneDrainTicksPerFE", 12, 1, 1000);
        DRONE_RETURN_FRACTION = b.comment("Below this battery share the drone flies back to its station or owner")
                .defineInRange("droneReturnAt", 0.15, 0.0, 0.9);
        STATION_CHARGE_PER_TICK = b.comment("FE per tick a station puts into a drone battery")
                .defineInRange("chargePerTick", 10, 1, 10_000);
        // Ranges from 8 to 48 blocks, with a default of 24.
        GUARD_DEFAULT_RADIUS = b.comment("Default patrol radius of a guard station")
                .defineInRange("guardRadius", 24, 8, 48);
        b.pop();

        b.push("radiation");
        RADIATION_JAMS_ROBOTS = b.comment("Robots (drones, turrets, walkers, colossus) stop working in irradiated places")
                .define("jamsRobots", true);
        RADIATION_MEKANISM_THRESHOLD = b.comment("Mekanism radiation level (Sv/h) at which robots stop working (0.1 = elevated)")
                .defineInRange("mekanismThreshold", 0.1, 0.00001, 1000.0);
        // Ranges from 4 to 96 blocks, with a default of 24.
        RADIATION_FALLOUT_RADIUS = b.comment("Radius of the fallout zone left by the boss nuke")
                .defineInRange("falloutRadius", 24, 4, 96);
        // Measured in seconds: the default of 300 is 5 minutes, and the upper bound of 7200 is 2
        // hours.
        RADIATION_FALLOUT_SECONDS = b.comment("How long the fallout zone of the boss nuke lasts (seconds)")
                .defineInRange("falloutSeconds", 300, 10, 7200);
        RADIATION_GROUND_ZERO = b.comment("Ground Zero craters count as irradiated")
                .define("groundZero", true);
        b.pop();

        // Each variant other than STANDARD gets its own subsection under ammoVariants, such as
        // ammoVariants.<serialized name>.damage.
        b.push("ammoVariants");
        // Because each default comes from the variant's own default methods, a freshly generated
        // config file holds the same numbers that variantStats returns before loading.
        for (AmmoVariant v : AmmoVariant.values())
        {
            // STANDARD gets no config entries. This skip and the STANDARD check in variantStats
            // must stay in step, or a map lookup would return null.
            if (v == AmmoVariant.STANDARD) continue;
            // The subsection is named by getSerializedName, so renaming a variant's serialized
            // name moves its settings to a new section, and the old values are no longer read.
            b.push(v.getSerializedName());
            // The speed bound starts at 0.1, so a projectile cannot be set to zero speed, while
            // damage below allows 0.0.
            V_SPEED.put(v, b.comment("Bullet speed multiplier").defineInRange("speed", v.defaultSpeed(), 0.1, 5.0));
            V_DAMAGE.put(v, b.comment("Damage multiplier").defineInRange("damage", v.defaultDamage(), 0.0, 5.0));
            V_ARMOR.put(v, b.comment("Added armor ignore share (0-1)").defineInRange("armorIgnoreBonus", v.defaultArmorIgnoreBonus(), 0.0, 1.0));
            // Pierce is limited to 10 extra targets and ignite to 30 seconds.
            V_PIERCE.put(v, b.comment("Extra targets pierced").defineInRange("pierceBonus", v.defaultPierceBonus(), 0, 10));
            V_IGNITE.put(v, b.comment("Seconds targets burn (0 = no fire)").defineInRange("igniteSeconds", v.defaultIgniteSeconds(), 0, 30));
            // Closes the variant subsection before the next loop pass; without it, each variant
            // would nest inside the one before.
            b.pop();
        }
        // Closes ammoVariants, so the mobs section starts back at the top level.
        b.pop();

        b.push("mobs");
        // naturalSpawns, magazineDropChance and gunDropChance are defined without config comments.
        MOB_NATURAL_SPAWNS = b.define("naturalSpawns", true);
        MOB_DAMAGE_MULTIPLIER = b.comment("Multiplier for gun damage dealt by armed mobs")
                .defineInRange("damageMultiplier", 0.60, 0.0, 10.0);
        MOB_MAGAZINE_DROP_CHANCE = b.defineInRange("magazineDropChance", 0.10, 0.0, 1.0);
        MOB_GUN_DROP_CHANCE = b.defineInRange("gunDropChance", 0.05, 0.0, 1.0);
        MOB_STASH_DROP_FRACTION = b.comment("Fraction of remaining ammo dropped on death")
                .defineInRange("stashDropFraction", 0.5, 0.0, 1.0);
        ARMED_VARIANT_CHANCE = b.comment("Share of natural wither skeleton, stray, zombified piglin and piglin spawns that appear armed instead (0.02 = 2 %, very rare)")
                .defineInRange("armedVariantChance", 0.02, 0.0, 1.0);
        // At the default of 0.04, about 4 in every 100 matching spawns are armed.
        ARMED_BRUTE_CHANCE = b.comment("Same for piglin brutes (4 %)")
                .defineInRange("armedBruteChance", 0.04, 0.0, 1.0);
        LEGION_SPAWN_CHANCE = b.comment("Share of natural Infernal Legion spawn attempts that succeed (0.35: legion share in nether wastes about halved from 57 %; spawners and eggs unaffected)")
                .defineInRange("legionSpawnChance", 0.35, 0.0, 1.0);
        KAMIKAZE_SPAWN_CHANCE = b.comment("Share of natural kamikaze drone spawns (also only at night with open sky; 0.05 = 5 %, very very rare)")
                .defineInRange("kamikazeSpawnChance", 0.05, 0.0, 1.0);
        BOSS_NUKE_BLOCK_DAMAGE = b.comment("Commando Steve nuke strike may destroy blocks (also needs gamerule mobGriefing)")
                .define("bossNukeBlockDamage", false);
        GIGA_STEVE_CHANCE = b.comment("Chance that Ground Zero spawns the secret Giga-Chad-Steve instead of Sigma-Steve")
                .defineInRange("gigaSteveChance", 0.03, 0.0, 1.0);
        // Explosions are compared against this size in blocks, which ranges from 1.0 to 128.0.
        HEROBRINE_NUKE_RADIUS = b.comment("Explosions at least this big (blocks) count as a nuke and turn Steve into Herobrine-Steve")
                .defineInRange("herobrineNukeRadius", 12.0, 1.0, 128.0);
        HEROBRINE_NUKE_MODS = b.comment("Mod ids whose explosions or damage count as a nuke (NuclearCraft, HBMs, ...)",
                        "Explosion sources and damage types with 'nuclear' or 'nuke' in their id always count")
                .defineListAllowEmpty("herobrineNukeMods",
                        List.of("nuclearcraft", "nuclearcraftneoteric", "ncneoteric", "hbm", "hbmsntm"),
                        () -> "modid",
                        o -> o instanceof String s && net.minecraft.resources.ResourceLocation.tryParse(s) != null);
        b.pop();

        b.push("gigaHenry");
        GIGA_HENRY_ENABLED = b.comment("Coupled induction stations at the threshold summon the hidden boss Giga Henry")
                .define("enabled", true);
        // Stored as a double so values up to 1.0e15 fit; the default of 1_000_000_000.0 is 1e9
        // henry.
        GIGA_HENRY_THRESHOLD = b.comment("Inductance of a coupled station group (henry) that starts the breakthrough (1e9 = 1 GH: 32 Magnetar or 1000 superconducting stations)")
                .defineInRange("thresholdHenry", 1_000_000_000.0, 1.0, 1.0e15);
        GIGA_HENRY_UNSTABLE = b.comment("From this inductance the field turns unstable (sparks, humming)")
                .defineInRange("unstableHenry", 100_000_000.0, 1.0, 1.0e15);
        GIGA_HENRY_DANGER = b.comment("From this inductance players nearby get warnings")
                .defineInRange("dangerHenry", 500_000_000.0, 1.0, 1.0e15);
        // These two timings run in sequence, as their config comments describe: first armSeconds
        // at the threshold, then breakthroughSeconds of countdown.
        GIGA_HENRY_ARM_SECONDS = b.comment("Seconds the group must stay at the threshold before the breakthrough starts")
                .defineInRange("armSeconds", 10, 1, 600);
        GIGA_HENRY_BREAKTHROUGH_SECONDS = b.comment("Length of the breakthrough countdown in seconds")
                .defineInRange("breakthroughSeconds", 30, 5, 600);
        GIGA_HENRY_DESTROY_STATIONS = b.comment("The stations of the group are destroyed when Giga Henry appears (only with gamerule mobGriefing; cores always burn out)")
                .define("destroyStations", true);
        GIGA_HENRY_WARNINGS = b.comment("Warnings in the action bar near an unstable group")
                .define("warnings", true);
        // The bounds apply to the base value only; the config comment describes how it scales with
        // more players.
        GIGA_HENRY_HEALTH = b.comment("Health of Giga Henry for one player (+50 % per further player nearby, at most x3)")
                .defineInRange("health", 6000.0, 100.0, 100000.0);
        b.pop();

        b.push("tutorial");
        GIVE_MANUAL = b.comment("Give every player the Field Manual once on first join")
                .define("giveFieldManual", true);
        b.pop();

        // Every server key must be defined before this call; the resulting spec is what
        // variantStats checks with isLoaded.
        SERVER_SPEC = b.build();

        // The client builder never calls push, so its six keys sit at the top level of the client
        // file.
        ModConfigSpec.Builder c = new ModConfigSpec.Builder();
        CASING_PARTICLES = c.comment("Show casing particles for mobs firing guns")
                .define("casingParticles", true);
        SHOW_HINTS = c.comment("Show 'hold Shift' help lines in item tooltips")
                .define("showHints", true);
        BOSS_CAMERA_SHAKE = c.comment("Shake the camera on boss impacts, landings and phase changes")
                .define("bossCameraShake", true);
        BOSS_MUSIC = c.comment("Play fight music (game discs) while a Steve boss bar is shown")
                .define("bossMusic", true);
        VRR_FRAME_CAP = c.comment("With V-Sync on, keep the frame rate at least 3 below the monitor refresh rate (stops black flicker with G-SYNC/FreeSync)")
                .define("vrrFrameCap", true);
        MUZZLE_LIGHT = c.comment("Every shot flashes light around the muzzle (all shooters; brightness per gun and muzzle attachment, none with a suppressor)")
                .define("muzzleLight", true);
        // Built last, after SERVER_SPEC, inside the same static block.
        CLIENT_SPEC = c.build();
    }

    /** Resolved per-variant stats (defaults, overridden by config when loaded). */
    public record VariantStats(float speed, float damage, float armorIgnoreBonus, int pierceBonus, int igniteSeconds, boolean tracer) {}

    /**
     * Returns the defaults for STANDARD, which has no config entries, and before SERVER_SPEC has
     * loaded, which avoids reading the config handles early. Otherwise it reads the five
     * configured values: doubles are narrowed with floatValue, and integers are unboxed from
     * IntValue. tracer always comes from v.defaultTracer(), because no config key exists for it.
     * For example, with the config loaded, a variant whose damage is set to 1.5 gets damage 1.5f
     * in the record, and its tracer still follows the variant's default.
     */
    public static VariantStats variantStats(AmmoVariant v)
    {
        // Checking STANDARD first also matters when the config is loaded, since
        // V_SPEED.get(STANDARD) would be null and calling get() on it would throw a
        // NullPointerException.
        if (v == AmmoVariant.STANDARD || !TmConfig.SERVER_SPEC.isLoaded())
            return new VariantStats(v.defaultSpeed(), v.defaultDamage(), v.defaultArmorIgnoreBonus(),
                    v.defaultPierceBonus(), v.defaultIgniteSeconds(), v.defaultTracer());
        return new VariantStats(
                V_SPEED.get(v).get().floatValue(),
                V_DAMAGE.get(v).get().floatValue(),
                V_ARMOR.get(v).get().floatValue(),
                V_PIERCE.get(v).get(),
                V_IGNITE.get(v).get(),
                v.defaultTracer());
    }

    /**
     * Private, so the class only serves as a holder for the static specs and handles.
     */
    private TmConfig() {}
}
