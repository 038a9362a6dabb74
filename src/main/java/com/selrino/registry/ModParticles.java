/*
 * Registers one simple particle type for each casing type, and maps a CasingType to its particle
 * through forCasing. The switch expression covers all six constants, so adding a CasingType
 * without a matching case here fails at compile time rather than at runtime.
 */
package com.selrino.registry;

import com.selrino.ammo.CasingType;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModParticles {

    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "selrino");

    /**
     * The false argument is SimpleParticleType's override-limiter flag, so these particles stay
     * subject to the client's particle settings and distance limit.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> CASING_PISTOL =
            PARTICLES.register("casing_pistol", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> CASING_RIFLE =
            PARTICLES.register("casing_rifle", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> CASING_SHOTGUN =
            PARTICLES.register("casing_shotgun", () -> new SimpleParticleType(false));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> CASING_SNIPER =
            PARTICLES.register("casing_sniper", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> CASING_GRENADE =
            PARTICLES.register("casing_grenade", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> CASING_P90 =
            PARTICLES.register("casing_p90", () -> new SimpleParticleType(false));

    /**
     * Calls get() on the chosen holder, so this works only after particle types are registered.
     * For example, forCasing(CasingType.SNIPER) returns the casing_sniper type.
     */
    public static SimpleParticleType forCasing(CasingType type) {
        return switch (type) {
            case PISTOL -> CASING_PISTOL.get();
            case RIFLE -> CASING_RIFLE.get();
            case SHOTGUN -> CASING_SHOTGUN.get();
            case SNIPER -> CASING_SNIPER.get();
            case GRENADE -> CASING_GRENADE.get();
            case P90 -> CASING_P90.get();
        };
    }

    /**
     * Call this once with the mod event bus; otherwise forCasing fails on an unbound holder.
     */
    public static void register(IEventBus bus) {
        PARTICLES.register(bus);
    }

    private ModParticles() {}
}
