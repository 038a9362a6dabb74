package com.selrino.companion;

import com.selrino.mob.tactical.Faction;
import com.selrino.mob.tactical.MachineMobs;
import com.selrino.mob.tactical.TacticalMob;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomFlyingGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A hostile suicide drone: it dives at its target and explodes when close.
 *
 * <p>No weapon, only the warhead.
 */
public class KamikazeDrone extends MachineMobs.Drone {

    /** Warhead yield. */
    public static final float EXPLOSION = 2.5f;

    private boolean buzzing;

    public KamikazeDrone(EntityType<? extends TacticalMob> type, Level level) {
        super(type, level);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // Dive at priority 2 outranks random flight (6), so the drone wanders only without a live
        // target.
        goalSelector.addGoal(2, new Dive(this));             // dive at the target
        goalSelector.addGoal(6, new WaterAvoidingRandomFlyingGoal(this, 0.9));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 24.0f));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        // Also hunt any living entity of an enemy faction.
        targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 10, true, false,
                e -> Faction.enemies(this, e)));
    }

    /** Explode in place, then vanish. Does nothing on the client or once removed. */
    public void explode() {
        // The removed check stops a second blast from one dive.
        if (level().isClientSide() || isRemoved()) {
            return;
        }
        level().explode(this, getX(), getY(), getZ(), EXPLOSION, Level.ExplosionInteraction.MOB);
        // discard skips dropCustomDeathLoot, so a detonation makes one blast only.
        this.discard();
    }

    @Override
    public void tick() {
        super.tick();
        // The sound starts once per client-side instance.
        if (level().isClientSide() && !buzzing) {
            buzzing = true;
            Buzz.start(this);
        }
    }

    @Override
    protected void populateDefaultEquipmentSlots(RandomSource random, DifficultyInstance difficulty) {
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        // Killed before reaching its target: a smaller blast that breaks no blocks.
        level.explode(this, getX(), getY(), getZ(), 1.2f, Level.ExplosionInteraction.NONE);
    }

    /** Swoop on the target and explode once within reach of its eyes. */
    static class Dive extends Goal {
        private final KamikazeDrone drone;

        Dive(KamikazeDrone drone) {
            this.drone = drone;
            // MOVE and LOOK keep random flight and look-at-player from running during a dive.
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity t = drone.getTarget();
            // The dive stops once the target is gone or dead, which also stops it closing in.
            return t != null && t.isAlive();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Runs every tick, so the proximity check and steering happen each tick rather than
            // every other one.
            return true;
        }

        @Override
        public void tick() {
            LivingEntity t = drone.getTarget();
            // The target can be cleared between canUse and tick.
            if (t == null) {
                return;
            }
            Vec3 to = t.getEyePosition().subtract(drone.position());
            // At 15 blocks it aims 3 above the eyes at 0.5 per tick; within 10 it aims straight at
            // 0.7. Each tick the velocity moves a quarter of the way toward that.
            double d = to.length();
            // Measured to the target's eyes, so it goes off within 1.8 blocks whether or not it
            // touches anything.
            if (d < 1.8) {                              // close enough — boom, even without a hit
                drone.explode();
                return;
            }
            // High aim when far, low when near, so it comes in from above then plunges.
            Vec3 aim = d > 10 ? to.add(0, 3, 0) : to;
            // Ease the velocity toward the aim, faster on the final approach.
            drone.setDeltaMovement(drone.getDeltaMovement()
                    .lerp(aim.normalize().scale(d > 10 ? 0.5 : 0.7), 0.25));
            // Turns the head toward the target by at most 60 degrees per tick on each axis.
            drone.getLookControl().setLookAt(t, 60.0f, 60.0f);
        }
    }
}
