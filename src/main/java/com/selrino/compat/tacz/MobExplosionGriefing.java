package com.selrino.compat.tacz;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * Keeps explosions caused by mobs from breaking blocks when the mobGriefing gamerule is off.
 */
@EventBusSubscriber(modid = "selrino")
public final class MobExplosionGriefing {
    private MobExplosionGriefing() {
    }

    @SubscribeEvent
    public static void onDetonate(ExplosionEvent.Detonate event) {
        if (!mayGrief(event.getLevel(), culprit(event.getExplosion()))) {
            // Only the block list is cleared, so entities are still hit by the blast.
            event.getAffectedBlocks().clear();
        }
    }

    /**
     * May this explosion destroy blocks? Only a mob culprit on a server level is gated by
     * mobGriefing; everything else may.
     */
    public static boolean mayGrief(Level level, Entity culprit) {
        // A null culprit, a non-mob culprit, or a client level always allows block damage. Only a
        // mob on a server level is subject to the gamerule.
        return !(culprit instanceof Mob) || !(level instanceof ServerLevel server)
                || server.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING);
    }

    /**
     * The entity behind a detonation: the indirect source, else the projectile's owner,
     * else the direct source.
     */
    static Entity culprit(Explosion explosion) {
        Entity indirect = explosion.getIndirectSourceEntity();
        if (indirect != null) {
            return indirect;
        }
        Entity direct = explosion.getDirectSourceEntity();
        // A mob's projectile is charged to the mob. An ownerless projectile counts as itself, and
        // it is not a Mob, so it may grief.
        if (direct instanceof Projectile projectile && projectile.getOwner() != null) {
            return projectile.getOwner();
        }
        return direct;
    }
}
