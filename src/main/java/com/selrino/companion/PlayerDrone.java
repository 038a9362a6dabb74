/*
 * Turns the machine drone into a player-owned unit. A per-entity OwnedUnit.State drives the shared
 * goals set up in registerGoals, while two synced values (battery charge and power phase) and a
 * station position with its dimension track its energy and its way home. Each server AI step runs
 * the parent step, then DroneBattery.tick, then the hold-fire check, then a refill from the owner
 * every 40 ticks. Targets are checked in two places: setTarget refuses a new one when
 * DroneBattery.mayFight says no, and canAttack rules out allies. State, battery, power and station
 * go into the save tag and come back with defaults for absent keys.
 */
package com.selrino.companion;

import com.selrino.defense.DroneBattery;
import com.selrino.defense.DroneStationGoal;
import com.selrino.mob.ai.GunAttackGoal;
import com.selrino.mob.tactical.MachineMobs;
import com.selrino.mob.tactical.TacticalMob;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A drone owned by a player: follows its owner, holds a post, and can be flown
 * directly from the controller.
 */
public class PlayerDrone extends MachineMobs.Drone implements OwnedUnit {
    /** What a drone is doing with its power, at this moment. */
    public enum Power {
        /**
         * FLYING is the synced starting value and the fallback whenever the stored byte or saved
         * name does not match a value.
         */
        FLYING,
        RETURNING,
        DOCKED,
        LANDED,
        PATROL
    }

    /**
     * Owner, mode, targets, stance, allies and remote input for this drone; the shared goals and
     * UnitLogic reach it through unitState().
     */
    private final State state = new State();
    /**
     * Charge level synced to clients; setBattery keeps it between 0 and DroneBattery.capacity().
     */
    private static final EntityDataAccessor<Integer> DATA_BATTERY =
            SynchedEntityData.defineId(PlayerDrone.class, EntityDataSerializers.INT);
    /**
     * Power phase stored as the enum ordinal in one byte; power() range-checks it before indexing.
     */
    private static final EntityDataAccessor<Byte> DATA_POWER =
            SynchedEntityData.defineId(PlayerDrone.class, EntityDataSerializers.BYTE);

    // -- the drain, and the way home ----------------------------------------------------

    private int drainTicks;
    /**
     * Null when the drone has no station; both setStation and the load path clear stationDim in
     * that case, so a dimension never stands without a position.
     */
    @Nullable
    private net.minecraft.core.BlockPos station;
    @Nullable
    private ResourceKey<Level> stationDim;

    /**
     * Marked persistent at construction, in line with removeWhenFarAway returning false, so the
     * drone is kept rather than despawned.
     */
    public PlayerDrone(EntityType<? extends TacticalMob> type, Level level) {
        super(type, level);
        setPersistenceRequired();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // A new drone starts fully charged and FLYING.
        builder.define(DATA_BATTERY, DroneBattery.capacity());
        builder.define(DATA_POWER, (byte) Power.FLYING.ordinal());
    }

    @Override
    public State unitState() {
        return state;
    }

    @Override
    protected int stashSlots() {
        return 3;
    }

    // -- battery ------------------------------------------------------------------------

    public int battery() {
        return entityData.get(DATA_BATTERY);
    }

    public void setBattery(int value) {
        // Clamped on every write: with capacity C, setBattery(C + 30) stores C and setBattery(-5)
        // stores 0.
        entityData.set(DATA_BATTERY, Math.max(0, Math.min(DroneBattery.capacity(), value)));
    }

    public Power power() {
        // the synced byte is validated before it indexes the enum
        Power[] all = Power.values();
        int i = entityData.get(DATA_POWER);
        // For example, a byte of 7 is past the five values and reads as FLYING.
        return i >= 0 && i < all.length ? all[i] : Power.FLYING;
    }

    public void setPower(Power power) {
        entityData.set(DATA_POWER, (byte) power.ordinal());
    }

    /**
     * Kept only in memory; it is not written to the save tag, so it starts at 0 again after a
     * reload.
     */
    public int drainTicks() {
        return drainTicks;
    }

    public void setDrainTicks(int ticks) {
        drainTicks = ticks;
    }

    @Nullable
    public net.minecraft.core.BlockPos station() {
        return station;
    }

    @Nullable
    public ResourceKey<Level> stationDim() {
        return stationDim;
    }

    public void setStation(@Nullable net.minecraft.core.BlockPos pos, @Nullable ResourceKey<Level> dim) {
        this.station = pos;
        // the dimension only means something alongside a station
        this.stationDim = pos == null ? null : dim;
    }

    @Override
    protected boolean keepsHoverHeight() {
        return DroneBattery.keepsHoverHeight(this);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new net.minecraft.world.entity.ai.goal.FloatGoal(this));
        // Priority 1 with MOVE, LOOK, JUMP and TARGET, so while a player is steering it blocks
        // FollowOwner, Guard and any lower goal that shares one of those flags.
        goalSelector.addGoal(1, new UnitGoals.RemoteControl(this, 0.5));
        // the station goal outranks fighting and following
        goalSelector.addGoal(2, new DroneStationGoal(this));
        goalSelector.addGoal(3, new GunAttackGoal<>(this, 1.0));
        // Follow (5) and Guard (6) each test the mode, so at most one of them can start; both
        // stand aside while a target is set.
        goalSelector.addGoal(5, new UnitGoals.FollowOwner(this));
        goalSelector.addGoal(6, new UnitGoals.Guard(this));
        goalSelector.addGoal(8, new net.minecraft.world.entity.ai.goal.LookAtPlayerGoal(this, Player.class, 8f));

        // Targets come first from what the owner fought, then from what hit the drone, then from
        // the nearest entity UnitLogic.hostileTo accepts.
        targetSelector.addGoal(1, new UnitGoals.OwnerDefense(this));
        targetSelector.addGoal(2, new UnitGoals.Retaliate(this));
        // The 10 is the goal's random check interval and the first true requires line of sight.
        targetSelector.addGoal(3, new net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal<>(
                this, LivingEntity.class, 10, true, false, e -> UnitLogic.hostileTo(this, e)));
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        DroneBattery.tick(this);
        // Runs every step, so under HOLD_FIRE any target set by a target goal since the last step
        // is cleared again.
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

    // on the server, refuse a new target while the battery says the drone may not fight
    @Override
    public void setTarget(@Nullable LivingEntity target) {
        // Clearing the target with null and any client-side call always pass; only a new target on
        // the server is refused.
        if (target != null && !level().isClientSide() && !DroneBattery.mayFight(this)) return;
        super.setTarget(target);
    }

    // only a destroying removal releases the station
    @Override
    public void remove(RemovalReason reason) {
        // Unloading with a chunk or changing dimension is not a destroying reason, so those
        // removals keep the station.
        if (!level().isClientSide() && reason.shouldDestroy()) DroneBattery.leaveStation(this);
        super.remove(reason);
    }

    // -- talking to it ------------------------------------------------------------------

    @Override
    protected net.minecraft.world.InteractionResult mobInteract(Player player, net.minecraft.world.InteractionHand hand) {
        // UnitLogic.interact goes first; the normal mob interaction runs only when it returns
        // PASS.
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

    @Override
    public void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        state.save(tag);
        tag.putInt("selrino:battery", battery());
        tag.putString("selrino:power", power().name());
        if (station != null) {
            tag.put("selrino:station", net.minecraft.nbt.NbtUtils.writeBlockPos(station));
            // The dimension is written only alongside a station, as its resource location string.
            if (stationDim != null) tag.putString("selrino:station_dim", stationDim.location().toString());
        }
    }

    @Override
    public void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // state.load reads its own nested tag, so the drone's keys sit beside it with a selrino:
        // prefix.
        state.load(tag);
        // an old save has no battery key, so default to full capacity rather than to zero
        setBattery(tag.contains("selrino:battery") ? tag.getInt("selrino:battery") : DroneBattery.capacity());
        // an old save has no power key either
        try {
            // A saved name that matches no Power value makes valueOf throw, and the catch sets
            // FLYING.
            setPower(tag.contains("selrino:power") ? Power.valueOf(tag.getString("selrino:power")) : Power.FLYING);
        } catch (IllegalArgumentException e) {
            setPower(Power.FLYING);
        }
        // A malformed dimension string makes tryParse return null, and a dimension without a
        // station position is dropped, leaving stationDim null.
        station = net.minecraft.nbt.NbtUtils.readBlockPos(tag, "selrino:station").orElse(null);
        net.minecraft.resources.ResourceLocation dim = tag.contains("selrino:station_dim")
                ? net.minecraft.resources.ResourceLocation.tryParse(tag.getString("selrino:station_dim")) : null;
        stationDim = station != null && dim != null
                ? ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, dim) : null;
    }

    // -- death and despawn --------------------------------------------------------------

    @Override
    protected void populateDefaultEquipmentSlots(RandomSource random, net.minecraft.world.DifficultyInstance difficulty) {
        // no difficulty-based equipment
    }

    @Override
    protected void dropCustomDeathLoot(net.minecraft.server.level.ServerLevel level,
                                       net.minecraft.world.damagesource.DamageSource source, boolean recentlyHit) {
        // Death loot goes through UnitLogic.dropOwned alone; the parent's version is not called.
        UnitLogic.dropOwned(this);
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Together with the persistence flag and the two methods below, the drone stays loaded-in
        // when players leave, survives peaceful, and never blocks sleeping.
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
