// Stand-in for Minecraft's ParticleEngine: the particle providers by type, and the live particles they made (ticked, not drawn).
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.util.RandomSource;

public class ParticleEngine {
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();
    protected ClientLevel level;

    public ParticleEngine(ClientLevel level, TextureManager textureManager) {
        this.level = level;
    }

    public <T extends ParticleOptions> void register(ParticleType<T> particleType, ParticleProvider<T> particleFactory) {
        providers.put(particleType, particleFactory);
    }

    public <T extends ParticleOptions> void register(ParticleType<T> particleType,
            SpriteParticleRegistration<T> particleMetaFactory) {
        // Nothing ever fills this set here, so its get methods give null; Minecraft fills it from
        // the particle definitions on each resource reload.
        SpriteSet sprites = new MutableSpriteSet();
        providers.put(particleType, particleMetaFactory.create(sprites));
    }

    @SuppressWarnings("unchecked")
    public Particle createParticle(ParticleOptions particleData, double x, double y, double z, double xSpeed,
            double ySpeed, double zSpeed) {
        ParticleProvider<ParticleOptions> provider = (ParticleProvider<ParticleOptions>) providers.get(particleData.getType());
        Particle particle = provider == null ? null
                : provider.createParticle(particleData, level, x, y, z, xSpeed, ySpeed, zSpeed);
        if (particle != null) {
            // Added to the live list at once; Minecraft queues new particles and adds them on its
            // next tick.
            particles.add(particle);
        }
        return particle;
    }

    public void tick() {
        particles.forEach(Particle::tick);
        particles.removeIf(particle -> !particle.isAlive());
    }

    static class MutableSpriteSet implements SpriteSet {
        private final List<TextureAtlasSprite> sprites = new ArrayList<>();

        @Override
        public TextureAtlasSprite get(int age, int lifetime) {
            return sprites.isEmpty() ? null : sprites.get(age * (sprites.size() - 1) / Math.max(1, lifetime));
        }

        @Override
        public TextureAtlasSprite get(RandomSource random) {
            return sprites.isEmpty() ? null : sprites.get(random.nextInt(sprites.size()));
        }
    }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }
}
