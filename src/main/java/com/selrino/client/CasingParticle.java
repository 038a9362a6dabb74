package com.selrino.client;

import com.selrino.ammo.CasingType;
import com.selrino.casing.CasingSounds;
import com.selrino.casing.CasingSurface;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A spent casing particle: spins in flight, bounces up to twice on landing,
 * clinks on touchdown according to the surface below, and fades out at the
 * end of its life.
 */
public class CasingParticle extends TextureSheetParticle {
    private final float spin;
    private final CasingType type;
    private int bounces;

    protected CasingParticle(ClientLevel level, double x, double y, double z,
                             double xs, double ys, double zs, SpriteSet sprites, CasingType type) {
        super(level, x, y, z, xs, ys, zs);
        this.type = type;
        this.xd = xs;
        this.yd = ys;
        this.zd = zs;
        // Gravity and friction scale the base Particle motion; lifetime is 30 to 44 ticks.
        this.gravity = 0.9f;
        this.friction = 0.96f;
        this.quadSize = 0.045f;
        this.lifetime = 30 + this.random.nextInt(15);
        this.hasPhysics = true;
        // roll per tick while airborne
        this.spin = (this.random.nextFloat() - 0.5f) * 0.9f;
        pickSprite(sprites);
    }

    @Override
    public void tick() {
        // The fall speed is taken before super.tick updates velocity, so the landing tick still
        // sees the impact speed.
        double inY = this.yd;
        boolean wasAirborne = !this.onGround;
        super.tick();
        // roll only advances in flight; pin oRoll so a landed casing doesn't jitter
        this.oRoll = this.roll;
        // touchdown clink: was airborne before this tick, grounded after it
        if (this.onGround && wasAirborne && -inY > 0.02) {
            clink(-inY);
        }
        if (this.onGround) {
            // a hard landing rebounds into a short hop, at most twice
            if (this.bounces < 2 && inY < -0.08) {
                this.yd = -inY * 0.35;
                this.xd *= 0.6;
                this.zd *= 0.6;
                this.bounces++;
            } else {
                // Once resting, horizontal speed halves every tick so the casing stops within a
                // few ticks.
                this.xd *= 0.5;
                this.zd *= 0.5;
            }
        } else {
            this.roll += this.spin;
        }
        // Fades over the last 8 ticks: 4 ticks before the end, alpha is 0.5.
        if (this.age > this.lifetime - 8) {
            this.alpha = Mth.clamp((this.lifetime - this.age) / 8f, 0, 1);
        }
    }

    /** The landing clink for the surface below, loudness by fall speed. */
    private void clink(double impact) {
        // sample just below the casing: at rest it sits exactly on the floor plane
        BlockPos pos = BlockPos.containing(x, y - 0.05, z);
        BlockState state = level.getBlockState(pos);
        var surface = CasingSurface.of(state, state.getSoundType(level, pos, null));
        // A 0.16 impact on wool plays at 0.252 × 0.35 × 0.7 ≈ 0.062.
        level.playLocalSound(x, y, z, CasingSounds.sound(type, surface), SoundSource.NEUTRAL,
                CasingSounds.volume(impact) * surface.gain * 0.7f,
                CasingSounds.pitch(type, surface, random.nextFloat()), false);
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    /**
     * One provider per casing type, so the particle knows which casing sounds to play.
     */
    public record Provider(SpriteSet sprites, CasingType casing) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double xs, double ys, double zs) {
            return new CasingParticle(level, x, y, z, xs, ys, zs, this.sprites, this.casing);
        }
    }
}
