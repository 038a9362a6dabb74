/*
 * A piglin brute that fights with a gun, on Monster, with its own goal list. It floats, shoots
 * through the shared gun goal, falls back to melee, wanders and looks around, and targets first
 * whoever hurt it and then visible players. On spawn it runs the Monster setup and is then
 * equipped only through GunnerSupport.applyLoadout, with no armour roll. Ammo stash and loadout
 * are held on the entity, and aiming and reloading travel to clients as synced booleans. Death
 * drops and save data run vanilla first, then GunnerSupport. Sounds are the vanilla brute ones.
 */
package com.selrino.mob;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.loot.LootTable;

import org.jetbrains.annotations.Nullable;

/** A piglin brute that fights with a gun. */
public class GunnerPiglinBrute extends Monster implements GunnerMob {

    /**
     * Start as false in defineSynchedData. The GunnerMob aiming and reloading methods are the only
     * code that reads or writes them.
     */
    private static final EntityDataAccessor<Boolean> DATA_AIMING = SynchedEntityData.defineId(GunnerPiglinBrute.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_RELOADING = SynchedEntityData.defineId(GunnerPiglinBrute.class, EntityDataSerializers.BOOLEAN);

    /**
     * The stash belongs to this mob alone, and stash() returns the same instance every time.
     */
    private final MobAmmoStash stash = new MobAmmoStash();
    private @Nullable Loadout.Entry loadout;

    public GunnerPiglinBrute(EntityType<? extends GunnerPiglinBrute> type, Level level) {
        super(type, level);
        // Experience reward on death, double the gun piglin's 10.
        this.xpReward = 20;
    }

    @Override
    protected void registerGoals() {
        // Floating is priority 0, so a brute in water swims up before any other goal is
        // considered.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // The gun goal runs ahead of the melee attack.
        GunnerGoals.addGunGoal(this, 1);
        // Melee is the fallback behind the gun goal. It runs at 1.2 times speed and drops targets
        // it cannot see.
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.2D, false));
        // Wanders at 0.75 times speed, slightly slower than the gun piglin's 0.8.
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.75D));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 16.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        // Whoever hurt the brute becomes its target before any player search.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        // Only players in line of sight are picked as targets.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_AIMING, false);
        builder.define(DATA_RELOADING, false);
    }

    @Nullable
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
            MobSpawnType spawnType, @Nullable SpawnGroupData spawnGroupData) {
        // Equipment is rolled by an explicit call after the Monster setup. The group data from
        // super is returned unchanged.
        SpawnGroupData result = super.finalizeSpawn(level, difficulty, spawnType, spawnGroupData);
        this.populateDefaultEquipmentSlots(this.random, difficulty);
        return result;
    }

    @Override
    protected void populateDefaultEquipmentSlots(RandomSource random, DifficultyInstance difficulty) {
        // Only the loadout equips this mob; unlike the gun piglin, there is no gold armour roll.
        GunnerSupport.applyLoadout(this, this, random);
    }

    @Override
    protected boolean canReplaceCurrentItem(ItemStack candidate, ItemStack current) {
        // While keepsGun holds for the current item, the brute never swaps it for a picked-up
        // item. Otherwise the vanilla rule decides.
        return !GunnerSupport.keepsGun(current) && super.canReplaceCurrentItem(candidate, current);
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource damageSource, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, damageSource, recentlyHit);
        // Runs after the vanilla custom drops.
        GunnerSupport.dropLoot(this, this);
    }

    @Override
    protected ResourceKey<LootTable> getDefaultLootTable() {
        // The loot table comes from this instance's own EntityType.
        return this.getType().getDefaultLootTable();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        // Gun data follows the vanilla fields in the same tag. readAdditionalSaveData restores it
        // in the same order.
        GunnerSupport.save(this, this, compound, this.registryAccess());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        GunnerSupport.load(this, this, compound, this.registryAccess());
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.PIGLIN_BRUTE_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource damageSource) {
        return SoundEvents.PIGLIN_BRUTE_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.PIGLIN_BRUTE_DEATH;
    }

    // GunnerMob

    @Override
    public MobAmmoStash stash() {
        return this.stash;
    }

    @Override
    public Optional<Loadout.Entry> loadout() {
        // Empty until a loadout is set; setLoadout(null) empties it again.
        return Optional.ofNullable(this.loadout);
    }

    @Override
    public void setLoadout(@Nullable Loadout.Entry loadout) {
        this.loadout = loadout;
    }

    @Override
    public boolean isAiming() {
        // The synced value, so clients see what the server last set.
        return this.entityData.get(DATA_AIMING);
    }

    @Override
    public void setAiming(boolean aiming) {
        this.entityData.set(DATA_AIMING, aiming);
    }

    @Override
    public boolean isReloading() {
        return this.entityData.get(DATA_RELOADING);
    }

    @Override
    public void setReloading(boolean reloading) {
        this.entityData.set(DATA_RELOADING, reloading);
    }
}
