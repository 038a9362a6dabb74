/*
 * Holds the fixed combat numbers for one tactical mob type as a record. of() fills the fields it
 * does not take with defaults: follow range 32, knockback resistance 0, melee damage 3, scale 1,
 * STANDARD ammo and no boss flag. Each modifier method returns a new record with one field
 * changed, so calls chain onto a starting value. Every copy passes all other fields through by
 * position, so a new component must be added to of() and to every modifier in the same place.
 */
package com.selrino.mob.tactical;

import com.selrino.ammo.AmmoVariant;

/**
 * Immutable combat blueprint for one tactical mob type. The builder-style methods
 * return modified copies.
 */
public record TacticalSpec(
        Faction faction,
        Role role,
        double health,
        double armor,
        double speed,
        double followRange,
        double knockbackResistance,
        double meleeDamage,
        /** Number of appearance variants. */
        int variants,
        int xp,
        /** Model scale. */
        float scale,
        AmmoVariant ammoVariant,
        boolean boss) {

    public enum Role {
        THUG,
        GUNNER,
        SHOTGUNNER,
        SNIPER,
        WARLORD,
        HOUND,
        RIFLEMAN,
        MEDIC,
        GRENADIER,
        RIOT,
        COMMANDER,
        HEAVY,
        TURRET,
        DRONE,
        WALKER,
        COLOSSUS;

        /** Hounds fight unarmed; every other role carries a gun. */
        public boolean armed() {
            return this != HOUND;
        }
        
    }

    public static TacticalSpec of(Faction f, Role r, double hp, double armor, double speed,
            int variants, int xp) {
        // Example: of(BANDITS, THUG, 20, 2, 0.30, 3, 6) gives health 20, armor 2, speed 0.30, 3
        // variants and 6 xp, plus followRange 32.0, knockbackResistance 0.0, meleeDamage 3.0,
        // scale 1.0f, STANDARD ammo and boss false.
        return new TacticalSpec(f, r, hp, armor, speed, 32, 0.0, 3.0, variants, xp, 1.0f, AmmoVariant.STANDARD, false);
    }

    public TacticalSpec follow(double range) {
        return new TacticalSpec(faction, role, health, armor, speed, range, knockbackResistance,
                meleeDamage, variants, xp, scale, ammoVariant, boss);
    }

    public TacticalSpec knockback(double resistance) {
        return new TacticalSpec(faction, role, health, armor, speed, followRange, resistance,
                meleeDamage, variants, xp, scale, ammoVariant, boss);
    }

    public TacticalSpec melee(double damage) {
        return new TacticalSpec(faction, role, health, armor, speed, followRange, knockbackResistance,
                damage, variants, xp, scale, ammoVariant, boss);
    }

    public TacticalSpec scaled(float s) {
        return new TacticalSpec(faction, role, health, armor, speed, followRange,
                knockbackResistance, meleeDamage, variants, xp, s, ammoVariant, boss);
    }

    public TacticalSpec ammo(AmmoVariant variant) {
        return new TacticalSpec(faction, role, health, armor, speed, followRange,
                knockbackResistance, meleeDamage, variants, xp, scale, variant, boss);
    }

    /**
     * Only sets boss to true, and no method here clears it, so later modifiers on a boss copy keep
     * it a boss.
     */
    public TacticalSpec asBoss() {
        return new TacticalSpec(faction, role, health, armor, speed, followRange,
                knockbackResistance, meleeDamage, variants, xp, scale, ammoVariant, true);
    }
}
