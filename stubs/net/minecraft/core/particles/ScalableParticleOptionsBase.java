// Stand-in for Minecraft's ScalableParticleOptionsBase: particle options with a size.
package net.minecraft.core.particles;

import net.minecraft.util.Mth;

public abstract class ScalableParticleOptionsBase implements ParticleOptions {
    public static final float MIN_SCALE = 0.01F;
    public static final float MAX_SCALE = 4.0F;

    private final float scale;

    public ScalableParticleOptionsBase(float scale) {
        this.scale = Mth.clamp(scale, MIN_SCALE, MAX_SCALE);
    }

    public float getScale() {
        return scale;
    }
}
