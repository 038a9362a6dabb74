/*
 * A zombie variant that also fights as a gunner, with the gun work done by the shared
 * GunnerSupport and GunnerGoals helpers. The entity hands itself to them twice: as the mob, and as
 * the GunnerMob that owns the ammo stash and loadout. Spawn equipment, item pickup, death drops
 * and save data each go through those helpers, either after or instead of the zombie's own
 * handling. The aiming and reloading flags live in synced entity data, so server and client read
 * the same values.
 */
package com.selrino.mob.zombie;

import com.selrino.mob.GunnerGoals;
import com.selrino.mob.GunnerMob;
import com.selrino.mob.GunnerSupport;
import com.selrino.mob.Loadout;
import com.selrino.mob.MobAmmoStash;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

import org.jetbrains.annotations.Nullable;

/**
 * A fallen soldier still carrying its rifle: a zombie variant that is also a gunner, armed from
 * its own loadout with matching ammo in its stash, armoured, and always helmeted.
 */
public class SoldierZombie extends VariantZombie implements GunnerMob {
    /**
     * Synced flag behind isAiming and setAiming. Its default has to be given in defineSynchedData,
     * because the entity's data store only holds values for accessors defined there.
     */
    private static final EntityDataAccessor<Boolean> DATA_AIMING =
            SynchedEntityData.defineId(SoldierZombie.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_RELOADING =
            SynchedEntityData.defineId(SoldierZombie.class, EntityDataSerializers.BOOLEAN);

    /**
     * Per-entity ammo store returned by stash(). The field is final, so the helpers always work on
     * the same instance.
     */
    private final MobAmmoStash stash = new MobAmmoStash();
    /**
     * Null until setLoadout assigns one. loadout() wraps it so callers get an empty Optional
     * rather than null.
     */
    @Nullable private Loadout.Entry loadout;

    public SoldierZombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }

    /** Stock zombie stats with the armour of its vest and helmet. */
    public static AttributeSupplier.Builder attributes() {
        return Zombie.createAttributes()
                .add(Attributes.ARMOR, 6.0);
    }

    /** Soldiers roam the surface: natural spawns need the open sky, spawners skip that test. */
    public static boolean checkSpawnRules(EntityType<SoldierZombie> type, ServerLevelAccessor level,
            MobSpawnType reason, BlockPos pos, RandomSource random) {
        // Both tests must pass: the usual monster rules, then either a spawner reason or open sky
        // at the position. A natural spawn under a roof is refused, while a spawner is held only
        // to the monster rules.
        return Monster.checkMonsterSpawnRules(type, level, reason, pos, random)
                && (MobSpawnType.isSpawner(reason) || level.canSeeSky(pos));
    }

    /** Both looks wear a helmet, so a soldier never burns in daylight. */
    @Override
    public boolean wearsHelmet() {
        return true;
    }

    @Override
    protected void addBehaviourGoals() {
        super.addBehaviourGoals();
        // Added after the zombie's own behaviour goals, at priority 1; in the goal selector, lower
        // numbers are preferred.
        GunnerGoals.addGunGoal(this, 1);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_AIMING, false);
        builder.define(DATA_RELOADING, false);
    }

    @Override
    protected void populateDefaultEquipmentSlots(RandomSource random, DifficultyInstance difficulty) {
        // The gun loadout replaces the vanilla gear roll.
        GunnerSupport.applyLoadout(this, this, random);
    }

    @Override
    protected boolean canReplaceCurrentItem(ItemStack candidate, ItemStack existing) {
        // If keepsGun is true for the held item, a picked-up item never replaces it. Otherwise the
        // zombie's usual comparison decides.
        return !GunnerSupport.keepsGun(existing) && super.canReplaceCurrentItem(candidate, existing);
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        // Runs after the zombie's own death loot, so the gunner drops come on top of the normal
        // ones.
        GunnerSupport.dropLoot(this, this);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Gunner state is written into the same tag after the zombie's fields, with the registry
        // access the helper takes. readAdditionalSaveData loads it back in the same order.
        GunnerSupport.save(this, this, tag, registryAccess());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        GunnerSupport.load(this, this, tag, registryAccess());
    }

    @Override
    public int variantCount() {
        return 2;
    }

    @Override public MobAmmoStash stash() { return stash; }
    @Override public Optional<Loadout.Entry> loadout() { return Optional.ofNullable(loadout); }
    @Override public void setLoadout(@Nullable Loadout.Entry entry) { this.loadout = entry; }

    /**
     * Reads and writes go through entityData, so a value set on the server is sent to clients and
     * read there.
     */
    @Override public boolean isAiming() { return entityData.get(DATA_AIMING); }
    @Override public void setAiming(boolean aiming) { entityData.set(DATA_AIMING, aiming); }
    @Override public boolean isReloading() { return entityData.get(DATA_RELOADING); }
    @Override public void setReloading(boolean reloading) { entityData.set(DATA_RELOADING, reloading); }
}
