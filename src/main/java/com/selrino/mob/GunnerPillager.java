/*
 * A pillager that shoots a gun. Its goal list is the Pillager's, with every crossbow attack goal
 * removed and a gun goal and a melee fallback added. Equipment and raid buffs both go through
 * GunnerSupport.applyLoadout instead of handing out a crossbow. The synced aiming and reloading
 * flags drive the illager arm pose. Death drops and saved data run vanilla first and then
 * GunnerSupport. The loot table is the vanilla pillager's.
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
import net.minecraft.world.entity.ai.goal.RangedCrossbowAttackGoal;
import net.minecraft.world.entity.monster.AbstractIllager;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootTable;

import org.jetbrains.annotations.Nullable;

/**
 * A pillager that shoots a gun instead of a crossbow. The vanilla crossbow
 * goal is replaced by the gun goal, and the crossbow arm poses are reused.
 */
public class GunnerPillager extends Pillager implements GunnerMob {

    /**
     * Defined as false. getArmPose reads them, and on clients they hold the server's last values,
     * so the pose follows the server.
     */
    private static final EntityDataAccessor<Boolean> DATA_AIMING = SynchedEntityData.defineId(GunnerPillager.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_RELOADING = SynchedEntityData.defineId(GunnerPillager.class, EntityDataSerializers.BOOLEAN);

    /**
     * A single stash per mob, returned as the same instance by stash().
     */
    private final MobAmmoStash stash = new MobAmmoStash();
    private @Nullable Loadout.Entry loadout;

    public GunnerPillager(EntityType<? extends Pillager> type, Level level) {
        super(type, level);
    }

    @Override
    protected void registerGoals() {
        // Swap Pillager's crossbow goal for the gun goal, with melee behind it.
        super.registerGoals();
        // Matched by type with any generic argument, so every crossbow attack goal the Pillager
        // registered is removed.
        this.goalSelector.removeAllGoals(goal -> goal instanceof RangedCrossbowAttackGoal<?>);
        // At priority 3 the gun goal outranks the melee goal added at 4.
        GunnerGoals.addGunGoal(this, 3);
        this.goalSelector.addGoal(4, new MeleeAttackGoal(this, 1.0D, false));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_AIMING, false);
        builder.define(DATA_RELOADING, false);
    }

    @Override
    protected void populateDefaultEquipmentSlots(RandomSource random, DifficultyInstance difficulty) {
        // With no super call, the vanilla crossbow is never handed out, and the loadout alone
        // decides the held items.
        GunnerSupport.applyLoadout(this, this, random);
    }

    /**
     * Fully replaces the vanilla raid buff. Neither the wave nor the level is used, and a raider
     * already holding an item keeps it unchanged.
     */
    @Override
    public void applyRaidBuffs(ServerLevel level, int wave, boolean unused) {
        // Only equip a loadout if the raider is empty-handed.
        if (this.getMainHandItem().isEmpty()) {
            GunnerSupport.applyLoadout(this, this, this.getRandom());
        }
    }

    @Override
    public boolean canFireProjectileWeapon(ProjectileWeaponItem projectileWeapon) {
        // Never fires vanilla projectile weapons; it uses a gun.
        return false;
    }

    @Override
    public AbstractIllager.IllagerArmPose getArmPose() {
        // Reloading is checked first, so a pillager that is both reloading and aiming shows the
        // charging pose. Aiming or aggression gives the held-crossbow pose, and anything else is
        // neutral.
        if (this.isReloading()) {
            return AbstractIllager.IllagerArmPose.CROSSBOW_CHARGE;
        }
        if (this.isAiming() || this.isAggressive()) {
            return AbstractIllager.IllagerArmPose.CROSSBOW_HOLD;
        }
        return AbstractIllager.IllagerArmPose.NEUTRAL;
    }

    @Override
    protected boolean canReplaceCurrentItem(ItemStack candidate, ItemStack current) {
        // When keepsGun is true for the current item, pickup swaps are refused before the vanilla
        // rule is asked.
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
        // Always the vanilla pillager table, whatever EntityType this instance has.
        return EntityType.PILLAGER.getDefaultLootTable();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        // Written after the vanilla fields in the same tag and read back in the same order by
        // readAdditionalSaveData.
        GunnerSupport.save(this, this, compound, this.registryAccess());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        GunnerSupport.load(this, this, compound, this.registryAccess());
    }

    // GunnerMob

    @Override
    public MobAmmoStash stash() {
        return this.stash;
    }

    @Override
    public Optional<Loadout.Entry> loadout() {
        // Empty until setLoadout receives a non-null entry.
        return Optional.ofNullable(this.loadout);
    }

    @Override
    public void setLoadout(@Nullable Loadout.Entry loadout) {
        this.loadout = loadout;
    }

    @Override
    public boolean isAiming() {
        // The synced value read by getArmPose.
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
