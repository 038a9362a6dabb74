/*
 * Runs a short-lived flying mob that targets the nearest player, steers toward them on each server
 * tick and spends itself in a single zap on contact. tick counts its life and fizzles it after
 * LIFETIME ticks. Without a valid target it slows and bobs in place; otherwise it blends a
 * wobbling chase vector into its motion and calls zap once within 1.3 blocks. zap deals
 * shock-scaled damage, jams a player, draws an arc and plays a sound before discarding the mob;
 * client ticks only emit sparks.
 */
package com.selrino.boss.henry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A small flying spark that chases players, zaps and jams them on contact,
 * then disappears. Fizzles out after its lifetime.
 */
public class MilliHenry extends Monster {

    /**
     * Serves as the ATTACK_DAMAGE attribute and as the base for zap, which multiplies it by
     * HenryDamage.shockFactor.
     */
    public static final float ZAP_DAMAGE = 4f;
    /** ticks before it gives up on the hunt and fizzles */
    public static final int LIFETIME = 600;
    /** jam ticks per zap */
    public static final int ZAP_JAM = 20;

    /**
     * Server-side tick counter compared with LIFETIME.
     */
    private int life;

    public MilliHenry(EntityType<? extends MilliHenry> type, Level level) {
        super(type, level);
        // Gravity is off so the mob hovers on the motion that tick sets.
        this.setNoGravity(true);
        this.xpReward = 2;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 8.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.FLYING_SPEED, 0.6)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.ATTACK_DAMAGE, ZAP_DAMAGE);
    }

    @Override
    protected void registerGoals() {
        // Only a targeting goal is registered, and movement comes from tick; false means the
        // player need not be in sight.
        this.targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            if (random.nextInt(3) == 0) {
                level().addParticle(ParticleTypes.ELECTRIC_SPARK,
                        getX() + (random.nextDouble() - 0.5) * 0.5,
                        getY() + 0.25 + (random.nextDouble() - 0.5) * 0.5,
                        getZ() + (random.nextDouble() - 0.5) * 0.5, 0, 0, 0);
            }
            return;
        }
        // The counter rises on every server tick, so on tick 601 the mob fizzles whether or not it
        // has a target.
        if (++life > LIFETIME) {
            fizzle();
            return;
        }
        LivingEntity t = getTarget();
        // Creative and spectator players are treated as no target here. Velocity decays by 15% per
        // tick, plus a sine bob of at most 0.01.
        if (t == null || !t.isAlive() || (t instanceof Player p && (p.isCreative() || p.isSpectator()))) {
            // no valid target: slow down and bob in place
            setDeltaMovement(getDeltaMovement().scale(0.85).add(0, Math.sin(tickCount * 0.2) * 0.01, 0));
            return;
        }
        // Aims at 60% of the target's height.
        Vec3 to = t.position().add(0, t.getBbHeight() * 0.6, 0).subtract(position());
        double dist = to.length();
        Vec3 wobble = new Vec3(Math.sin(tickCount * 0.35) * 0.06,
                Math.cos(tickCount * 0.25) * 0.05, Math.cos(tickCount * 0.3) * 0.06);
        Vec3 v = to.normalize().scale(0.34).add(wobble);
        // Each tick keeps 55% of the current motion and adds 45% of the desired 0.34-speed vector,
        // so with steady aim the speed converges to about 0.34 plus the wobble.
        setDeltaMovement(getDeltaMovement().scale(0.55).add(v.scale(0.45)));
        // Distance is measured to the aim point at 60% of the target's height, not to its feet.
        if (dist < 1.3) {
            zap(t);
        }
    }

    /**
     * Players are also jammed for ZAP_JAM ticks. The arc and sound use the mob's position, so
     * discard runs last.
     */
    void zap(LivingEntity t) {
        if (!(level() instanceof ServerLevel sl)) return;
        t.hurt(HenryDamage.source(sl, HenryDamage.TESLA_ARC, this),
                ZAP_DAMAGE * HenryDamage.shockFactor(t));
        if (t instanceof ServerPlayer p) EmpJam.jam(p, ZAP_JAM);
        ArcEffects.arc(sl, position(), t.position().add(0, t.getBbHeight() * 0.5, 0), ArcEffects.TESLA);
        sl.playSound(null, getX(), getY(), getZ(), SoundEvents.LIGHTNING_BOLT_IMPACT,
                SoundSource.HOSTILE, 0.6f, 2f);
        discard(); // the globe spends itself
    }

    private void fizzle() {
        if (level() instanceof ServerLevel sl) {
            // A puff of smoke marks the fizzle; no damage is dealt.
            sl.sendParticles(ParticleTypes.SMOKE, getX(), getY(), getZ(), 6, 0.1, 0.1, 0.1, 0.02);
        }
        discard();
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Lightning, tesla arcs, quench, fall damage and anything caused by GigaHenry are ignored,
        // on top of the base immunities.
        return source.is(DamageTypeTags.IS_LIGHTNING)
                || source.is(HenryDamage.TESLA_ARC)
                || source.is(HenryDamage.QUENCH)
                || source.is(DamageTypeTags.IS_FALL)
                || source.getEntity() instanceof GigaHenry
                || super.isInvulnerableTo(source);
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        // Fall damage is refused here, and the empty override below also skips the base fall
        // handling.
        return false;
    }

    @Override
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Despawnable at any distance, whatever value is passed.
        return true;
    }
}
