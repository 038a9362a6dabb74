/*
 * Binds the barrel forge's menu type to BarrelForgeScreen and its block entity type to
 * MachinePartRenderer, on the client only, during mod-bus registration events, by which time both
 * registry holders are filled.
 */
package com.selrino.gunparts.client;

import com.selrino.client.machine.MachinePartRenderer;
import com.selrino.gunparts.GunPartsRegistry;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/** Screens and renderers for the gun parts side. */
@EventBusSubscriber(modid = "selrino", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class GunPartsClient {

    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event) {
        event.register(GunPartsRegistry.BARREL_FORGE_MENU.get(), BarrelForgeScreen::new);
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // The renderer constructor is passed as a factory, so each renderer is created by the
        // game's renderer setup.
        event.registerBlockEntityRenderer(
                GunPartsRegistry.BARREL_FORGE_ENTITY.get(), MachinePartRenderer::new);
    }

    private GunPartsClient() {}
}
