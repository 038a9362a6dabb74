/*
 * Registers, on the client mod event bus, one sprite-set provider for each of six casing particle
 * types. Each provider is a CasingParticle.Provider that pairs the sprite set supplied for that
 * type with the matching CasingType, so one particle class serves every casing shape.
 */
package com.selrino.client;

import com.selrino.ammo.CasingType;
import com.selrino.registry.ModParticles;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

/** Registers one {@link CasingParticle.Provider} per ModParticles casing type. */
public final class CasingParticleSpawner {
	private CasingParticleSpawner() {}

	@EventBusSubscriber(modid = "selrino", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
	public static final class ModEvents {
		private ModEvents() {}

		@SubscribeEvent
		public static void registerProviders(RegisterParticleProvidersEvent event) {
			// Each particle type is resolved with get() inside the event, when the types are
			// already registered; a type left out here has no provider to create its particles on
			// the client.
			event.registerSpriteSet(ModParticles.CASING_PISTOL.get(), pisteo -> new CasingParticle.Provider(pisteo, CasingType.PISTOL));
			event.registerSpriteSet(ModParticles.CASING_RIFLE.get(), pisteo -> new CasingParticle.Provider(pisteo, CasingType.RIFLE));
			event.registerSpriteSet(ModParticles.CASING_SHOTGUN.get(), pisteo -> new CasingParticle.Provider(pisteo, CasingType.SHOTGUN));
			event.registerSpriteSet(ModParticles.CASING_SNIPER.get(), pisteo -> new CasingParticle.Provider(pisteo, CasingType.SNIPER));
			event.registerSpriteSet(ModParticles.CASING_GRENADE.get(), pisteo -> new CasingParticle.Provider(pisteo, CasingType.GRENADE));
			event.registerSpriteSet(ModParticles.CASING_P90.get(), pisteo -> new CasingParticle.Provider(pisteo, CasingType.P90));
		}
	}
}
