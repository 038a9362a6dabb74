/*
 * Provides the base gunner mob, whose stats, faction, boss flag, skin count, role and ammo type
 * come from a TacticalSpec looked up by entity type. It registers a shared goal layout and lets
 * subclasses extend it through addRoleGoals, addIdleGoals and onSpawned. Faction allies are
 * treated as friends, and when the mob is hit it sets the attacker as target for nearby idle
 * allies. Aiming, reloading, skin variant and current action are synced entity data. Ammo lives in
 * a stash sized by stashSlots(). Saved ammo that no longer fits moves to an overflow list, which
 * is dropped on the next server tick or at death.
 */
package com.selrino.mob.tactical;

import com.selrino.ammo.AmmoVariant;
import com.selrino.companion.OwnedUnit;
import com.selrino.config.TmConfig;
import com.selrino.mob.GunnerMob;
import com.selrino.mob.GunnerSupport;
import com.selrino.mob.Loadout;
import com.selrino.mob.MobAmmoStash;
import com.selrino.mob.ai.GunAttackGoal;
import com.selrino.mob.ai.GunMovement;
import com.selrino.registry.ModSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemHandlerHelper;

import org.jetbrains.annotations.Nullable;

/**
 * The shared body of the tactical roster: a faction-aligned gunner that carries its own ammo
 * stash and syncs its skin variant and current action to clients.
 */
public class TacticalMob extends Monster implements GunnerMob, GunMovement, Faction.Member {
    private static final EntityDataAccessor<Boolean> DATA_AIMING =
            SynchedEntityData.defineId(TacticalMob.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_RELOADING =
            SynchedEntityData.defineId(TacticalMob.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_VARIANT =
            SynchedEntityData.defineId(TacticalMob.class, EntityDataSerializers.INT);
    /**
     * Holds a role-defined action id, where 0 means none. For example, the medic uses 1 for
     * healing and the riot trooper uses 1 for its shield.
     */
    private static final EntityDataAccessor<Integer> DATA_ACTION =
            SynchedEntityData.defineId(TacticalMob.class, EntityDataSerializers.INT);

    /**
     * Filled lazily by spec(), so it is never read directly.
     */
    private TacticalSpec spec;
    private final MobAmmoStash stash;
    /**
     * Holds ammo that did not fit the stash after loading. It is only kept between a load and the
     * next server tick or death.
     */
    private final List<ItemStack> stashOverflow = new ArrayList<>();
    private static final String TAG_STASH_OVERFLOW = "selrino:stash_overflow";
    @Nullable private Loadout.Entry loadout;
    /**
     * Records the tickCount at the last action change. It is not saved, and tickCount -
     * actionStart gives how long the current action has run.
     */
    private int actionStart;

    public TacticalMob(EntityType<? extends TacticalMob> type, Level level) {
        super(type, level);
        // stashSlots() runs during construction, before subclass field initialisers, so overrides
        // must return a value that does not depend on instance fields.
        this.stash = new MobAmmoStash(stashSlots());
        // spec() is lazy, which is what makes it usable this early in the constructor.
        this.xpReward = spec().xp();
    }

    protected int stashSlots() {
        return 2;
    }

    /**
     * The spec's speed feeds both ground and flying speed.
     */
    public static AttributeSupplier.Builder attributes(TacticalSpec s) {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, s.health())
                .add(Attributes.ARMOR, s.armor())
                .add(Attributes.MOVEMENT_SPEED, s.speed())
                .add(Attributes.FOLLOW_RANGE, s.followRange())
                .add(Attributes.KNOCKBACK_RESISTANCE, s.knockbackResistance())
                .add(Attributes.ATTACK_DAMAGE, s.meleeDamage())
                .add(Attributes.FLYING_SPEED, s.speed());
    }

    public TacticalSpec spec() {
        // The spec is cached on first use, and the type lookup only happens once.
        if (spec == null) spec = TacticalSpecs.of(getType());
        return spec;
    }

    @Override
    public Faction faction() {
        return spec().faction();
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // Role goals are added after the float goal (0) and before gun (3) and melee (4).
        // Subclasses can take slots 1 and 2 to outrank combat.
        addRoleGoals();
        goalSelector.addGoal(3, new GunAttackGoal<>(this, 1.0));
        goalSelector.addGoal(4, new MeleeAttackGoal(this, 1.1, false));
        addIdleGoals();

        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        // With a random interval of 10, line of sight required and reachability not required, this
        // picks any living entity that Faction.enemies approves.
        targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 10, true, false,
                e -> Faction.enemies(this, e)));
        // Only bandits also hunt villagers, and at the lowest target priority.
        if (faction() == Faction.BANDITS) {
            targetSelector.addGoal(4, new NearestAttackableTargetGoal<>(this, AbstractVillager.class, false));
        }
    }

    /** Subclasses add their role-specific goals here. */
    protected void addRoleGoals() {}

    protected void addIdleGoals() {
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.8));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 12.0F));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
    }

    /** Bosses never despawn when far away. */
    @Override
    public boolean removeWhenFarAway(double distance) {
        // Bosses stay loaded. Other mobs follow the vanilla far-away rule.
        return !spec().boss() && super.removeWhenFarAway(distance);
    }

    /** No position is preferred when wandering. */
    @Override
    public float getWalkTargetValue(BlockPos pos, LevelReader level) {
        return 0.0F;
    }

    /** The tactical roster does no extra movement for the gun attack. */
    @Override
    public boolean moveForGun(LivingEntity target, double distance, boolean canSee, float range, boolean reloading) {
        return false;
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        // Faction alliance is checked before the vanilla team check, so allies never target each
        // other through canAttack.
        return Faction.allied(this, other) || super.isAlliedTo(other);
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        return !Faction.allied(this, target) && super.canAttack(target);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        boolean hurt = super.hurt(source, amount);
        // The alarm only fires on the server, after damage was accepted, and only for a living
        // attacker that is not allied.
        if (hurt && !level().isClientSide && source.getEntity() instanceof LivingEntity attacker
                && !Faction.allied(this, attacker)) {
            // Owned companions don't call nearby allies into their fights.
            if (this instanceof OwnedUnit) return hurt;
            for (Mob ally : level().getEntitiesOfClass(Mob.class, getBoundingBox().inflate(16),
                    m -> m != this && Faction.allied(this, m) && !(m instanceof OwnedUnit))) {
                // Allies within 16 blocks that already have a live target keep it. Only idle ones
                // switch to the attacker. Owned companions are never recruited.
                if (ally.getTarget() == null || !ally.getTarget().isAlive()) ally.setTarget(attacker);
            }
        }
        return hurt;
    }

    @Override
    public @Nullable SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                                  MobSpawnType reason, @Nullable SpawnGroupData data) {
        SpawnGroupData result = super.finalizeSpawn(level, difficulty, reason, data);
        // Math.max guards a zero or negative variant count. For example, with 0 variants
        // nextInt(1) returns 0.
        setVariant(random.nextInt(Math.max(1, spec().variants())));
        populateDefaultEquipmentSlots(random, difficulty);
        // The drop chance is set after the loadout so it applies to the gun that was just
        // equipped.
        setDropChance(EquipmentSlot.MAINHAND, (float) GunDropChance.get(spec()));
        // onSpawned runs last, once the variant and equipment are in place.
        onSpawned(level, reason);
        return result;
    }

    /** Hook for role-specific spawn setup, such as escorts. */
    protected void onSpawned(ServerLevelAccessor level, MobSpawnType reason) {}

    /** Armed roles roll a gun loadout. */
    @Override
    protected void populateDefaultEquipmentSlots(RandomSource random, DifficultyInstance difficulty) {
        // super is not called, so unarmed roles get no vanilla default equipment.
        if (spec().role().armed()) GunnerSupport.applyLoadout(this, this, random);
    }

    /** Never swaps out a gun that the mob keeps. */
    @Override
    protected boolean canReplaceCurrentItem(ItemStack candidate, ItemStack existing) {
        return !GunnerSupport.keepsGun(existing) && super.canReplaceCurrentItem(candidate, existing);
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        GunnerSupport.dropLoot(this, this);
        // Overflow that the tick has not dropped yet is dropped along with the death loot.
        for (ItemStack rest : takeStashOverflow()) spawnAtLocation(rest);
    }

    // ---- mechanical classifier: machines autoload and use mechanical sounds ----
    public boolean autoloader() {
        return mechanical();
    }

    protected boolean mechanical() {
        return switch (spec().role()) {
            // Only these four roles count as machines. They get autoloading, mechanical sounds and
            // a shorter ambient interval.
            case TURRET, DRONE, WALKER, COLOSSUS -> true;
            default -> false;
        };
    }

    // ---- voice: machines use mod sounds, others vanilla voices by faction ----
    @Override
    protected SoundEvent getAmbientSound() {
        if (mechanical()) return ModSounds.MECH_AMBIENT.get();
        return faction() == Faction.BANDITS ? SoundEvents.PILLAGER_AMBIENT : SoundEvents.VINDICATOR_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        if (mechanical()) return ModSounds.MECH_HURT.get();
        return faction() == Faction.BANDITS ? SoundEvents.PILLAGER_HURT : SoundEvents.VINDICATOR_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        if (mechanical()) return ModSounds.MECH_DEATH.get();
        return faction() == Faction.BANDITS ? SoundEvents.PILLAGER_DEATH : SoundEvents.VINDICATOR_DEATH;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        if (mechanical()) {
            // The pitch is randomised between 0.9 and 1.1.
            playSound(ModSounds.MECH_STEP.get(), 0.4F, 0.9F + random.nextFloat() * 0.2F);
        } else {
            super.playStepSound(pos, state);
        }
    }

    @Override
    public int getAmbientSoundInterval() {
        // Machines make ambient sounds every 160 ticks on average, and others every 240.
        return mechanical() ? 160 : 240;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_AIMING, false);
        builder.define(DATA_RELOADING, false);
        builder.define(DATA_VARIANT, 0);
        builder.define(DATA_ACTION, 0);
    }

    public int variant() {
        return entityData.get(DATA_VARIANT);
    }

    public void setVariant(int variant) {
        // The value wraps into range. With 3 variants, 5 becomes 2, -1 becomes 2, and any value
        // with 0 variants becomes 0.
        entityData.set(DATA_VARIANT, Math.floorMod(variant, Math.max(1, spec().variants())));
    }

    public int action() {
        return entityData.get(DATA_ACTION);
    }

    public int actionStart() {
        return actionStart;
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // This runs whenever the synced action changes, so actionStart follows every setAction
        // that alters the value.
        if (DATA_ACTION.equals(key)) actionStart = tickCount;
    }

    public void setAction(int action) {
        entityData.set(DATA_ACTION, action);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        GunnerSupport.save(this, this, tag, registryAccess());
        // The overflow tag is only written when there is something to save.
        if (!stashOverflow.isEmpty()) {
            ListTag list = new ListTag();
            for (ItemStack s : stashOverflow) list.add(s.save(registryAccess()));
            tag.put(TAG_STASH_OVERFLOW, list);
        }
        tag.putInt("selrino:variant", variant());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        GunnerSupport.load(this, this, tag, registryAccess());
        // The list is cleared first so a second load does not add duplicates.
        stashOverflow.clear();
        ListTag overflow = tag.getList(TAG_STASH_OVERFLOW, net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < overflow.size(); i++) {
            ItemStack.parse(registryAccess(), overflow.getCompound(i)).ifPresent(stashOverflow::add);
        }
        // If stashSlots() changed since saving, re-fit the saved ammo; what no longer fits overflows.
        fitStash();
        // The saved variant goes through setVariant, which wraps it again if the spec's variant
        // count changed.
        setVariant(tag.getInt("selrino:variant"));
    }

    @Override
    public MobAmmoStash stash() {
        return stash;
    }

    /** Resizes the stash to stashSlots(), moving anything that no longer fits into the overflow. */
    private void fitStash() {
        int want = stashSlots();
        // When the size already matches, the saved contents stay exactly as loaded.
        if (stash.getSlots() == want) return;
        List<ItemStack> items = new ArrayList<>();
        // Copies are taken before setSize, and then re-inserted with stacking. For example, two
        // half stacks from a 3-slot stash can merge into one slot of a 2-slot stash. Only true
        // leftovers overflow.
        for (int i = 0; i < stash.getSlots(); i++) if (!stash.getStackInSlot(i).isEmpty()) items.add(stash.getStackInSlot(i).copy());
        stash.setSize(want);
        for (ItemStack s : items) {
            ItemStack rest = ItemHandlerHelper.insertItemStacked(stash, s, false);
            if (!rest.isEmpty()) stashOverflow.add(rest);
        }
    }

    /** Returns and clears the ammo the stash couldn't hold. */
    public List<ItemStack> takeStashOverflow() {
        // This returns a shared empty list when there is nothing, and otherwise a fresh copy while
        // the field is emptied.
        if (stashOverflow.isEmpty()) return List.of();
        List<ItemStack> taken = new ArrayList<>(stashOverflow);
        stashOverflow.clear();
        return taken;
    }

    @Override
    public void tick() {
        super.tick();
        // Overflow ammo is dropped on the server as soon as it appears.
        if (!stashOverflow.isEmpty() && !level().isClientSide) {
            // Clients never drop items. The server empties the list in the same tick.
            stashOverflow.forEach(this::spawnAtLocation);
            stashOverflow.clear();
        }
    }

    @Override
    public Optional<Loadout.Entry> loadout() {
        return Optional.ofNullable(loadout);
    }

    @Override
    public void setLoadout(@Nullable Loadout.Entry entry) {
        this.loadout = entry;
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

    @Override
    public AmmoVariant ammoVariant() {
        return spec().ammoVariant();
    }

    /** Main-hand drop chance: bosses always drop their gun, others use the configured chance. */
    static final class GunDropChance {
        static double get(TacticalSpec spec) {
            // This fallback applies when the server config is not loaded yet.
            if (spec.boss()) return 2.0; // above 1: the gun always drops
            return TmConfig.SERVER_SPEC.isLoaded() ? TmConfig.MOB_GUN_DROP_CHANCE.get() : 0.05;
        }
    }
}
