/*
 * Defines three roles built on TacticalMob: a Medic that heals, a Riot trooper that cuts damage
 * from the front, and a Commander that brings an escort, places one turret and buffs allies. Each
 * one plugs into a different hook of the base mob. The Medic adds a goal through addRoleGoals, the
 * Riot overrides hurt, and the Commander uses onSpawned and customServerAiStep. The Medic and the
 * Riot publish their state through setAction. The Medic's HealGoal and its aiStep share the
 * healCooldown counter.
 */
package com.selrino.mob.tactical;

import com.selrino.defense.DefenseConfig;
import com.selrino.defense.TurretLegacy;
import com.selrino.registry.ModEntities;

import java.util.Comparator;
import java.util.EnumSet;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class SupportMobs {
    /**
     * The class only groups the nested mob types, so it is never instantiated.
     */
    private SupportMobs() {}

    /** Heals itself when badly hurt, otherwise the weakest nearby ally below 70% health. */
    public static class Medic extends TacticalMob {
        /**
         * HealGoal.start sets this value and stop sets it back to 0, so action() reads 1 only
         * while a heal run is active.
         */
        public static final int ACTION_HEALING = 1;
        /**
         * Counts ticks until HealGoal may start again. It is set to 80 when a patient reaches 95%
         * health and counts down once per aiStep.
         */
        private int healCooldown;

        public Medic(EntityType<? extends TacticalMob> type, Level level) {
            super(type, level);
        }

        @Override
        protected void addRoleGoals() {
            // Priority 2 comes before the gun attack (3) and melee (4) goals that TacticalMob
            // registers, so healing wins where they compete for the same flags.
            goalSelector.addGoal(2, new HealGoal(this));
        }

        @Override
        public void aiStep() {
            super.aiStep();
            if (healCooldown > 0) healCooldown--;
        }

        static final class HealGoal extends Goal {
            private final Medic medic;
            /**
             * This is chosen in canUse and cleared in stop. It may be the medic itself.
             */
            @Nullable private LivingEntity patient;
            /**
             * Counts the ticks since start. Walking to the patient also uses up this 100-tick
             * budget.
             */
            private int busy;
            /**
             * Throttles the entity scan. It starts at 0, so the first call scans right away.
             */
            private int checkDelay;

            HealGoal(Medic medic) {
                this.medic = medic;
                setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
            }

            @Override
            public boolean canUse() {
                // Pre-decrementing after checkDelay is reset to 5 means only every fifth call past
                // the cooldown reaches the scan below.
                if (medic.healCooldown > 0 || --checkDelay > 0) return false;
                checkDelay = 5;
                // Below half health the medic treats itself first and skips the ally search.
                if (medic.getHealth() < medic.getMaxHealth() * 0.5F) {
                    patient = medic;
                    return true;
                }
                // Among allies within 12 blocks that are below 70% health, the lowest health
                // fraction wins. For example, an ally at 6/20 (0.3) beats one at 10/20 (0.5).
                patient = medic.level().getEntitiesOfClass(LivingEntity.class,
                                medic.getBoundingBox().inflate(12),
                                e -> e != medic && e.isAlive() && Faction.allied(medic, e)
                                        && e.getHealth() < e.getMaxHealth() * 0.7F)
                        .stream()
                        .min(Comparator.comparingDouble(e -> e.getHealth() / e.getMaxHealth()))
                        .orElse(null);
                return patient != null;
            }

            @Override
            public boolean canContinueToUse() {
                // A run ends after 100 ticks, at full health, on death, or when tick pushes busy
                // to 1000.
                return patient != null && patient.isAlive() && busy < 100
                        && patient.getHealth() < patient.getMaxHealth();
            }

            @Override
            public void start() {
                busy = 0;
                medic.setAction(ACTION_HEALING);
            }

            @Override
            public void stop() {
                medic.setAction(0);
                medic.getNavigation().stop();
                patient = null;
            }

            @Override
            public void tick() {
                if (patient == null) return;
                busy++;
                medic.getLookControl().setLookAt(patient, 30.0F, 30.0F);
                // The medic walks until it is within 2.5 blocks and does not heal while moving.
                // Self-healing skips this step.
                if (patient != medic && medic.distanceTo(patient) > 2.5) {
                    medic.getNavigation().moveTo(patient, 1.15);
                    return;
                }
                medic.getNavigation().stop();
                // The medic heals every 20th busy tick, giving at most five heals of 4 health in
                // one run if it starts in range.
                if (busy % 20 == 0) {
                    patient.heal(4.0F);
                    // Particles are only sent from the server level.
                    if (medic.level() instanceof ServerLevel sl) {
                        sl.sendParticles(ParticleTypes.HEART, patient.getX(),
                                patient.getY() + patient.getBbHeight() + 0.3, patient.getZ(),
                                3, 0.3, 0.2, 0.3, 0.0);
                    }
                    medic.playSound(SoundEvents.BREWING_STAND_BREW, 0.6F, 1.4F);
                    // At 95% or more, busy is set to 1000, which fails the busy < 100 check and
                    // ends the run. The 80-tick cooldown then blocks the next canUse.
                    if (patient.getHealth() >= patient.getMaxHealth() * 0.95F) {
                        medic.healCooldown = 80;
                        busy = 1000;
                    }
                }
            }
        }
    }

    /**
     * Riot trooper: its shield blocks most damage coming from the front; the action flags
     * the shield as raised while it has a target.
     */
    public static class Riot extends TacticalMob {
        /**
         * aiStep sets this on the server whenever the mob has any target.
         */
        public static final int ACTION_SHIELD = 1;
        /** Fraction of incoming damage that gets through when facing the threat. */
        public static final float FRONT_DAMAGE_FACTOR = 0.2F;

        public Riot(EntityType<? extends TacticalMob> type, Level level) {
            super(type, level);
        }

        /**
         * The check is horizontal only. A source blocks when its direction is within about 69.5
         * degrees (dot > 0.35) of the body's facing. For example, a source straight ahead gives a
         * dot of 1 and is blocked, while one to the side gives 0 and is not.
         */
        public boolean blocks(DamageSource source) {
            Vec3 from = source.getSourcePosition();
            // A source with no position, or one tagged to bypass shields, is never blocked.
            if (from == null || source.is(DamageTypeTags.BYPASSES_SHIELD)) return false;
            // The vertical part is zeroed, so a height difference does not change the angle.
            Vec3 toSource = from.subtract(position()).multiply(1, 0, 1);
            // A source directly above or below has no horizontal direction, so it counts as
            // unblocked.
            if (toSource.lengthSqr() < 1.0E-4) return false;
            // The facing comes from the body rotation, not the head.
            Vec3 facing = Vec3.directionFromRotation(0.0F, yBodyRot);
            return toSource.normalize().dot(facing) > 0.35;
        }

        @Override
        public boolean hurt(DamageSource source, float amount) {
            // Blocked hits still reach super.hurt, only reduced. For example, 10 damage becomes 2.
            if (!level().isClientSide() && blocks(source)) {
                level().playSound(null, blockPosition(), SoundEvents.SHIELD_BLOCK, SoundSource.HOSTILE, 1.0F,
                        0.8F + random.nextFloat() * 0.3F);
                amount *= FRONT_DAMAGE_FACTOR;
            }
            return super.hurt(source, amount);
        }

        @Override
        public void aiStep() {
            super.aiStep();
            // The action is only written on the server, and the synced data carries it to clients.
            if (!level().isClientSide()) setAction(getTarget() != null ? ACTION_SHIELD : 0);
        }
    }

    /**
     * Commander: spawns with an escort, deploys a sentry turret once close to its target and
     * periodically rallies nearby allies with speed and strength.
     */
    public static class Commander extends TacticalMob {
        /**
         * The first rally happens 40 ticks after the target check first passes, then every 200
         * ticks.
         */
        private int rallyCooldown = 40;
        /**
         * Saved, so a mob that is reloaded does not deploy a second turret.
         */
        private boolean turretDeployed;

        public Commander(EntityType<? extends TacticalMob> type, Level level) {
            super(type, level);
        }

        @Override
        protected void onSpawned(ServerLevelAccessor level, MobSpawnType reason) {
            // When the spawn reason counts as an escort spawn, the mob gets no escort. Otherwise
            // it brings two riflemen and a medic.
            if (Squads.isEscortSpawn(reason)) return;
            Squads.spawnNear(level, this, ModEntities.MERC_RIFLEMAN.get(), 3);
            Squads.spawnNear(level, this, ModEntities.MERC_RIFLEMAN.get(), 3);
            Squads.spawnNear(level, this, ModEntities.MERC_MEDIC.get(), 3);
        }

        @Override
        protected void customServerAiStep() {
            super.customServerAiStep();
            LivingEntity target = getTarget();
            // Without a live target this returns early, so rallyCooldown also pauses.
            if (target == null || !target.isAlive()) return;
            // The flag is set before placing, so a failed placement is never retried.
            if (!turretDeployed && distanceTo(target) < 32) {
                turretDeployed = true;
                // Prefer a turret block when enabled; otherwise spawn a turret entity.
                boolean block = DefenseConfig.enemyTurretBlocks()
                        && TurretLegacy.placeEnemyBeside((ServerLevel) level(), this, target);
                // The entity is only spawned when block placement is off or fails. The sound plays
                // only if the spawn returns an entity.
                if (!block && Squads.spawnBeside((ServerLevel) level(), this, target,
                        ModEntities.SENTRY_TURRET.get()) != null) {
                    playSound(SoundEvents.ANVIL_PLACE, 0.7F, 1.3F);
                }
            }
            if (--rallyCooldown <= 0) {
                rallyCooldown = 200;
                int rallied = 0;
                for (LivingEntity ally : level().getEntitiesOfClass(LivingEntity.class,
                        getBoundingBox().inflate(16), e -> Faction.allied(this, e))) {
                    ally.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 160, 0));
                    ally.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 160, 0));
                    rallied++;
                }
                // The celebrate sound plays only when at least one ally was buffed.
                if (rallied > 0) playSound(SoundEvents.VINDICATOR_CELEBRATE, 1.2F, 0.8F);
            }
        }

        @Override
        public void addAdditionalSaveData(CompoundTag tag) {
            super.addAdditionalSaveData(tag);
            tag.putBoolean("selrino:turret", turretDeployed);
        }

        @Override
        public void readAdditionalSaveData(CompoundTag tag) {
            super.readAdditionalSaveData(tag);
            turretDeployed = tag.getBoolean("selrino:turret");
        }
    }
}
