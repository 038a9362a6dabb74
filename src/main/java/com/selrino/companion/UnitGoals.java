/*
 * Goals any Mob implementing OwnedUnit can register: three movement goals driven by its State's
 * mode and remote-input fields, and two target goals that pick up what the owner fought or what
 * hit the unit. Every check reads the State afresh, so a change of mode, stance or remote input
 * takes effect at the next goal check without rebuilding goals. FollowOwner and Guard claim only
 * MOVE and give way while a target is set, whereas RemoteControl claims all four flags while a
 * player steers.
 */
package com.selrino.companion;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Movement and targeting goals shared by owned units: follow, guard, be flown,
 * and pick targets for the owner.
 */
public final class UnitGoals {

    /**
     * Keeps the unit at the owner's shoulder while in FOLLOW mode and not fighting.
     */
    public static class FollowOwner extends Goal {
        private final Mob unit;

        public FollowOwner(Mob unit) {
            this.unit = unit;
            setFlags(EnumSet.of(Flag.MOVE));
        }

        private Player owner() {
            // Null unless the unit is in FOLLOW mode and its owner is in this level; since
            // canContinueToUse falls back to canUse, switching to GUARD stops the goal.
            return unit instanceof OwnedUnit o && o.unitState().mode == OwnedUnit.Mode.FOLLOW ? o.owner() : null;
        }

        @Override
        public boolean canUse() {
            Player owner = owner();
            // Any target blocks following, so combat goals take over movement.
            return owner != null && !owner.isSpectator() && unit.getTarget() == null;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Ticks every game tick rather than every other one, keeping the wanted position
            // current as the owner moves.
            return true;
        }

        @Override
        public void tick() {
            Player owner = owner();
            if (owner == null) return;

            // Just off the owner's shoulder.
            Vec3 spot = UnitGoals.shoulderSpot(owner);

            // Too far away: teleport instead of flying there.
            if (unit.distanceToSqr(spot) > 24 * 24) {
                unit.teleportTo(spot.x, spot.y, spot.z);
                return;
            }

            unit.getMoveControl().setWantedPosition(spot.x, spot.y, spot.z,
                    unit.distanceToSqr(spot) > 6 * 6 ? 1.6 : 1.0);
            // look along the owner's horizontal view direction
            unit.getLookControl().setLookAt(
                    owner.getX() + owner.getLookAngle().x * 8,
                    owner.getEyeY(),
                    owner.getZ() + owner.getLookAngle().z * 8);
        }
    }

    /**
     * A step behind the owner, off the right shoulder, 2.4 blocks up.
     */
    public static Vec3 shoulderSpot(Player owner) {
        // At yaw 0 the look vector is (0,0,1) and right is (-1,0,0), so the spot is 1.2 blocks
        // north, 0.9 west and 2.4 up from the owner's feet.
        Vec3 look = Vec3.directionFromRotation(0, owner.getYRot());
        Vec3 right = new Vec3(-look.z, 0, look.x);
        return owner.position()
                .add(look.scale(-1.2))
                .add(right.scale(0.9))
                .add(0, 2.4, 0);
    }

    /** Return to the guard point when more than three blocks away and not fighting. */
    public static class Guard extends Goal {
        private final Mob unit;

        public Guard(Mob unit) {
            this.unit = unit;
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            // Starts only when more than 3 blocks from the point's center (squared distance over
            // 9), and since canContinueToUse falls back to this check, it stops within 3 blocks.
            return unit instanceof OwnedUnit o && o.unitState().mode == OwnedUnit.Mode.GUARD
                    && o.unitState().guardPos != null && unit.getTarget() == null
                    && unit.distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(o.unitState().guardPos)) > 9;
        }

        @Override
        public void tick() {
            // canUse already required an OwnedUnit with a guardPos, so the cast and position hold
            // here; the aim is 1.5 blocks above the block center.
            net.minecraft.world.phys.Vec3 c = net.minecraft.world.phys.Vec3.atCenterOf(((OwnedUnit) unit).unitState().guardPos).add(0, 1.5, 0);
            unit.getMoveControl().setWantedPosition(c.x, c.y, c.z, 1.0);
        }
    }

    /**
     * Fly where the player points, and fire when pulled. No target picking:
     * you are the targeting.
     */
    public static class RemoteControl extends Goal {
        private final Mob unit;
        private final double speed;

        public RemoteControl(Mob unit, double speed) {
            this.unit = unit;
            this.speed = speed;
            // All four flags, so no other goal moves, looks, jumps or retargets while a player
            // steers.
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP, Flag.TARGET));
        }

        @Override
        public boolean canUse() {
            // remote() needs a steering player and input less than 20 ticks old, so control lapses
            // about a second after input stops.
            return unit instanceof OwnedUnit o && o.unitState().remote(unit);
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            OwnedUnit.State s = ((OwnedUnit) unit).unitState();
            UnitLogic.applyRemote(unit, speed);
            // Firing is held back under HOLD_FIRE, and an FpvDrone detonates instead of shooting.
            if (s.fire && s.stance != OwnedUnit.Stance.HOLD_FIRE) {
                if (unit instanceof FpvDrone fpv) fpv.detonate();
                else UnitLogic.remoteFire(unit);
            }
        }

        @Override
        public void stop() {
            // On release the velocity is cut to 30%, so 1.0 becomes 0.3 and the unit does not keep
            // drifting.
            unit.setDeltaMovement(unit.getDeltaMovement().scale(0.3));
        }
    }

    /**
     * Shoot what is shooting the owner. Two questions: what hit them, and what
     * they hit.
     */
    public static class OwnerDefense extends TargetGoal {
        private LivingEntity candidate;
        /**
         * Timestamps of the owner's hurt-by and hurt events already acted on, so each event starts
         * this goal once.
         */
        private int seenHurtBy, seenHurt;

        public OwnerDefense(Mob unit) {
            super(unit, false);
            setFlags(EnumSet.of(Flag.TARGET));
        }

        @Override
        public boolean canUse() {
            if (!(mob instanceof OwnedUnit o)) return false;
            Player owner = o.owner();
            if (owner == null) return false;

            // What hurt the owner wins over what the owner hurt when both are new.
            LivingEntity by = owner.getLastHurtByMob();
            if (by != null && owner.getLastHurtByMobTimestamp() != seenHurtBy && valid(by)) {
                candidate = by;
                seenHurtBy = owner.getLastHurtByMobTimestamp();
                return true;
            }
            LivingEntity hit = owner.getLastHurtMob();
            if (hit != null && owner.getLastHurtMobTimestamp() != seenHurt && valid(hit)) {
                candidate = hit;
                seenHurt = owner.getLastHurtMobTimestamp();
                return true;
            }
            return false;
        }

        private boolean valid(LivingEntity e) {
            // Line of sight is ignored, so the unit can be sent at an attacker it cannot yet see.
            return e.isAlive() && UnitLogic.canFight(mob, e)
                    && canAttack(e, net.minecraft.world.entity.ai.targeting.TargetingConditions.DEFAULT.copy().ignoreLineOfSight());
        }

        @Override
        public void start() {
            mob.setTarget(candidate);
            super.start();
        }
    }

    /** Retaliation for anyone, owner or not — a shot drone shoots back. */
    public static class Retaliate extends TargetGoal {
        /**
         * Timestamp of the last hit already answered.
         */
        private int seen;

        public Retaliate(Mob unit) {
            super(unit, false);
            setFlags(EnumSet.of(Flag.TARGET));
        }

        @Override
        public boolean canUse() {
            LivingEntity by = mob.getLastHurtByMob();
            // A new timestamp is required, so a single hit starts retaliation once however long
            // that attacker stays recorded.
            return by != null && mob.getLastHurtByMobTimestamp() != seen
                    && by.isAlive() && UnitLogic.canFight(mob, by);
        }

        @Override
        public void start() {
            // Unlike OwnerDefense, no targeting-conditions check runs here; UnitLogic.canFight in
            // canUse is the only filter.
            mob.setTarget(mob.getLastHurtByMob());
            seen = mob.getLastHurtByMobTimestamp();
            super.start();
        }
    }

    private UnitGoals() {}
}
