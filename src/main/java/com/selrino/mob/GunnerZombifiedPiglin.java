/*
 * A zombified piglin that spawns as an adult carrying a gun instead of vanilla gear, keeps that
 * gun when it could pick up items, and does not convert in water. Equipment, extra death drops and
 * save data all go through GunnerSupport, and GunnerGoals adds the firing behaviour on top of the
 * inherited goals. Two synced boolean flags, aiming and reloading, are registered with the entity
 * data and read or written through the GunnerMob accessors. The ammo stash and the chosen loadout
 * are held as plain fields.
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
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombifiedPiglin;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.loot.LootTable;

import org.jetbrains.annotations.Nullable;

/**
 * A zombified piglin armed with a loadout gun. The firearm-specific machinery
 * lives in {@link GunnerGoals} and {@link GunnerSupport}; this class is only the
 * host that supplies the entity and the {@link GunnerMob} data plumbing.
 */
public class GunnerZombifiedPiglin extends ZombifiedPiglin implements GunnerMob {

    /**
     * Synced to clients with the rest of the entity data; GunAttackGoal turns it on once the
     * target has been in sight long enough.
     */
    private static final EntityDataAccessor<Boolean> DATA_AIMING =
            SynchedEntityData.defineId(GunnerZombifiedPiglin.class, EntityDataSerializers.BOOLEAN);
    /**
     * GunAttackGoal mirrors TacZ's reload state into this flag each tick, and also holds it true
     * while an autoloader counts down.
     */
    private static final EntityDataAccessor<Boolean> DATA_RELOADING =
            SynchedEntityData.defineId(GunnerZombifiedPiglin.class, EntityDataSerializers.BOOLEAN);

    /**
     * Holds spare rounds in two slots by default and accepts only ammo items.
     */
    private final MobAmmoStash stash = new MobAmmoStash();
    /**
     * When this is null, loadout() is empty and GunAttackGoal uses Loadout.Entry.fallback for the
     * held gun.
     */
    private @Nullable Loadout.Entry loadout;

    public GunnerZombifiedPiglin(EntityType<? extends ZombifiedPiglin> type, Level level) {
        super(type, level);
    }

    @Override
    protected void addBehaviourGoals() {
        super.addBehaviourGoals(); // vanilla zombified-piglin goals
        GunnerGoals.addGunGoal(this, 1);
    }

    /**
     * Any incoming group data is discarded in favour of fresh zombie group data, so every spawn
     * path gets the same result.
     */
    @Override
    public @Nullable SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                                  MobSpawnType reason, @Nullable SpawnGroupData groupData) {
        // Never a baby and never a jockey
        return super.finalizeSpawn(level, difficulty, reason, new Zombie.ZombieGroupData(false, false));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_AIMING, false);
        builder.define(DATA_RELOADING, false);
    }

    /**
     * Super is not called, so no vanilla gear is added; the gun comes from
     * GunnerSupport.applyLoadout instead.
     */
    @Override
    protected void populateDefaultEquipmentSlots(RandomSource random, DifficultyInstance difficulty) {
        GunnerSupport.applyLoadout(this, this, random);
    }

    /**
     * Never convert in water.
     */
    @Override
    protected boolean convertsInWater() {
        return false;
    }

    @Override
    protected boolean canReplaceCurrentItem(ItemStack candidate, ItemStack existing) {
        // A held gun is never swapped for picked-up items
        return !GunnerSupport.keepsGun(existing) && super.canReplaceCurrentItem(candidate, existing);
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        // Runs after the inherited custom death drops have been handled.
        GunnerSupport.dropLoot(this, this);
    }

    @Override
    protected ResourceKey<LootTable> getDefaultLootTable() {
        return getType().getDefaultLootTable();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Super runs first, so the inherited fields are written before GunnerSupport adds its own
        // data to the same tag.
        GunnerSupport.save(this, this, tag, registryAccess());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Reads back in the same order as saving.
        GunnerSupport.load(this, this, tag, registryAccess());
    }

    @Override
    public MobAmmoStash stash() {
        return stash;
    }

    @Override
    public Optional<Loadout.Entry> loadout() {
        return Optional.ofNullable(loadout);
    }

    @Override
    public void setLoadout(@Nullable Loadout.Entry entry) {
        loadout = entry;
    }

    @Override
    public boolean isAiming() {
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
