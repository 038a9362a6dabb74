/*
 * Defines two bandit-faction mobs. Warlord is a boss whose bar tracks its health and the players
 * tracking it. It brings an escort when it spawns, and the first time its health drops to half it
 * enrages once, gaining permanent speed and a second wave of spawns, with that flag kept across
 * saves. WarHound is a melee monster whose attributes, experience, faction and variant count come
 * from a TacticalSpec looked up by entity type. Its variant is rolled at spawn, synced to clients
 * and stored in the save data.
 */
package com.selrino.mob.tactical;

import com.selrino.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LeapAtTargetGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;

import org.jetbrains.annotations.Nullable;

/** Bandit mobs. */
public final class BanditMobs {

    /**
     * Only holds the nested mob classes, so it is never instantiated.
     */
    private BanditMobs() {}

    /**
     * Bandit boss with a boss bar. Spawns with an escort and, once below half
     * health, enrages and calls in reinforcements.
     */
    public static class Warlord extends TacticalMob {

        /**
         * Built in the field initializer, so the bar starts with the display name the entity has
         * during construction; later name changes reach it through setCustomName.
         */
        private final BossBar bar = new BossBar(this, BossBar.Style.WARLORD);
        /**
         * Guards the enrage block so it runs once; it is saved under selrino:enraged so a reloaded
         * warlord already below half health does not enrage and call reinforcements again.
         */
        private boolean enraged;

        public Warlord(EntityType<? extends TacticalMob> type, Level level) {
            super(type, level);
        }

        @Override
        protected void onSpawned(ServerLevelAccessor level, MobSpawnType reason) {
            // Brings thugs, gunners and hounds, unless it is itself part of an escort.
            if (Squads.isEscortSpawn(reason)) return;
            Squads.spawnNear(level, this, ModEntities.BANDIT_THUG.get(), 4);
            Squads.spawnNear(level, this, ModEntities.BANDIT_GUNNER.get(), 4);
            Squads.spawnNear(level, this, ModEntities.WAR_HOUND.get(), 3);
        }

        @Override
        protected void customServerAiStep() {
            super.customServerAiStep();
            // Runs every server AI step, so the bar's progress follows health changes from any
            // source within a tick.
            bar.update();
            // Example: with 200 maximum health the block fires on the first step where health is
            // 100 or less; the enraged check keeps later steps from repeating it.
            if (!enraged && getHealth() <= getMaxHealth() * 0.5F) {
                enraged = true;
                playSound(SoundEvents.RAVAGER_ROAR, 2.0F, 0.8F);
                // Amplifier 0 gives Speed I, and a duration of Integer.MAX_VALUE ticks makes it
                // last for the rest of the fight.
                addEffect(new MobEffectInstance(
                        MobEffects.MOVEMENT_SPEED, Integer.MAX_VALUE, 0));
                // The flag, roar and speed are applied whatever the level type; only the particles
                // and the extra spawns need the ServerLevel this match provides.
                if (level() instanceof ServerLevel server) {
                    server.sendParticles(ParticleTypes.ANGRY_VILLAGER,
                            getX(), getY() + 2.2, getZ(), 8, 0.6, 0.3, 0.6, 0.0);
                    // One-time reinforcements on enrage.
                    Squads.spawnNear(server, this, ModEntities.BANDIT_THUG.get(), 5);
                    Squads.spawnNear(server, this, ModEntities.BANDIT_SHOTGUNNER.get(), 5);
                    Squads.spawnNear(server, this, ModEntities.WAR_HOUND.get(), 4);
                }
            }
        }

        @Override
        public void startSeenByPlayer(ServerPlayer player) {
            // Ties bar visibility to entity tracking: a player gets the bar when the server starts
            // sending them this entity and loses it when that stops.
            super.startSeenByPlayer(player);
            bar.add(player);
        }

        @Override
        public void stopSeenByPlayer(ServerPlayer player) {
            super.stopSeenByPlayer(player);
            bar.remove(player);
        }

        @Override
        public void remove(Entity.RemovalReason reason) {
            // Drops every viewer whenever the entity is removed, whatever the reason, so no player
            // keeps a bar for a warlord that is gone.
            super.remove(reason);
            bar.clear();
        }

        public BossBar bossBar() {
            return bar;
        }

        /** Keeps the boss bar title in sync with the name. */
        @Override
        public void setCustomName(@Nullable Component name) {
            super.setCustomName(name);
            // Called after super so the bar copies the display name that already includes the new
            // custom name.
            bar.rename();
        }

        @Override
        public void addAdditionalSaveData(CompoundTag tag) {
            super.addAdditionalSaveData(tag);
            tag.putBoolean("selrino:enraged", enraged);
        }

        @Override
        public void readAdditionalSaveData(CompoundTag tag) {
            super.readAdditionalSaveData(tag);
            // A save without this key reads as false, so a warlord loaded from such a save below
            // half health enrages again.
            enraged = tag.getBoolean("selrino:enraged");
        }
    }

    /**
     * Melee hound that leaps at its target. Its stats, faction and texture
     * variants come from its {@link TacticalSpec}.
     */
    public static class WarHound extends Monster implements Faction.Member {

        /**
         * Synced entity data so clients receive the rolled variant; it stays 0 until finalizeSpawn
         * or a load sets it.
         */
        private static final EntityDataAccessor<Integer> DATA_VARIANT =
                SynchedEntityData.defineId(WarHound.class,
                        EntityDataSerializers.INT);

        /** Resolved lazily from the entity type. */
        private TacticalSpec spec;

        public WarHound(EntityType<? extends Monster> type, Level level) {
            super(type, level);
            // The constructor already calls spec(), which works because super has set the entity
            // type; the result is cached for the later faction and variant lookups.
            this.xpReward = spec().xp();
        }

        // No preference for any block when picking where to walk.
        @Override
        public float getWalkTargetValue(BlockPos pos, LevelReader level) {
            return 0.0F;
        }

        private TacticalSpec spec() {
            if (spec == null) spec = TacticalSpecs.of(getType());
            return spec;
        }

        /**
         * Static so attributes can be built from a spec before any hound exists; follow range is
         * fixed at 24 blocks whatever the spec says.
         */
        public static AttributeSupplier.Builder attributes(TacticalSpec spec) {
            return Monster.createMonsterAttributes()
                    .add(Attributes.MAX_HEALTH, spec.health())
                    .add(Attributes.MOVEMENT_SPEED, spec.speed())
                    .add(Attributes.ATTACK_DAMAGE, spec.meleeDamage())
                    .add(Attributes.FOLLOW_RANGE, 24.0);
        }

        @Override
        public Faction faction() {
            return spec().faction();
        }

        @Override
        protected void registerGoals() {
            // Lower numbers take priority: floating comes first, the leap outranks the melee
            // chase, and strolling and looking only run when nothing higher holds the same
            // controls.
            goalSelector.addGoal(0, new FloatGoal(this));
            goalSelector.addGoal(2, new LeapAtTargetGoal(this, 0.4F));
            goalSelector.addGoal(3, new MeleeAttackGoal(this, 1.25, true));
            goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.9));
            goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 8.0F));
            goalSelector.addGoal(8, new RandomLookAroundGoal(this));

            targetSelector.addGoal(1, new HurtByTargetGoal(this));
            targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
            // Third target choice after revenge and players: any living entity of another faction,
            // rechecked at random interval 10 and requiring sight; entities that are not faction
            // members never pass Faction.enemies.
            targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 10,
                    true, false, e -> Faction.enemies(this, e)));
        }

        // Members of the same faction are allies.
        @Override
        public boolean isAlliedTo(Entity other) {
            // Same faction counts as allied first; otherwise the vanilla team rules decide.
            return Faction.allied(this, other) || super.isAlliedTo(other);
        }

        @Override
        protected void defineSynchedData(SynchedEntityData.Builder builder) {
            super.defineSynchedData(builder);
            builder.define(DATA_VARIANT, 0);
        }

        public int variant() {
            return entityData.get(DATA_VARIANT);
        }

        @Override
        @Nullable
        public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                            MobSpawnType reason,
                                            @Nullable SpawnGroupData data) {
            // Rolls a variant from 0 to variants minus 1; Math.max turns a spec with zero variants
            // into nextInt(1), which gives 0 instead of throwing.
            entityData.set(DATA_VARIANT, random.nextInt(Math.max(1, spec().variants())));
            return super.finalizeSpawn(level, difficulty, reason, data);
        }

        @Override
        public void addAdditionalSaveData(CompoundTag tag) {
            super.addAdditionalSaveData(tag);
            tag.putInt("selrino:variant", variant());
        }

        @Override
        public void readAdditionalSaveData(CompoundTag tag) {
            // Example of the wrap below: a stored 5 with 3 variants becomes 2, a stored -1 becomes
            // 2, and a missing key reads as 0.
            super.readAdditionalSaveData(tag);
            // Wrap the stored variant into the range this type currently has.
            entityData.set(DATA_VARIANT, Math.floorMod(tag.getInt("selrino:variant"),
                    Math.max(1, spec().variants())));
        }

        @Override
        protected SoundEvent getAmbientSound() {
            return getTarget() != null ? SoundEvents.WOLF_GROWL : SoundEvents.WOLF_AMBIENT;
        }

        @Override
        protected SoundEvent getHurtSound(DamageSource source) {
            return SoundEvents.WOLF_HURT;
        }

        @Override
        protected SoundEvent getDeathSound() {
            return SoundEvents.WOLF_DEATH;
        }

        @Override
        public float getVoicePitch() {
            // Pitch falls between 0.8 and 0.9, below 1.0, with a small random spread per sound.
            return 0.8F + random.nextFloat() * 0.1F;
        }
    }
}
