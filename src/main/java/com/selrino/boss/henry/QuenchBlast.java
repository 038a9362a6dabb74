/*
 * Performs one large discharge centred at half the boss's height. blast plays sounds, particles
 * and a shake, and fans 16 visual arcs outward. It then hurts and knocks back each victim within
 * RADIUS that HenryDamage.shielded does not cover, and jams robot mobs in the same box for 300
 * ticks. If a shielded player was found the boss speaks, and the blast ends with an explosion that
 * damages no entity.
 */
package com.selrino.boss.henry;

import com.selrino.radiation.RobotJam;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The boss's full discharge: damages and knocks back every victim in range
 * that is not shielded, jams nearby robots, and ends with a block-only
 * explosion.
 */
final class QuenchBlast {

    /**
     * The entity queries cover a cube of this half-width; the victim loop trims it to a sphere,
     * while the robot jam uses the whole cube.
     */
    static final double RADIUS = 24.0;
    /**
     * Damage at the centre, falling linearly to half at the edge; a victim 12 blocks away takes 60
     * * (1 - 0.25) = 45.
     */
    static final float DAMAGE = 60f;

    /** An explosion that breaks blocks but hurts no entity. */
    private static final ExplosionDamageCalculator BLOCKS_ONLY = new ExplosionDamageCalculator() {
        @Override
        public boolean shouldDamageEntity(Explosion explosion, Entity entity) {
            return false;
        }
    };

    private QuenchBlast() {
    }

    static void blast(ServerLevel level, GigaHenry boss) {
        Vec3 c = boss.position().add(0, boss.getBbHeight() * 0.5, 0);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 6f, 0.5f);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 6f, 0.4f);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, c.x, c.y, c.z, 2, 1.0, 1.0, 1.0, 0.0);
        HenryFx.shake(level, c, 1.0f, 30, 48);
        level.sendParticles(ParticleTypes.FLASH, c.x, c.y, c.z, 3, 1.0, 1.0, 1.0, 0.0);
        // a fan of 16 arcs outward from the centre
        for (int k = 0; k < 16; k++) {
            double a = k * Math.PI * 2 / 16;
            // Arcs reach 80% of RADIUS, 19.2 blocks out, with heights cycling through -3, 0 and +3
            // by k % 3.
            Vec3 to = c.add(Math.cos(a) * RADIUS * 0.8, (k % 3 - 1) * 3, Math.sin(a) * RADIUS * 0.8);
            ArcEffects.arc(level, c, to, ArcEffects.COILGUN);
        }
        boolean faraday = false;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(c, c).inflate(RADIUS), boss.attacks::victim)) {
            double d = e.position().distanceTo(c);
            if (d > RADIUS) continue;
            // shielded targets take no damage; shielded players also get the award and a message
            if (HenryDamage.shielded(level, c, e.getEyePosition())) {
                if (e instanceof ServerPlayer sp) {
                    GigaHenryArrival.award(sp, "faraday_hatte_recht");
                    sp.displayClientMessage(Component.translatable("message.selrino.henry.faraday")
                            .withStyle(ChatFormatting.GREEN), true);
                    // Tracked so the boss speaks the FARADAY line once after the loop, however
                    // many players were shielded.
                    faraday = true;
                }
                continue;
            }
            e.hurt(HenryDamage.source(level, HenryDamage.QUENCH, boss),
                    (float) (DAMAGE * (1 - d / RADIUS * 0.5)));
            // Knockback points away from the centre with horizontal strength 1.6 and a fixed lift
            // of 0.6.
            Vec3 push = e.position().subtract(c).normalize().scale(1.6);
            e.push(push.x, 0.6, push.z);
            e.hurtMarked = true;
        }
        // jam every robot in range
        for (Mob m : level.getEntitiesOfClass(Mob.class, new AABB(c, c).inflate(RADIUS), RobotJam::isRobot)) {
            // Robots are jammed for 300 ticks, with no shielding or distance check.
            RobotJam.jam(m, 300);
        }
        if (faraday) boss.say(HenryVoice.Line.FARADAY);
        // block-only explosion just above the boss's feet
        level.explode(boss, null, BLOCKS_ONLY, c.x, boss.getY() + 0.5, c.z,
                6f, false, Level.ExplosionInteraction.MOB);
    }
}
