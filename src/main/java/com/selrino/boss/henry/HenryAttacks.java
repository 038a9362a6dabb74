/*
 * Runs a giant boss's special attacks on the server side, driven by counters that drop by one per
 * call. tick() lowers the cooldowns, advances the arc cast, EMP charge, jump, coilgun and pull,
 * and then, if there is a live target and busy() is false, starts at most one of a jump, a move
 * from the moves picker or a tesla cast. Minion calls and marked bolts run on their own cooldowns.
 * tickEffects() is a second entry point that advances slams, ground waves, debris throws, orbs,
 * sweeps and ambient bolts. Windup fields use -1 for idle; busy() reads them, and interrupt() and
 * cleanup() reset them. Every attack picks who it can hurt through victim(), and KeepDistanceGoal
 * handles the boss's movement around its target.
 */
package com.selrino.boss.henry;

import com.tacz.guns.api.item.IGun;
import com.selrino.boss.BossEffects;
import com.selrino.boss.SkyBolt;
import com.selrino.companion.PlayerDrone;
import com.selrino.defense.PoweredBlockEntity;
import com.selrino.radiation.RobotJam;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightningRodBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** HENRY's special attacks. */
final class HenryAttacks {

    // --- targeting and damage
    static final double ARC_RANGE = 24;          // tesla cast range
    /**
     * How far the tesla arc looks for its next victim: the current victim's bounding box is grown
     * by this much on every side.
     */
    static final double ARC_JUMP = 6;
    /**
     * Sets the reach of the magnet field's search box and the distance limit allowed() uses for
     * the wave, pull and sweep moves.
     */
    static final double PULL_RANGE = 20;         // magnet field
    /**
     * Radius of a sphere around center(): robots, players and powered block entities beyond it are
     * left alone by the pulse.
     */
    static final double EMP_RANGE = 48;          // pulse reach
    static final double STORM_RANGE = 40;        // players this close can be marked for bolts
    /**
     * The coilgun ray is traced at most this far, and allowed() only offers the coilgun up to this
     * target distance.
     */
    static final double COIL_RANGE = 48;
    /**
     * The four coil pylons stand on a ring of this radius around the boss's position.
     */
    static final double PYLON_RADIUS = 12;       // saturation ring
    /**
     * Arc, bolt, wave and sweep damage are multiplied by HenryDamage.shockFactor; coilgun damage
     * is dealt as it stands.
     */
    static final float ARC_DAMAGE = 12f;
    static final float COIL_DAMAGE = 40f;
    static final float BOLT_DAMAGE = 10f;
    /**
     * Rolled once per armed player, and only at the halfway tick of a pull from phase 2.
     */
    static final double DISARM_CHANCE = 0.25;

    // --- timings (ticks)
    static final int COIL_WINDUP = 40;
    /**
     * How long EmpJam.jam is applied to each player the pulse reaches.
     */
    static final int EMP_JAM = 60;
    /**
     * How long RobotJam.jam is applied to each robot mob the pulse reaches.
     */
    static final int ROBOT_JAM = 200;
    /**
     * Starting count of a Mark. A mark set at 30 strikes on the 30th tickMarks call after it is
     * added.
     */
    static final int BOLT_WARN = 30;
    /**
     * Counts every MilliHenry within 64 blocks of the boss, including the ones spawned earlier in
     * the same call.
     */
    static final int MINION_LIMIT = 10;          // HENRY stops calling minions beyond this
    /**
     * Delay from starting a cast to the arc firing. Because the counter fires only once it drops
     * below zero, a delay of 6 fires 7 ticks later.
     */
    static final int CAST_DELAY = 6;
    /**
     * The pulse fires on the 21st tickEmpCharge call, when the counter goes from 0 to -1.
     */
    static final int EMP_CHARGE = 20;
    /**
     * Crouch length before the teleport; it is used both for the action animation and for
     * jumpDelay.
     */
    static final int JUMP_CROUCH = 8;
    /**
     * Starting wave radius. The first tick that advances a wave moves it to 2.25.
     */
    static final double WAVE_START = 1.5;
    static final double WAVE_SPEED = 0.75;       // blocks per tick
    /**
     * A wave is removed once its radius passes 24. Starting from 1.5 and moving 0.75 per tick, it
     * hits for 30 ticks and is dropped on the 31st.
     */
    static final double WAVE_MAX = 24;
    static final double WAVE_CLEAR = 0.6;        // this far above the wave's ground clears it
    static final float WAVE_DAMAGE = 9f;
    /**
     * Dealt once per entity per sweep, scaled by shockFactor, and the victim is also set on fire.
     */
    static final float SWEEP_DAMAGE = 14f;
    /**
     * Horizontal distance from the boss's feet to the beam's end point before any block cuts it
     * short.
     */
    static final double SWEEP_REACH = 16;
    static final int SLAM_WINDUP = 10;
    /**
     * Ticks between rings of one slam: ring i waits i × 12 ticks, so the phase-4 rings start at 0,
     * 12 and 24.
     */
    static final int WAVE_GAP = 12;
    /**
     * Ticks the boss holds the raised debris before the first throw.
     */
    static final int RAISE_TICKS = 30;
    static final int ORB_WINDUP = 16;
    static final int SWEEP_CHARGE = 16;
    /**
     * Number of ticks the beam turns from sweepFrom to sweepTo.
     */
    static final int SWEEP_TICKS = 30;

    /**
     * One expanding ground ring. It waits for delay ticks, then its radius r grows from c, and hit
     * stops the same entity from being damaged twice by this ring.
     */
    private static final class Wave {
        final Vec3 c;
        double r = WAVE_START;
        int delay;
        final Set<UUID> hit = new HashSet<>();
        Wave(Vec3 c, int delay) { this.c = c; this.delay = delay; }
    }

    /**
     * A pending bolt at a fixed spot. left counts down, and the bolt strikes when it reaches zero.
     */
    private static final class Mark {
        final Vec3 pos;
        int left;
        Mark(Vec3 pos, int left) { this.pos = pos; this.left = left; }
    }

    private final GigaHenry boss;
    /**
     * Decides which special move to use. tick() ticks it, asks it to pick with a phase, a filter
     * and a random roll, and reports each move it starts.
     */
    final HenryMoves moves = new HenryMoves();

    /**
     * Cooldowns lowered in tick(). Their starting values delay the first arc, minion call, bolt
     * and jump after creation by 40, 100, 80 and 120 ticks.
     */
    int arcCd = 40, minionCd = 100, boltCd = 80, jumpCd = 120;
    /**
     * Ticks left in the pull. Unlike the windup timers, idle here is 0, not -1, so busy() does not
     * include it and tick() checks it separately.
     */
    int pullTicks;
    /**
     * pullDisarmed limits the disarm roll to one per pull. stormStarted makes sure enterSaturation
     * starts the sky storm only once per boss.
     */
    private boolean pullDisarmed, stormStarted;
    /**
     * Ticks until the coilgun fires. -1 means no shot is charging.
     */
    int coilWindup = -1;
    @Nullable private LivingEntity coilTarget;
    /**
     * Point the shot will travel toward. It follows coilTarget until the last 10 windup ticks and
     * then stays fixed.
     */
    private Vec3 coilAim = Vec3.ZERO;
    private final List<Mark> marks = new ArrayList<>();
    /** Windup timers for the tesla cast, the EMP and the jump. */
    private int castDelay = -1, empCharge = -1, jumpDelay = -1;
    @Nullable private LivingEntity castTarget;
    @Nullable private Vec3 jumpTo;
    /**
     * More windup timers in the same style, with -1 meaning idle. They are counted down in
     * tickEffects() rather than in tick().
     */
    private int slamDelay = -1, raiseTicks = -1, throwDelay = -1, orbDelay = -1, sweepCharge = -1, sweepTick = -1;
    /**
     * Ticks until the next ambient ground bolt; it only counts down from phase 2.
     */
    private int ambientCd = 80;
    private final List<Wave> waves = new ArrayList<>();
    /**
     * UUIDs of raised debris in the order they were raised. throwDebris takes from the front, and
     * interrupt() drops whatever is still listed.
     */
    private final List<UUID> debris = new ArrayList<>();
    /**
     * Entities already hit by the current sweep; sweep() clears it so each entity is hit at most
     * once per sweep.
     */
    private final Set<UUID> sweepHit = new HashSet<>();
    /**
     * Yaw endpoints of the sweep, plus the yaw reached on the previous tick, so that each tick's
     * beam segments cover the whole angle turned.
     */
    private float sweepFrom, sweepTo, sweepPrev;

    HenryAttacks(GigaHenry boss) { this.boss = boss; }

    // --- main loop: strike timing only

    void tick(ServerLevel level) {
        var r = boss.getRandom();
        int phase = boss.phase();
        // From phase 4 the arc cooldown drops by two per tick, so a reset of 40–60 lasts 20–30
        // ticks.
        arcCd -= phase >= 4 ? 2 : 1;
        minionCd--; boltCd--; jumpCd--;
        moves.tick();
        // Marks, the pull, the coilgun and pending windups advance even when there is no target,
        // so they finish after the target is lost.
        tickMarks(level);
        if (pullTicks > 0) tickPull(level);
        if (coilWindup >= 0) tickCoilgun(level);
        // The cast fires when its counter drops below zero, but only if the stored target is still
        // alive and within ARC_RANGE + 4 = 28 blocks. Otherwise the cast ends without an arc.
        if (castDelay >= 0 && --castDelay < 0 && castTarget != null && castTarget.isAlive()
                && boss.distanceTo(castTarget) <= ARC_RANGE + 4) teslaArc(level, castTarget);
        if (empCharge >= 0) tickEmpCharge(level);
        // The jump lands on the tick jumpDelay goes below zero, at the spot chosen when the crouch
        // began.
        if (jumpDelay >= 0 && --jumpDelay < 0 && jumpTo != null) land(level, jumpTo);

        LivingEntity t = boss.getTarget();
        // Starting a new attack needs a live target; everything above still runs without one.
        if (t == null || !t.isAlive()) return;
        double dist = boss.distanceTo(t);
        boolean sees = boss.getSensing().hasLineOfSight(t);
        // Only one new attack starts while nothing else is running.
        boolean busy = busy();

        // A jump is tried when the target is beyond arc range, when navigation is stuck, or, with
        // a 1-in-3 roll, when the target is out of sight.
        if (!busy && jumpCd <= 0 && (dist > ARC_RANGE || boss.getNavigation().isStuck() || (!sees && r.nextInt(3) == 0))) {
            jumpTo = findJump(level, t);
            if (jumpTo != null) {
                jumpDelay = JUMP_CROUCH;
                boss.setAction(GigaHenry.ACTION_CROUCH, JUMP_CROUCH);
                boss.getNavigation().stop();
                level.playSound(null, boss.getX(), boss.getY(), boss.getZ(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 2.0f, 1.6f);
            }
            // If no landing spot was found, the jump is retried in 40 ticks; after a jump the
            // cooldown is 160–239 ticks.
            jumpCd = jumpTo != null ? 160 + r.nextInt(80) : 40;
            // Only a successful jump blocks the other starts in this tick.
            busy = jumpTo != null;
        }
        // A running pull also blocks picking, because pullTicks is not part of busy().
        if (!busy && pullTicks == 0) {
            // The picker gets a random roll in 0..2^20−1 and a filter that drops moves whose range
            // or sight rule fails for this target.
            var pick = moves.pick(phase, mv -> allowed(mv, dist, sees), r.nextInt(1 << 20));
            if (pick != null) {
                start(level, pick, t);
                // The move is reported after start(), even if start() did nothing, as startDebris
                // does when no block can be raised.
                moves.used(pick, phase);
                busy = true;
            }
        }
        // The basic arc is the fallback when no jump or move started this tick.
        if (!busy && arcCd <= 0 && dist <= ARC_RANGE && sees) {
            castTarget = t;
            castDelay = CAST_DELAY;
            boss.setAction(GigaHenry.ACTION_CAST, CAST_DELAY + 6);
            level.playSound(null, boss.getX(), boss.getY() + boss.getBbHeight() * 0.8, boss.getZ(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 1.5f, 2.0f);
            // The next arc is 40–60 ticks away, before the phase-4 double decrement.
            arcCd = 40 + r.nextInt(21);
        }
        // Minions come only up to phase 3: 3–5 per call, limited by MINION_LIMIT, every 320–439
        // ticks.
        if (phase <= 3 && minionCd <= 0) {
            spawnMinions(level, t, 3 + r.nextInt(3));
            minionCd = 320 + r.nextInt(120);
        }
        // Bolt marks start in phase 3. The next one comes in 50–89 ticks in phase 4 and in 80–119
        // ticks in phase 3.
        if (phase >= 3 && boltCd <= 0) {
            markBolt(level);
            boltCd = (phase >= 4 ? 50 : 80) + r.nextInt(40);
        }
    }

    /** True while any windup or channelled attack is running. */
    boolean busy() {
        // Any timer at zero or above counts as running. The pull is missing here because it uses 0
        // for idle.
        return coilWindup >= 0 || castDelay >= 0 || empCharge >= 0 || jumpDelay >= 0
                || slamDelay >= 0 || raiseTicks >= 0 || throwDelay >= 0 || orbDelay >= 0
                || sweepCharge >= 0 || sweepTick >= 0;
    }

    /**
     * dist is the distance from the boss to the target. The emp is the only move allowed at any
     * distance and without sight.
     */
    private boolean allowed(HenryMoves.Move m, double dist, boolean sees) {
        return switch (m) {
            case WAVE -> dist <= PULL_RANGE;
            case DEBRIS -> dist <= 30;
            case PULL -> dist <= PULL_RANGE;
            case EMP -> true; // a pulse reaches whether or not you can see the caster
            case ORBS -> dist <= 40;
            case SWEEP -> sees && dist <= PULL_RANGE;
            case COILGUN -> sees && dist <= COIL_RANGE;
        };
    }

    /**
     * Sets up the chosen move's windup and then plays its voice line; the pull is the only move
     * started without one.
     */
    void start(ServerLevel level, HenryMoves.Move m, LivingEntity t) {
        switch (m) {
            case PULL -> startPull(level);
            case COILGUN -> startCoilgun(level, t);
            case EMP -> startEmp(level);
            case WAVE -> startSlam(level);
            case DEBRIS -> startDebris(level);
            case ORBS -> startOrbs(level);
            case SWEEP -> startSweep(level, t);
        }
        HenryVoice.Line bark = switch (m) {
            case PULL -> null;
            case EMP -> HenryVoice.Line.EMP;
            case COILGUN -> HenryVoice.Line.COILGUN;
            case WAVE -> HenryVoice.Line.WAVE;
            case DEBRIS -> HenryVoice.Line.DEBRIS;
            case ORBS -> HenryVoice.Line.ORBS;
            case SWEEP -> HenryVoice.Line.SWEEP;
        };
        if (bark != null) boss.say(bark); // anticipation: you hear what's coming
    }

    void startPull(ServerLevel level) {
        // The pull lasts 60 ticks, the same length as the action animation set below.
        pullTicks = 60;
        pullDisarmed = false;
        boss.setAction(GigaHenry.ACTION_PULL, 60);
        level.playSound(null, boss.getX(), boss.getY(), boss.getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 3.0f, 0.5f);
    }

    /** Charge-up sparks; the pulse fires when the charge runs out. */
    private void tickEmpCharge(ServerLevel level) {
        Vec3 c = center();
        var r = boss.getRandom();
        for (int i = 0; i < 4; i++) {
            double a = r.nextDouble() * Math.PI * 2, rad = 5 + r.nextDouble() * 6;
            Vec3 p = c.add(Math.cos(a) * rad, (r.nextDouble() - 0.5) * 5, Math.sin(a) * rad);
            Vec3 v = c.subtract(p).normalize();
            // With a count of 0, sendParticles uses the offset as the particle's motion, so each
            // spark flies from its random spot toward the center.
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, p.x, p.y, p.z, 0, v.x, v.y, v.z, 1.0);
        }
        if (--empCharge < 0) emp(level);
    }

    /** Advances delayed attacks, ground waves and ambient bolts. */
    void tickEffects(ServerLevel level) {
        // The slam lands on the 11th call after startSlam set SLAM_WINDUP = 10.
        if (slamDelay >= 0 && --slamDelay < 0) slam(level);
        tickWaves(level);
        // When the raise ends, throwDelay is set to 0, and the next line at once drops it to -1,
        // so the first throw happens on the same call.
        if (raiseTicks >= 0 && --raiseTicks < 0) throwDelay = 0;
        if (throwDelay >= 0 && --throwDelay < 0) tickThrow(level);
        if (orbDelay >= 0 && --orbDelay < 0) releaseOrbs(level);
        // Runs both during the charge and during the beam itself.
        if (sweepCharge >= 0 || sweepTick >= 0) tickSweep(level);
        // From phase 2, random bolts strike the ground around the boss.
        if (boss.phase() >= 2 && --ambientCd <= 0) {
            var r = boss.getRandom();
            // Ambient bolts land 24–48 blocks out, in a random direction from the boss.
            double a = r.nextDouble() * Math.PI * 2, d = 24 + r.nextDouble() * 24;
            int x = Mth.floor(boss.getX() + Math.cos(a) * d), z = Mth.floor(boss.getZ() + Math.sin(a) * d);
            // The bolt hits the top motion-blocking, non-leaf block of that column.
            BlockPos ground = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
            if (level.isLoaded(ground)) bolt(level, Vec3.atBottomCenterOf(ground));
            // Next ambient bolt: 30–59 ticks in phase 4, 60–119 ticks before that.
            ambientCd = boss.phase() >= 4 ? 30 + r.nextInt(30) : 60 + r.nextInt(60);
        }
    }

    /** Cancels every pending attack and drops any held debris. */
    void interrupt(ServerLevel level) {
        // Every windup goes back to idle. Marks, waves and pylons are kept; cleanup() clears those
        // itself.
        sweepTick = sweepCharge = orbDelay = throwDelay = raiseTicks = slamDelay = -1;
        coilWindup = jumpDelay = empCharge = castDelay = -1;
        castTarget = null;
        jumpTo = null;
        coilTarget = null;
        pullTicks = 0;
        // Debris still waiting to be thrown is dropped rather than thrown; ids whose entity is
        // gone are skipped.
        for (UUID id : debris) if (level.getEntity(id) instanceof MagnetDebris m) m.drop();
        debris.clear();
    }

    // --- geometry: where the arms are

    Vec3 crown() { return boss.position().add(0, boss.getBbHeight() * 0.97, 0); }
    Vec3 center() { return boss.position().add(0, boss.getBbHeight() * 0.5, 0); }

    /**
     * Shared filter for everything the attacks can hurt or pull. It takes living entities only,
     * and leaves out the boss, its minions, pylons, ball lightning and players in creative or
     * spectator mode.
     */
    boolean victim(Entity e) {
        return e instanceof LivingEntity living && living.isAlive() && e != boss && !(e instanceof MilliHenry)
                && !(e instanceof CoilPylon) && !(e instanceof BallLightning)
                && !(e instanceof Player p && (p.isCreative() || p.isSpectator()));
    }

    // --- tesla arc: three jumps, grounding rods, shields

    void teslaArc(ServerLevel level, LivingEntity first) {
        // A cast that began through the tick loop already has ACTION_CAST, so its timing is kept. Any
        // other call sets a 12-tick action.
        if (boss.action() != GigaHenry.ACTION_CAST) boss.setAction(GigaHenry.ACTION_CAST, 12);
        // Each jump starts where the last one hit, so the chain runs from the crown through each
        // victim in turn.
        Vec3 start = crown();
        LivingEntity current = first;
        Set<LivingEntity> hit = new HashSet<>();
        // At most three victims. The chain ends early at a shield, at a lightning rod, or when no
        // new victim is within reach.
        for (int jump = 0; jump < 3 && current != null; jump++) {
            // Aims at 60% of the victim's height.
            Vec3 to = current.position().add(0, current.getBbHeight() * 0.6, 0);
            if (HenryDamage.shielded(level, start, to)) {
                // A shielded path shows the arc falling short.
                ArcEffects.arc(level, start, start.add(to.subtract(start).scale(0.8)), ArcEffects.TESLA);
                break;
            }
            // A nearby lightning rod grounds the arc.
            BlockPos rod = HenryDamage.lightningRod(level, current.position(), 4);
            // lightningRod is searched within 4 blocks of the current victim. When it finds a rod,
            // that victim and the rest of the chain are spared.
            if (rod != null) {
                ArcEffects.arc(level, start, Vec3.atCenterOf(rod).add(0, 0.4, 0), ArcEffects.TESLA);
                BlockState rs = level.getBlockState(rod);
                // The rod gets its own lightning-strike reaction, as if lightning had hit it.
                if (rs.getBlock() instanceof LightningRodBlock lr)
                    lr.onLightningStrike(rs, level, rod);
                break;
            }
            ArcEffects.arc(level, start, to, ArcEffects.TESLA);
            current.hurt(HenryDamage.source(level, HenryDamage.TESLA_ARC, boss), ARC_DAMAGE * HenryDamage.shockFactor(current));
            hit.add(current);
            start = to;
            // Saved in a local variable so the distance comparator below can refer to it.
            LivingEntity from = current;
            // The next victim is the nearest living victim within ARC_JUMP of the current one. The
            // hit set stops the chain from going back to someone already struck.
            current = level.getEntitiesOfClass(LivingEntity.class, from.getBoundingBox().inflate(ARC_JUMP),
                            e -> victim(e) && !hit.contains(e)).stream()
                    .min(Comparator.comparingDouble(e -> e.distanceToSqr(from))).orElse(null);
        }
        // The sound plays at the first target even when the chain broke at once.
        level.playSound(null, first.getX(), first.getY(), first.getZ(),
                SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.HOSTILE, 1.4f, 1.7f);
    }

    // --- magnet arena: the field is the room

    void tickPull(ServerLevel level) {
        pullTicks--;
        Vec3 c = center();
        // The disarm roll happens once, halfway through the pull.
        boolean disarmNow = pullTicks == 30 && boss.phase() >= 2 && !pullDisarmed;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                boss.getBoundingBox().inflate(PULL_RANGE), this::victim)) {
            Vec3 d = c.subtract(e.position());
            double dist = d.length();
            // Entities within 3 blocks of the center, beyond PULL_RANGE, or with a shield between
            // them and the center feel no pull.
            if (dist < 3 || dist > PULL_RANGE || HenryDamage.shielded(level, c, e.getEyePosition())) continue;
            // Base pull of 0.045 per tick toward the center, scaled per entity by
            // HenryDamage.pullFactor.
            double s = 0.045 * HenryDamage.pullFactor(e);
            // The upward part is capped at 0.04, and 0.004 is added to it. Someone 10 blocks below
            // is still pulled up gently, while someone above is pulled down at full strength.
            e.push(d.x / dist * s, Math.min(0.04, d.y / dist * s) + 0.004, d.z / dist * s);
            // Marks the entity so the server sends the changed velocity to the client.
            e.hurtMarked = true;
            if (disarmNow && e instanceof ServerPlayer p
                    && p.getMainHandItem().getItem() instanceof IGun
                    && boss.getRandom().nextDouble() < DISARM_CHANCE) disarm(level, p);
        }
        // Set after the loop so that every armed player in range gets a roll in the same tick.
        if (disarmNow) pullDisarmed = true;
        // Loose items and arrows are pulled in too.
        for (Entity it : level.getEntitiesOfClass(Entity.class, boss.getBoundingBox().inflate(PULL_RANGE),
                x -> x instanceof ItemEntity || x instanceof AbstractArrow)) {
            Vec3 d = c.subtract(it.position());
            // Items and arrows more than 2 blocks away (squared distance over 4) gain 0.06 of
            // speed toward the center each tick.
            if (d.lengthSqr() > 4) it.setDeltaMovement(it.getDeltaMovement().add(d.normalize().scale(0.06)));
        }
        // Every third tick, six sparks flow inward from 6–16 blocks out.
        if (pullTicks % 3 == 0) {
            var r = boss.getRandom();
            for (int i = 0; i < 6; i++) {
                double a = r.nextDouble() * Math.PI * 2, rad = 6 + r.nextDouble() * 10;
                Vec3 p = c.add(Math.cos(a) * rad, (r.nextDouble() - 0.5) * 4, Math.sin(a) * rad);
                Vec3 v = c.subtract(p).normalize();
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, p.x, p.y, p.z, 0, v.x, v.y, v.z, 0.9);
            }
        }
        // The hum plays at 40, 20 and 0 ticks left.
        if (pullTicks % 20 == 0)
            level.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 2.5f, 0.5f);
    }

    /** Knocks the held gun out of the player's hand and drops it beside the boss. */
    void disarm(ServerLevel level, ServerPlayer p) {
        // The stack is copied before the hand is emptied, and the copy is what gets dropped. An
        // empty hand means no disarm.
        ItemStack gun = p.getMainHandItem().copy();
        if (gun.isEmpty()) return;
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        var r = boss.getRandom();
        ItemEntity ie = new ItemEntity(level, boss.getX() + (r.nextDouble() - 0.5) * 3,
                boss.getY() + 0.5, boss.getZ() + (r.nextDouble() - 0.5) * 3, gun);
        // No one can pick the gun up for 40 ticks; it lands within 1.5 blocks of the boss.
        ie.setPickUpDelay(40);
        level.addFreshEntity(ie);
        ArcEffects.arc(level, p.getEyePosition(), ie.position(), ArcEffects.TESLA);
        p.displayClientMessage(Component.translatable("message.selrino.henry.disarm")
                .withStyle(ChatFormatting.RED), true);
        level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 0.8f, 1.6f);
    }

    // --- magrail coilgun: hitscan commitment shot

    void startCoilgun(ServerLevel level, LivingEntity t) {
        coilWindup = COIL_WINDUP;
        coilTarget = t;
        // Aims 0.3 below the target's eyes.
        coilAim = t.getEyePosition().subtract(0, 0.3, 0);
        // The animation runs 6 ticks longer than the windup to cover the firing.
        boss.setAction(GigaHenry.ACTION_COILGUN, COIL_WINDUP + 6);
        level.playSound(null, boss.getX(), boss.getY(), boss.getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 3.0f, 2.0f);
    }

    Vec3 muzzle() {
        // arm, not eye: the shot leaves ahead of the body along the head's yaw
        Vec3 look = Vec3.directionFromRotation(0, boss.getYHeadRot());
        return boss.position().add(0, boss.getBbHeight() * 0.62, 0)
                .add(look.scale(boss.getBbWidth() * 0.8));
    }

    void tickCoilgun(ServerLevel level) {
        coilWindup--;
        // The aim follows the target until 10 ticks are left. After that it stays fixed, and a
        // target that moves in time is missed.
        if (coilWindup > 10 && coilTarget != null && coilTarget.isAlive())
            coilAim = coilTarget.getEyePosition().subtract(0, 0.3, 0);
        // Aim line from the muzzle; it turns to end rods once the aim is locked.
        Vec3 from = muzzle();
        if (coilWindup % 2 == 0) {
            // The guide gets denser as the charge builds: 9 points at windup 38, 28 points at
            // windup 0.
            int n = 8 + (COIL_WINDUP - coilWindup) / 2;
            for (int i = 1; i <= n; i++) {
                Vec3 p = from.add(coilAim.subtract(from).scale(i / (double) n));
                // The end-rod particles show that the aim is now locked.
                level.sendParticles(coilWindup <= 10 ? ParticleTypes.END_ROD : ParticleTypes.ELECTRIC_SPARK,
                        p.x, p.y, p.z, 1, 0, 0, 0, 0);
            }
        }
        // The charging rail: more arcs light up along the bore as the charge builds
        if (coilWindup % 4 == 0) {
            Vec3 dir = coilAim.subtract(from).normalize();
            // Coils light one by one: 1 for the first 8 ticks of charge, then 2 and 3, and all 4
            // from 27 ticks onward.
            int on = Math.min(4, 1 + (COIL_WINDUP - coilWindup) / 9);
            for (int i = 0; i < on; i++) {
                Vec3 c = from.add(dir.scale(1.2 + i * 1.35));
                ArcEffects.arc(level, c, c.add(dir.scale(0.85 - i * 0.1)), ArcEffects.RING);
            }
        }
        if (coilWindup == 20) // rising whine telegraphs the shot
            level.playSound(null, from.x, from.y, from.z, SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.HOSTILE, 3.0f, 1.4f);
        // The shot fires on the 40th call after startCoilgun, and the coilgun state then returns
        // to idle.
        if (coilWindup <= 0) {
            fireCoilgun(level, from, coilAim);
            coilWindup = -1;
            coilTarget = null;
        }
    }

    /** Hitscan shot: breaks through a few soft blocks, then hits the nearest victim on the line. */
    void fireCoilgun(ServerLevel level, Vec3 from, Vec3 aim) {
        Vec3 dir = aim.subtract(from).normalize();
        // With mobGriefing on, up to three soft blocks without block entities give way.
        boolean grief = level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING);
        // If nothing blocks the ray, it runs the full COIL_RANGE.
        Vec3 stop = from.add(dir.scale(COIL_RANGE));
        int broken = 0;
        BlockPos last = null;
        // Steps of 0.25 along the ray. The last check skips repeat samples in the same block, so
        // each block is tested once.
        for (double d = 0.5; d <= COIL_RANGE; d += 0.25) {
            Vec3 p = from.add(dir.scale(d));
            BlockPos bp = BlockPos.containing(p);
            if (bp.equals(last)) continue;
            last = bp;
            BlockState s = level.getBlockState(bp);
            // Blocks without a collision shape, such as grass, do not stop the shot.
            if (s.isAir() || s.getCollisionShape(level, bp).isEmpty()) continue;
            float hardness = s.getDestroySpeed(level, bp);
            // Soft means hardness from 0 up to but not including 3, no block entity, and not in
            // the FARADAY tag. A hardness of -1 (unbreakable) never counts as soft.
            boolean soft = hardness >= 0 && hardness < 3.0f && !s.hasBlockEntity()
                    && !s.is(HenryDamage.FARADAY);
            // Broken blocks drop nothing. After three blocks, or when mobGriefing is off, every
            // solid block stops the ray.
            if (grief && soft && broken < 3) { level.destroyBlock(bp, false, boss); broken++; continue; }
            stop = p; // walls and everything else stop the rail
            break;
        }
        LivingEntity hitEntity = null;
        Vec3 hitAt = stop;
        double best = Double.MAX_VALUE;
        // Candidates are victims near the segment between from and stop. The one whose slightly
        // grown box the segment enters first is hit, so only one entity takes the shot.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, stop).inflate(1.5), this::victim)) {
            Optional<Vec3> clip = e.getBoundingBox().inflate(0.35).clip(from, stop);
            if (clip.isPresent() && clip.get().distanceToSqr(from) < best) {
                best = clip.get().distanceToSqr(from);
                hitEntity = e;
                hitAt = clip.get();
            }
        }
        if (hitEntity != null) {
            hitEntity.hurt(HenryDamage.source(level, HenryDamage.COILGUN, boss), COIL_DAMAGE);
            // Knockback follows the shot's horizontal direction, plus a fixed upward push.
            hitEntity.push(dir.x * 1.2, 0.35, dir.z * 1.2);
            hitEntity.hurtMarked = true;
        }
        ArcEffects.arc(level, from, hitAt, ArcEffects.COILGUN);
        // The recoil animation and the effects below play whether or not anything was hit.
        boss.setAction(GigaHenry.ACTION_RECOIL, 8);
        level.sendParticles(ParticleTypes.EXPLOSION, hitAt.x, hitAt.y, hitAt.z, 2, 0.2, 0.2, 0.2, 0);
        level.sendParticles(ParticleTypes.FLASH, from.x, from.y, from.z, 1, 0, 0, 0, 0);
        // The rail itself stays lit for a beat
        for (int i = 0; i < 4; i++) {
            Vec3 c = from.add(dir.scale(1.2 + i * 1.35));
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.x, c.y, c.z, 10, 0.5, 0.5, 0.5, 0.35);
        }
        level.playSound(null, from.x, from.y, from.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 3.0f, 1.3f);
        HenryFx.shake(level, from, 0.3f, 6, 24);
    }

    // --- high-energy-density pulse

    void startEmp(ServerLevel level) {
        empCharge = EMP_CHARGE;
        boss.setAction(GigaHenry.ACTION_EMP, EMP_CHARGE + 6);
        // The boss stands still for the charge; the pulse itself comes from tickEmpCharge.
        boss.getNavigation().stop(); // planted while charging
        level.playSound(null, boss.getX(), boss.getY(), boss.getZ(), SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.HOSTILE, 4.0f, 1.2f);
    }

    void emp(ServerLevel level) {
        Vec3 c = center();
        level.playSound(null, c.x, c.y, c.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 4.0f, 0.6f);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 4.0f, 0.5f);
        level.sendParticles(ParticleTypes.SONIC_BOOM, c.x, c.y, c.z, 1, 0, 0, 0, 0);
        // Expanding rings of sparks at a few radii.
        for (double rad : new double[]{4, 10, 18, 28, 40}) {
            for (int k = 0; k < 40; k++) {
                double a = k * Math.PI * 2 / 40;
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.x + Math.cos(a) * rad, boss.getY() + 0.5,
                        c.z + Math.sin(a) * rad, 1, 0, 0.2, 0, 0.02);
            }
        }

        // The cube is only a fast first filter; each loop below then checks the true distance to
        // center().
        var box = new AABB(c, c).inflate(EMP_RANGE);
        for (Mob m : level.getEntitiesOfClass(Mob.class, box, RobotJam::isRobot)) {
            if (m.position().distanceTo(c) > EMP_RANGE
                    || HenryDamage.shielded(level, c, m.position().add(0, m.getBbHeight() * 0.5, 0))) continue;
            RobotJam.jam(m, ROBOT_JAM);
            // A drone also loses half of its battery, on top of the jam.
            if (m instanceof PlayerDrone d) d.setBattery(d.battery() / 2);
        }
        // Every player in the level is checked, not only those in the box, and each must pass
        // victim(), the range check and the shield check.
        for (ServerPlayer p : level.players()) {
            if (!victim(p) || p.position().distanceTo(c) > EMP_RANGE
                    || HenryDamage.shielded(level, c, p.getEyePosition())) continue;
            EmpJam.jam(p, EMP_JAM);
            p.displayClientMessage(Component.translatable("message.selrino.henry.emp").withStyle(ChatFormatting.AQUA), true);
        }
        // Drain half the stored energy of powered block entities in range.
        int minCx = Mth.floor(c.x - EMP_RANGE) >> 4, maxCx = Mth.floor(c.x + EMP_RANGE) >> 4;
        int minCz = Mth.floor(c.z - EMP_RANGE) >> 4, maxCz = Mth.floor(c.z + EMP_RANGE) >> 4;
        for (int cx = minCx; cx <= maxCx; cx++) for (int cz = minCz; cz <= maxCz; cz++) {
            // getChunkNow only returns chunks that are already loaded, so chunks that are not
            // loaded are skipped and not loaded by the pulse.
            LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
            if (chunk == null) continue;
            // Works on a snapshot of the chunk's block entities while their energy is being
            // changed.
            for (BlockEntity be : List.copyOf(chunk.getBlockEntities().values())) {
                if (be instanceof PoweredBlockEntity pbe
                        && Vec3.atCenterOf(be.getBlockPos()).distanceTo(c) <= EMP_RANGE)
                    pbe.energy().consume(pbe.energy().getEnergyStored() / 2);
            }
        }
    }

    // --- saturation: storm and coil pylons

    void enterSaturation(ServerLevel level) {
        if (!stormStarted) {
            stormStarted = true;
            // The sky storm starts only once per boss, even if saturation is entered again.
            SkyBolt.storm(level, 12000);
        }
        // Pylons are only spawned when the boss has none recorded, so entering again after a
        // cleanup spawns a new set.
        if (boss.pylons.isEmpty()) spawnPylons(level);
    }

    void spawnPylons(ServerLevel level) {
        for (int k = 0; k < 4; k++) {
            // Angles of 45°, 135°, 225° and 315°, so at radius 12 each pylon sits about 8.5 blocks
            // out on each axis, on the diagonals.
            double a = Math.PI / 4 + k * Math.PI / 2;
            int x = Mth.floor(boss.getX() + Math.cos(a) * PYLON_RADIUS);
            int z = Mth.floor(boss.getZ() + Math.sin(a) * PYLON_RADIUS);
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            CoilPylon pylon = HenryEntities.COIL_PYLON.get().create(level);
            // If create fails, that pylon is skipped and not replaced, so fewer than four can
            // appear.
            if (pylon == null) continue;
            pylon.moveTo(x + 0.5, y, z + 0.5, 0, 0);
            level.addFreshEntity(pylon);
            // The UUID is recorded on the boss, which is what enterSaturation and cleanup use to
            // track the pylons.
            boss.pylons.add(pylon.getUUID());
            bolt(level, pylon.position()); // the coils come online
            ArcEffects.arc(level, crown(), pylon.position().add(0, pylon.getBbHeight(), 0), ArcEffects.PYLON);
        }
        HenryChat.tellNearby(level, boss, "message.selrino.henry.pylons", ChatFormatting.LIGHT_PURPLE);
    }

    // --- bolt storm: marked strikes on nearby players

    void markBolt(ServerLevel level) {
        // A random player among the victims within STORM_RANGE is marked at their current
        // position. Moving away during the warning avoids the bolt.
        List<ServerPlayer> near = level.players().stream()
                .filter(player -> victim(player) && player.distanceTo(boss) <= STORM_RANGE).toList();
        if (near.isEmpty()) return;
        ServerPlayer p = near.get(boss.getRandom().nextInt(near.size()));
        marks.add(new Mark(p.position(), BOLT_WARN));
        // Audible warning at the marked spot.
        level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 1.5f, 2.0f);
    }

    private void tickMarks(ServerLevel level) {
        Iterator<Mark> it = marks.iterator();
        while (it.hasNext()) {
            Mark m = it.next();
            m.left--;
            // A ring of 12 sparks every third tick, turned by 0.2 radians per tick left, so the
            // ring appears to spin.
            if (m.left % 3 == 0) { // warning ring around the marked spot
                for (int k = 0; k < 12; k++) {
                    double a = k * Math.PI * 2 / 12 + m.left * 0.2;
                    level.sendParticles(ParticleTypes.ELECTRIC_SPARK, m.pos.x + Math.cos(a) * 1.4,
                            m.pos.y + 0.1, m.pos.z + Math.sin(a) * 1.4, 1, 0, 0.05, 0, 0);
                }
            }
            // The bolt strikes once the count reaches zero, and the mark is removed from the list
            // by the iterator.
            if (m.left <= 0) {
                strike(level, m.pos);
                it.remove();
            }
        }
    }

    /** A bolt at {@code pos} that shocks unshielded victims around it. */
    void strike(ServerLevel level, Vec3 pos) {
        bolt(level, pos);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(pos, pos).inflate(2.5, 3.0, 2.5), this::victim)) {
            // The shield check runs from 24 blocks above the strike point down to each victim's
            // eyes, so cover overhead protects.
            if (!HenryDamage.shielded(level, pos.add(0, 24, 0), e.getEyePosition()))
                e.hurt(HenryDamage.source(level, HenryDamage.TESLA_ARC, boss), BOLT_DAMAGE * HenryDamage.shockFactor(e));
        }
    }

    static void bolt(ServerLevel level, Vec3 at) { SkyBolt.strike(level, at); }

    // --- minions

    void spawnMinions(ServerLevel level, LivingEntity t, int n) {
        // Counts every MilliHenry within 64 blocks. With 8 already present and n = 5, only 2 are
        // spawned before the limit of 10 is reached.
        int existing = level.getEntitiesOfClass(MilliHenry.class, boss.getBoundingBox().inflate(64)).size();
        var r = boss.getRandom();
        for (int i = 0; i < n && existing + i < MINION_LIMIT; i++) {
            MilliHenry m = HenryEntities.MILLI_HENRY.get().create(level);
            if (m == null) continue;
            // Minions appear around the upper body, within 1.5 blocks horizontally, and each one
            // is linked to the crown by an arc.
            Vec3 at = boss.position().add((r.nextDouble() - 0.5) * 3, boss.getBbHeight() * 0.8 + r.nextDouble(), (r.nextDouble() - 0.5) * 3);
            m.moveTo(at.x, at.y, at.z, 0, 0);
            m.setTarget(t);
            level.addFreshEntity(m);
            ArcEffects.arc(level, crown(), at, ArcEffects.TESLA);
        }
        level.playSound(null, boss.getX(), boss.getY(), boss.getZ(), SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.HOSTILE, 2.0f, 1.4f);
    }

    // --- short teleport jump near the target

    @Nullable
    Vec3 findJump(ServerLevel level, LivingEntity t) {
        var r = boss.getRandom();
        // Up to 12 random tries on a ring 7–11 blocks around the target. null means all of them
        // failed.
        for (int i = 0; i < 12; i++) {
            double a = r.nextDouble() * Math.PI * 2, d = 7 + r.nextDouble() * 4;
            int x = Mth.floor(t.getX() + Math.cos(a) * d), z = Mth.floor(t.getZ() + Math.sin(a) * d);
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // Columns whose surface is more than 8 blocks above or below the target are rejected.
            if (Math.abs(y - t.getY()) > 8) continue;
            Vec3 dest = new Vec3(x + 0.5, y, z + 0.5);
            var box = boss.getDimensions(boss.getPose()).makeBoundingBox(dest);
            // The boss's full bounding box at the destination must fit without collisions and
            // contain no liquid.
            if (level.noCollision(boss, box) && !level.containsAnyLiquid(box)) return dest;
        }
        return null;
    }

    void land(ServerLevel level, Vec3 dest) {
        Vec3 from = boss.position();
        // Bolts strike both the spot left and the spot landed on, and an arc joins the two at half
        // height.
        bolt(level, from);
        boss.teleportTo(dest.x, dest.y, dest.z);
        boss.getNavigation().stop();
        bolt(level, dest);
        jumpTo = null;
        ArcEffects.arc(level, from.add(0, boss.getBbHeight() * 0.5, 0), dest.add(0, boss.getBbHeight() * 0.5, 0), ArcEffects.TESLA);
        boss.setAction(GigaHenry.ACTION_LAND, 12);
        // Ground debris bursts out around the landing site
        BlockState ground = level.getBlockState(boss.blockPosition().below());
        if (!ground.isAir()) {
            for (int k = 0; k < 16; k++) {
                double a = k * Math.PI * 2 / 16;
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                        dest.x + Math.cos(a) * 2, dest.y + 0.2, dest.z + Math.sin(a) * 2, 6, 0.3, 0.1, 0.3, 0.2);
            }
        }
        // The landing pushes nearby entities away.
        BossEffects.pushWave(level, boss, dest, 5.0, 0.6);
        level.playSound(null, dest.x, dest.y, dest.z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.HOSTILE, 3.0f, 1.2f);
        level.playSound(null, dest.x, dest.y, dest.z, SoundEvents.WARDEN_STEP, SoundSource.HOSTILE, 4.0f, 0.5f);
        HenryFx.shake(level, dest, 0.4f, 10, 20);
    }

    // --- despawn / death housekeeping

    void cleanup(ServerLevel level) {
        // Removes every MilliHenry within 96 blocks and every pylon the boss recorded, then clears
        // marks, pending attacks and waves. Ball lightning is only removed when it belongs to this
        // boss.
        for (MilliHenry m : level.getEntitiesOfClass(MilliHenry.class, boss.getBoundingBox().inflate(96)))
            m.discard();
        for (UUID id : List.copyOf(boss.pylons)) {
            Entity e = level.getEntity(id);
            if (e != null) e.discard();
        }
        boss.pylons.clear();
        marks.clear();
        // interrupt() is what drops debris that has not been thrown yet.
        interrupt(level);
        waves.clear();
        for (BallLightning ball : level.getEntitiesOfClass(BallLightning.class,
                boss.getBoundingBox().inflate(96), b -> b.ownedBy(boss))) ball.discard();
    }

    // --- GROUND WAVE ---------------------------------------------------------

    void startSlam(ServerLevel level) {
        slamDelay = SLAM_WINDUP;
        // The action length comes from GigaHenry; the impact itself comes from slamDelay in
        // tickEffects.
        boss.setAction(GigaHenry.ACTION_SLAM, GigaHenry.actionLength(GigaHenry.ACTION_SLAM));
        boss.getNavigation().stop(); // planted for the stomp
        // Charge tell before the slam lands
        level.playSound(null, boss.getX(), boss.getY(), boss.getZ(), SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.HOSTILE, 3.0f, 1.4f);
    }

    void slam(ServerLevel level) {
        Vec3 c = boss.position();
        // Rings per slam: 1 before phase 3, 2 in phase 3, 3 from phase 4, each WAVE_GAP ticks
        // after the previous one.
        int rings = boss.phase() >= 4 ? 3 : boss.phase() >= 3 ? 2 : 1;
        for (int i = 0; i < rings; i++) {
            waves.add(new Wave(c, i * WAVE_GAP));
            // HenryFx.wave gets the same speed, maximum radius and delay as the Wave added to the
            // list.
            HenryFx.wave(level, c, WAVE_SPEED, WAVE_MAX, i * WAVE_GAP);
        }
        // Impact burst: the slammed BlockState flung outward, so you can SEE the
        // ring leaving the crater (what you jump).
        BlockState ground = level.getBlockState(boss.blockPosition().below());
        if (!ground.isAir()) {
            for (int k = 0; k < 20; k++) {
                double a = k * Math.PI * 2 / 20;
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                        c.x + Math.cos(a) * 2.2, c.y + 0.2, c.z + Math.sin(a) * 2.2, 6, 0.4, 0.15, 0.4, 0.25);
            }
        }
        level.sendParticles(ParticleTypes.EXPLOSION, c.x, c.y + 0.4, c.z, 3, 1.2, 0.2, 1.2, 0);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3.0f, 0.6f);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.HOSTILE, 3.0f, 0.7f);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.WARDEN_STEP, SoundSource.HOSTILE, 4.0f, 0.5f);
        HenryFx.shake(level, c, 0.6f, 12, 32);
    }

    private void tickWaves(ServerLevel level) {
        Iterator<Wave> it = waves.iterator();
        while (it.hasNext()) {
            Wave w = it.next();
            // A delayed ring neither grows nor hits until its delay has run out.
            if (w.delay > 0) { w.delay--; continue; }
            double prev = w.r;
            w.r += WAVE_SPEED;
            if (w.r > WAVE_MAX) { it.remove(); continue; }
            // Only entities near the wave's ground height can be hit.
            var box = new AABB(w.c, w.c).inflate(w.r + 1, 3.0, w.r + 1);
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, this::victim)) {
                if (w.hit.contains(e.getUUID())) continue;
                double dy = e.getY() - w.c.y;
                // dy is the height relative to the slam point. More than 0.6 above means the
                // entity jumped over it; more than 2 below means it is out of reach.
                if (dy > WAVE_CLEAR || dy < -2) continue; // jumped over it, or too far below
                double dx = e.getX() - w.c.x, dz = e.getZ() - w.c.z;
                double d = Math.sqrt(dx * dx + dz * dz);
                // Only entities the front crossed this tick are hit. For prev 6.0 and r 6.75,
                // distances from 5.4 to 7.15 are hit. Anyone closer than 0.9 at the start is never
                // hit.
                if (d < prev - WAVE_CLEAR || d > w.r + 0.4) continue; // only the CROSSING tick can hit
                w.hit.add(e.getUUID());
                e.hurt(HenryDamage.source(level, HenryDamage.TESLA_ARC, boss), WAVE_DAMAGE * HenryDamage.shockFactor(e));
                // An entity at the exact center is thrown along +x.
                double ox = d > 0.01 ? dx / d : 1, oz = d > 0.01 ? dz / d : 0;
                e.push(ox * 0.7, 0.5, oz * 0.7); // thrown clear of the ring you stood in
                e.hurtMarked = true;
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, e.getX(), e.getY() + 0.3, e.getZ(), 10, 0.3, 0.2, 0.3, 0.2);
            }
        }
    }

    // --- MAGNET DEBRIS --------------------------------------------------------

    /** Whether a block can be torn out: a full, soft solid block with no block
     *  entity, no fluid, and not Faraday-shielded. */
    static boolean tearable(ServerLevel level, BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        if (s.isAir() || s.hasBlockEntity() || s.is(HenryDamage.FARADAY) || !s.getFluidState().isEmpty()) return false;
        float hardness = s.getDestroySpeed(level, pos);
        return hardness >= 0 && hardness <= 3.0f && s.isCollisionShapeFullBlock(level, pos);
    }

    void startDebris(ServerLevel level) {
        // Pieces per raise: 6, or 8 in phase 3, or 10 from phase 4. The floor is only torn out
        // when mobGriefing is on.
        int n = boss.phase() >= 4 ? 10 : boss.phase() >= 3 ? 8 : 6;
        List<MagnetDebris> up = raiseDebris(level, n, level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING));
        // If nothing could be raised, no raise timer starts and the boss keeps moving.
        if (up.isEmpty()) return;
        raiseTicks = RAISE_TICKS;
        boss.setAction(GigaHenry.ACTION_RAISE, RAISE_TICKS);
        boss.getNavigation().stop(); // stands still while he raises them
    }

    /** Raise surface blocks into flying chunks around HENRY. With {@code tearOut}
     *  the source blocks are removed; without, the floor is left untouched. */
    List<MagnetDebris> raiseDebris(ServerLevel level, int n, boolean tearOut) {
        List<MagnetDebris> out = new ArrayList<>();
        var r = boss.getRandom();
        Set<BlockPos> used = new HashSet<>();
        // Up to n × 10 random columns, 3–6.5 blocks from the boss, until n pieces have been
        // raised.
        for (int tries = 0; out.size() < n && tries < n * 10; tries++) {
            double a = r.nextDouble() * Math.PI * 2, d = 3 + r.nextDouble() * 3.5;
            BlockPos pos = surface(level, Mth.floor(boss.getX() + Math.cos(a) * d), Mth.floor(boss.getZ() + Math.sin(a) * d));
            // used.add returns false for a position seen before, so no block is raised twice.
            if (pos == null || !used.add(pos) || !tearable(level, pos)) continue;
            BlockState s = level.getBlockState(pos);
            // The piece's index and the total are passed to raise; a null result skips the block
            // without tearing it out.
            MagnetDebris m = MagnetDebris.raise(level, boss, s, pos, out.size(), n);
            if (m == null) continue;
            // The block is removed only after its debris entity exists. UPDATE_ALL sends a block
            // update and syncs to clients.
            if (tearOut) level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, s),
                    pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, 20, 0.4, 0.2, 0.4, 0.15);
            level.playSound(null, pos, s.getSoundType().getBreakSound(), SoundSource.HOSTILE, 1.5f, 0.6f);
            ArcEffects.arc(level, crown(), Vec3.atCenterOf(pos), ArcEffects.TESLA);
            out.add(m);
            // Recorded for tickThrow, throwDebris and interrupt.
            debris.add(m.getUUID());
        }
        if (!out.isEmpty()) {
            level.playSound(null, boss.getX(), boss.getY(), boss.getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 3.0f, 0.6f);
            level.playSound(null, boss.getX(), boss.getY(), boss.getZ(), SoundEvents.WARDEN_STEP, SoundSource.HOSTILE, 3.0f, 0.4f);
            HenryFx.shake(level, boss.position(), 0.35f, 16, 24);
        }
        return out;
    }

    /** First non-air block with air above it in column x/z, searched from one
     *  above HENRY's feet down to four below. */
    @Nullable
    private BlockPos surface(ServerLevel level, int x, int z) {
        int feet = Mth.floor(boss.getY());
        for (int y = feet + 1; y >= feet - 4; y--) {
            BlockPos p = new BlockPos(x, y, z);
            if (!level.getBlockState(p).isAir() && level.getBlockState(p.above()).isAir()) return p;
        }
        return null;
    }

    /** Sling the next unthrown piece at a target. */
    boolean throwDebris(ServerLevel level, LivingEntity target) {
        while (!debris.isEmpty()) {
            UUID id = debris.remove(0);
            if (level.getEntity(id) instanceof MagnetDebris m && m.isAlive() && !m.thrown()) {
                m.launch(target);
                boss.setAction(GigaHenry.ACTION_THROW, GigaHenry.actionLength(GigaHenry.ACTION_THROW));
                // An arc from the crown to the piece shows HENRY flinging it.
                ArcEffects.arc(level, crown(), m.position(), ArcEffects.TESLA);
                level.playSound(null, m.getX(), m.getY(), m.getZ(), SoundEvents.WITHER_SHOOT, SoundSource.HOSTILE, 1.6f, 0.6f);
                return true;
            }
        }
        return false;
    }

    /** After the raise: throw one piece per delay until none are left. */
    private void tickThrow(ServerLevel level) {
        // Forgets pieces that no longer exist, have died or were already thrown, so the empty
        // check below is reliable.
        debris.removeIf(id -> !(level.getEntity(id) instanceof MagnetDebris m) || (!m.isAlive() || m.thrown()));
        if (debris.isEmpty()) { throwDelay = -1; return; }
        LivingEntity t = boss.getTarget();
        // If the boss's own target is missing or not a valid victim, the nearest victim within 32
        // blocks is used instead.
        if (t == null || !victim(t)) t = level.getEntitiesOfClass(LivingEntity.class,
                        boss.getBoundingBox().inflate(32), this::victim)
                .stream().min(Comparator.comparingDouble(boss::distanceToSqr)).orElse(null);
        // With no one to throw at, the pieces stay in the air and the throw is tried again in 10
        // ticks.
        if (t == null) { throwDelay = 10; return; }
        throwDebris(level, t);
        // The next piece is thrown 5 ticks later in phase 4 and 8 ticks later before that, since
        // the counter must drop below zero.
        throwDelay = debris.isEmpty() ? -1 : (boss.phase() >= 4 ? 4 : 7);
    }

    // --- CHAIN LIGHTNING ORBS ------------------------------------------------

    void startOrbs(ServerLevel level) {
        orbDelay = ORB_WINDUP;
        boss.setAction(GigaHenry.ACTION_ORBS, GigaHenry.actionLength(GigaHenry.ACTION_ORBS));
        boss.getNavigation().stop(); // planted while charging
        level.playSound(null, boss.getX(), boss.getY(), boss.getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 3.0f, 1.6f);
    }

    /** Releases ball-lightning orbs in a fan across HENRY's facing: three, or
     *  five from phase 4. */
    void releaseOrbs(ServerLevel level) {
        int n = boss.phase() >= 4 ? 5 : 3;
        float yaw = boss.yBodyRot; // forward relative to the body, not the aim
        // Hands sit ahead of the body.
        Vec3 hands = boss.position().add(0, boss.getBbHeight() * 0.55, 0)
                .add(Vec3.directionFromRotation(0, yaw).scale(boss.getBbWidth() * 0.9));
        for (int i = 0; i < n; i++) {
            // The orbs are spread 32° apart around the body yaw: −32, 0 and 32 for three; −64 to
            // 64 for five.
            float a = yaw + (i - (n - 1) / 2f) * 32f; // fan across the forward arc
            // Every other orb sits 0.4 higher.
            Vec3 at = hands.add(Vec3.directionFromRotation(0, a).scale(0.8)).add(0, (i % 2) * 0.4, 0);
            BallLightning.spawn(level, boss, at, boss.getTarget(), 14);
        }
        level.playSound(null, hands.x, hands.y, hands.z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.HOSTILE, 2.5f, 1.4f);
        level.playSound(null, hands.x, hands.y, hands.z, SoundEvents.ILLUSIONER_CAST_SPELL, SoundSource.HOSTILE, 2.5f, 0.7f);
        HenryFx.shake(level, hands, 0.2f, 6, 16);
    }

    // --- ARC SWEEP -----------------------------------------------------------

    void startSweep(ServerLevel level, LivingEntity t) {
        // Yaw toward the target in Minecraft's convention, where 0 faces +Z. A target due +X (dx
        // 10, dz 0) gives atan2(−10, 0) = −90°.
        float toward = (float) Math.toDegrees(Math.atan2(-(t.getX() - boss.getX()), t.getZ() - boss.getZ()));
        float span = boss.phase() >= 4 ? 270 : 150;
        float dir = boss.getRandom().nextBoolean() ? 1 : -1;
        // The span is centered on the target, and a coin flip decides which side the beam starts
        // from: 150° normally, 270° from phase 4.
        sweep(level, toward - dir * span / 2f, toward + dir * span / 2f, SWEEP_CHARGE);
    }

    /** Face {@code fromYaw} and charge; with no charge the sweep starts at once. */
    void sweep(ServerLevel level, float fromYaw, float toYaw, int charge) {
        sweepFrom = fromYaw;
        sweepTo = toYaw;
        sweepPrev = fromYaw;
        // With a charge of zero or less, the charge is skipped and the beam starts from tick 0 on
        // the next tickSweep.
        sweepCharge = charge > 0 ? charge : -1;
        sweepTick = charge > 0 ? -1 : 0;
        sweepHit.clear();
        // The action covers the charge plus the whole beam; Math.max keeps the charge part at
        // least 1.
        boss.setAction(GigaHenry.ACTION_SWEEP, Math.max(1, charge) + SWEEP_TICKS);
        boss.getNavigation().stop(); // planted while the charge builds
        face(fromYaw);
        level.playSound(null, boss.getX(), boss.getY(), boss.getZ(), SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.HOSTILE, 4.0f, 0.8f);
    }

    /** Snap body, head and yaw to {@code yaw}. */
    private void face(float yaw) { boss.setYRot(yaw); boss.yBodyRot = yaw; boss.setYHeadRot(yaw); }

    /** Beam origin ahead of the body and off to one side. */
    Vec3 sweepOrigin() {
        Vec3 f = Vec3.directionFromRotation(0, boss.getYRot());
        // A horizontal vector at right angles to the facing, used to shift the beam's origin to
        // one side.
        Vec3 right = new Vec3(-f.z, 0, f.x);
        return boss.position().add(0, boss.getBbHeight() * 0.62, 0)
                .add(f.scale(1.3)).add(right.scale(0.55));
    }

    private Vec3 sweepEnd(float yaw) {
        double a = Math.toRadians(yaw);
        // Uses the same yaw convention as directionFromRotation, and aims half a block below the
        // feet, so the beam slopes down to the ground at 16 blocks.
        return boss.position().add(-Math.sin(a) * SWEEP_REACH, -0.5, Math.cos(a) * SWEEP_REACH);
    }

    /** Aim line during the charge; the beam and its damage during the sweep. */
    private void tickSweep(ServerLevel level) {
        if (sweepCharge >= 0) {
            // The facing is set again on every charge tick so that movement or look control cannot
            // turn the boss away from the start angle.
            face(sweepFrom);
            Vec3 o = sweepOrigin();
            if (sweepCharge % 2 == 0) {
                Vec3 e = sweepEnd(sweepFrom);
                for (int i = 1; i <= 12; i++) {
                    Vec3 p = o.add(e.subtract(o).scale(i / 12.0));
                    level.sendParticles(ParticleTypes.ELECTRIC_SPARK, p.x, p.y, p.z, 1, 0.04, 0.04, 0.04, 0);
                }
                var r = boss.getRandom();
                ArcEffects.arc(level, o, o.add((r.nextDouble() - 0.5) * 3, 1.5 + r.nextDouble() * 2, (r.nextDouble() - 0.5) * 3), ArcEffects.TESLA);
            }
            // When the charge runs out, the beam is armed here, but the method returns, so the
            // first beam tick runs on the next call.
            if (--sweepCharge < 0) {
                sweepTick = 0;
                level.playSound(null, o.x, o.y, o.z, SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 4.0f, 1.8f);
                level.playSound(null, o.x, o.y, o.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 1.5f, 1.6f);
            }
            return;
        }
        if (sweepTick < 0) return;
        // Uses (tick + 1) / 30, so the last tick reaches sweepTo exactly. A sweep from −75 to 75
        // is at −70 on tick 0 and at 75 on tick 29.
        float yaw = Mth.lerp((sweepTick + 1) / (float) SWEEP_TICKS, sweepFrom, sweepTo);
        face(yaw);
        Vec3 o = sweepOrigin();
        Vec3 last = o;
        for (int s = 1; s <= 3; s++) { // 3 segments per tick so the swept angle has no gaps
            // Each segment ends at a yaw between last tick's angle and this tick's angle, so a
            // fast turn does not skip entities in between.
            Vec3 end = sweepEnd(Mth.lerp(s / 3f, sweepPrev, yaw));
            // Blocks cut each segment short, so walls shelter whatever stands behind them.
            BlockHitResult bh = level.clip(new ClipContext(o, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, boss));
            Vec3 hit = bh.getType() == HitResult.Type.MISS ? end : bh.getLocation();
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(o, hit).inflate(1.0), this::victim)) {
                // Already hit this sweep, or the segment misses the entity's slightly grown box,
                // means no hit.
                if (sweepHit.contains(e.getUUID()) || e.getBoundingBox().inflate(0.3).clip(o, hit).isEmpty()) continue;
                sweepHit.add(e.getUUID());
                e.hurt(HenryDamage.source(level, HenryDamage.TESLA_ARC, boss), SWEEP_DAMAGE * HenryDamage.shockFactor(e));
                e.igniteForSeconds(4); // the discharge sets victims on fire
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ(), 16, 0.3, 0.4, 0.3, 0.3);
            }
            last = hit;
        }
        // Beam visuals out to the current end point
        ArcEffects.arc(level, o, last, ArcEffects.SWEEP);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, last.x, last.y + 0.1, last.z, 8, 0.3, 0.1, 0.3, 0.25);
        level.sendParticles(ParticleTypes.SMALL_FLAME, last.x, last.y + 0.1, last.z, 4, 0.3, 0.05, 0.3, 0.02);
        if (sweepTick % 4 == 0) {
            HenryFx.shake(level, o, 0.15f, 5, 20);
            level.playSound(null, last.x, last.y, last.z, SoundEvents.FIRECHARGE_USE, SoundSource.HOSTILE, 1.5f, 0.6f);
        }
        sweepPrev = yaw;
        // The beam stops after SWEEP_TICKS ticks, which also ends busy() for the sweep.
        if (++sweepTick >= SWEEP_TICKS) sweepTick = -1;
    }

    // --- movement goal

    /** Closes in beyond 16 blocks, backs off inside 8, and circles the target in between. */
    static final class KeepDistanceGoal extends Goal {
        private final GigaHenry boss;
        private int repath;
        private boolean clockwise;

        KeepDistanceGoal(GigaHenry boss) {
            this.boss = boss;
            // Takes both movement and looking, so no other goal using those flags runs at the same
            // time.
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity t = boss.getTarget();
            // Idle during quench, the intro, the death sequence, and actions that
            // GigaHenry.standsStill marks as planted.
            return t != null && t.isAlive() && boss.quenchTicks() == 0
                    && !boss.inIntro() && !boss.dying() && !GigaHenry.standsStill(boss.action());
        }

        @Override
        public void tick() {
            LivingEntity t = boss.getTarget();
            if (t == null) return;
            boss.getLookControl().setLookAt(t, 30, 30);
            // The path is only planned every 10 ticks. repath starts at 0, so the first tick plans
            // at once.
            if (--repath > 0) return;
            repath = 10;
            double d = boss.distanceTo(t);
            if (d > 16) {
                boss.getNavigation().moveTo(t, 1.0);
            } else if (d < 8) {
                // Looks for a spot up to 12 blocks away horizontally and 4 vertically, away from
                // the target; if none is found, the boss stays put.
                var away = DefaultRandomPos.getPosAway(boss, 12, 4, t.position());
                if (away != null) boss.getNavigation().moveTo(away.x, away.y, away.z, 1.15);
            } else {
                // One chance in six at each replan to switch the circling direction.
                if (boss.getRandom().nextInt(6) == 0) clockwise = !clockwise;
                Vec3 off = boss.position().subtract(t.position());
                // Moves about 0.45 radians around the target at the current distance. At d = 12
                // that is a point about 5.4 blocks along the circle.
                double ang = Math.atan2(off.z, off.x) + (clockwise ? 0.45 : -0.45);
                Vec3 p = t.position().add(Math.cos(ang) * d, 0, Math.sin(ang) * d);
                boss.getNavigation().moveTo(p.x, p.y, p.z, 0.9);
            }
        }
    }

}
