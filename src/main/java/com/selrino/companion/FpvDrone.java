package com.selrino.companion;

import com.selrino.mob.tactical.MachineMobs;
import com.selrino.mob.tactical.TacticalMob;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * A player-owned, remote-flown drone. The {@link UnitGoals.RemoteControl} goal
 * flies it while it is controlled; otherwise it follows its owner or guards.
 *
 * <p>It carries no weapon. The payload is the impact: while remote-controlled it
 * explodes on a fast collision or on touching a non-allied living entity.
 */
public class FpvDrone extends MachineMobs.Drone implements OwnedUnit {

    /** The warhead yield. */
    public static final float EXPLOSION = 3.0f;

    private final OwnedUnit.State state = new OwnedUnit.State();
    private boolean buzzing;

    public FpvDrone(EntityType<? extends TacticalMob> type, Level level) {
        super(type, level);
        // Together with removeWhenFarAway returning false, this keeps an owned drone from
        // despawning.
        this.setPersistenceRequired();
    }

    @Override
    public OwnedUnit.State unitState() {
        return state;
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // Priority 1 wins over follow and guard (5 and 6), so those never run while it is flown.
        goalSelector.addGoal(1, new UnitGoals.RemoteControl(this, 0.95));   // remote flight takes priority
        // Otherwise follow the owner or guard.
        goalSelector.addGoal(5, new UnitGoals.FollowOwner(this));
        goalSelector.addGoal(6, new UnitGoals.Guard(this));
        // No targeting goals and no weapon goal.
    }

    /**
     * Explode in place, drop the unit from its owner's controllers and discard it.
     * Does nothing on the client or once removed.
     */
    public void detonate() {
        // The removed check stops a second blast when detonation is triggered twice before the
        // entity is gone.
        if (level().isClientSide() || this.isRemoved()) {
            return;
        }
        // A MOB interaction explosion breaks blocks only as the mob-griefing rule allows.
        level().explode(this, getX(), getY(), getZ(), EXPLOSION, Level.ExplosionInteraction.MOB);
        Player owner = owner();
        if (owner != null) DroneControllerItem.forget(owner, getUUID());
        // discard, not kill, so dropCustomDeathLoot does not add a second blast.
        this.discard();
    }

    @Override
    public void tick() {
        // super.tick moves the drone first, so the collision flags below reflect this tick. The
        // speed is read before the move, which zeroes the velocity along a collided axis.
        double speedBeforeMove = getDeltaMovement().length();
        super.tick();

        if (level().isClientSide()) {
            // The sound starts once per client-side instance. buzzing is never saved.
            if (!buzzing) {
                buzzing = true;
                Buzz.start(this);
            }
            return;
        }

        // Only while someone is flying it.
        if (state.remote(this)) {
            // Only a collision faster than 0.2 blocks per tick sets it off; a gentle bump does
            // not.
            boolean hitWall = (horizontalCollision || verticalCollision) && speedBeforeMove > 0.2;
            // Any living, non-allied entity within reach sets it off.
            boolean hitMob = !level().getEntitiesOfClass(LivingEntity.class,
                    getBoundingBox().inflate(0.4),
                    e -> e != this && e.isAlive() && !UnitLogic.allied(this, e)
            ).isEmpty();
            if (hitWall || hitMob) {
                detonate();
                // The drone is discarded, so nothing more runs this tick.
                return;
            }
        }
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        InteractionResult r = UnitLogic.interact(this, player, hand);
        // UnitLogic handles owner interactions first; anything it passes falls through to the
        // default.
        return r != InteractionResult.PASS ? r : super.mobInteract(player, hand);
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        // Allied if either check says so.
        return UnitLogic.allied(this, other) || super.isAlliedTo(other);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Ownership and control state are saved with the entity.
        state.save(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        state.load(tag);
    }

    @Override
    protected void populateDefaultEquipmentSlots(RandomSource random, DifficultyInstance difficulty) {
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        // Killed rather than detonated: still goes up, just smaller.
        level.explode(this, getX(), getY(), getZ(), 1.5f, Level.ExplosionInteraction.NONE);
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        // Never despawns by distance from players.
        return false;
    }
    public boolean requiresCustomPersistence() {
        return true;
    }

    public boolean shouldDespawnInPeaceful() {
        return false;
    }

    public boolean isPreventingPlayerRest(Player player) {
        return false;
    }
}
