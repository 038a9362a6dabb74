/*
 * Zombie subclass that spawns with a gun from its type's loadout in place of vanilla equipment,
 * and keeps an ammo stash that GunnerSupport saves, reloads and partly drops on death. Aiming and
 * reloading are synced booleans readable on clients. Unlike the skeleton variants, its gun goal is
 * added alongside the vanilla behaviour goals, and spawning with no group data forces an adult
 * without a jockey mount.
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.loot.LootTable;

import org.jetbrains.annotations.Nullable;

/** Zombie variant of the GunnerMob convention. */
public class GunnerZombie extends Zombie implements GunnerMob {
    /**
     * Both accessors are keyed to this class and start as false once defineSynchedData registers
     * them after Zombie's own entries.
     */
    private static final EntityDataAccessor<Boolean> DATA_AIMING =
            SynchedEntityData.defineId(GunnerZombie.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_RELOADING =
            SynchedEntityData.defineId(GunnerZombie.class, EntityDataSerializers.BOOLEAN);

    /**
     * Ammo held apart from the gun's magazine; filled at spawn, saved and emptied at death.
     */
    private final MobAmmoStash stash = new MobAmmoStash();
    /**
     * Null until applyLoadout or a load sets it; the gun id is saved only when it is set.
     */
    @Nullable private Loadout.Entry loadout;

    public GunnerZombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }

    @Override
    protected void addBehaviourGoals() {
        super.addBehaviourGoals();
        // Added after the vanilla goals at priority 1, the same slot number this vanilla version
        // uses for its own attack goal.
        GunnerGoals.addGunGoal(this, 1);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_AIMING, false);
        builder.define(DATA_RELOADING, false);
    }

    @Override
    @Nullable
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType type, @Nullable SpawnGroupData data) {
        // When no group data is passed in, a ZombieGroupData of (false, false) replaces it, so the
        // superclass skips its own random baby and chicken-jockey roll.
        return super.finalizeSpawn(level, difficulty, type, data == null
                ? new ZombieGroupData(false, false) : data);
    }

    protected void populateDefaultEquipmentSlots(RandomSource random, DifficultyInstance difficulty) {
        // Super is not called, so no vanilla weapon is given; with no usable loadout the main hand
        // is left as it was.
        GunnerSupport.applyLoadout(this, this, random);
    }

    protected boolean convertsInWater() {
        // Returning false stops the vanilla conversion that a zombie goes through after a long
        // time underwater.
        return false;
    }

    @Override
    protected boolean canReplaceCurrentItem(ItemStack candidate, ItemStack existing) {
        // A held gun is never replaced by a pickup; other held items follow the vanilla rule.
        return !GunnerSupport.keepsGun(existing) && super.canReplaceCurrentItem(candidate, existing);
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        // Stash ammo and any magazine are dropped after the vanilla death drops.
        super.dropCustomDeathLoot(level, source, recentlyHit);
        GunnerSupport.dropLoot(this, this);
    }

    protected ResourceKey<LootTable> getDefaultLootTable() {
        // Uses the plain zombie table, so kills give normal zombie loot.
        return EntityType.ZOMBIE.getDefaultLootTable();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Gunner data is added to the same tag as the vanilla fields.
        GunnerSupport.save(this, this, tag, registryAccess());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        GunnerSupport.load(this, this, tag, registryAccess());
    }

    @Override public MobAmmoStash stash() { return stash; }
    /**
     * Empty Optional while no loadout is set.
     */
    @Override public Optional<Loadout.Entry> loadout() { return Optional.ofNullable(loadout); }
    @Override public void setLoadout(@Nullable Loadout.Entry entry) { this.loadout = entry; }

    /**
     * Synced entries, so client and server agree on this state.
     */
    @Override public boolean isAiming() { return entityData.get(DATA_AIMING); }
    @Override public void setAiming(boolean aiming) { entityData.set(DATA_AIMING, aiming); }
    @Override public boolean isReloading() { return entityData.get(DATA_RELOADING); }
    @Override public void setReloading(boolean reloading) { entityData.set(DATA_RELOADING, reloading); }
}
