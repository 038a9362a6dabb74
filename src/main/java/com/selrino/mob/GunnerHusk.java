/*
 * A husk that fights with a gun. It keeps the husk's own behaviour goals and adds the shared gun
 * goal, holds its ammo stash and loadout on the entity, and shares its aiming and reloading state
 * through two synced boolean flags. Equipment is chosen only by GunnerSupport.applyLoadout. Death
 * drops and saved data run the vanilla husk step first, then hand the mob to GunnerSupport as both
 * Mob and GunnerMob. The loadout field starts null and only setLoadout assigns it.
 */
package com.selrino.mob;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.loot.LootTable;

import org.jetbrains.annotations.Nullable;

/** A husk that fights with a gun. */
public class GunnerHusk extends Husk implements GunnerMob {

    /**
     * Both flags start as false in defineSynchedData. Only the GunnerMob aiming and reloading
     * methods below read or write them.
     */
    private static final EntityDataAccessor<Boolean> DATA_AIMING = SynchedEntityData.defineId(GunnerHusk.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_RELOADING = SynchedEntityData.defineId(GunnerHusk.class, EntityDataSerializers.BOOLEAN);

    /**
     * Each mob owns one stash. The field is final, so stash() returns the same instance for the
     * whole life of the entity.
     */
    private final MobAmmoStash stash = new MobAmmoStash();
    private @Nullable Loadout.Entry loadout;

    public GunnerHusk(EntityType<? extends Husk> type, Level level) {
        super(type, level);
    }

    @Override
    protected void addBehaviourGoals() {
        super.addBehaviourGoals();
        // Runs ahead of the zombie's own melee attack goal.
        GunnerGoals.addGunGoal(this, 1);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Calling super first keeps the inherited zombie entries defined. The two gun flags are
        // then added with false as their start value.
        super.defineSynchedData(builder);
        builder.define(DATA_AIMING, false);
        builder.define(DATA_RELOADING, false);
    }

    @Nullable
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
            MobSpawnType spawnType, @Nullable SpawnGroupData spawnGroupData) {
        // When the caller passes no group data, a ZombieGroupData with both flags false is used.
        // Vanilla zombie spawning then neither makes this husk a baby nor rolls a chicken jockey.
        // Group data that the caller supplies is passed through unchanged.
        return super.finalizeSpawn(level, difficulty, spawnType,
                spawnGroupData == null ? new Zombie.ZombieGroupData(false, false) : spawnGroupData);
    }

    @Override
    protected void populateDefaultEquipmentSlots(RandomSource random, DifficultyInstance difficulty) {
        // There is no super call, so the vanilla zombie equipment roll never happens and only the
        // loadout decides what the husk holds.
        GunnerSupport.applyLoadout(this, this, random);
    }

    @Override
    protected boolean convertsInWater() {
        // This always returns false, so the husk never starts the underwater conversion that a
        // plain husk goes through.
        return false;
    }

    @Override
    protected boolean canReplaceCurrentItem(ItemStack candidate, ItemStack current) {
        // keepsGun is checked first. When it is true, the pickup swap is refused without
        // consulting the vanilla rule; otherwise the vanilla comparison decides.
        return !GunnerSupport.keepsGun(current) && super.canReplaceCurrentItem(candidate, current);
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource damageSource, boolean recentlyHit) {
        // Vanilla custom drops come first, then GunnerSupport.dropLoot runs for this mob.
        super.dropCustomDeathLoot(level, damageSource, recentlyHit);
        GunnerSupport.dropLoot(this, this);
    }

    @Override
    protected ResourceKey<LootTable> getDefaultLootTable() {
        // Uses the plain husk loot table rather than one keyed by this entity's own type.
        return EntityType.HUSK.getDefaultLootTable();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        // Gun state is written into the same tag after the vanilla fields. readAdditionalSaveData
        // reads it back in the same order.
        GunnerSupport.save(this, this, compound, registryAccess());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        GunnerSupport.load(this, this, compound, registryAccess());
    }

    // GunnerMob

    @Override
    public MobAmmoStash stash() {
        return stash;
    }

    @Override
    public Optional<Loadout.Entry> loadout() {
        // Wraps the nullable field, so callers get an empty Optional until a loadout is set.
        return Optional.ofNullable(loadout);
    }

    @Override
    public void setLoadout(@Nullable Loadout.Entry loadout) {
        this.loadout = loadout;
    }

    @Override
    public boolean isAiming() {
        // Reads the synced value, so on clients it reflects the last value the server set.
        return entityData.get(DATA_AIMING);
    }

    @Override
    public void setAiming(boolean aiming) {
        entityData.set(DATA_AIMING, aiming);
    }

    @Override
    public boolean isReloading() {
        return entityData.get(DATA_RELOADING);
    }

    @Override
    public void setReloading(boolean reloading) {
        entityData.set(DATA_RELOADING, reloading);
    }
}
