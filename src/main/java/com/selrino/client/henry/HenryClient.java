/*
 * Plugs client handlers into the static sink fields that shared boss code calls, registers the
 * induction station screen, three model layer definitions and five entity renderers, and adds an
 * EMP warning overlay. The class listens on the mod bus, so the overlay handler is attached to the
 * game event bus by hand, where render GUI events fire.
 */
package com.selrino.client.henry;

import com.selrino.boss.henry.ArcEffects;
import com.selrino.boss.henry.EmpJam;
import com.selrino.boss.henry.HenryEntities;
import com.selrino.boss.henry.HenryFx;
import com.selrino.boss.henry.HenryVoice;
import com.selrino.client.induction.InductionScreen;
import com.selrino.induction.InductionRegistry;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

@EventBusSubscriber(modid = "selrino", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class HenryClient {
    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Client handlers for the effect sinks the common code calls into.
        ArcEffects.clientSink = ArcRenderer::add;
        HenryFx.waveSink = ArcRenderer::addWave;
        HenryFx.shakeSink = CameraShake::add;
        // Shared code starts the intro through this sink; the start method ignores the call while
        // a cinematic or the drone camera is already active.
        HenryFx.cinematicSink = HenryCinematic::start;
        HenryVoice.clientSink = HenryVoiceClient::play;
        // The listener's event type is inferred from the method's parameter, so empHud needs no
        // annotation and runs after every GUI render on the game bus.
        NeoForge.EVENT_BUS.addListener(HenryClient::empHud);
    }

    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event) {
        event.register(InductionRegistry.STATION_MENU.get(), InductionScreen::new);
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(LaurelHaloLayer.LAYER, LaurelHaloLayer::create);
        event.registerLayerDefinition(CopperCoilLayer.LAYER, CopperCoilLayer::create);
        event.registerLayerDefinition(GigaHenryReliefLayer.LAYER, GigaHenryReliefLayer::create);
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(HenryEntities.GIGA_HENRY.get(), GigaHenryRenderer::new);
        event.registerEntityRenderer(HenryEntities.MILLI_HENRY.get(), MilliHenryRenderer::new);
        event.registerEntityRenderer(HenryEntities.COIL_PYLON.get(), CoilPylonRenderer::new);
        event.registerEntityRenderer(HenryEntities.BALL_LIGHTNING.get(), BallLightningRenderer::new);
        event.registerEntityRenderer(HenryEntities.MAGNET_DEBRIS.get(), MagnetDebrisRenderer::new);
    }

    /**
     * While {@link EmpJam} holds the local player jammed, draws a jittering
     * EMP warning just below the screen center.
     */
    private static void empHud(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // No player means no world is joined yet; hideGui honors the hidden-HUD toggle, so the
        // warning disappears with the rest of the interface.
        if (mc.player == null || mc.options.hideGui || !EmpJam.jammed(mc.player)) {
            return;
        }
        GuiGraphics g = event.getGuiGraphics();
        Component text = Component.translatable("hud.selrino.henry.emp")
                .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD);
        // For a 320-wide GUI and 60-pixel text, x alternates between 131 and 129, because game
        // time modulo 4 is below 2 for two ticks out of four.
        int w = mc.font.width(text);
        // Shifts one pixel left or right every two game ticks.
        int x = g.guiWidth() / 2 - w / 2 + (mc.level != null && mc.level.getGameTime() % 4 < 2 ? 1 : -1);
        // The alpha byte FF makes the text fully opaque, and the last argument draws it with a
        // drop shadow.
        g.drawString(mc.font, text, x, g.guiHeight() / 2 + 14, 0xFF7FE8FF, true);
    }

    private HenryClient() {
    }
}
