package com.selrino.boss;

import com.selrino.boss.fight.BossFx;
import com.selrino.boss.fight.Shake;
import com.selrino.config.TmConfig;
import com.selrino.radiation.Fallout;
import com.selrino.radiation.Radiation;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Steves' nuke attack: a warning phase with a red ring and horn, then the detonation (a real
 * explosion when block damage is allowed, otherwise direct radial damage), optional radiation
 * fallout, and a mushroom cloud rising out of ground zero.
 */
public final class NukeStrike {

    /** 6 seconds of warning before detonation. */
    public static final int WARN_TICKS = 120;
    /** Ticks for the mushroom cloud to grow to full size. */
    public static final int CLOUD_TICKS = 70;
    /** Blast radius in blocks. */
    public static final double RADIUS = 10;

    private static final DustParticleOptions RED =
            new DustParticleOptions(new Vector3f(1F, 0.08F, 0.05F), 2.2F);

    private NukeStrike() {
    }

    // ===== warn phase =====

    /** Shows the nuke warning to players within 96 blocks. */
    public static void warn(ServerLevel level, Vec3 center) {
        for (var player : level.players()) {
            // Squared distances avoid a square root: 96² = 9216.
            if (player.distanceToSqr(center) < 96 * 96) {
                player.displayClientMessage(
                        Component.translatable("message.selrino.nuke_warning"), true);
            }
        }
    }

    /** Per-tick warn visuals: the blast-circle ring, a red column, smoke and an alternating horn. */
    public static void mark(ServerLevel level, Vec3 center, int age) {
        // On even ticks, 36 points draw the blast circle at 10° spacing, rotating 0.05 rad per
        // tick.
        if (age % 2 == 0) {
            int points = 36;
            for (int i = 0; i < points; i++) {
                double a = Math.PI * 2 * i / points + age * 0.05;
                send(level, RED, center.x + Math.cos(a) * RADIUS, center.y + 0.3,
                        center.z + Math.sin(a) * RADIUS, 1);
            }
            // Twenty particles at 2-block steps, from 0 to 38 blocks up.
            for (int h = 0; h < 40; h += 2) {
                send(level, RED, center.x, center.y + h, center.z, 1);
            }
            send(level, ParticleTypes.LARGE_SMOKE, center.x, center.y + 1, center.z, 3);
        }
        if (age % 20 == 0) {
            // Parsed as (age/20)%2, so pitch alternates each second: 0.8 at age 0, 1.2 at 20, 0.8
            // at 40.
            float pitch = age / 20 % 2 == 0 ? 0.8F : 1.2F;
            level.playSound(null, center.x, center.y, center.z,
                    SoundEvents.RAID_HORN.value(), SoundSource.HOSTILE, 6F, pitch);
        }
    }

    // ===== detonation =====

    /** True when the nuke should actually breach terrain. */
    public static boolean blockDamageAllowed(ServerLevel level) {
        // Needs mobGriefing, a loaded config and the config switch together. Terrain is never
        // breached before the config loads.
        return level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING) && TmConfig.SERVER_SPEC.isLoaded()
                && TmConfig.BOSS_NUKE_BLOCK_DAMAGE.get();
    }

    /** True while this mod's own nuke explosion is running, so listeners can stand down. */
    public static boolean ownNukeExploding() {
        return OWN_NUKE.get();
    }

    /**
     * Per-thread, so the flag is seen only by listeners running on the thread doing the explosion.
     */
    private static final ThreadLocal<Boolean> OWN_NUKE = ThreadLocal.withInitial(() -> false);

    /** A real block-breaking explosion, flagged so Steves are left out of it. */
    public static void explodeWithBlockDamage(
            ServerLevel level, LivingEntity boss, Vec3 center
    ) {
        // Set before explode so the Detonate listener sees it. The finally resets it even if
        // explode throws; otherwise later explosions would keep skipping Steves.
        OWN_NUKE.set(true);
        try {
            level.explode(boss, center.x, center.y, center.z, 9F, Level.ExplosionInteraction.MOB);
        } finally {
            OWN_NUKE.set(false);
        }
    }

    /**
     * Detonate: a real explosion when block damage is allowed, otherwise falloff damage, knockback
     * and fire for every living non-Steve within the radius. Then effects, sounds and fallout.
     */
    public static void detonate(
            ServerLevel level, LivingEntity boss, Vec3 center
    ) {
        if (blockDamageAllowed(level)) {
            explodeWithBlockDamage(level, boss, center);
        } else {
            // The inflated box is a cube; the distance check below trims it to a sphere.
            for (var entity : level.getEntities(boss, new AABB(center, center).inflate(RADIUS))) {
                if (entity instanceof LivingEntity living && !(entity instanceof CommandoSteve)) {
                    double d = entity.position().distanceTo(center);
                    if (d > RADIUS) {
                        continue;
                    }
                    // Linear falloff: 82 at the center, 47 at 5 blocks, 12 at the edge.
                    float damage = (float) (70 * (1 - d / RADIUS) + 12);
                    living.hurt(level.damageSources().explosion(boss, boss), damage);
                    // An entity exactly at the center gets a zero direction, so only the upward
                    // push.
                    var away = entity.position().subtract(center).normalize();
                    living.push(away.x * 1.6, 0.9, away.z * 1.6);
                    // Marks the velocity change so it is sent to clients.
                    living.hurtMarked = true;
                    living.igniteForSeconds(4F);
                }
            }
        }

        send(level, ParticleTypes.FLASH, center.x, center.y + 2, center.z, 4);
        Shake.around(level, center, 1F, 96);
        BossFx.spawn(level, BossFx.Kind.RING, center, 0xFFFFB060, 25F, 30);
        for (int i = 0; i < 14; i++) {
            double a = level.random.nextDouble() * Math.PI * 2;
            // Emitters land within 8 blocks (0.8 × RADIUS) of the center.
            double r = level.random.nextDouble() * RADIUS * 0.8;
            send(level, ParticleTypes.EXPLOSION_EMITTER,
                    center.x + Math.cos(a) * r, center.y + 1, center.z + Math.sin(a) * r, 1);
        }
        level.playSound(null, center.x, center.y, center.z,
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 12F, 0.5F);
        level.playSound(null, center.x, center.y, center.z,
                SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 8F, 0.6F);

        // Leave fallout around ground zero.
        if (Radiation.enabled()) {
            boolean cfg = TmConfig.SERVER_SPEC.isLoaded();
            // Seconds are converted to ticks. The defaults are 24 blocks for 300 s, i.e. 6000
            // ticks.
            Fallout.add(level, center,
                    cfg ? TmConfig.RADIATION_FALLOUT_RADIUS.get() : 24.0,
                    (cfg ? TmConfig.RADIATION_FALLOUT_SECONDS.get() : 300) * 20);
        }
    }

    // ===== mushroom cloud =====

    /** Mushroom cloud: a fire/smoke stem that grows upward under a widening cap. */
    public static void cloud(
            ServerLevel level, Vec3 center, int age
    ) {
        // t goes from 0 to 1 over 70 ticks, then stays at 1. Height grows from 4 to 28 blocks.
        double t = Math.min(1.0, age / (double) CLOUD_TICKS);
        double height = 4 + 24 * t;
        // The stem: flames mixed into rising campfire smoke.
        for (int i = 0; i < 14; i++) {
            double y = level.random.nextDouble() * height;
            // The stem radius wobbles between 0.9 and 1.9 blocks with height.
            double r = 1.4 + 0.5 * Math.sin(y * 0.3);
            double a = level.random.nextDouble() * Math.PI * 2;
            var p = new Vec3(center.x + Math.cos(a) * r, center.y + y, center.z + Math.sin(a) * r);
            send(level, level.random.nextInt(3) == 0 ? ParticleTypes.FLAME : ParticleTypes.CAMPFIRE_COSY_SMOKE,
                    p.x, p.y, p.z, 1);
        }
        // The cap: a widening doughnut riding the top.
        double major = 2 + 7 * Math.sqrt(t);
        double minor = 1 + 2.2 * t;
        for (int i = 0; i < 34; i++) {
            double a = level.random.nextDouble() * Math.PI * 2;
            double b = level.random.nextDouble() * Math.PI * 2;
            // A torus point, flattened vertically by 0.8; minor grows from 1 to 3.2.
            double ring = major + Math.cos(b) * minor;
            send(level, level.random.nextBoolean() ? ParticleTypes.FLAME : ParticleTypes.LARGE_SMOKE,
                    center.x + Math.cos(a) * ring, center.y + height + Math.sin(b) * minor * 0.8,
                    center.z + Math.sin(a) * ring, 1);
        }
        if (age % 10 == 0) {
            send(level, ParticleTypes.LAVA, center.x, center.y + 1, center.z, 6);
        }
    }

    /** Ground height at a position, clamped to between 6 blocks below and 2 blocks above it. */
    public static Vec3 onGround(ServerLevel level, Vec3 pos) {
        var p = BlockPos.containing(pos);
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, p.getX(), p.getZ());
        // Keeps the result within −6…+2 of pos.y. At y 70, a heightmap of 80 gives 72 and one of
        // 50 gives 64.
        return new Vec3(pos.x, Math.min(Math.max(y, pos.y - 6), pos.y + 2), pos.z);
    }

    private static void send(
            ServerLevel level, ParticleOptions options, double x, double y, double z, int count
    ) {
        // Sent per player with the force flag set, so this 128-block check sets the visible range.
        for (var player : level.players()) {
            if (player.distanceToSqr(x, y, z) < 128 * 128) {
                level.sendParticles(player, options, true, x, y, z, count, 0.15, 0.15, 0.15, 0.01);
            }
        }
    }
}
