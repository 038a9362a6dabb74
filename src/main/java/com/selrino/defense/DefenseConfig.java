/*
 * Each getter returns the server config value once the server spec has loaded, and a fixed default
 * before that, so callers never read an unloaded spec. With no config yet, capacity() gives 30000
 * and droneBattery() gives 3000.
 */
package com.selrino.defense;

import com.selrino.config.TmConfig;

/** Thin reads over {@link com.selrino.config.TmConfig} so the
 *  defense code doesn't reach into the spec tree everywhere. */
public final class DefenseConfig {
    private DefenseConfig() {
    }

    /**
     * Every getter checks this first.
     */
    private static boolean loaded() {
        return TmConfig.SERVER_SPEC.isLoaded();
    }

    public static int capacity() {
        return loaded() ? TmConfig.DEVICE_ENERGY_CAPACITY.get() : 30000;
    }

    public static int maxReceive() {
        return loaded() ? TmConfig.DEVICE_MAX_RECEIVE.get() : 500;
    }

    public static int fuelPerTick() {
        return loaded() ? TmConfig.PRESS_FUEL_ENERGY_PER_TICK.get() : 20;
    }

    public static int energyPerCoal() {
        return loaded() ? TmConfig.FUEL_ENERGY_PER_COAL.get() : 300;
    }

    public static float turretHealth() {
        // The config holds a double; it is narrowed to float here, and the default is 60.0f.
        return loaded() ? TmConfig.TURRET_HEALTH.get().floatValue() : 60.0f;
    }

    /**
     * A count of ticks per unit of energy, not a rate per tick; a bigger value means slower use.
     */
    public static int readyTicksPerFe() {
        return loaded() ? TmConfig.TURRET_READY_TICKS_PER_FE.get() : 8;
    }

    public static int extendEnergy() {
        return loaded() ? TmConfig.TURRET_EXTEND_ENERGY.get() : 20;
    }

    public static int shotEnergy() {
        return loaded() ? TmConfig.TURRET_SHOT_ENERGY.get() : 2;
    }

    public static int supplyRounds() {
        return loaded() ? TmConfig.TURRET_SUPPLY_ROUNDS.get() : 60;
    }

    public static boolean enemyTurretBlocks() {
        // Unlike the numeric getters, these two boolean getters default to true before load,
        // because `!loaded()` short-circuits the `||` before the spec is read.
        return !loaded() || TmConfig.TURRET_ENEMY_BLOCKS.get();
    }

    public static boolean migrateLegacyTurrets() {
        return !loaded() || TmConfig.TURRET_MIGRATE_LEGACY.get();
    }

    // ---- drones ----

    public static int droneBattery() {
        return loaded() ? TmConfig.DRONE_BATTERY_CAPACITY.get() : 3000;
    }

    public static int droneDrainTicksPerFe() {
        return loaded() ? TmConfig.DRONE_DRAIN_TICKS_PER_FE.get() : 12;
    }

    public static double droneReturnFraction() {
        // This is a fraction of droneBattery(); DroneBattery.returnLevel rounds it up, so the
        // defaults give ceil(3000 * 0.15) = 450.
        return loaded() ? TmConfig.DRONE_RETURN_FRACTION.get() : 0.15;
    }

    public static int chargePerTick() {
        return loaded() ? TmConfig.STATION_CHARGE_PER_TICK.get() : 10;
    }

    public static int guardRadius() {
        return loaded() ? TmConfig.GUARD_DEFAULT_RADIUS.get() : 24;
    }
}
