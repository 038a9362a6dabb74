// Stand-in for Minecraft's DustParticleOptions: coloured redstone-dust particles.
package net.minecraft.core.particles;

import org.joml.Vector3f;

public class DustParticleOptions extends ScalableParticleOptionsBase {
    public static final Vector3f REDSTONE_PARTICLE_COLOR = new Vector3f(1.0F, 0.0F, 0.0F);
    public static final DustParticleOptions REDSTONE = new DustParticleOptions(REDSTONE_PARTICLE_COLOR, 1.0F);

    private final Vector3f color;

    public DustParticleOptions(Vector3f color, float scale) {
        super(scale);
        this.color = color;
    }

    public Vector3f getColor() {
        return color;
    }

    @Override
    public ParticleType<DustParticleOptions> getType() {
        return ParticleTypes.DUST;
    }
}
