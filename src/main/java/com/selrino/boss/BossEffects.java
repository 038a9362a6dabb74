package com.selrino.boss;

import com.selrino.boss.fight.Shake;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The boss fight's blunt instruments.
 * <p>
 * <b>Griefing:</b> {@link #impact} listens to the
 * {@code mobGriefing} gamerule -- on, a real explosion breaks the ground; off, only players and mobs take damage.
 */
public final class BossEffects {

    /**
     * Pushes nearby living entities (not the source, not its allies, not other Commandos) outward from
     * {@code center} within {@code radius}, without damage. Throws a puff of cloud at the center if anything was hit.
     * Returns the number of entities pushed.
     */
    public static int pushWave(ServerLevel level, net.minecraft.world.entity.Entity source,
                               Vec3 center, double radius, double strength) {
        int hit = 0;
        // The search area is a cube around center, so reach is measured per axis, not as a sphere.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(radius),
                other -> other != source)) {
            if (e instanceof CommandoSteve) continue;
            if (source instanceof LivingEntity living && living.isAlliedTo(e)) continue;
            Vec3 away = e.position().subtract(center);
            // Flattened so the sideways push is horizontal; the upward part is the fixed 0.45
            // below.
            away = new Vec3(away.x, 0, away.z);
            // An entity standing on the center has no direction, so it is sent along +X instead of
            // normalizing a near-zero vector.
            if (away.lengthSqr() < 1.0E-4) away = new Vec3(1, 0, 0);
            away = away.normalize().scale(strength);
            e.push(away.x, 0.45, away.z);
            // Makes the server send the new velocity to the client.
            e.hurtMarked = true;
            hit++;
        }
        if (hit > 0) {
            level.sendParticles(ParticleTypes.CLOUD,
                    center.x, center.y + 0.4, center.z, 40,
                    radius * 0.5, 0.2, radius * 0.5, 0.05);
        }
        return hit;
    }

    /** A grounded horizontal strike — distance-scaled damage, outward knockback, and ground-dust FX. */
    public static int slamWave(ServerLevel level, net.minecraft.world.entity.Entity source,
                               Vec3 center, double radius, float damage, double strength) {
        int hit = 0;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(radius),
                other -> other != source)) {
            if (e instanceof CommandoSteve) continue;
            if (source instanceof LivingEntity living && living.isAlliedTo(e)) continue;
            double dist = e.position().distanceTo(center);
            if (dist > radius) continue;
            // Falls off linearly with a floor of 1. Damage 10, radius 4: 11 at the center, 6 at 2
            // blocks, 1 at the edge.
            float amount = (float) (damage * (1.0 - dist / radius) + 1.0);
            e.hurt(level.damageSources().mobAttack(source instanceof LivingEntity s ? s : null), amount);
            Vec3 away = e.position().subtract(center);
            away = new Vec3(away.x, 0, away.z);
            if (away.lengthSqr() < 1.0E-4) away = new Vec3(1, 0, 0);
            away = away.normalize().scale(strength);
            e.push(away.x, 0.5, away.z);
            e.hurtMarked = true;
            hit++;
        }
        // Dust uses the block under the center; over air only the explosion puffs show.
        BlockState ground = level.getBlockState(BlockPos.containing(center).below());
        if (!ground.isAir()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                    center.x, center.y + 0.2, center.z, 80,
                    radius * 0.35, 0.15, radius * 0.35, 0.12);
        }
        level.sendParticles(ParticleTypes.EXPLOSION,
                center.x, center.y + 0.3, center.z, 3, 0.6, 0.1, 0.6, 0.02);
        return hit;
    }

    /**
     * Detonates a big charge at {@code center}. Shape follows the
     * {@code mobGriefing} gamerule: on, a real explosion; off, damage and knockback without breaking blocks.
     */
    public static void impact(ServerLevel level, net.minecraft.world.entity.Entity source,
                              Vec3 center, float power) {
        boolean griefing = level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING);
        // Every strike shakes the screen of players nearby.
        Shake.around(level, center, 0.6f, 32.0);
        if (griefing) {
            // The explosion breaks the ground and hurts everything in range.
            level.explode(source, center.x, center.y, center.z, power, Level.ExplosionInteraction.MOB);
            return;
        }
        // Griefing off: no block damage, damage and knock back nearby entities by hand.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(power), other -> other != source)) {
            if (e instanceof CommandoSteve) continue;
            double dist = e.position().distanceTo(center);
            if (dist > power) continue;
            e.hurt(level.damageSources().explosion(source instanceof LivingEntity s ? s : null, null),
                    (float) (26.0 * (1.0 - dist / power) + 5.0));
            // Not flattened, so entities above or below get less sideways push; Vec3.normalize
            // gives zero for a point on the center, leaving only the 0.4 lift.
            Vec3 away = e.position().subtract(center).normalize().scale(0.8);
            e.push(away.x, 0.4, away.z);
            e.hurtMarked = true;
        }
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
                center.x, center.y + 0.5, center.z, 2, 0.4, 0.2, 0.4, 0.01);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 5.0F, 0.8F);
    }

    /**
     * The entrance of Herobrine: starts a long thunderstorm.
     */
    public static void herobrineArrival(ServerLevel level, CommandoSteve hero,
                                        List<ServerPlayer> nearby) {
        // Rain and thunder for 3600 ticks.
        level.setWeatherParameters(0, 3600, true, true);
    }

    /**
     * Static helpers only.
     */
    private BossEffects() {}
}
