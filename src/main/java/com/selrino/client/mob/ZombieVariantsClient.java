/*
 * Registers, on the client mod bus, a ZombieVariantRenderer for each of four zombie variant entity
 * types and a blocky model layer for every entry in ZombieVariants.all(). Each renderer's name
 * must equal its type's registry path, since both sides find the layer through
 * BlockyModelLoader.layer(name).
 */
package com.selrino.client.mob;

import com.selrino.registry.ZombieVariants;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/** Renderers and model layers for the zombie variants. */
@EventBusSubscriber(modid = "selrino", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ZombieVariantsClient {

    private ZombieVariantsClient() {}

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The two flags are aim then headlamp: only the miner gets the headlamp layer and only the
        // soldier the gun-aiming model.
        event.registerEntityRenderer(ZombieVariants.MINER_ZOMBIE.get(),
                ctx -> new ZombieVariantRenderer(ctx, "miner_zombie", false, true));
        event.registerEntityRenderer(ZombieVariants.SOLDIER_ZOMBIE.get(),
                ctx -> new ZombieVariantRenderer(ctx, "soldier_zombie", true, false));
        event.registerEntityRenderer(ZombieVariants.FROZEN_ZOMBIE.get(),
                ctx -> new ZombieVariantRenderer(ctx, "frozen_zombie", false, false));
        event.registerEntityRenderer(ZombieVariants.BRUTE_ZOMBIE.get(),
                ctx -> new ZombieVariantRenderer(ctx, "brute_zombie", false, false));
    }

    @SubscribeEvent
    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // one blocky model layer per variant, named after its registry path
        for (DeferredHolder<EntityType<?>, ? extends EntityType<? extends Zombie>> zombie
                : ZombieVariants.all()) {
            String name = zombie.getId().getPath();
            // The supplier defers BlockyModelLoader.load until the definition is requested, and it
            // captures a fresh name local on each pass of the loop.
            event.registerLayerDefinition(BlockyModelLoader.layer(name),
                    () -> BlockyModelLoader.load(name));
        }
    }
}
