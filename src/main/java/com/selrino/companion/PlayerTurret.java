/*
 * A stationary owned unit: it shares OwnedUnit.State and the target goals with the drone but
 * registers no follow, guard or remote-control goal, and flies() reports false. Each server AI
 * step runs the parent step, clears any target under HOLD_FIRE, and refills the magazine from the
 * owner every 40 ticks. Interaction, alliance and death loot go through UnitLogic just as for the
 * drone, and only the shared state is saved.
 */
package com.selrino.companion;

import com.selrino.mob.ai.GunAttackGoal;
import com.selrino.mob.tactical.MachineMobs;
import com.selrino.mob.tactical.TacticalMob;

import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * A turret with an owner. Stays where it is placed and fires at what its owner's
 * rules allow.
 */
public class PlayerTurret extends MachineMobs.Turret implements OwnedUnit {
    /**
     * Shared state read by the target goals, UnitLogic and the stance check.
     */
    private final State state = new State();

    public PlayerTurret(net.minecraft.world.entity.EntityType<? extends TacticalMob> type, Level level) {
        super(type, level);
        // Persistent from construction, matching removeWhenFarAway returning false.
        setPersistenceRequired();
    }

    @Override
    public State unitState() {
        return state;
    }

    @Override
    public boolean flies() {
        // Overrides the interface default of true.
        return false;
    }

    @Override
    protected int stashSlots() {
        // Twice the drone's three stash slots.
        return 6;
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new net.minecraft.world.entity.ai.goal.FloatGoal(this));
        // Below the attack goal sit only look goals, so with no target the turret just turns; it
        // watches players at 16 blocks, twice the drone's 8.
        goalSelector.addGoal(3, new GunAttackGoal<>(this, 1.0));
        goalSelector.addGoal(7, new net.minecraft.world.entity.ai.goal.LookAtPlayerGoal(this, Player.class, 16f));
        goalSelector.addGoal(8, new net.minecraft.world.entity.ai.goal.RandomLookAroundGoal(this));

        // Same target order as the drone: the owner's fights, then whoever hit the turret, then
        // the nearest hostile.
        targetSelector.addGoal(1, new UnitGoals.OwnerDefense(this));
        targetSelector.addGoal(2, new UnitGoals.Retaliate(this));
        // same reach as the drone's, with line of sight required
        targetSelector.addGoal(3, new net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal<>(
                this, LivingEntity.class, 10, true, false, e -> UnitLogic.hostileTo(this, e)));
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // No battery step runs here, unlike the drone; only the stance check and the periodic
        // refill follow the parent step.
        holdFire();
        // every 40 ticks, top the magazine up from the owner
        if (tickCount % 40 == 0) UnitLogic.refillFromOwner(this);
    }

    private void holdFire() {
        // HOLD_FIRE: drop any target and lower the gun
        if (state.stance != Stance.HOLD_FIRE) return;
        if (getTarget() != null) setTarget(null);
        setAiming(false);
        setReloading(false);
    }

    // -- talking to it ------------------------------------------------------------------

    @Override
    protected net.minecraft.world.InteractionResult mobInteract(Player player, net.minecraft.world.InteractionHand hand) {
        // UnitLogic.interact goes first; the parent handles only a PASS.
        InteractionResult r = UnitLogic.interact(this, player, hand);
        return r != InteractionResult.PASS ? r : super.mobInteract(player, hand);
    }

    @Override
    public boolean isAlliedTo(net.minecraft.world.entity.Entity other) {
        // Either UnitLogic or the parent's team check is enough to count as allied.
        return UnitLogic.allied(this, other) || super.isAlliedTo(other);
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        // An ally is never attackable, even where the parent would allow it.
        return !UnitLogic.allied(this, target) && super.canAttack(target);
    }

    // -- save and death -----------------------------------------------------------------

    @Override
    public void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only the shared unit state is stored; the turret has no battery, power or station keys.
        state.save(tag);
    }

    @Override
    public void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        state.load(tag);
    }

    @Override
    protected void populateDefaultEquipmentSlots(RandomSource random, net.minecraft.world.DifficultyInstance difficulty) {
        // no difficulty-based equipment
    }

    @Override
    protected void dropCustomDeathLoot(net.minecraft.server.level.ServerLevel level,
                                       net.minecraft.world.damagesource.DamageSource source, boolean recentlyHit) {
        // Death loot goes through UnitLogic.dropOwned alone.
        UnitLogic.dropOwned(this);
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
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
