package com.selrino.boss.fight;

import com.selrino.boss.CommandoSteve;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A thrown flashbang built on {@link Snowball}. After its fuse it dazzles players in
 * range with line of sight (a client overlay, plus slowness when strong) and slows
 * non-player victims near the blast. It deals no damage.
 */
public class Flashbang extends Snowball {
    public static final int FUSE = 24;
    public static final double RANGE = 20.0;

    /**
     * The fuse only counts down on the server, since clients return before the decrement.
     */
    private int fuse = FUSE;
    private boolean landed;

    public Flashbang(Level level, LivingEntity owner) {
        super(level, owner);
        setItem(new ItemStack(Items.FIREWORK_STAR));
    }

    @Override
    protected Item getDefaultItem() {
        return Items.FIREWORK_STAR;
    }

    @Override
    public void tick() {
        // Zeroing motion before super.tick keeps a landed flashbang from drifting or sliding.
        if (landed) {
            // Settled on its landing spot; the blast point is wherever it rested.
            setDeltaMovement(Vec3.ZERO);
        }
        super.tick();
        if (!(level() instanceof ServerLevel level)) return;
        if (tickCount % 4 == 0) {
            level.sendParticles(ParticleTypes.SMOKE, getX(), getY() + 0.1, getZ(), 1, 0.02, 0.02, 0.02, 0.01);
        }
        // It detonates 24 server ticks after spawning, whether or not it has landed.
        if (--fuse <= 0) detonate(level);
    }

    /**
     * super.onHit is not called, so the snowball's entity-hit handling and removal never run.
     */
    @Override
    protected void onHit(HitResult result) {
        if (result.getType() == HitResult.Type.BLOCK) {
            // Stops dead where it lands instead of being discarded like a snowball.
            landed = true;
            setNoGravity(true);
            setDeltaMovement(Vec3.ZERO);
            // Lifted 0.05 above the hit point so it rests on the surface.
            setPos(result.getLocation().add(0, 0.05, 0));
            if (!level().isClientSide()) {
                playSound(SoundEvents.CHAIN_HIT, 1f, 1.6f);
            }
        } else if (result.getType() == HitResult.Type.ENTITY) {
            // It bounces back off an entity at a quarter of its speed and keeps flying.
            setDeltaMovement(getDeltaMovement().scale(-0.25));
        }
    }

    void detonate(ServerLevel level) {
        Vec3 p = position().add(0, 0.2, 0);
        level.sendParticles(ParticleTypes.FLASH, p.x, p.y, p.z, 3, 0.1, 0.1, 0.1, 0.0);
        level.sendParticles(ParticleTypes.END_ROD, p.x, p.y, p.z, 50, 0.2, 0.2, 0.2, 0.25);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, p.x, p.y, p.z, 20, 0.3, 0.2, 0.3, 0.03);
        level.playSound(null, p.x, p.y, p.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3f, 1.9f);
        level.playSound(null, p.x, p.y, p.z, SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.HOSTILE, 3f, 0.8f);

        // Dazzle every non-creative, non-spectator player in range with line of sight;
        // strength depends on distance and on facing the blast.
        for (ServerPlayer player : level.players()) {
            if (player.isCreative() || player.isSpectator()) continue;
            Vec3 eye = player.getEyePosition();
            double d = eye.distanceTo(p);
            if (d >= RANGE) continue;
            // Any block shape between the blast and the eye blocks the dazzle; fluids do not.
            if (level.clip(new ClipContext(p, eye, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, this))
                    .getType() != HitResult.Type.MISS) continue;
            float strength = FightMath.flashStrength(player.getLookAngle(),
                    p.subtract(eye), d, RANGE);
            if (strength <= 0.02f) continue;
            FightNet.send(player, new FightNet.FlashPacket(strength,
                    20 + Math.round(strength * 70))); // duration in ticks
            if (strength > 0.5f) {
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0));
            }
        }

        // Slow non-player victims near the blast.
        if (getOwner() instanceof CommandoSteve sigma) {
            for (LivingEntity v : SteveMoves.victimsNear(level, sigma, p, 8.0)) {
                if (v instanceof ServerPlayer) continue; // handled above, LOS-checked
                // Slowness III for 3 seconds.
                v.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 2));
            }
        }
        // Discarded after one blast, so it can never detonate twice.
        discard();
    }
}
