/*
 * Implements three timed boss moves, Judgment, Blink and Beam, as SignatureMove classes that share
 * the tuning constants below. Each start() records the target and key positions in the shared
 * State. tick() then runs the move by elapsed tick count t, and end() clears leftover effects.
 * Judgment keeps its floor marks in s.points and strikes them all on one tick. Blink keeps its
 * destination in s.a with s.flag saying whether one was found. Beam keeps its start position in
 * s.a and the target's position in s.b, hovers with gravity off, sweeps, and then descends.
 */
package com.selrino.boss.fight;

import com.selrino.boss.CommandoSteve;
import com.selrino.boss.SkyBolt;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Herobrine's signature moves.
 *
 * <ul>
 *   <li><b>Judgment</b> — floor marks under the target and nearby
 *       players, then sky bolts down on every mark.</li>
 *   <li><b>Blink</b> — a soul-flame gathering at a spot behind the
 *       target, then a teleport there.</li>
 *   <li><b>Beam</b> — rises, then sweeps a holy beam across the
 *       target's side of the arena before sinking back down.</li>
 * </ul>
 *
 * <p>Judgment's mark count grows 3 → 4 → 6 with the phase.</p>
 */
public final class HerobrineMoves {

    // ====================================================== tuning

    /** Phase 1/2/3 — how many floor marks Judgment places. */
    public static final int[] JUDGMENT_MARKS = {3, 4, 6};

    /**
     * Tick on which every bolt lands; marks telegraph on ticks 0–27, and ticks 29–39 of the
     * 40-tick move do nothing.
     */
    public static final int JUDGMENT_STRIKE = 28;
    public static final int JUDGMENT_TICKS = 40;
    /**
     * Horizontal hit radius of each bolt, also used as the marker's drawn size.
     */
    public static final double JUDGMENT_RADIUS = 2.2;
    public static final double JUDGMENT_SPREAD = 6.0;
    /**
     * Dealt at most once per entity per cast, because of the s.hit set.
     */
    public static final float JUDGMENT_DAMAGE = 10.0f;

    /**
     * Teleport tick; the gathering spiral plays on ticks 0–7.
     */
    public static final int BLINK_AT = 8;
    public static final int BLINK_TICKS = 16;
    public static final double BLINK_BEHIND = 3.0;

    /**
     * Beam timeline: rise on ticks 0–15, sweep on ticks 16–63, descend on ticks 64–79 (16 + 48 +
     * 16 = 80).
     */
    public static final int BEAM_RISE = 16;
    public static final int BEAM_SWEEP = 48;
    public static final int BEAM_TICKS = BEAM_RISE + BEAM_SWEEP + 16;
    /**
     * Maximum climb above the start height; canStart also requires the hitbox raised by this much
     * to be free.
     */
    public static final double BEAM_HEIGHT = 4.0;
    /**
     * Passed to FightMath.sweep as the sweep's half width around the target's start position.
     */
    public static final double BEAM_HALF_WIDTH = 7.0;
    /** Radius around the beam's end point that also counts as a hit. */
    public static final double BEAM_HIT = 1.4;
    /**
     * Can apply on each sweep tick divisible by 5 (ticks 20, 25, … 60), so nine times at most.
     */
    public static final float BEAM_DAMAGE = 5.0f;

    // Soul/holy palette.
    static final int HOLY = 0xFFFFFFFF;
    /**
     * Packed colour values passed to BossFx.spawn: SOUL for Judgment marks and rings, HOLY for the
     * beam.
     */
    static final int SOUL = 0xFFB8F4FF;

    // ====================================================== judgment

    static final class Judgment implements SignatureMove {
        @Override public int action() { return CommandoSteve.ACTION_JUDGMENT; }
        @Override public int minPhase() { return 1; }
        @Override public int duration() { return JUDGMENT_TICKS; }
        @Override public int cooldown() { return 240; }

        @Override
        public boolean canStart(CommandoSteve steve, LivingEntity target, double distance) {
            return distance <= 40.0;
        }

        @Override
        public void start(CommandoSteve steve, ServerLevel level, LivingEntity target,
                State s) {
            s.target = target;
            // Clamping keeps the index in range for any phase, e.g. phase 0 gives index 0 (3
            // marks) and phase 5 gives index 2 (6 marks).
            int marks = JUDGMENT_MARKS[Math.clamp(steve.phase(), 1, 3) - 1];
            // Always mark the target, then nearby players, then random
            // spots around the target until the count is reached.
            List<Vec3> spots = new ArrayList<>();
            spots.add(SteveMoves.floor(level, target.position()));
            for (LivingEntity e : SteveMoves.victimsNear(level, steve,
                    target.position(), 24.0)) {
                // Uses continue rather than break so non-players are skipped while the scan goes
                // on; once the cap is reached, each remaining entity is skipped.
                if (spots.size() >= marks || !(e instanceof Player)) continue;
                Vec3 p = SteveMoves.floor(level, e.position());
                // Keeps marks more than 2.5 apart; if the target is a player, this also drops its
                // own duplicate spot at distance 0.
                if (spots.stream().allMatch(o -> o.distanceTo(p) > 2.5)) spots.add(p);
            }
            // Random spots fall 2.5 to 6.0 from the target; after 40 failed spacing attempts the
            // move goes ahead with fewer marks than the phase asks for.
            for (int tries = 0; spots.size() < marks && tries < 40; tries++) {
                double a = level.random.nextDouble() * Math.PI * 2;
                double r = 2.5 + level.random.nextDouble() * 3.5;
                Vec3 p = SteveMoves.floor(level,
                        target.position().add(Math.cos(a) * r, 0, Math.sin(a) * r));
                if (spots.stream().allMatch(o -> o.distanceTo(p) > 2.5)) spots.add(p);
            }
            for (Vec3 p : spots) {
                s.points.add(p);
                // Marker lifetime of JUDGMENT_STRIKE + 2 = 30 ticks outlasts the strike, where the
                // markers are cleared explicitly.
                s.effects.add(BossFx.spawn(level, BossFx.Kind.MARKER, p, SOUL,
                        (float) JUDGMENT_RADIUS, JUDGMENT_STRIKE + 2));
            }
            SigmaMoves.sound(level, steve.position(), SoundEvents.BEACON_ACTIVATE, 2.5f, 1.5f);
            SigmaMoves.sound(level, target.position(), SoundEvents.AMETHYST_BLOCK_CHIME, 3.0f, 0.5f);
        }

        @Override
        public void tick(CommandoSteve steve, ServerLevel level, State s, int t) {
            // Called every tick so pathing cannot move the boss during the move.
            steve.getNavigation().stop();
            if (s.target != null) steve.faceTarget(s.target);
            if (t < JUDGMENT_STRIKE) {
                // Telegraph particles on every third tick, at ticks 0, 3, … 27.
                if (t % 3 == 0) {
                    for (Vec3 p : s.points) {
                        level.sendParticles(ParticleTypes.END_ROD,
                                p.x, p.y + 0.2, p.z, 2, 0.6, 0.05, 0.6, 0.01);
                    }
                }
                return;
            }
            // Strike logic runs only on exactly tick 28.
            if (t != JUDGMENT_STRIKE) return;
            for (Vec3 p : s.points) {
                SkyBolt.strike(level, p);
                // The 2.7 query is only a coarse filter; the next line measures horizontal
                // distance at the entity's own height, then separately allows up to 3 blocks of
                // vertical offset.
                for (LivingEntity e : SteveMoves.victimsNear(level, steve, p, 2.7)) {
                    double d = Math.sqrt(e.distanceToSqr(p.x, e.getY(), p.z));
                    if (d > JUDGMENT_RADIUS || Math.abs(e.getY() - p.y) > 3.0) continue;
                    // Marks 2.5 apart with a 2.2 radius can overlap; the set stops an entity
                    // standing in both from being hit twice.
                    if (!s.hit.add(e.getUUID())) continue;
                    SteveMoves.hit(level, steve, e, JUDGMENT_DAMAGE, p, 0.4, 0.4,
                            v -> v.igniteForSeconds(3.0f));
                }
                level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                        p.x, p.y + 0.3, p.z, 40, 1.0, 0.2, 1.0, 0.06);
                level.sendParticles(ParticleTypes.END_ROD,
                        p.x, p.y + 1.0, p.z, 30, 0.3, 1.2, 0.3, 0.1);
                level.sendParticles(ParticleTypes.FLASH, p.x, p.y + 1.0, p.z, 1, 0, 0, 0, 0);
                BossFx.spawn(level, BossFx.Kind.RING, p, SOUL, 3.5f, 10);
            }
            // Shake centres on the first mark, which is the target's own spot, with a fallback to
            // the boss's position.
            Vec3 c = s.points.isEmpty() ? steve.position() : s.points.get(0);
            Shake.around(level, c, 0.5f, 24.0);
            // Markers go away as soon as the bolts land.
            s.clearEffects();
        }

        @Override
        public void end(CommandoSteve steve, ServerLevel level, State s) {
            // Also clears markers when the move ends before its strike tick.
            s.clearEffects();
        }
    }

    // ============================================================= blink

    static final class Blink implements SignatureMove {
        @Override public int action() { return CommandoSteve.ACTION_BLINK; }
        @Override public int minPhase() { return 2; }
        @Override public int duration() { return BLINK_TICKS; }
        @Override public int cooldown() { return 200; }

        @Override
        public boolean canStart(CommandoSteve steve, LivingEntity target, double distance) {
            // Blink only fires at 6 to 40 blocks.
            return distance >= 6.0 && distance <= 40.0;
        }

        @Override
        public void start(CommandoSteve steve, ServerLevel level, LivingEntity target,
                State s) {
            s.target = target;
            // With no valid spot behind the target, flag stays false and every tick only stops
            // navigation.
            Vec3 behind = steve.level() instanceof ServerLevel sl
                    ? SteveMoves.behindSpot(sl, steve, target, BLINK_BEHIND) : null;
            s.flag = behind != null;
            if (behind != null) s.a = behind;
            SigmaMoves.sound(level, steve.position(),
                    SoundEvents.SOUL_ESCAPE.value(), 3.0f, 0.6f);
        }

        @Override
        public void tick(CommandoSteve steve, ServerLevel level, State s, int t) {
            steve.getNavigation().stop();
            if (!s.flag) return;
            Vec3 to = s.a;
            // Four flames 90° apart spiral inward: the radius 1.2 − 0.12t shrinks from 1.2 at t=0
            // to 0.36 at t=7, while their height climbs 0.15 per tick.
            if (t < BLINK_AT) {
                // The gathering: soul flame spiralling in around the
                // destination spot.
                for (int i = 0; i < 4; i++) {
                    double a = t * 0.7 + i * Math.PI / 2;
                    double r = 1.2 - t * 0.12;
                    level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                            to.x + Math.cos(a) * r, to.y + 0.2 + t * 0.15,
                            to.z + Math.sin(a) * r, 1, 0, 0, 0, 0);
                }
                level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                        steve.getX(), steve.getY() + 1.0, steve.getZ(), 6, 0.4, 0.8, 0.4, 0.05);
                return;
            }
            if (t != BLINK_AT) return;
            Vec3 from = steve.position();
            // Re-checks the destination at teleport time; if it is no longer standable, the
            // teleport and all its effects are skipped.
            if (SteveMoves.standSpot(level, steve, to) == null) return;
            level.sendParticles(ParticleTypes.FLASH, from.x, from.y + 1, from.z, 1, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                    from.x, from.y + 1, from.z, 40, 0.4, 0.8, 0.4, 0.08);
            level.sendParticles(ParticleTypes.LARGE_SMOKE,
                    from.x, from.y + 1, from.z, 20, 0.4, 0.8, 0.4, 0.03);
            steve.teleportTo(to.x, to.y, to.z);
            // Clears accumulated fall distance so the jump does not count toward fall damage.
            steve.resetFallDistance();
            if (s.target != null) steve.faceTarget(s.target);
            level.sendParticles(ParticleTypes.FLASH, to.x, to.y + 1, to.z, 1, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                    to.x, to.y + 0.1, to.z, 50, 1.0, 0.1, 1.0, 0.05);
            SigmaMoves.sound(level, from, SoundEvents.ENDERMAN_TELEPORT, 2.0f, 0.5f);
            SigmaMoves.sound(level, to, SoundEvents.ENDERMAN_TELEPORT, 2.0f, 0.5f);
            SigmaMoves.sound(level, to, SoundEvents.LIGHTNING_BOLT_IMPACT, 1.5f, 1.6f);
            // Reached only after a successful teleport.
            steve.readySecondary();
        }
    }

    // ============================================================= beam

    static final class Beam implements SignatureMove {
        @Override public int action() { return CommandoSteve.ACTION_BEAM; }
        @Override public int minPhase() { return 3; }
        @Override public int duration() { return BEAM_TICKS; }
        @Override public int cooldown() { return 360; }

        @Override
        public boolean canStart(CommandoSteve steve, LivingEntity target, double distance) {
            // Needs line of sight and enough headroom to rise BEAM_HEIGHT before starting.
            return distance >= 6.0 && distance <= 28.0
                    && steve.getSensing().hasLineOfSight(target)
                    && steve.level().noCollision(steve,
                            steve.getBoundingBox().move(0, BEAM_HEIGHT, 0));
        }

        @Override
        public void start(CommandoSteve steve, ServerLevel level, LivingEntity target,
                State s) {
            s.target = target;
            // s.a is the base for both the rise ceiling and the descent floor; s.b fixes the sweep
            // on where the target stood at start, not where it moves.
            s.a = steve.position();
            s.b = target.position();
            // Keeps the hover in place; both the descent and end() turn gravity back on.
            steve.setNoGravity(true);
            SigmaMoves.sound(level, steve.position(), SoundEvents.BEACON_ACTIVATE, 3.0f, 0.6f);
            SigmaMoves.sound(level, steve.position(), SoundEvents.WARDEN_SONIC_CHARGE, 2.0f, 1.2f);
        }

        @Override
        public void tick(CommandoSteve steve, ServerLevel level, State s, int t) {
            steve.getNavigation().stop();
            if (s.target != null && s.target.isAlive()) steve.faceTarget(s.target);
            if (t < BEAM_RISE) {
                boolean room = level.noCollision(steve,
                        steve.getBoundingBox().move(0, 0.3, 0));
                // Climbs 0.26 per tick while there is room, stopping at s.a.y + 4; hurtMarked
                // makes the server send the new velocity to clients.
                steve.setDeltaMovement(0, room && steve.getY() < s.a.y + BEAM_HEIGHT
                        ? 0.26 : 0.0, 0);
                steve.hurtMarked = true;
                level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                        steve.getX(), steve.getY(), steve.getZ(), 3, 0.3, 0.1, 0.3, 0.02);
                return;
            }
            if (t < BEAM_RISE + BEAM_SWEEP) {
                steve.setDeltaMovement(Vec3.ZERO);
                // k runs from 0 at t=16 to 1 at t=63, i.e. 47/47.
                double k = (t - BEAM_RISE) / (double) (BEAM_SWEEP - 1);
                // Aim along the sweep, extended past the aim point, and
                // stop at the first block; the beam fx follows that end.
                Vec3 eye = steve.getEyePosition();
                Vec3 aim = FightMath.sweep(s.a, s.b, BEAM_HALF_WIDTH, k);
                // Extends the ray 4 blocks past the aim point so the clip usually finds the floor
                // beyond the target.
                Vec3 far = eye.add(aim.subtract(eye).normalize()
                        .scale(aim.distanceTo(eye) + 4.0));
                BlockHitResult ground = level.clip(new ClipContext(
                        eye, far, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, steve));
                Vec3 point = ground.getType() == HitResult.Type.MISS
                        ? far : ground.getLocation();
                // Created on the first sweep tick, or recreated if it was removed, with a 52-tick
                // lifetime.
                if (s.fx == null || s.fx.isRemoved()) {
                    s.fx = BossFx.spawn(level, BossFx.Kind.BEAM, steve.position(),
                            HOLY, 0.7f, BEAM_SWEEP + 4).owner(steve).end(point);
                    SigmaMoves.sound(level, steve.position(),
                            SoundEvents.GUARDIAN_ATTACK, 3.0f, 0.7f);
                }
                s.fx.moveTo(steve.getX(), steve.getY(), steve.getZ());
                s.fx.end(point);
                level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                        point.x, point.y + 0.2, point.z, 6, 0.3, 0.1, 0.3, 0.03);
                level.sendParticles(ParticleTypes.END_ROD,
                        point.x, point.y + 0.5, point.z, 2, 0.2, 0.3, 0.2, 0.05);
                // Damage checks run every fifth tick only.
                if (t % 5 == 0) {
                    for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                            new AABB(eye, point).inflate(2.4),
                            e -> SteveMoves.victim(steve, e))) {
                        double d = FightMath.distanceToSegment(e.getBoundingBox().getCenter(), eye, point);
                        // Hit when the body's centre is within 0.84 plus half its width of the
                        // beam segment (1.14 for a 0.6-wide player) or its feet are within
                        // BEAM_HIT of the end point.
                        if (d <= 0.84 + e.getBbWidth() * 0.5
                                || e.position().distanceTo(point) <= BEAM_HIT) {
                            SteveMoves.hit(level, steve, e, BEAM_DAMAGE, point, 0.3, 0.2,
                                    v -> v.igniteForSeconds(2.0f));
                        }
                    }
                }
                return;
            }
            // Descent: 0.30 per tick over 16 ticks covers 4.8 blocks, enough to return from the
            // 4-block rise; gravity comes back once grounded or within 0.05 of the start height.
            s.clearEffects();
            if (!steve.onGround() && steve.getY() > s.a.y + 0.05) {
                steve.setDeltaMovement(0, -0.30, 0);
                steve.hurtMarked = true;
            } else {
                steve.setNoGravity(false);
            }
            steve.resetFallDistance();
        }

        @Override
        public void end(CommandoSteve steve, ServerLevel level, State s) {
            // Restores gravity and fall state even if the move is cut short mid-rise or mid-sweep.
            s.clearEffects();
            steve.setNoGravity(false);
            steve.resetFallDistance();
        }
    }

    private HerobrineMoves() {}
}
