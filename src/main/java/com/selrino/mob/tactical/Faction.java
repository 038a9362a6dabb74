package com.selrino.mob.tactical;

import net.minecraft.world.entity.Entity;

/**
 * Which side a mob is on. Two members of the same faction are allies; members
 * of different factions are enemies. Entities that are not members are neither.
 */
public enum Faction {
    BANDITS,
    IRON_COMPANY,
    NETHER_LEGION,
    PLAYER,
    COMMANDO;

    public interface Member {
        Faction faction();
    }

    /**
     * Both sides must be members of the same faction. A non-member is never allied to anyone here.
     */
    public static boolean allied(Entity a, Entity b) {
        return a instanceof Member ma && b instanceof Member mb && ma.faction() == mb.faction();
    }

    /**
     * A non-member is never an enemy here either. Being not allied does not mean being enemies.
     */
    public static boolean enemies(Entity a, Entity b) {
        return a instanceof Member ma && b instanceof Member mb && ma.faction() != mb.faction();
    }
}
