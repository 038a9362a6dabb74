package com.selrino.boss.fight;

import com.selrino.boss.CommandoSteve;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * GigaSteve's three signature attacks — the heavy of the roster: rocks he throws himself, the
 * ground coming up under you, and a full-speed charge.
 *
 * <ul>
 *   <li><b>Quake</b> (P1) — an expanding shockwave ring that hits grounded targets as it passes;
 *       being in the air when the ring arrives avoids it.</li>
 *   <li><b>Boulder</b> (P2) — a block torn from under his feet, hurled along a ballistic arc at
 *       where you are heading.</li>
 *   <li><b>Charge</b> (P3) — stamping windup, then a full-speed run in a line, ended when he rams a
 *       wall (and is stunned) or runs himself out.</li>
 * </ul>
 */
public final class GigaMoves {

    // === tuning ===
    public static final int QUAKE_WINDUP = 12, QUAKE_TICKS = 44;
    /**
     * The ring needs ceil(15 / 0.55) = 28 ticks to reach QUAKE_RADIUS. Starting after the 12-tick
     * wind-up, it is done at tick 40, inside QUAKE_TICKS.
     */
    public static final double QUAKE_SPEED = 0.55;        // ring blocks/tick (≈11 blocks/s)
    public static final double QUAKE_RADIUS = 15.0;
    public static final float QUAKE_DAMAGE = 8.0F;

    public static final int BOULDER_THROW = 22, BOULDER_TICKS = 34;

    /**
     * The run lasts only while t < CHARGE_TICKS - 8, so ticks 16 to 39. At CHARGE_SPEED that is
     * 27.6 blocks, so the CHARGE_REACH distance cap usually ends it first.
     */
    public static final int CHARGE_TELL = 16, CHARGE_RUN = 24, CHARGE_STUN = 50, CHARGE_TICKS = 48;
    /**
     * 1.15 blocks/tick at 20 ticks/s.
     */
    public static final double CHARGE_SPEED = 1.15;       // blocks/tick (≈23 blocks/s)
    public static final double CHARGE_REACH = 24.0;
    public static final float CHARGE_DAMAGE = 12.0F;
    public static final float STUN_DAMAGE_TAKEN = 1.5F;

    static final int EARTH = 0xFFB08850; // the boulder / quake palette — kicked-up ground

    private GigaMoves() {}

    // ============================================================ quake — the ground comes up under you
    /**
     * He hops, faces the target through the wind-up, then stamps: a ring of dust expands from the
     * stamp point and knocks up every grounded victim it passes, once each.
     */
    static final class Quake implements SignatureMove {
        public int action() { return CommandoSteve.ACTION_QUAKE; }
        public int minPhase() { return 1; }
        public int duration() { return QUAKE_TICKS; }
        public int cooldown() { return 220; }

        public boolean canStart(CommandoSteve brute, LivingEntity target, double distance) {
            // The upper bound keeps the target inside the ring's full reach.
            return distance >= 5.0 && distance <= QUAKE_RADIUS;
        }

        public void start(CommandoSteve brute, ServerLevel level, LivingEntity target, SignatureMove.State cast) {
            cast.target = target;
            // hurtMarked sends the hop velocity to clients right away.
            brute.setDeltaMovement(0, 0.55, 0); // the hop before the stamp
            brute.hurtMarked = true;
            SigmaMoves.sound(level, brute.position(), SoundEvents.RAVAGER_ROAR, 3.0F, 0.7F);
        }

        public void tick(CommandoSteve brute, ServerLevel level, SignatureMove.State cast, int t) {
            brute.getNavigation().stop();

            if (t < QUAKE_WINDUP) {
                if (cast.target != null) brute.faceTarget(cast.target);
                return;
            }
            if (t == QUAKE_WINDUP) {
                // The centre is fixed once, at the stamp. Every later ring tick reads cast.a, so
                // this branch must run before them.
                cast.a = SteveMoves.floor(level, brute.position());
                Vec3 c = cast.a;
                BossFx.spawn(level, BossFx.Kind.QUAKE, c, GigaMoves.EARTH, (float) QUAKE_RADIUS,
                        (int) Math.ceil(QUAKE_RADIUS / QUAKE_SPEED));
                BlockState ground = level.getBlockState(BlockPos.containing(c.x, c.y - 0.5, c.z));
                if (!ground.isAir()) {
                    level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                            c.x, c.y + 0.3, c.z, 120, 1.5, 0.3, 1.5, 0.3); // the stamp comes apart
                }
                level.sendParticles(ParticleTypes.EXPLOSION, c.x, c.y + 0.3, c.z, 3, 0.8, 0.1, 0.8, 0.02);
                SigmaMoves.sound(level, c, SoundEvents.GENERIC_EXPLODE.value(), 4.0F, 0.6F);
                SigmaMoves.sound(level, c, SoundEvents.ANVIL_LAND, 2.0F, 0.5F); // earth comes up
                SigmaMoves.sound(level, c, SoundEvents.WARDEN_ATTACK_IMPACT, 3.0F, 0.6F);
                Shake.around(level, c, 0.6F, 32.0);
            }

            // walk the ring out from the stamp point, hitting grounded victims on its edge
            double r = QUAKE_SPEED * (t - QUAKE_WINDUP);
            Vec3 c = cast.a;
            // The extra 0.5 lets the last ring step still reach targets standing at the edge.
            if (r <= QUAKE_RADIUS + 0.5) {
                dustRing(level, c, r, 24);

                for (LivingEntity e : SteveMoves.victimsNear(level, brute, c, QUAKE_RADIUS + 1.0)) {
                    // Height is ignored, so victims on slopes are still measured across the
                    // ground.
                    double d = Math.sqrt(e.distanceToSqr(c.x, e.getY(), c.z)); // ground-plane distance
                    // Ground and ring checks come before cast.hit.add. A victim who is jumping or
                    // off the edge keeps their single hit for a later tick.
                    if (e.onGround() && FightMath.onRing(d, r, 0.9) && cast.hit.add(e.getUUID())) {
                        SteveMoves.hit(level, brute, e, QUAKE_DAMAGE, c, 0.6, 0.6, null); // knocked up
                    }
                }
            }
        }
    }

    // ============================================================ boulder — the sky answers where you'd have been
    /**
     * A projectile GigaSteve owns: held above his head through the wind-up, then thrown along a real
     * arc at where the target is heading. Nothing in the arc tracks — you sidestep or you don't.
     */
    static final class Boulder implements SignatureMove {
        public int action() { return CommandoSteve.ACTION_BOULDER; }
        public int minPhase() { return 2; }
        public int duration() { return BOULDER_TICKS; }
        public int cooldown() { return 260; }

        public boolean canStart(CommandoSteve brute, LivingEntity target, double d) {
            return d >= 6.0
                    && d <= 30.0
                    && brute.getSensing().hasLineOfSight(target);
        }

        public void start(CommandoSteve brute, ServerLevel level, LivingEntity target, SignatureMove.State cast) {
            cast.target = target;
            Vec3 p = brute.position();
            BlockState ground = level.getBlockState(BlockPos.containing(p.x, p.y - 0.5, p.z));
            // The boulder is held from this tick. Later ticks find it at cast.entities index 0.
            cast.entities.add(GigaBoulder.held(level, brute, ground)); // held from this tick
            if (!ground.isAir()) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                        p.x, p.y + 0.2, p.z, 80, 0.8, 0.2, 0.8, 0.2); // the block is torn from under his feet
            }
            SigmaMoves.sound(level, p, SoundEvents.STONE_BREAK, 3.0F, 0.5F);
            SigmaMoves.sound(level, p, SoundEvents.RAVAGER_ROAR, 2.5F, 0.8F);
        }

        public void tick(CommandoSteve brute, ServerLevel level, SignatureMove.State cast, int t) {
            brute.getNavigation().stop();
            LivingEntity target = cast.target;
            if (target != null) brute.faceTarget(target);
            // If the boulder is gone (removed early or missing), the throw does nothing more.
            if (cast.entities.isEmpty() || !(cast.entities.get(0) instanceof GigaBoulder boulder) || boulder.isRemoved()) return;

            if (t < BOULDER_THROW) {
                boulder.hold(brute); // the rock stays above his head for the whole wind-up
                return;
            }
            // Only on the throw tick, and only if still held, so it is launched once.
            if (t == BOULDER_THROW && boulder.isHeld()) {
                // lead the target by its horizontal velocity; with no live target, throw ahead
                Vec3 aim;
                if (target != null && target.isAlive()) {
                    Vec3 vel = target.getDeltaMovement();
                    // Leads by six ticks of horizontal motion and ignores vertical speed. Example:
                    // 0.2 blocks/tick along x puts the aim 1.2 blocks ahead.
                    aim = target.position().add(vel.multiply(6.0, 0.0, 6.0));
                } else {
                    aim = brute.position().add(brute.getLookAngle().scale(10.0));
                }
                // Snapped to the floor so the arc ends on the ground, not at the target's feet
                // height.
                aim = SteveMoves.floor(level, aim);
                Vec3 from = boulder.position();
                int ticks = FightMath.flightTicks(from.distanceTo(aim));
                // Gravity 0.05 and drag 0.99 here must match GigaBoulder.tick.
                boulder.launch(FightMath.throwVelocity(aim.subtract(from), ticks, FightMath.BOULDER_GRAVITY, FightMath.BOULDER_DRAG));
                // Lasts two ticks past the computed flight, so the mark stays until the rock
                // lands.
                BossFx.spawn(level, BossFx.Kind.SHADOW, aim, 0xFF000000, (float) GigaBoulder.RADIUS, ticks + 2); // the mark
                SigmaMoves.sound(level, brute.position(), SoundEvents.PLAYER_ATTACK_SWEEP, 2.0F, 0.5F);
                SigmaMoves.sound(level, brute.position(), SoundEvents.RAVAGER_ATTACK, 2.0F, 0.6F);
            }
        }

        // a cancelled throw does not leave a floating rock: drop it at his feet
        public void end(CommandoSteve brute, ServerLevel level, SignatureMove.State cast) {
            // Only a still-held boulder is dropped. It then falls and impacts through its normal
            // flight.
            for (Entity e : cast.entities) {
                if (e instanceof GigaBoulder boulder && !boulder.isRemoved() && boulder.isHeld()) {
                    boulder.launch(new Vec3(0, -0.1, 0));
                }
            }
        }
    }

    // ============================================================ charge — the wall is the answer, and the trap
    /**
     * Stamping windup, then a full-speed run along the line locked at the start, ramming anything in
     * his way once. Ramming a wall ends the run and stuns him; otherwise he runs out and stops.
     */
    static final class Charge implements SignatureMove {
        public int action() { return CommandoSteve.ACTION_CHARGE; }
        public int minPhase() { return 3; }
        public int duration() { return CHARGE_TICKS; }
        public int cooldown() { return 300; }

        public boolean canStart(CommandoSteve brute, LivingEntity target, double distance) {
            return distance >= 6.0 && distance <= CHARGE_REACH && brute.getSensing().hasLineOfSight(target);
        }

        public void start(CommandoSteve brute, ServerLevel level, LivingEntity target, SignatureMove.State cast) {
            cast.target = target;
            Vec3 to = target.position().subtract(brute.position());
            // Only the horizontal direction, so the run stays level.
            cast.a = new Vec3(to.x, 0, to.z).normalize();
            cast.b = brute.position();
            // cast.dir holds the run length: target distance plus 5, capped at 24. Example: 10
            // blocks away gives 15, and 22 away gives 24.
            cast.dir = Math.min(CHARGE_REACH, to.horizontalDistance() + 5.0); // run through you, or give up trying
            SigmaMoves.sound(level, brute.position(), SoundEvents.HOGLIN_ANGRY, 3.0F, 0.6F);
            SigmaMoves.sound(level, brute.position(), SoundEvents.RAVAGER_ROAR, 2.0F, 0.7F);
        }

        public void tick(CommandoSteve brute, ServerLevel level, SignatureMove.State cast, int t) {
            brute.getNavigation().stop();

            // he points where he is going
            float yaw = (float) Math.toDegrees(Math.atan2(cast.a.z, cast.a.x)) - 90.0F;
            // A stunned boss keeps the rotation he had when he hit the wall.
            if (cast.flag) {
                // wall-stunned: stands still with crits circling his head
                brute.setDeltaMovement(0, brute.getDeltaMovement().y, 0);
                if (t % 4 == 0) {
                    double a = t * 0.6;
                    level.sendParticles(ParticleTypes.CRIT, brute.getX() + Math.cos(a) * 0.6,
                            brute.getEyeY() + 0.5, brute.getZ() + Math.sin(a) * 0.6, 3, 0.05, 0.05, 0.05, 0.02);
                }
                return;
            }
            brute.setYRot(yaw);
            brute.yBodyRot = yaw;
            brute.setYHeadRot(yaw);

            if (t < CHARGE_TELL) {
                if (t % 6 == 3) {
                    Vec3 nose = brute.getEyePosition().add(cast.a.scale(0.5)).subtract(0, 0.25, 0);
                    // With a count of 0, the three offset arguments act as the particle's
                    // direction, so the snort blows along the run line.
                    level.sendParticles(ParticleTypes.CLOUD, nose.x, nose.y, nose.z, 0, cast.a.x, -0.1, cast.a.z, 0.12);
                }
                if (t % 4 == 0) {
                    BlockState ground = level.getBlockState(brute.blockPosition().below());
                    if (!ground.isAir()) {
                        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                                brute.getX(), brute.getY() + 0.1, brute.getZ(), 12, 0.3, 0.05, 0.3, 0.1); // stamping
                    }
                    SigmaMoves.sound(level, brute.position(), SoundEvents.RAVAGER_STEP, 1.5F, 0.6F);
                }
                return;
            }

            // Distance is measured from the locked start point cast.b, not from the target.
            boolean running = t < CHARGE_TICKS - 8 && brute.position().distanceTo(cast.b) < cast.dir;
            if (!running) {
                brute.setDeltaMovement(0, brute.getDeltaMovement().y, 0); // run out — stop
                return;
            }

            // The first two run ticks are skipped, so contact left over from standing during the
            // tell does not count as a ram.
            if (t > CHARGE_TELL + 1 && brute.horizontalCollision) {
                // rammed a wall: stunned for the rest of the extended move
                cast.flag = true;
                // Lengthens the move, and the stun branch above takes over on every later tick.
                brute.extendMove(CHARGE_STUN);
                brute.setAction(CommandoSteve.ACTION_STUNNED);
                brute.setDeltaMovement(0, brute.getDeltaMovement().y, 0);
                level.sendParticles(ParticleTypes.EXPLOSION, brute.getX() + cast.a.x, brute.getY() + 1.2,
                        brute.getZ() + cast.a.z, 2, 0.3, 0.3, 0.3, 0.02); // his head meets the masonry
                SigmaMoves.sound(level, brute.position(), SoundEvents.ANVIL_LAND, 3.0F, 0.5F);
                SigmaMoves.sound(level, brute.position(), SoundEvents.GENERIC_EXPLODE.value(), 2.0F, 0.8F);
                Shake.around(level, brute.position(), 0.8F, 24.0);
                return;
            }

            // Vertical speed is kept so gravity still applies while running. hurtMarked syncs the
            // push.
            brute.setDeltaMovement(cast.a.x * CHARGE_SPEED, brute.getDeltaMovement().y, cast.a.z * CHARGE_SPEED);
            brute.hurtMarked = true;
            BlockState dust = level.getBlockState(brute.blockPosition().below());
            if (!dust.isAir()) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, dust),
                        brute.getX(), brute.getY() + 0.1, brute.getZ(), 8, 0.4, 0.1, 0.4, 0.15); // the ground under him
            }
            level.sendParticles(ParticleTypes.POOF, brute.getX(), brute.getY() + 0.2, brute.getZ(), 2, 0.2, 0.05, 0.2, 0.02);
            if (t % 3 == 0) {
                SigmaMoves.sound(level, brute.position(), SoundEvents.RAVAGER_STEP, 2.0F, 0.8F); // the ground trembling
            }

            for (LivingEntity e : SteveMoves.victimsNear(level, brute, brute.position(), 2.2)) {
                // The 2.2 search is coarse. Only real box contact (inflated 0.8) counts, and
                // cast.hit limits each victim to one ram.
                if (brute.getBoundingBox().inflate(0.8).intersects(e.getBoundingBox())
                        && cast.hit.add(e.getUUID())) {
                    SteveMoves.hit(level, brute, e, CHARGE_DAMAGE, brute.position().subtract(cast.a), 1.6, 0.7, null);
                    SigmaMoves.sound(level, e.position(), SoundEvents.PLAYER_ATTACK_KNOCKBACK, 3.0F, 0.6F);
                    Shake.around(level, e.position(), 0.5F, 10.0);
                }
            }
        }

        // never leave him walking off under his own drive
        public void end(CommandoSteve brute, ServerLevel level, SignatureMove.State cast) {
            cast.clearEffects();
            // Clears the run velocity so no horizontal drive outlasts the move.
            brute.setDeltaMovement(0, brute.getDeltaMovement().y, 0);
        }
    }

    // ============================================================ shared
    /** Dust tracing an expanding ground ring — the quake's visible edge. */
    static void dustRing(ServerLevel level, Vec3 c, double r, int n) {
        // Very small radii are skipped, so the points never pile up at the centre on the stamp
        // tick.
        if (r < 0.3) return;
        for (int i = 0; i < n; i++) {
            // Up to 0.2 rad of jitter so the ring does not look like a fixed pattern.
            double a = 2 * Math.PI * i / n + level.random.nextDouble() * 0.2;
            Vec3 p = c.add(Math.cos(a) * r, 0, Math.sin(a) * r);
            BlockState ground = level.getBlockState(BlockPos.containing(p.x, p.y - 0.5, p.z));
            if (!ground.isAir()) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                        p.x, p.y + 0.2, p.z, 2, 0.15, 0.1, 0.15, 0.12);
            }
        }
        // The puff spread scales with the radius, so it widens with the ring.
        level.sendParticles(ParticleTypes.POOF, c.x, c.y + 0.3, c.z, 4, r * 0.5, 0.1, r * 0.5, 0.01);
    }
}
