/*
 * Registers, on the client mod bus only, a renderer factory for each of the five gunner entity
 * types. Skeleton types are paired with ArmedSkeletonRenderer and piglin types with
 * ArmedPiglinRenderer.
 */
package com.selrino.client.mob;

import com.selrino.registry.ArmedVariants;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Client half of {@link ArmedVariants}: binds each gunner type to its renderer. */
@EventBusSubscriber(modid = "selrino", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ArmedVariantsClient {
  @SubscribeEvent
  public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
    // Each get() resolves a registered entity type, so this must run after entity registration;
    // each factory later receives the event's renderer context.
    event.registerEntityRenderer(ArmedVariants.GUNNER_WITHER_SKELETON.get(), ArmedSkeletonRenderer::witherSkeleton);
    event.registerEntityRenderer(ArmedVariants.GUNNER_STRAY.get(), ArmedSkeletonRenderer::stray);
    event.registerEntityRenderer(ArmedVariants.GUNNER_ZOMBIFIED_PIGLIN.get(), ArmedPiglinRenderer::zombifiedPiglin);
    event.registerEntityRenderer(ArmedVariants.GUNNER_PIGLIN.get(), ArmedPiglinRenderer::piglin);
    event.registerEntityRenderer(ArmedVariants.GUNNER_PIGLIN_BRUTE.get(), ArmedPiglinRenderer::piglinBrute);
  }

  /**
   * Holds only the static handler and is not meant to be instantiated.
   */
  private ArmedVariantsClient() {
  }
}
