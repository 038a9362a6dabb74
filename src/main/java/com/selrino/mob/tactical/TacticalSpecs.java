/*
 * Builds a table of tactical blueprints keyed by entity registry path when the class loads, and
 * looks up an entity type's blueprint by that path. The static block fills the map through put,
 * and register lets other code add or overwrite entries later. of(EntityType) reads only the path
 * of the type's registry key, so types from two namespaces with the same path share one entry. The
 * map is a LinkedHashMap, so iteration follows first insertion, and a replaced entry keeps its
 * original slot.
 */
package com.selrino.mob.tactical;

import com.selrino.ammo.AmmoVariant;
import com.selrino.mob.tactical.TacticalSpec.Role;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;

/** Tactical blueprints keyed by entity registry path. */
public final class TacticalSpecs {

    /**
     * Public and mutable, so callers can also add or remove entries directly without going through
     * register.
     */
    public static final Map<String, TacticalSpec> ALL = new LinkedHashMap<>();

    static {
        // Bandits
        put("bandit_thug", TacticalSpec.of(Faction.BANDITS, Role.THUG, 20, 2, 0.30, 3, 6));
        put("bandit_gunner", TacticalSpec.of(Faction.BANDITS, Role.GUNNER, 24, 4, 0.28, 3, 8));
        put("bandit_shotgunner", TacticalSpec.of(Faction.BANDITS, Role.SHOTGUNNER, 26, 4, 0.31, 2, 8));
        // Chained modifiers apply left to right on copies; the sniper keeps of()'s defaults except
        // for follow range 56 and MATCH ammo.
        put("bandit_sniper", TacticalSpec.of(Faction.BANDITS, Role.SNIPER, 18, 2, 0.27, 2, 10)
                .follow(56).ammo(AmmoVariant.MATCH));
        put("war_hound", TacticalSpec.of(Faction.BANDITS, Role.HOUND, 16, 0, 0.36, 2, 5).melee(4));
        put("bandit_warlord", TacticalSpec.of(Faction.BANDITS, Role.WARLORD, 180, 10, 0.27, 1, 120)
                .follow(48).knockback(0.5).scaled(1.2f).ammo(AmmoVariant.INCENDIARY).asBoss());

        // Iron Company
        put("merc_rifleman", TacticalSpec.of(Faction.IRON_COMPANY, Role.RIFLEMAN, 26, 6, 0.29, 3, 9));
        put("merc_medic", TacticalSpec.of(Faction.IRON_COMPANY, Role.MEDIC, 24, 4, 0.30, 2, 9));
        put("merc_grenadier", TacticalSpec.of(Faction.IRON_COMPANY, Role.GRENADIER, 26, 6, 0.27, 2, 10));
        put("merc_riot", TacticalSpec.of(Faction.IRON_COMPANY, Role.RIOT, 30, 8, 0.25, 2, 10).knockback(0.4));
        put("merc_commander", TacticalSpec.of(Faction.IRON_COMPANY, Role.COMMANDER, 40, 8, 0.28, 1, 20).follow(40));
        put("heavy_gunner", TacticalSpec.of(Faction.IRON_COMPANY, Role.HEAVY, 50, 12, 0.22, 2, 20).knockback(0.6).scaled(1.15f).ammo(AmmoVariant.ARMOR_PIERCING));
        put("sentry_turret", TacticalSpec.of(Faction.IRON_COMPANY, Role.TURRET, 30, 12, 0.0, 2, 12).knockback(1.0).follow(28));
        put("scout_drone", TacticalSpec.of(Faction.IRON_COMPANY, Role.DRONE, 14, 2, 0.60, 2, 8));
        put("combat_walker", TacticalSpec.of(Faction.IRON_COMPANY, Role.WALKER, 80, 16, 0.20, 2, 35).knockback(1.0).follow(40));
        put("iron_colossus", TacticalSpec.of(Faction.IRON_COMPANY, Role.COLOSSUS, 300, 20, 0.18, 1, 200)
                .knockback(1.0).follow(56).ammo(AmmoVariant.ARMOR_PIERCING).asBoss());
    }

    private static void put(String id, TacticalSpec spec) {
        ALL.put(id, spec);
    }

    /** Adds or replaces a blueprint by registry path. */
    public static void register(String id, TacticalSpec spec) {
        ALL.put(id, spec);
    }

    /** Blueprint for a registered type; throws if none is registered. */
    public static TacticalSpec of(EntityType<?> type) {
        // getPath drops the namespace, so a type registered as somemod:bandit_thug is looked up as
        // "bandit_thug".
        TacticalSpec spec = ALL.get(BuiltInRegistries.ENTITY_TYPE.getKey(type).getPath());
        if (spec == null) {
            // An unregistered type fails at once instead of returning null to the caller.
            throw new IllegalStateException("No tactical spec for " + type);
        }
        return spec;
    }

    private TacticalSpecs() {
    }
}
