// Stand-in for TACZ's EntityHurtByGunEvent: posted when a bullet hurts an entity; Pre may change or cancel the hit.
package com.tacz.guns.api.event.common;

import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.fml.LogicalSide;
import org.apache.commons.lang3.tuple.Pair;

public class EntityHurtByGunEvent extends Event implements ICancellableEvent {
    protected final Entity bullet;
    protected @Nullable Entity hurtEntity;
    protected @Nullable LivingEntity attacker;
    protected ResourceLocation gunId;
    protected ResourceLocation gunDisplayId;
    protected float baseAmount;
    protected DamageSource nonApPartDamageSource;
    protected DamageSource apPartDamageSource;
    protected boolean isHeadShot;
    protected float headshotMultiplier;
    protected final LogicalSide logicalSide;

    protected EntityHurtByGunEvent(Entity bullet, @Nullable Entity hurtEntity, @Nullable LivingEntity attacker,
                                   ResourceLocation gunId, ResourceLocation gunDisplayId, float baseAmount,
                                   @Nullable Pair<DamageSource, DamageSource> sources, boolean isHeadShot,
                                   float headshotMultiplier, LogicalSide logicalSide) {
        this.bullet = bullet;
        this.hurtEntity = hurtEntity;
        this.attacker = attacker;
        this.gunId = gunId;
        this.gunDisplayId = gunDisplayId;
        this.baseAmount = baseAmount;
        this.nonApPartDamageSource = sources == null ? null : sources.getLeft();
        this.apPartDamageSource = sources == null ? null : sources.getRight();
        this.isHeadShot = isHeadShot;
        this.headshotMultiplier = headshotMultiplier;
        this.logicalSide = logicalSide;
    }

    /**
     * In this stub Pre can change only the base amount, while TACZ's Pre event also has setters
     * for the other hit values, such as the headshot flag and multiplier.
     */
    public static class Pre extends EntityHurtByGunEvent implements ICancellableEvent {
        public Pre(Entity bullet, @Nullable Entity hurtEntity, @Nullable LivingEntity attacker,
                   ResourceLocation gunId, ResourceLocation gunDisplayId, float amount,
                   @Nullable Pair<DamageSource, DamageSource> sources, boolean isHeadShot,
                   float headshotMultiplier, LogicalSide logicalSide) {
            super(bullet, hurtEntity, attacker, gunId, gunDisplayId, amount, sources, isHeadShot, headshotMultiplier, logicalSide);
        }

        public final void setBaseAmount(float baseAmount) {
            this.baseAmount = baseAmount;
        }
    }

    @Nullable
    public Entity getHurtEntity() {
        return hurtEntity;
    }

    @Nullable
    public LivingEntity getAttacker() {
        return attacker;
    }

    public float getBaseAmount() {
        return baseAmount;
    }

    public LogicalSide getLogicalSide() {
        return logicalSide;
    }
}
