/*
 * Skeleton subclass that spawns holding a gun from its type's loadout list instead of a bow, and
 * carries an ammo stash that GunnerSupport fills at spawn, saves, loads and partly drops at death.
 * Aiming and reloading are two synced booleans, so clients can read the state the server sets
 * through the GunnerMob accessors. The constructor sets up no goals: reassessWeaponGoal does that,
 * only on the server, adding the gun goal once and keeping a single melee fallback registered.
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
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootTable;

import org.jetbrains.annotations.Nullable;

/** Skeleton variant of the GunnerMob convention. */
public class GunnerSkeleton extends Skeleton implements GunnerMob {
    /**
     * Both accessors are keyed to this class, so they follow Skeleton's own synced entries;
     * defineSynchedData gives both a starting value of false.
     */
    private static final EntityDataAccessor<Boolean> DATA_AIMING =
            SynchedEntityData.defineId(GunnerSkeleton.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_RELOADING =
            SynchedEntityData.defineId(GunnerSkeleton.class, EntityDataSerializers.BOOLEAN);

    /**
     * Holds rounds beyond the gun's own magazine; filled by applyLoadout, written to the save tag
     * and emptied by dropLoot at death.
     */
    private final MobAmmoStash stash = new MobAmmoStash();
    /**
     * Stays null until applyLoadout or a load sets it; while null, save writes no gun id.
     */
    @Nullable private Loadout.Entry loadout;
    @Nullable private MeleeAttackGoal fallbackMelee;
    private boolean gunGoalAdded;

    public GunnerSkeleton(EntityType<? extends Skeleton> type, Level level) {
        super(type, level);
    }

    public void reassessWeaponGoal() {
        if (level() == null || level().isClientSide()) return;
        // The melee goal is created once and reused, so removeGoal gets the same instance each
        // time; removing before adding keeps exactly one copy registered however often this runs.
        if (fallbackMelee == null) fallbackMelee = new MeleeAttackGoal(this, 1.2, false);
        goalSelector.removeGoal(fallbackMelee);
        goalSelector.addGoal(5, fallbackMelee);
        // The gun goal is never removed, so the flag stops repeat calls from stacking copies; at
        // priority 4 it is tried ahead of the melee goal at 5.
        if (!gunGoalAdded) {
            GunnerGoals.addGunGoal(this, 4);
            gunGoalAdded = true;
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_AIMING, false);
        builder.define(DATA_RELOADING, false);
    }

    /**
     * Super is not called, so the vanilla bow is never handed out; if no usable loadout exists,
     * the main hand stays as it was.
     */
    protected void populateDefaultEquipmentSlots(RandomSource random, DifficultyInstance difficulty) {
        GunnerSupport.applyLoadout(this, this, random);
    }

    protected void doFreezeConversion() {
        // Don't convert to Stray.
    }

    @Override
    protected boolean canReplaceCurrentItem(ItemStack candidate, ItemStack existing) {
        // A held gun is never swapped for a picked-up item; for any other held item the vanilla
        // comparison decides.
        return !GunnerSupport.keepsGun(existing) && super.canReplaceCurrentItem(candidate, existing);
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        // Vanilla drops run first, then the stash share and the chance of a partly loaded
        // magazine.
        super.dropCustomDeathLoot(level, source, recentlyHit);
        GunnerSupport.dropLoot(this, this);
    }

    protected ResourceKey<LootTable> getDefaultLootTable() {
        // Uses the plain skeleton table, so kills give ordinary skeleton loot rather than loot
        // looked up by this entity's own type.
        return EntityType.SKELETON.getDefaultLootTable();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Gunner data is added after the vanilla fields so both live in the same tag.
        GunnerSupport.save(this, this, tag, registryAccess());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        GunnerSupport.load(this, this, tag, registryAccess());
    }

    @Override public MobAmmoStash stash() { return stash; }
    /**
     * Wraps the nullable field so callers never see null.
     */
    @Override public Optional<Loadout.Entry> loadout() { return Optional.ofNullable(loadout); }
    @Override public void setLoadout(@Nullable Loadout.Entry entry) { this.loadout = entry; }

    /**
     * Reads the synced entry, so on a client this shows what the server last set.
     */
    @Override public boolean isAiming() { return entityData.get(DATA_AIMING); }
    @Override public void setAiming(boolean aiming) { entityData.set(DATA_AIMING, aiming); }
    @Override public boolean isReloading() { return entityData.get(DATA_RELOADING); }
    @Override public void setReloading(boolean reloading) { entityData.set(DATA_RELOADING, reloading); }
}
