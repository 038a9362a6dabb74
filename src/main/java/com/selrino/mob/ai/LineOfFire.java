package com.selrino.mob.ai;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Friendly-fire line checks, done geometrically so they work for any mob.
 */
public final class LineOfFire {

    private LineOfFire() {}

    /**
     * Does a live, allied mob stand between the shooter's eye and the target?
     * If so, shooting is a good way to clothesline your own squad.
     */
    public static boolean blockedByAlly(Mob shooter, LivingEntity target) {
        Vec3 from = shooter.getEyePosition();
        Vec3 to = target.getBoundingBox().getCenter();
        // The lane spans eye to target and grows by one block so allies near either end are found;
        // the clip below decides who is really in the way.
        AABB lane = new AABB(from, to).inflate(1.0);

        for (LivingEntity other : shooter.level().getEntitiesOfClass(LivingEntity.class, lane,
                e -> e != shooter && e != target && e.isAlive())) {
            if (!isAlly(shooter, other)) continue;
            // Only count it if it is genuinely on the segment, not standing off to the side.
            if (other.getBoundingBox().inflate(0.3).clip(from, to).isPresent()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A vanilla alliance decides first. After that, raiders stand together, and hostiles stand
     * together except that a raider is never an ally of a non-raider hostile shooter.
     */
    private static boolean isAlly(Mob shooter, LivingEntity other) {
        if (shooter.isAlliedTo(other)) return true;
        // Raiders count each other as allies.
        if (shooter instanceof Raider && other instanceof Raider) return true;
        // Hostile mobs count other hostile mobs as allies, unless the other one is a raider.
        if (shooter instanceof Enemy
                && other instanceof Enemy
                && !(other instanceof Raider)) return true;
        return false;
    }
}
