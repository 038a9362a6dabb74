/*
 * Runs three timed boss attacks, each started with start, advanced by tick with the move's tick
 * count t, and finished by end, with mid-move data kept in a shared State. Laser follows a target,
 * locks its aim, then lands one traced hit. FlashRush throws a Flashbang, then closes in while
 * firing the pistol. Claymores lays three mines across a fan. The constants set each timeline, and
 * trace, smoke and sound are the helpers the moves share.
 */
package com.selrino.boss.fight;

import com.tacz.guns.api.entity.ShootResult;
import com.selrino.boss.CommandoSteve;
import com.selrino.boss.FacingMath;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Sigma's signature moves: a locked laser shot, a flashbang rush and a claymore fan. */
public final class SigmaMoves {

    // ---- tuning ----
    public static final int LASER_LOCK = 34, LASER_FIRE = 42, LASER_TICKS = 50;
    public static final float LASER_DAMAGE = 14f;
    /**
     * The laser is traced this many blocks each tick, which is well past the 48-block upper bound
     * in canStart.
     */
    public static final double LASER_RANGE = 64;

    public static final int FLASH_THROW = 6, FLASH_TICKS = 52;
    /**
     * RUSH_SPEED is the horizontal velocity in blocks per tick during the rush. The rush halts
     * once the horizontal gap to the target is RUSH_STOP blocks or less.
     */
    public static final double RUSH_SPEED = 0.45, RUSH_STOP = 4.0;

    public static final int CLAYMORES = 3, CLAYMORE_TICKS = 24;
    /**
     * Each mine sits CLAYMORE_DIST blocks from the start spot, and neighbouring mines are
     * CLAYMORE_FAN degrees apart, so the three span -40, 0 and +40 degrees around the target
     * direction.
     */
    public static final double CLAYMORE_DIST = 3.0, CLAYMORE_FAN = 40;

    static final int LASER_RED = 0xFFFF2A2A; // red

    private SigmaMoves() {}

    /**
     * Timeline: the aim follows the target before tick 34 and holds still from tick 34. The single
     * hit lands at tick 42, and the move lasts 50 ticks.
     */
    static final class Laser implements SignatureMove {
        @Override public int action() { return CommandoSteve.ACTION_LASER; }
        @Override public int minPhase() { return 1; }
        @Override public int duration() { return LASER_TICKS; }
        @Override public int cooldown() { return 240; }

        @Override public boolean canStart(CommandoSteve steve, LivingEntity target, double distance) {
            // Only starts between 10 and 48 blocks, and only with a clear line of sight.
            return distance >= 10 && distance <= 48 && steve.getSensing().hasLineOfSight(target);
        }

        @Override public void start(CommandoSteve steve, ServerLevel level, LivingEntity target, State state) {
            state.target = target;
            // The aim point sits 0.3 blocks below the target's eye. state.a is the unit direction
            // from Steve's eye to that point.
            state.b = target.getEyePosition().subtract(0, 0.3, 0);
            state.a = state.b.subtract(steve.getEyePosition()).normalize();
            // The beam is given LASER_TICKS + 6 ticks of life, but firing shortens it and end
            // discards it through clearEffects.
            state.fx = BossFx.spawn(level, BossFx.Kind.BEAM, steve.position(), LASER_RED, 0.06f, LASER_TICKS + 6)
                    .owner(steve).end(state.b);
            sound(level, steve.position(), SoundEvents.CROSSBOW_LOADING_MIDDLE.value(), 1.5f, 0.7f);
        }

        @Override public void tick(CommandoSteve steve, ServerLevel level, State state, int t) {
            LivingEntity target = state.target;
            // Navigation is stopped every tick so pathing cannot pull Steve off the line he aims
            // from.
            steve.getNavigation().stop();
            Vec3 eye = steve.getEyePosition();

            // Track while charging; lock line for a beat, then commit
            if (t < LASER_LOCK && target != null && target.isAlive()) {
                steve.faceTarget(target);
                // Eases the aim point 30% of the way toward the target each tick, so the beam
                // trails a moving target. For example, a 10-block gap shrinks to 7 after one tick
                // and to 4.9 after two.
                state.b = state.b.lerp(
                        target.getEyePosition().subtract(0, 0.3, 0), 0.30);
                state.a = state.b.subtract(eye).normalize();
            }
            // From here on, state.a is never updated, so the shot follows the direction set on
            // tick 33. The flag and the effect both record the lock.
            if (t == LASER_LOCK) {
                state.flag = true; // line locked
                if (state.fx != null) state.fx.setLocked(true);
                sound(level, steve.position(), SoundEvents.NOTE_BLOCK_PLING.value(), 2f, 2f);
            }

            // Traced every tick from the current eye, so the drawn beam ends at the first block or
            // victim in its path. A target that steps off the locked line before tick 42 is
            // missed.
            Shot shot = trace(level, steve, eye, state.a, LASER_RANGE);
            if (state.fx != null) state.fx.end(shot.end);

            if (t == LASER_FIRE) {
                if (shot.victim != null) {
                    // Damage is dealt only if the trace finds a victim on the firing tick.
                    // Knockback is 0.5 away from the eye, with 0.15 lift.
                    SteveMoves.hit(level, steve, shot.victim, LASER_DAMAGE, eye, 0.5, 0.15, null);
                    Shake.around(level, shot.end, 0.45f, 6);
                }
                // Firing flash along the locked line
                BossFx.spawn(level, BossFx.Kind.BEAM, steve.position(), 0xFFFFE8B0, 0.12f, 3)
                        .owner(steve).end(shot.end);
                level.sendParticles(ParticleTypes.CRIT, shot.end.x, shot.end.y, shot.end.z,
                        20, 0.2, 0.2, 0.2, 0.5);
                level.sendParticles(ParticleTypes.SMOKE, shot.end.x, shot.end.y, shot.end.z,
                        8, 0.1, 0.1, 0.1, 0.02);
                // The muzzle point is 0.9 blocks along the aim and 0.4 below the eye.
                Vec3 muzzle = eye.add(state.a.scale(0.9)).subtract(0, 0.4, 0);
                level.sendParticles(ParticleTypes.SMALL_FLAME, muzzle.x, muzzle.y, muzzle.z,
                        6, 0.05, 0.05, 0.05, 0.03);
                level.sendParticles(ParticleTypes.SMOKE, muzzle.x, muzzle.y, muzzle.z,
                        8, 0.1, 0.1, 0.1, 0.02);
                sound(level, steve.position(), SoundEvents.FIREWORK_ROCKET_BLAST, 4f, 0.5f);
                sound(level, steve.position(), SoundEvents.GENERIC_EXPLODE.value(), 2f, 1.9f);
                // Cuts the tracking beam to three more ticks, so it vanishes right after the shot
                // instead of lasting until end.
                if (state.fx != null) state.fx.setLife(state.fx.tickCount + 3); // beam snaps off
            }
        }

        @Override public void end(CommandoSteve steve, ServerLevel level, State state) {
            // Discards the main beam and any extra markers, then drops the reference to the beam.
            state.clearEffects();
        }
    }

    /**
     * Timeline: Steve faces the target through tick 7 and throws at tick 6. He waits until tick
     * 30, then rushes and shoots until tick 52.
     */
    static final class FlashRush implements SignatureMove {
        @Override public int action() { return CommandoSteve.ACTION_FLASHBANG; }
        @Override public int minPhase() { return 2; }
        @Override public int duration() { return FLASH_TICKS; }
        @Override public int cooldown() { return 380; }

        @Override public boolean canStart(CommandoSteve steve, LivingEntity target, double distance) {
            // Needs 6 to 28 blocks and a clear line of sight.
            return distance >= 6 && distance <= 28 && steve.getSensing().hasLineOfSight(target);
        }

        @Override public void start(CommandoSteve steve, ServerLevel level, LivingEntity target, State state) {
            state.target = target;
            sound(level, steve.position(), SoundEvents.CHAIN_HIT, 1f, 1.8f);
        }

        @Override public void tick(CommandoSteve steve, ServerLevel level, State state, int t) {
            LivingEntity target = state.target;
            steve.getNavigation().stop();
            // Turning stops after tick 7, so the throw pose holds until the rush turns Steve again
            // at tick 30.
            if (target != null && target.isAlive() && t < FLASH_THROW + 2) steve.faceTarget(target);

            // Tosses the flashbang at the target's feet
            if (t == FLASH_THROW && target != null) {
                Vec3 hand = steve.getEyePosition().subtract(0, 0.4, 0);
                // Aims at the ground under the target, as found by floor, rather than at the body.
                Vec3 aim = SteveMoves.floor(level, target.position());
                Flashbang bang = new Flashbang(level, steve);
                bang.setPos(hand.x, hand.y, hand.z);
                bang.setDeltaMovement(FightMath.throwVelocity(aim.subtract(hand), 14, 0.03, 0.99));
                level.addFreshEntity(bang);
                sound(level, steve.position(), SoundEvents.SNOWBALL_THROW, 1.5f, 0.6f);
            }

            int rushAt = 30; // the rush starts at this tick
            // Nothing else happens before tick 30, so Steve stands still while the flashbang
            // flies.
            if (t < rushAt) return;
            if (target == null || !target.isAlive()) return;

            steve.faceTarget(target);
            // Rush to effective range
            Vec3 to = target.position().subtract(steve.position());
            // Uses horizontal distance only, so a height difference neither starts nor stops the
            // rush.
            double flat = Math.sqrt(to.x * to.x + to.z * to.z);
            if (flat > RUSH_STOP) {
                // Dividing by flat gives a unit heading, which is then scaled. For example, an
                // offset of x 6 and z 8 gives flat 10 and velocity (0.27, y, 0.36). The vertical
                // speed is kept, so gravity still applies.
                steve.setDeltaMovement(to.x / flat * RUSH_SPEED,
                        steve.getDeltaMovement().y, to.z / flat * RUSH_SPEED);
                // Flags the entity so the changed velocity is sent to clients.
                steve.hurtMarked = true;
                if (t % 3 == 0) level.sendParticles(ParticleTypes.CLOUD,
                        steve.getX(), steve.getY() + 0.2, steve.getZ(), 2, 0.2, 0.05, 0.2, 0.02);
            } else {
                // Within RUSH_STOP only the horizontal motion is zeroed, so Steve halts but can
                // still fall.
                steve.setDeltaMovement(0, steve.getDeltaMovement().y, 0);
            }

            // Pistol fire while closing in
            if (t % 2 == 0 && steve.getSensing().hasLineOfSight(target)) {
                steve.ensureDrawn();
                Vec3 d = target.getEyePosition().subtract(0, 0.4, 0).subtract(steve.getEyePosition());
                float yaw = FacingMath.yawTo(d.x, d.z);
                // Pitch is negated because aiming upward is a negative pitch. For example, a
                // target eye 3 higher and 4 away gives atan2(3, 4) ≈ 36.9°, which becomes pitch
                // -36.9.
                float pitch = (float) -Math.toDegrees(Math.atan2(d.y,
                        Math.sqrt(d.x * d.x + d.z * d.z)));
                // An empty magazine triggers reloadFromStash.
                if (steve.firePistol(pitch, yaw) == ShootResult.NO_AMMO) steve.reloadFromStash();
            }
        }

        @Override public void end(CommandoSteve steve, ServerLevel level, State state) {
            // Zeroes horizontal velocity so the rush momentum stops when the move finishes or is
            // cut off. Vertical motion is kept.
            steve.setDeltaMovement(0, steve.getDeltaMovement().y, 0);
        }
    }

    static final class Claymores implements SignatureMove {
        @Override public int action() { return CommandoSteve.ACTION_CLAYMORE; }
        @Override public int minPhase() { return 3; }
        @Override public int duration() { return CLAYMORE_TICKS; }
        @Override public int cooldown() { return 420; }

        @Override public boolean canStart(CommandoSteve steve, LivingEntity target, double distance) {
            // Unlike the other two moves, there is no line-of-sight check here, only the 8 to 24
            // block range.
            return distance >= 8 && distance <= 24;
        }

        @Override public void start(CommandoSteve steve, ServerLevel level, LivingEntity target, State state) {
            state.target = target;
            // Fan faces the target, centred on where Steve stands
            Vec3 to = target.position().subtract(steve.position());
            // The angle runs from +x toward +z in radians. It is fixed at start, so the fan does
            // not follow the target afterwards, and state.a keeps the start spot as the fan's
            // centre.
            state.dir = Math.atan2(to.z, to.x);
            state.a = steve.position();
        }

        @Override public void tick(CommandoSteve steve, ServerLevel level, State state, int t) {
            steve.getNavigation().stop();
            if (state.target != null && state.target.isAlive()) steve.faceTarget(state.target);

            // Lays one at a time across the fan
            if (t != 4 && t != 12 && t != 20) return;
            // (t - 4) / 8 maps ticks 4, 12 and 20 to 0, 1 and 2, and index - 1 turns these into
            // fan steps of -1, 0 and +1.
            int index = (t - 4) / 8; // 0,1,2
            double angle = state.dir + Math.toRadians((index - 1) * CLAYMORE_FAN);
            // For example, with dir 0 and index 2 the angle is 40 degrees, which puts the mine
            // about (2.30, 0, 1.93) from the centre.
            Vec3 want = state.a.add(Math.cos(angle) * CLAYMORE_DIST, 0, Math.sin(angle) * CLAYMORE_DIST);
            Vec3 at = SteveMoves.standSpot(level, steve, want);
            // If no standable spot is found, that mine is skipped, so fewer than three may be
            // laid.
            if (at == null) return;
            // Converts the atan2 angle to Minecraft yaw, where 0 faces +z, so each mine faces
            // outward along its fan line.
            float yaw = (float) Math.toDegrees(angle) - 90f;
            // Placed mines are kept in state.entities. Claymores keeps the default no-op end, so
            // the mines stay after the move.
            state.entities.add(Claymore.place(level, steve, at, yaw));
            sound(level, at, SoundEvents.LEVER_CLICK, 1f, 1.4f);
        }
    }

    // ---- shared ----

    record Shot(Vec3 end, @Nullable LivingEntity victim) {}

    /** Trace to the first block or entity: the laser's reach. */
    static Shot trace(ServerLevel level, CommandoSteve steve, Vec3 from, Vec3 dir, double range) {
        // The block trace runs first: end is the first collider hit, ignoring fluids, or the full
        // range if nothing is hit.
        Vec3 to = from.add(dir.scale(range));
        BlockHitResult block = level.clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, steve));
        Vec3 end = block.getType() == HitResult.Type.MISS ? to : block.getLocation();
        // Then only living victims whose boxes cross the segment up to that block are searched, so
        // walls shield targets. The search box is inflated by 1 to catch bodies beside the line.
        EntityHitResult hit =
                ProjectileUtil.getEntityHitResult(level, steve,
                        from, end, new AABB(from, end).inflate(1.0),
                        e -> e instanceof LivingEntity le && SteveMoves.victim(steve, le));
        // Returns the point where the line meets the nearest victim; otherwise returns the block
        // or range end with no victim.
        if (hit != null && hit.getEntity() instanceof LivingEntity le) return new Shot(hit.getLocation(), le);
        return new Shot(end, null);
    }

    /** Pops a smoke cloud around a point. */
    public static void smoke(ServerLevel level, Vec3 p, int n) {
        // n is split by integer division into a quarter, a half and a quarter. For example, n 10
        // gives 2, 5 and 2 particles, while n 2 or 3 gives only large smoke and n below 2 gives
        // none.
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, p.x, p.y + 1, p.z, n / 4, 0.8, 0.8, 0.8, 0.02);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, p.x, p.y + 1, p.z, n / 2, 0.9, 0.9, 0.9, 0.04);
        level.sendParticles(ParticleTypes.CLOUD, p.x, p.y + 0.8, p.z, n / 4, 0.9, 0.6, 0.9, 0.05);
    }

    static void sound(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        // With a null player, the sound reaches every nearby player, in the hostile category.
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.HOSTILE, volume, pitch);
    }
}
