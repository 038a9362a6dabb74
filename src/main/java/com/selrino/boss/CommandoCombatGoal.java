package com.selrino.boss;

import com.tacz.guns.api.item.IGun;
import com.selrino.mob.ai.AimMath;
import com.selrino.mob.ai.GunChamber;

import java.util.EnumSet;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/// Combat brain of [CommandoSteve]
///
/// Keeps to its distance band, refills the pistols from the stash, and runs the specials
///
/// The rocket volley only starts from at least [ROCKETS_FROM] away,
/// and the launcher is put away once the target closes to within [ROCKETS_UNTIL]
public class CommandoCombatGoal extends Goal {
    /**
     * Walking speeds handed to the navigation for closing in, retreating and flanking
     */
    static final double APPROACH_SPEED = 1.1;
    static final double RETREAT_SPEED = 0.95;
    static final double FLANK_SPEED = 1.15;

    /// Default strafe speed
    static final double STRAFE_SPEED = 0.28;
    /// Slower sidestep used while a special is running
    static final double HEAVY_STRAFE_SPEED = 0.16;
    /// Rocket volley range: starts at ROCKETS_FROM or more, the launcher goes away below ROCKETS_UNTIL
    static final double ROCKETS_FROM = 16.0;
    static final double ROCKETS_UNTIL = 10.0;

    private final CommandoSteve boss;

    /// Positive while the target is in sight, negative while it is not
    private int seeTime;
    /**
     * Ticks since the last strafe direction change; sidestep() reuses it to count blocked ticks
     */
    private int strafeTime;
    /**
     * Counts down once per move() call; the path is rebuilt when it reaches zero
     */
    private int repathTicks;
    private boolean strafeClockwise;
    /**
     * True while a retreat path is being followed
     */
    private boolean retreating;

    /**
     * Ticks left on the current flank, 0 when none is running
     */
    private int flankTicks;
    /**
     * Counts down only on ticks that reach the flank check in move(), so the first flank comes
     * after 80 of those
     */
    private int flankCooldown = 80;
    private Vec3 flankTarget;

    /// Degrees between the body facing and the target
    ///
    /// 180 while the body is not turned toward the target
    private float facing = 180;

    public CommandoCombatGoal(CommandoSteve boss) {
        this.boss = boss;
        // MOVE and LOOK keep other goals that need movement or looking from running alongside this
        // one
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        var target = boss.getTarget();
        // Keeps fighting while the launcher is out or the pistols still have ammo
        return target != null && target.isAlive() && (boss.rocketsActive() || boss.hasPistolAmmo());
    }

    @Override
    public boolean canContinueToUse() {
        // Same test as canUse(), so the goal ends once the pistols run dry with no launcher out
        return canUse();
    }

    @Override
    public void start() {
        boss.setAggressive(true);
        seeTime = 0;
        retreating = false;
        boss.ensureDrawn();
    }

    @Override
    public void stop() {
        boss.setAggressive(false);
        boss.setAiming(false);
        boss.setCombatFacing(null);
        boss.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Every tick, because seeTime, the timers and the fire cadence all count ticks
        return true;
    }

    @Override
    public void tick() {
        var target = boss.getTarget();
        if (target == null) return;

        if (boss.entranceTicks() > 0) {
            boss.getNavigation().stop();
            boss.setAiming(false);
            boss.setCombatFacing(null);
            return;
        }

        double distance = boss.distanceTo(target);
        var visible = boss.getSensing().hasLineOfSight(target);
        // A change of sight restarts the count at 1 or -1; after 20 unseen ticks, regaining sight
        // gives 1, not -19
        seeTime = visible ? Math.max(1, seeTime + 1) : Math.min(-1, seeTime - 1);

        // Turn the body toward the target only when facesTarget() allows it
        var turning = boss.facesTarget();
        boss.setCombatFacing(turning ? target : null);
        // 180 keeps every facing gate (25 and 45 degrees) shut while the body is not turning
        facing = turning ? boss.faceTarget(target) : 180;

        if (!boss.backTurned()) {
            // The head tracks the target unless the back is turned
            boss.getLookControl().setLookAt(target, 40, 40);
        }

        // Start the nuke as soon as the target is in sight
        if (boss.nukeReady() && visible) {
            boss.startNuke(target.position());
        }

        // Hold still while the nuke winds up
        if (boss.isNukeWindup()) {
            boss.getNavigation().stop();
            boss.setAiming(false);
            return;
        }

        // Put the launcher away once the target is close
        if (boss.rocketsActive() && distance < ROCKETS_UNTIL) {
            boss.putLauncherAway();
        }

        if (boss.abilityBusy()) {
            boss.getNavigation().stop();
            boss.setAiming(false);
            // Only some actions allow walking while they play
            if (CommandoSteve.walksDuring(boss.action())) sidestep(distance);
            return;
        }

        if (boss.minigunActive()) {
            boss.getNavigation().stop();
            sidestep(distance);
            // The arm goes up at 45 degrees but firing waits for 25
            boss.setAiming(facing <= CommandoSteve.AIM_FACING);
            // Only shoot once the body is nearly on target
            if (facing <= CommandoSteve.FIRE_FACING) {
                // Slow rounds with a wide spread
                var aim = aim(target, distance, 90, 1.6F);
                boss.tickMinigun(aim[0], aim[1]);
            }
            return;
        }

        if (boss.rocketsActive()) {
            boss.getNavigation().stop();
            sidestep(distance);
            // No raised arm while reloading
            boss.setAiming(!boss.isReloadingNow() && facing <= CommandoSteve.AIM_FACING);
            // The rockets keep ticking during a reload so it can finish
            if (facing <= CommandoSteve.FIRE_FACING || boss.isReloadingNow()) {
                // Aim at the feet when rocketAtFeet() says so, otherwise lead the target
                var aim = boss.rocketAtFeet() ? aimAt(target.position(), 0.3F)
                        : aim(target, distance, 80, 0.4F);
                boss.tickRockets(aim[0], aim[1]);
            }
            return;
        }

        // A volley only starts from range, after the target has been in sight for a while
        if (boss.rocketsReady() && visible && distance >= ROCKETS_FROM && seeTime > 10) {
            boss.startRocketVolley();
            return;
        }

        // The minigun needs sight of the target and a little distance
        if (boss.minigunReady() && visible && distance >= 5) {
            boss.startMinigunVolley();
            return;
        }

        move(target, distance, visible, boss.isReloadingNow());

        // Grenades only at mid range and while roughly facing the target
        if (boss.grenadeReady() && visible && distance >= 6 && distance <= 26 && facing <= 45) {
            boss.throwGrenade(target);
        }
        firePistols(target, distance, visible);
    }

    private void firePistols(LivingEntity target, double distance, boolean visible) {
        boss.ensureDrawn();
        if (boss.isReloadingNow()) {
            boss.setAiming(false);
            return;
        }

        var mainHandItem = boss.getMainHandItem();
        if (!(mainHandItem.getItem() instanceof IGun)) return;
        if (GunChamber.roundsInGun(mainHandItem) <= 0) {

            // Recharge the gun from the shared resource pool.
            boss.reloadFromStash();
            return;
        }

        // Needs at least 4 ticks in a row with the target in sight
        var aiming = visible && seeTime >= 4 && facing <= CommandoSteve.AIM_FACING;
        boss.setAiming(aiming);
        // No pistol shots beyond 48 blocks
        if (!aiming || distance > 48 || facing > CommandoSteve.FIRE_FACING) return;
        if (!boss.cadence().shouldFire(boss.phase() >= 3)) return;

        // Lead the target's movement
        var shot = aim(target, distance, 170, 1.3F);
        switch (boss.firePistol(shot[0], shot[1])) {
            case SUCCESS -> {
                boss.cadence().fired();
                if (boss.cadence().burstEnded()) boss.burstFinished();
            }
            // An empty gun refills from the stash, an undrawn gun is drawn again, and other
            // results are ignored
            case NO_AMMO -> boss.reloadFromStash();
            case NOT_DRAW -> boss.ensureDrawn();
            default -> {
            }
        }
    }

    /// Angles toward a fixed point, with the difficulty's spread scaled by `spreadMultiplier`
    private float[] aimAt(Vec3 point, float spreadMultiplier) {
        var straight = AimMath.angles(boss.getEyePosition(), point);
        var spread = AimMath.spreadDegrees(boss.level().getDifficulty()) * spreadMultiplier;
        return new float[]{
                straight[0] + (float) boss.getRandom().nextGaussian() * spread,
                straight[1] + (float) boss.getRandom().nextGaussian() * spread
        };
    }

    /**
     * Leads a point 60% up the target's height, then adds independent Gaussian spread to both
     * angles
     */
    private float[] aim(LivingEntity target, double distance, float bulletSpeed, float spreadMultiplier) {
        var point = AimMath.lead(
                target.position().add(0, target.getBbHeight() * 0.6, 0),
                target.getDeltaMovement(), distance, bulletSpeed);

        var straight = AimMath.angles(boss.getEyePosition(), point);
        var spread = AimMath.spreadDegrees(boss.level().getDifficulty()) * spreadMultiplier;
        return new float[]{
                straight[0] + (float) boss.getRandom().nextGaussian() * spread,
                straight[1] + (float) boss.getRandom().nextGaussian() * spread
        };
    }

    /// Range-banded movement: retreat when close, strafe (or [flank]) inside the band, close in when out
    private void move(LivingEntity target, double distance, boolean seen, boolean reloading) {
        var min = boss.keepMin();
        var ideal = boss.keepIdeal();
        var max = boss.keepMax();

        repathTicks--;

        if (!seen || distance > max) {
            // Out of sight or out of range: close in
            retreating = false;
            flankTicks = 0;
            // On the approach the path is rebuilt every 8 ticks or whenever it finishes
            if (repathTicks <= 0 || boss.getNavigation().isDone()) {
                boss.getNavigation().moveTo(target, APPROACH_SPEED);
                repathTicks = 8;
            }
            return;
        }

        if (distance < min) {
            // Too close — disengage toward the ideal band, out of any flank already started
            flankTicks = 0;
            // A retreat is planned again every 15 ticks, or at once when none is running or the
            // path has ended
            if (!retreating || repathTicks <= 0 || boss.getNavigation().isDone()) {
                retreating = retreatTo(target, ideal);
                repathTicks = 15;
            }
            // No retreat path found: back off while strafing
            if (!retreating) strafe(-1, strafeClockwise ? 0.6F : -0.6F);
            return;
        }

        // A running retreat continues until it is near the ideal distance or its path ends
        if (retreating && distance < ideal - 1 && !boss.getNavigation().isDone()) return;
        retreating = false;

        // A running flank continues until it arrives or its path ends
        if (flankTicks > 0) {
            flankTicks--;
            // Arrival means within 1.5 blocks, compared squared
            if (flankTarget != null && boss.distanceToSqr(flankTarget) > 1.5 * 1.5
                    && !boss.getNavigation().isDone()) return;
            flankTicks = 0;
        }

        // The cooldown is rerolled to 70-139 even if the flank then fails; no flanking while
        // reloading
        if (--flankCooldown <= 0 && !reloading) {
            flankCooldown = 70 + boss.getRandom().nextInt(70);
            if (flank(target, ideal)) return;
        }

        // Strafe, switching direction now and then or when blocked
        boss.getNavigation().stop();
        // The switch window of 12 to 27 ticks is rerolled on every check; collisions always flip,
        // otherwise there is a 45% chance
        if (++strafeTime >= 12 + boss.getRandom().nextInt(16)
                || boss.horizontalCollision) {
            if (boss.horizontalCollision || boss.getRandom().nextFloat() < 0.45F) {
                strafeClockwise = !strafeClockwise;
            }
            strafeTime = 0;
        }
        // Zero at ideal, so he floats around the band instead of orbiting right on top of you
        var forward = (float) Mth.clamp((distance - ideal) / Math.max(1, (max - min) * 0.5), -1, 1) * 0.8F;
        strafe(forward, strafeClockwise ? 1 : -1);
    }

    private void strafe(float forward, float direction) {
        strafe(forward, direction, STRAFE_SPEED);
    }

    private void sidestep(double distance) {
        // Flip direction after being blocked for a few ticks
        if (boss.horizontalCollision && ++strafeTime >= 6) {
            strafeClockwise = !strafeClockwise; strafeTime = 0;
        }
        // Back off while too close, otherwise only step sideways
        strafe(
                distance < boss.keepMin() ? -1 : 0,
                strafeClockwise ? 0.7F : -0.7F,
                HEAVY_STRAFE_SPEED
        );
    }

    private void strafe(float forward, float direction, double speed) {
        // Only SteveMoveControl accepts a speed; other controls strafe at their own speed
        if (boss.getMoveControl() instanceof SteveMoveControl control) control.strafe(forward, direction, speed);
        else boss.getMoveControl().strafe(forward, direction);
    }

    /// Tries spots at the ideal distance from the target, on the side away from it, until one can be pathed to
    private boolean retreatTo(LivingEntity target, double ideal) {
        // Horizontal only; when standing on the target's spot, fall back to the direction behind
        // the boss's facing
        var away = boss.position().subtract(target.position()).multiply(1, 0, 1);
        if (away.lengthSqr() < 1.0E-4) {
            away = Vec3.directionFromRotation(0, boss.getYRot() + 180);
        }

        away = away.normalize();
        var baseAngle = (boss.getRandom().nextFloat() - 0.5F) * 60;

        // A random angle within ±30 degrees is tried first, then fixed offsets; the first spot
        // that can be pathed to wins
        for (var offset : new double[]{baseAngle, 0, 45, -45, 80, -80}) {
            var destination = target.position().add(away.yRot((float) Math.toRadians(offset)).scale(ideal));
            if (boss.getNavigation().moveTo(destination.x, destination.y, destination.z, RETREAT_SPEED)) return true;
        }

        return false;
    }

    /// Walks to a spot around the target at the ideal distance, 50 to 89 degrees off the current line
    private boolean flank(LivingEntity target, double ideal) {
        var away = boss.position().subtract(target.position()).multiply(1, 0, 1);
        // No flank while standing on the target's spot
        if (away.lengthSqr() < 1.0E-4) return false;

        var sign = boss.getRandom().nextBoolean() ? 1 : -1;
        // nextInt(40) gives 0 to 39, so the angle is 50 to 89 degrees to either side
        var angle = Math.toRadians((sign) * (50 + boss.getRandom().nextInt(40)));
        var destination = target.position().add(away.normalize().yRot((float) angle).scale(ideal));
        if (!boss.getNavigation().moveTo(destination.x, destination.y, destination.z, FLANK_SPEED)) return false;

        flankTarget = destination;
        // Upper limit on the flank's length, in move() calls
        flankTicks = 50;
        return true;
    }
}
