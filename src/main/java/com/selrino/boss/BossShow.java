package com.selrino.boss;

import com.selrino.boss.fight.BossFx;
import com.selrino.boss.fight.SigmaMoves;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

/** Per-style boss effects: entrances, phase transitions, deaths and idle auras, driven tick by
 *  tick from CommandoSteve on the server. */
public final class BossShow {
    /** How far above the ground each boss spawns before falling in. */
    static final int DROP_HEIGHT = 8;
    /** Tick at which a phase transition releases its burst. */
    static final int TRANSITION_BURST = 36;

    public enum Style { SIGMA, GIGA, HEROBRINE }

    private BossShow() {}

    /** Push the boss into the sky so its entrance animation carries it down. No-op when there is
     *  no open air above (the boss then simply appears in place). */
    static void prepareDrop(CommandoSteve steve, ServerLevelAccessor level) {
        // The whole box, stretched DROP_HEIGHT blocks upward, must be free. A partial gap leaves
        // the boss in place with dropping still false.
        if (!level.noCollision(steve, steve.getBoundingBox().expandTowards(0, DROP_HEIGHT, 0))) return;
        steve.moveTo(steve.getX(), steve.getY() + DROP_HEIGHT, steve.getZ(), steve.getYRot(), steve.getXRot());
        steve.dropping = true;
    }

    // === entrances ======================================================================

    static void entrance(CommandoSteve steve, ServerLevel level, int t) {
        switch (steve.entrance()) {
            case SMOKE -> sigmaEntrance(steve, level, t);
            case SKY -> gigaEntrance(steve, level, t);
            case HOLY -> holyEntrance(steve, level, t);
            // NUKE is the HOLY rise preceded by the nuke prelude
            case NUKE -> { if (t < CommandoSteve.NUKE_PRELUDE_TICKS) nukePrelude(steve, level, t); else holyEntrance(steve, level, t - CommandoSteve.NUKE_PRELUDE_TICKS); }
            case RIFT -> { if (steve.showStyle() == Style.GIGA) riftGiga(steve, level, t);
                           else riftSigma(steve, level, t); }
        }
    }

    /** Restore whatever state the show held steady (cloak, gravity, drop flag). */
    static void entranceDone(CommandoSteve steve, ServerLevel level) {
        steve.setNoGravity(false);
        steve.setInvisible(false);
        steve.dropping = false;
    }

    /** Smoke entrance: a flash and a rolling cloud of smoke around the boss. */
    private static void sigmaEntrance(CommandoSteve steve, ServerLevel level, int t) {
        Vec3 p = steve.position();
        if (t == 0) {
            burst(level, ParticleTypes.FLASH, p.add(0, 1.0, 0), 1, 0, 0);
            burst(level, ParticleTypes.CLOUD, p.add(0, 0.6, 0), 70, 1.3, 0.05);
            burst(level, ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, p.add(0, 0.2, 0), 10, 1.0, 0.01);
            sound(level, p, SoundEvents.RAID_HORN.value(), 6f, 1.1f);
            sound(level, p, SoundEvents.FIRECHARGE_USE, 2f, 0.6f);
            steve.startPose(CommandoSteve.ACTION_SHADES, 40);
        } else if (t % 3 == 0 && t < 30) {
            // the smoke keeps spreading outward
            burst(level, ParticleTypes.CLOUD, p.add(0, 0.5, 0), 14, 1.4 + t * 0.03, 0.02);
            burst(level, ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, p.add(0, 0.2, 0), 1, 1.4, 0.01);
        }
        if (t == 32) {
            burst(level, ParticleTypes.END_ROD, steve.getEyePosition(), 10, 0.15, 0.03);
            sound(level, p, SoundEvents.ARMOR_EQUIP_NETHERITE.value(), 1.5f, 1.4f);
        }
    }

    /** Sky entrance: drops from above and lands with a quake. */
    private static void gigaEntrance(CommandoSteve steve, ServerLevel level, int t) {
        if (t == 0) {
            sound(level, steve.position(), SoundEvents.RAID_HORN.value(), 6f, 0.8f);
            if (steve.dropping) {
                // start the fall at a fixed speed
                steve.setDeltaMovement(0, -0.6, 0);
            } else land(steve, level); // no clear sky: touch down in place
            return;
        }
        if (steve.dropping) {
            // cloud trail while falling
            burst(level, ParticleTypes.CLOUD, steve.position().add(0, 1.0, 0), 3, 0.3, 0.02);
            // The t > 28 cap forces a landing even if the boss never reports onGround, so the
            // entrance cannot hang mid-air.
            if (steve.onGround() || t > 28) land(steve, level);
        }
    }

    /** Touchdown: ground-dust rings, knockback wave, quake effect and screen shake. */
    private static void land(CommandoSteve steve, ServerLevel level) {
        steve.dropping = false;
        // Clearing fall distance here keeps the DROP_HEIGHT fall from dealing fall damage on
        // touchdown.
        steve.resetFallDistance(); // the drop must not cause fall damage
        Vec3 p = steve.position();
        burst(level, ParticleTypes.EXPLOSION_EMITTER, p, 1, 0, 0);
        // Samples the block half a block below the feet for the dust texture. Air gives no block
        // dust, only the cloud ring.
        var ground = level.getBlockState(
                net.minecraft.core.BlockPos.containing(p.x, p.y - 0.5, p.z));
        for (int i = 0; i < 36; i++) {
            double a = Math.PI * 2 * i / 36;
            for (double r : new double[]{1.5, 3.0}) {
                Vec3 at = p.add(Math.cos(a) * r, 0.1, Math.sin(a) * r);
                if (!ground.isAir()) level.sendParticles(
                        new net.minecraft.core.particles.BlockParticleOption(ParticleTypes.BLOCK, ground),
                        at.x, at.y, at.z, 2, 0.1, 0.2, 0.1, 0.15);
                level.sendParticles(ParticleTypes.CLOUD, at.x, at.y, at.z, 1, 0, 0.05, 0, 0.05);
            }
        }
        sound(level, p, SoundEvents.GENERIC_EXPLODE.value(), 4f, 0.7f);
        sound(level, p, SoundEvents.ANVIL_LAND, 1.5f, 0.5f);
        // knock nearby players back
        com.selrino.boss.BossEffects.pushWave(level, steve, p, 5.0, 0.9);
        com.selrino.boss.fight.BossFx.spawn(level, com.selrino.boss.fight.BossFx.Kind.QUAKE,
            p, -5207984, 9f, 16);
        com.selrino.boss.fight.Shake.around(level, p, 0.6f, 32);

        // The landing pose lasts at least 10 ticks, or the full entrance length if that is longer.
        steve.startPose(CommandoSteve.ACTION_TAUNT, Math.max(10, steve.entranceTicks()));
    }

    /** Turns the boss toward its nearest player and returns that facing's horizontal direction. */
    private static Vec3 faceNearest(CommandoSteve steve, ServerLevel level) {
        Player p = level.getNearestPlayer(steve, 48);
        if (p != null) {
            // turn body and head together
            float yaw = (float) Math.toDegrees(Math.atan2(p.getZ() - steve.getZ(), p.getX() - steve.getX())) - 90f;
            steve.setYRot(yaw);
            steve.yBodyRot = yaw;
            steve.setYHeadRot(yaw);
        }
        // Pitch 0 gives a horizontal unit vector. With no player within 48 blocks the current
        // heading is kept and returned.
        return Vec3.directionFromRotation(0, steve.getYRot());
    }

    /** Smoke pushed out along {@code dir} from around {@code from}. */
    private static void smokeOut(ServerLevel level, Vec3 from, Vec3 dir, int n) {
        for (int i = 0; i < n; i++) {
            // Per-particle speed falls between 0.15 and 0.4. Count 0 makes each particle move
            // along dir, with a slight upward drift.
            double s = 0.15 + level.random.nextDouble() * 0.25;
            level.sendParticles(i % 4 == 0 ? ParticleTypes.CAMPFIRE_COSY_SMOKE : ParticleTypes.CLOUD,
                from.x + (level.random.nextDouble() - 0.5) * 1.2,
                from.y + level.random.nextDouble() * 1.6,
                from.z + (level.random.nextDouble() - 0.5) * 1.2,
                0, dir.x, 0.05, dir.z, s);
        }
    }

    /** Scatters rising particles in a loose ring around the boss. */
    private static void aura(ServerLevel level, CommandoSteve steve,
                             net.minecraft.core.particles.ParticleOptions particle, int n) {
        for (int i = 0; i < n; i++) {
            double a = level.random.nextDouble() * Math.PI * 2;
            double r = 0.7 + level.random.nextDouble() * 0.5;
            // Count 0 with offset (0, 1, 0) sends each particle straight up at speed 0.04.
            level.sendParticles(particle, steve.getX() + Math.cos(a) * r,
                steve.getY() + 0.2 + level.random.nextDouble() * 2.2, steve.getZ() + Math.sin(a) * r,
                0, 0, 1, 0, 0.04);
        }
    }

    /** Rift entrance for the non-GIGA styles: faces the nearest player, slides forward in a smoke
     *  wake, then poses with a small flame at the mouth. */
    private static void riftSigma(CommandoSteve steve, ServerLevel level, int t) {
        // face the player once, then keep that heading
        Vec3 dir = t == 0 ? faceNearest(steve, level)
                          : Vec3.directionFromRotation(0, steve.getYRot());
        Vec3 p = steve.position();
        if (t == 0) {
            sound(level, p, SoundEvents.WARDEN_EMERGE, 3f, 1.1f);
            sound(level, p, SoundEvents.RAID_HORN.value(), 5f, 1.15f);
            smokeOut(level, p, dir, 50);
        }
        if (t < 42) {
            // slow steady walk forward
            steve.setDeltaMovement(dir.x * 0.085, steve.getDeltaMovement().y, dir.z * 0.085);
            steve.hasImpulse = true;
            // The wake is spawned 0.9 blocks behind the boss, opposite its heading.
            if (t % 2 == 0) smokeOut(level, p.subtract(dir.scale(0.9)), dir, 5); // smoke wake
        }
        if (t % 4 == 0) aura(level, steve, ParticleTypes.END_ROD, 2);
        if (t == 44) {
            steve.startPose(CommandoSteve.ACTION_PUFF, 50);
            sound(level, p, SoundEvents.FLINTANDSTEEL_USE, 1.4f, 0.9f);
            // a small flame at the mouth
            Vec3 mouth = steve.getEyePosition().add(dir.scale(0.45)).add(0, -0.25, 0);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.SMALL_FLAME,
                mouth.x, mouth.y, mouth.z, 6, 0.04, 0.04, 0.04, 0.01);
        }
        if (t == 94) steve.startPose(CommandoSteve.ACTION_SHADES, 22);
        if (t == 106) {
            burst(level, ParticleTypes.END_ROD, steve.getEyePosition(), 14, 0.15, 0.04);
            sound(level, p, SoundEvents.ARMOR_EQUIP_NETHERITE.value(), 1.6f, 1.4f);
        }
    }

    /** Rift entrance for GIGA: a spinning leap toward the nearest player, ending in the
     *  touchdown quake. */
    private static void riftGiga(CommandoSteve steve, ServerLevel level, int t) {
        Vec3 p = steve.position();
        if (t == 0) {
            Vec3 dir = faceNearest(steve, level);
            steve.setDeltaMovement(dir.x * 0.62, 0.86, dir.z * 0.62); // leap up and forward
            steve.hasImpulse = true;
            steve.hurtMarked = true; // send the new velocity to clients
            steve.dropping = true;   // airborne until it lands
            steve.startPose(CommandoSteve.ACTION_LEAP, 30);
            burst(level, ParticleTypes.FLASH, p.add(0, 2, 0), 2, 0, 0);
            burst(level, GOLD, p.add(0, 1.5, 0), 60, 0.8, 0.3);
            burst(level, ParticleTypes.FIREWORK, p.add(0, 1.5, 0), 30, 0.5, 0.2);
            sound(level, p, SoundEvents.RAVAGER_ROAR, 3f, 0.8f);
            sound(level, p, SoundEvents.GENERIC_EXPLODE.value(), 2f, 1.2f);
            return;
        }
        if (steve.dropping) {
            // The first ticks skip the ground check because the boss can still report onGround
            // right after the leap is applied.
            if (t < 3 || !steve.onGround()) {
                // spin the body while airborne
                float yaw = steve.getYRot() + 33f;
                steve.setYRot(yaw);
                steve.yBodyRot = yaw;
                steve.setYHeadRot(yaw);
                burst(level, GOLD, p.add(0, 1.2, 0), 4, 0.3, 0.02); // gold trail
            } else {
                land(steve, level);
                faceNearest(steve, level); // land facing the nearest player
                // The tick of landing is stored so the follow-up roar lands 10 ticks later,
                // whenever that is.
                steve.landedAt = t;
            }
            return;
        }
        // Only reached after landing, since the airborne branch above returns.
        if (t % 3 == 0) aura(level, steve, GOLD, 3);
        if (t == steve.landedAt + 10) { // a roar shortly after landing
            sound(level, p, SoundEvents.RAVAGER_ROAR, 3f, 0.65f);
            burst(level, ParticleTypes.FIREWORK, p.add(0, 2, 0), 24, 0.4, 0.15);
        }
    }

    /** Holy entrance: rises on a light pillar amid lightning, hovers, then sinks back down and
     *  lands in soul-fire rings. */
    private static void holyEntrance(CommandoSteve steve, ServerLevel level, int t) {
        if (t == 0) {
            // Stored on the entity so every later tick measures height from the same origin, not
            // from the current position.
            steve.holyBaseY = steve.getY(); // height is measured from the start position
            steve.setNoGravity(true);
            steve.startPose(CommandoSteve.ACTION_ASCEND, 96);
            pillar(level, steve.position(), 40, 4);
            burst(level, ParticleTypes.FLASH, steve.position().add(0, 1, 0), 2, 0, 0);
            sound(level, steve.position(), SoundEvents.BEACON_ACTIVATE, 4f, 0.6f);
            sound(level, steve.position(), SoundEvents.LIGHTNING_BOLT_THUNDER, 4f, 0.9f);
        }
        // Height above holyBaseY. It eases up to 3 blocks over ticks 0–39 (t = 20 gives
        // smooth(0.5) = 0.5, so 1.5 blocks). It bobs ±0.12 around 3 until tick 69, then eases back
        // to 0 by tick 96.
        double h = t < 40 ? 3.0 * smooth(t / 40.0)
                 : t < 70 ? 3.0 + Math.sin((t - 40) * 0.2) * 0.12     // hover with a slight bob
                 : t < 96 ? 3.0 * (1.0 - smooth((t - 70) / 26.0)) : 0; // sink back down
        // pin the boss onto that height curve
        if (t <= 96) { // afterwards gravity takes over
            steve.setDeltaMovement(Vec3.ZERO);
            // Position is set outright each tick, and velocity is zeroed above, so physics cannot
            // drift the boss off the curve. At t = 96, h is 0, so the boss is set back exactly on
            // its start height.
            steve.setPos(steve.getX(), steve.holyBaseY + h, steve.getZ());
        }
        // Built from holyBaseY, so the bolts, pillars, rings and flame circle stay anchored to the
        // ground while the boss rises.
        Vec3 base = new Vec3(steve.getX(), steve.holyBaseY, steve.getZ()); // constant as he rises
        // three bolts walking around him while he rises
        if (t == 8 || t == 20 || t == 32) {
            // Integer division gives the bolt index: t = 8, 20 and 32 yield 0, 1 and 2. That
            // places the bolts at 0°, 120° and 240°, 2.6 blocks out from the base.
            double a = Math.PI * 2 * (t / 12) / 3;
            lightning(level, base.add(Math.cos(a) * 2.6, 0, Math.sin(a) * 2.6));
        }
        // a thin light pillar every third tick
        if (t < 60 && t % 3 == 0) pillar(level, base, 30, 1);
        // soul flames circling the boss
        if (t < 96 && t % 2 == 0) for (int i = 0; i < 3; i++) {
            double b = t * 0.35 + i * Math.PI * 2 / 3;
            // The flames climb 0.1 per tick above the boss, up to 1.9 blocks, and restart every 20
            // ticks.
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                base.x + Math.cos(b) * 1.2, base.y + h + 0.2 + t % 20 * 0.1,
                base.z + Math.sin(b) * 1.2, 1, 0.02, 0.02, 0.02, 0.005);
        }
        if (t >= 40 && t < 70) { // light converges on the boss while it hovers
            Vec3 c = steve.position().add(0, 1.2, 0);
            for (int i = 0; i < 6; i++) {
                double a = level.random.nextDouble() * Math.PI * 2;
                double b = (level.random.nextDouble() - 0.5) * Math.PI;
                Vec3 from = c.add(Math.cos(a) * Math.cos(b) * 3.2, Math.sin(b) * 3.2,
                    Math.sin(a) * Math.cos(b) * 3.2);
                Vec3 v = c.subtract(from).normalize();
                level.sendParticles(ParticleTypes.END_ROD, from.x, from.y, from.z, 0, v.x, v.y, v.z, 0.18);
            }
            // Heartbeat on ticks 45, 55 and 65.
            if (t % 10 == 5) sound(level, c, SoundEvents.WARDEN_HEARTBEAT, 3f, 0.9f);
        }
        if (t == 68) {
            burst(level, ParticleTypes.END_ROD, steve.getEyePosition(), 16, 0.12, 0.05);
            sound(level, steve.position(), SoundEvents.AMETHYST_BLOCK_CHIME, 3f, 0.6f);
        }
        // Gravity returns on the same tick the curve reaches 0, so the boss is already on the
        // ground when it falls back under physics.
        if (t == 96) {
            steve.setNoGravity(false);
            soulRing(level, base, 2.5, 40);
            soulRing(level, base, 4.2, 56);
            burst(level, ParticleTypes.SOUL, base.add(0, 0.5, 0), 30, 1.2, 0.05);
            com.selrino.boss.BossEffects.pushWave(level, steve, base, 4.5, 0.6);
            sound(level, base, SoundEvents.TOTEM_USE, 1.2f, 0.7f);
            sound(level, base, SoundEvents.GENERIC_EXPLODE.value(), 1.5f, 0.6f);
            steve.startPose(CommandoSteve.ACTION_CROSS, 14);
        }
    }

    /** A collapsing sphere of fire and smoke while the boss is hidden, then a flash as it
     *  reappears. */
    private static void nukePrelude(CommandoSteve steve, ServerLevel level, int t) {
        Vec3 c = steve.position().add(0, 3, 0);
        if (t == 0) {
            // The boss stays hidden until tick 22. phaseAura also skips invisible bosses.
            steve.setInvisible(true);
            sound(level, c, SoundEvents.BEACON_DEACTIVATE, 4f, 0.5f);
            sound(level, c, SoundEvents.WARDEN_SONIC_CHARGE, 3f, 0.8f);
        }
        // The sphere shrinks 0.33 blocks per tick. It goes from 9 blocks at t = 0 to about 1.4 at
        // t = 23, so it stays positive for the whole prelude.
        double r = 9 - t * 0.33; // the sphere collapses inward
        for (int i = 0; i < 28; i++) {
            double a = level.random.nextDouble() * Math.PI * 2;
            double b = (level.random.nextDouble() - 0.3) * Math.PI * 0.7;
            Vec3 from = c.add(Math.cos(a) * Math.cos(b) * r, Math.sin(b) * r, Math.sin(a) * Math.cos(b) * r);
            Vec3 v = c.subtract(from).normalize();
            // With count 0, each particle is sent alone and its offset acts as a motion direction
            // scaled by speed. Here that streams every particle toward the centre.
            level.sendParticles(i % 3 == 0 ? ParticleTypes.FLAME
                : i % 3 == 1 ? ParticleTypes.LARGE_SMOKE : ParticleTypes.CLOUD,
                from.x, from.y, from.z, 0, v.x, v.y, v.z, 0.6);
        }
        if (t == 22) {
            steve.setInvisible(false); // the boss reappears
            burst(level, ParticleTypes.FLASH, c, 3, 0.3, 0);
            burst(level, ParticleTypes.END_ROD, c, 60, 0.4, 0.4);
            sound(level, c, SoundEvents.GENERIC_EXPLODE.value(), 3f, 0.6f);
        }
    }

    private static void pillar(ServerLevel level, Vec3 base, int height, int perBlock) {
        for (int y = 0; y < height; y++) level.sendParticles(ParticleTypes.END_ROD,
            base.x, base.y + y, base.z, perBlock, 0.12, 0.4, 0.12, 0.0);
    }

    /** Smoothstep easing. */
    private static double smooth(double t) {
        // The clamp keeps inputs outside the curve's segment pinned at 0 or 1, so the height
        // cannot overshoot.
        t = Math.max(0, Math.min(1, t)); // clamp to [0, 1]
        return t * t * (3 - 2 * t);
    }

    // === death/resolution =============================================================

    /** Death animation, dispatched by show style. */
    static void death(CommandoSteve steve, ServerLevel level, int t) {
        switch (steve.showStyle()) {
            case SIGMA -> sigmaDeath(steve, level, t);
            case GIGA -> gigaDeath(steve, level, t);
            case HEROBRINE -> herobrineDeath(steve, level, t);
        }
    }

    /** SIGMA death: smoke and red flares, ending in a poof. */
    private static void sigmaDeath(CommandoSteve steve, ServerLevel level, int t) {
        Vec3 p = steve.position();
        // Death effects start at t == 1; tick 0 produces nothing here.
        if (t == 1) {
            burst(level, ParticleTypes.SMOKE, steve.getEyePosition(), 12, 0.2, 0.02);
            sound(level, p, SoundEvents.PLAYER_DEATH, 1.5f, 0.8f);
        }
        if (t == 12) {
            sound(level, p, SoundEvents.FIRE_EXTINGUISH, 2f, 0.6f);
            sound(level, p, SoundEvents.FIRECHARGE_USE, 1.5f, 0.5f);
            burst(level, ParticleTypes.CLOUD, p.add(0, 0.4, 0), 60, 1.2, 0.06);
        }
        if (t > 12 && t % 3 == 0) {
            burst(level, ParticleTypes.CLOUD, p.add(0, 0.4, 0), 10, 1.3, 0.02);
            burst(level, ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, p.add(0, 0.2, 0), 1, 0.8, 0.01);
            burst(level, FLARE, p.add(0, 0.3, 0), 6, 0.25, 0.02);
        }
        // Final beat of the SIGMA death.
        if (t == 59) {
            burst(level, ParticleTypes.POOF, p.add(0, 0.6, 0), 40, 0.6, 0.06);
            sound(level, p, SoundEvents.ARMOR_EQUIP_GENERIC.value(), 1.2f, 0.6f);
        }
    }

    /** GIGA death: gold sparks and explosions, ending in a big blast with a ring of cloud. */
    private static void gigaDeath(CommandoSteve steve, ServerLevel level, int t) {
        Vec3 p = steve.position();
        if (t == 1) {
            burst(level, GOLD, p.add(0, 1.2, 0), 60, 0.8, 0.2);
            burst(level, ParticleTypes.FIREWORK, p.add(0, 1.2, 0), 30, 0.6, 0.15);
            sound(level, p, SoundEvents.RAVAGER_ROAR, 3f, 0.7f);
        }
        if (t > 1 && t < 46 && t % 3 == 0) burst(level, GOLD, p.add(0, 1.6, 0), 8, 0.9, 0.05);
        if (t == 18 || t == 32) {
            burst(level, ParticleTypes.EXPLOSION, p.add(0, 0.8, 0), 4, 1.0, 0);
            sound(level, p, SoundEvents.GENERIC_EXPLODE.value(), 3f, 0.9f);
        }
        if (t == 48) {
            burst(level, ParticleTypes.EXPLOSION_EMITTER, p.add(0, 0.5, 0), 1, 0, 0);
            burst(level, GOLD, p.add(0, 1.0, 0), 120, 1.4, 0.4);
            burst(level, ParticleTypes.FIREWORK, p.add(0, 1.0, 0), 60, 0.8, 0.3);
            for (int i = 0; i < 48; i++) { // ring of cloud blown outward
                // Each cloud starts 1.2 blocks out and moves along its own angle, so the ring
                // spreads outward.
                double a = Math.PI * 2 * i / 48;
                // Offsets act as velocity here because count is 0.
                level.sendParticles(ParticleTypes.CLOUD, p.x + Math.cos(a) * 1.2, p.y + 0.2,
                    p.z + Math.sin(a) * 1.2, 0, Math.cos(a), 0.02, Math.sin(a), 0.6);
            }
            sound(level, p, SoundEvents.GENERIC_EXPLODE.value(), 5f, 0.6f);
            sound(level, p, SoundEvents.DRAGON_FIREBALL_EXPLODE, 3f, 0.7f);
        }
    }

    /** HEROBRINE death: lightning, then the boss floats up in soul fire, ending in a
     *  reverse-portal burst. */
    private static void herobrineDeath(CommandoSteve steve, ServerLevel level, int t) {
        Vec3 p = steve.position();
        // Gravity is off and motion zeroed, so the boss rises only by the set step: 0.035 per
        // tick, about 2 blocks by tick 59. The effects below use the position from before this
        // tick's step.
        steve.setNoGravity(true);
        steve.setDeltaMovement(Vec3.ZERO);
        steve.setPos(p.x, p.y + 0.035, p.z);
        if (t == 1) {
            lightning(level, p);
            sound(level, p, SoundEvents.WITHER_DEATH, 1.5f, 1.2f);
        }
        if (t % 2 == 0) {
            burst(level, ParticleTypes.SOUL_FIRE_FLAME, p.add(0, 1.0, 0), 3, 0.35, 0.02);
            burst(level, ParticleTypes.SOUL, p.add(0, 0.8, 0), 2, 0.4, 0.04);
        }
        if (t == 59) {
            burst(level, ParticleTypes.REVERSE_PORTAL, p.add(0, 1.0, 0), 80, 0.5, 0.1);
            soulRing(level, p, 1.5, 30);
            sound(level, p, SoundEvents.ENDERMAN_TELEPORT, 2f, 0.4f);
        }
    }

    // === idle auras ======================================================================

    /** The signature particle of each show style. */
    static net.minecraft.core.particles.ParticleOptions styleParticle(Style style) {
        return switch (style) {
            case SIGMA -> ParticleTypes.SNOWFLAKE;
            case GIGA -> ParticleTypes.WAX_ON;
            case HEROBRINE -> ParticleTypes.SOUL_FIRE_FLAME;
        };
    }

    /** Phase transition, dispatched by show style: build-up until tick 36, then the release. */
    static void transition(CommandoSteve steve, ServerLevel level, int t) {
        switch (steve.showStyle()) {
            case SIGMA -> sigmaTransition(steve, level, t);
            case GIGA -> gigaTransition(steve, level, t);
            case HEROBRINE -> holyTransition(steve, level, t);
        }
    }

    /** HEROBRINE transition: light gathers toward the boss, then a ring blast with lightning. */
    private static void holyTransition(CommandoSteve steve, ServerLevel level, int t) {
        Vec3 p = steve.position();
        var particle = styleParticle(BossShow.Style.HEROBRINE);
        if (t == 0) {
            sound(level, p, SoundEvents.BEACON_POWER_SELECT, 3f, 0.5f);
            sound(level, p, SoundEvents.WARDEN_ROAR, 1.5f, 1.4f);
        }
        if (t < TRANSITION_BURST) {
            // light streams in from around the boss toward its head
            for (int i = 0; i < 7; i++) {
                double a = level.random.nextDouble() * Math.PI * 2;
                double r = 3.2 + level.random.nextDouble() * 1.8;
                double h = level.random.nextDouble() * 2.8;
                Vec3 from = p.add(Math.cos(a) * r, h, Math.sin(a) * r);
                Vec3 d = p.add(0, 1.3, 0).subtract(from);
                level.sendParticles(i % 2 == 0 ? particle : ParticleTypes.END_ROD,
                    from.x, from.y, from.z, 0, d.x, d.y, d.z, 0.11);
            }
            // The interval shrinks from 9 ticks at t = 0 to 6 at t = 15 and 3 from t = 30. The
            // pitch climbs from 0.7 to about 1.28 at t = 35.
            if (t % Math.max(3, 9 - t / 5) == 0) // heartbeat, quickening
                sound(level, p, SoundEvents.WARDEN_HEARTBEAT, 2.5f, 0.7f + t / 60f);
            // float up slightly, only when there is room above
            boolean room = level.noCollision(steve, steve.getBoundingBox().move(0, 0.7, 0));
            if (t < 28 && room) {
                steve.setNoGravity(true);
                steve.setDeltaMovement(0, 0.02, 0);
                // Marks the velocity change so it is sent to clients.
                steve.hurtMarked = true;
            }
        }
        if (t == TRANSITION_BURST) {
            // Gravity returns at the burst so the boss settles from the small rise made before
            // tick 28.
            steve.setNoGravity(false);
            Vec3 ground = com.selrino.boss.fight.SteveMoves.floor(level, p);
            com.selrino.boss.fight.BossFx.spawn(level, com.selrino.boss.fight.BossFx.Kind.RING,
                ground, BossFx.styleColor(BossShow.Style.HEROBRINE), 12f, 22);
            com.selrino.boss.fight.BossFx.spawn(level, com.selrino.boss.fight.BossFx.Kind.RING,
                ground, -4655873, 6f, 14);
            com.selrino.boss.BossEffects.pushWave(level, steve, p, 7.0, 1.0);
            com.selrino.boss.fight.Shake.around(level, p, 0.9f, 32);
            burst(level, ParticleTypes.EXPLOSION_EMITTER, p.add(0, 1, 0), 1, 0, 0);
            burst(level, particle, p.add(0, 1.2, 0), 140, 0.6, 0.45);
            burst(level, ParticleTypes.END_ROD, p.add(0, 1.2, 0), 60, 0.4, 0.35);
            sound(level, p, SoundEvents.WARDEN_SONIC_BOOM, 4f, 0.8f);
            sound(level, p, SoundEvents.LIGHTNING_BOLT_THUNDER, 4f, 1.2f);
            lightning(level, p);
            // Phase 3 and later gets a different pose than earlier phases.
            steve.startPose(steve.phase() >= 3 ? CommandoSteve.ACTION_TAUNT : CommandoSteve.ACTION_SHADES, 24);
        }
        if (t > TRANSITION_BURST && t % 2 == 0) aura(level, steve, particle, 4);
    }

    /** GIGA transition: steam and roars, then a ground pound. */
    private static void gigaTransition(CommandoSteve steve, ServerLevel level, int t) {
        Vec3 p = steve.position();
        if (t == 0) {
            steve.setAction(CommandoSteve.ACTION_TAUNT);
            sound(level, p, SoundEvents.RAVAGER_ROAR, 5f, 0.6f);
        }
        // Steam every sixth tick during the build-up only.
        if (t < TRANSITION_BURST && t % 6 == 0) steam(level, steve, 3);
        if (t == 24) {
            steve.setAction(CommandoSteve.ACTION_QUAKE);
            sound(level, p, SoundEvents.RAVAGER_ATTACK, 2f, 0.6f);
        }
        if (t == TRANSITION_BURST) { // the ground pound
            Vec3 ground = com.selrino.boss.fight.SteveMoves.floor(level, p);
            com.selrino.boss.fight.BossFx.spawn(level, com.selrino.boss.fight.BossFx.Kind.QUAKE,
                ground, -5207984, 9f, 17);
            var under = level.getBlockState(net.minecraft.core.BlockPos.containing(
                ground.x, ground.y - 0.5, ground.z));
            if (!under.isAir())
                level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
                    ParticleTypes.BLOCK, under), ground.x, ground.y + 0.3, ground.z, 140, 1.6, 0.3, 1.6, 0.3);
            burst(level, ParticleTypes.EXPLOSION, ground.add(0, 0.3, 0), 3, 0.8, 0.02);
            com.selrino.boss.BossEffects.pushWave(level, steve, p, 7.0, 1.0);
            com.selrino.boss.fight.Shake.around(level, p, 0.9f, 32);
            sound(level, p, SoundEvents.GENERIC_EXPLODE.value(), 4f, 0.6f);
            sound(level, p, SoundEvents.ANVIL_LAND, 3f, 0.5f);
            sound(level, p, SoundEvents.RAVAGER_ROAR, 5f, 0.7f);
            steve.startPose(CommandoSteve.ACTION_TAUNT, 24);
        }
        if (t > TRANSITION_BURST && t % 5 == 0) steam(level, steve, 2);
    }

    /** SIGMA transition: thick smoke, then a reveal pose. */
    private static void sigmaTransition(CommandoSteve steve, ServerLevel level, int t) {
        Vec3 p = steve.position();
        if (t == 0) {
            steve.setAction(CommandoSteve.ACTION_CROSS);
            SigmaMoves.smoke(level, p, 220);
            sound(level, p, SoundEvents.FIRECHARGE_USE, 1.5f, 0.5f);
        }
        if (t < TRANSITION_BURST && t % 4 == 0) {
            SigmaMoves.smoke(level, p, 40); // thickening
        }
        if (t == 14 || t == 24)
            sound(level, p, SoundEvents.IRON_TRAPDOOR_CLOSE, 1.0f, 1.8f);
        if (t == TRANSITION_BURST) { // reveal
            // Phase 3 and later gets its own pose and sound for the reveal.
            boolean phase3 = steve.phase() >= 3;
            steve.startPose(phase3 ? CommandoSteve.ACTION_PUFF : CommandoSteve.ACTION_SHADES, 24);
            sound(level, p, phase3 ? SoundEvents.FLINTANDSTEEL_USE : SoundEvents.ARMOR_EQUIP_LEATHER.value(),
                1.5f, 1.2f);
            burst(level, ParticleTypes.CLOUD, p.add(0, 1, 0), 40, 1.2, 0.12);
        }
    }

    /** Idle aura from phase 2 on: steam for GIGA, soul fire for HEROBRINE, denser in phase 3. */
    static void phaseAura(CommandoSteve steve, ServerLevel level, int phase) {
        // No aura before phase 2 or while the boss is hidden.
        if (phase < 2 || steve.isInvisible()) return;
        switch (steve.showStyle()) {
            case GIGA -> {
                // Phase 3 doubles the steam rate (every 5 ticks instead of 10) and triples the
                // puffs.
                if (steve.tickCount % (phase >= 3 ? 5 : 10) == 0)
                    steam(level, steve, phase >= 3 ? 3 : 1);
            }
            case HEROBRINE -> {
                // Phase 3 emits every 3 ticks instead of 7, and adds an END_ROD particle.
                if (steve.tickCount % (phase >= 3 ? 3 : 7) == 0) {
                    aura(level, steve, ParticleTypes.SOUL_FIRE_FLAME, phase >= 3 ? 3 : 1);
                    if (phase >= 3) aura(level, steve, ParticleTypes.END_ROD, 1);
                }
            }
            default -> {
            }
        }
    }

    private static void steam(ServerLevel level, CommandoSteve steve, int n) {
        for (int i = 0; i < n; i++)
            level.sendParticles(ParticleTypes.CLOUD,
                steve.getX() + (level.random.nextDouble() - 0.5) * 0.9,
                steve.getEyeY() + 0.1,
                steve.getZ() + (level.random.nextDouble() - 0.5) * 0.9,
                0, 0, 1, 0, 0.05);
    }

    // === primitives ========================================================================

    /** Strikes a sky bolt at {@code at}. */
    private static void lightning(ServerLevel level, Vec3 at) {
        SkyBolt.strike(level, at);
    }

    private static final net.minecraft.core.particles.ParticleOptions FLARE =
        new net.minecraft.core.particles.DustParticleOptions(new org.joml.Vector3f(1f, 0.12f, 0.08f), 1.6f);
    private static final net.minecraft.core.particles.ParticleOptions GOLD =
        new net.minecraft.core.particles.DustParticleOptions(new org.joml.Vector3f(1f, 0.8f, 0.2f), 1.8f);

    private static void soulRing(ServerLevel level, Vec3 p, double radius, int n) {
        for (int i = 0; i < n; i++) {
            double a = Math.PI * 2 * i / n;
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, p.x + Math.cos(a) * radius, p.y + 0.1,
                p.z + Math.sin(a) * radius, 1, 0, 0.05, 0, 0.01);
        }
    }

    private static void burst(ServerLevel level, net.minecraft.core.particles.ParticleOptions particle,
                              Vec3 at, int count, double spread, double speed) {
        // The vertical spread is 60% of the horizontal one, keeping bursts wider than tall.
        level.sendParticles(particle, at.x, at.y, at.z, count, spread, spread * 0.6, spread, speed);
    }

    private static void sound(ServerLevel level, Vec3 at, net.minecraft.sounds.SoundEvent sound,
                              float volume, float pitch) {
        // A null player sends the sound to every nearby listener, including any player near the
        // boss.
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.HOSTILE, volume, pitch);
    }
}
