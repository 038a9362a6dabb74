/*
 * Defines the legion officer, which brings troopers and breachers when it spawns unless it is
 * itself an escort. While it has a live target it counts down a cooldown, and each time that runs
 * out it gives every faction ally in a 16-block box speed and strength with flame particles. It
 * plays a sound when at least one ally was affected. The cooldown is saved so a reload does not
 * restart it.
 */
package com.selrino.mob.tactical;

import com.selrino.registry.NetherLegion;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

/** Legion mobs. */
public final class LegionMobs {

    private LegionMobs() {}

    /**
     * Legion officer. Spawns with an escort and, while it has a live target,
     * periodically gives nearby allies speed and strength.
     */
    public static class Officer extends TacticalMob {

        public static final int RALLY_INTERVAL = 200;
        /**
         * Starts at 40, so the first rally lands on the 40th AI step with a target; the countdown
         * pauses, rather than resets, while there is none.
         */
        private int rallyCooldown = 40;

        public Officer(EntityType<? extends TacticalMob> type, Level level) {
            super(type, level);
        }

        @Override
        protected void onSpawned(ServerLevelAccessor level, MobSpawnType reason) {
            if (Squads.isEscortSpawn(reason)) return;
            Squads.spawnNear(level, this, NetherLegion.LEGION_TROOPER.get(), 3);
            Squads.spawnNear(level, this, NetherLegion.LEGION_BREACHER.get(), 3);
        }

        @Override
        protected void customServerAiStep() {
            super.customServerAiStep();
            if (getTarget() == null || !getTarget().isAlive()) return;
            if (--rallyCooldown > 0) return;
            rallyCooldown = RALLY_INTERVAL;

            int rallied = 0;
            // The box reaches 16 blocks on every side, corners included; nothing in the filter
            // excludes the officer itself.
            for (LivingEntity ally : level().getEntitiesOfClass(LivingEntity.class,
                    getBoundingBox().inflate(16.0), e -> Faction.allied(this, e))) {
                // Both effects last 160 ticks against a 200-tick interval, so while the officer
                // keeps a target, allies go 40 ticks unbuffed between rallies.
                ally.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 160, 0));
                ally.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 160, 0));
                if (level() instanceof ServerLevel server) {
                    server.sendParticles(ParticleTypes.FLAME,
                            ally.getX(), ally.getY() + ally.getBbHeight() + 0.2, ally.getZ(), 6, 0.25, 0.2, 0.25, 0.02);
                }
                rallied++;
            }
            if (rallied > 0) {
                playSound(SoundEvents.VINDICATOR_CELEBRATE, 1.2F, 0.7F);
            }
        }

        @Override
        public void addAdditionalSaveData(CompoundTag tag) {
            super.addAdditionalSaveData(tag);
            tag.putInt("selrino:rally", rallyCooldown);
        }

        @Override
        public void readAdditionalSaveData(CompoundTag tag) {
            super.readAdditionalSaveData(tag);
            // A save without the key keeps the initial 40.
            if (tag.contains("selrino:rally")) rallyCooldown = tag.getInt("selrino:rally");
        }
    }

}
