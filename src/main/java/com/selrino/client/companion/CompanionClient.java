/*
 * Connects client-only code to common code during mod setup, registers the exit-camera key, and
 * gives every companion entity type a bone renderer and a layer definition. The setup handler
 * fills static hooks on common classes (the buzz sound, the controller item, several network
 * packets, the drone controls), so those classes can open screens or drive the camera without
 * naming client types. The renderer and layer handlers both walk Companions.all() and key
 * everything by the registry path, so one path ties the MODELS entry, the renderer's model name
 * and the layer location together.
 */
package com.selrino.client.companion;

import com.mojang.blaze3d.platform.InputConstants;
import com.selrino.client.mob.BlockyModelLoader;
import com.selrino.client.mob.TacticalBoneModel;
import com.selrino.client.mob.TacticalRenderers;
import com.selrino.companion.Buzz;
import com.selrino.companion.CompanionNetwork;
import com.selrino.companion.DroneControllerItem;
import com.selrino.mob.tactical.MachineMobs;
import com.selrino.mob.tactical.TacticalMob;
import com.selrino.registry.Companions;

import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.registries.DeferredHolder;
import org.lwjgl.glfw.GLFW;

/** 小弟的客户端部分：注册键位、给几种小弟接上形态、把服务器推来的状态喂给控制器屏。 */
@EventBusSubscriber(modid = "selrino", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class CompanionClient {

    /** 离开无人机视角，默认键位 X。 */
    public static final KeyMapping EXIT_CAMERA = new KeyMapping("key.selrino.drone_exit",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_X,
            "key.categories.selrino");

    /** 小弟的外形：模型种类与缩放。 */
    private static final Map<String, Object[]> MODELS = Map.of(
            "player_drone",
                    new Object[]{TacticalBoneModel.Kind.DRONE, 0.40f},
            "player_turret",
                    new Object[]{TacticalBoneModel.Kind.TURRET, 0.60f},
            "fpv_drone",
                    new Object[]{TacticalBoneModel.Kind.DRONE, 0.30f},
            "kamikaze_drone",
                    new Object[]{TacticalBoneModel.Kind.DRONE, 0.35f});

    /**
     * Each line stores a client implementation in a static hook that common code later calls, so
     * this must run before those hooks are used.
     */
    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        Buzz.starter = DroneBuzzSound::start;
        // 物品留在 common 里，打开 Screen 必须是客户端的事。
        DroneControllerItem.openScreen = hand ->
                Minecraft.getInstance().setScreen(new ControllerScreen(hand));
        // Status replies go to ControllerScreen.receive, which swaps the cached entry list and
        // rebuilds an open controller screen.
        CompanionNetwork.Status.clientHandler = ControllerScreen::receive;
        // Only the id from the end packet is passed on, so DroneCamera.stop decides by id alone.
        CompanionNetwork.CameraEnd.clientHandler = end -> DroneCamera.stop(end.id());
        CompanionNetwork.OpenUnitSettings.clientHandler = settings ->
                Minecraft.getInstance().setScreen(new UnitSettingsScreen(settings));
        // Drone entity code reads this hook to ask the local camera for control input.
        MachineMobs.Drone.LOCAL_CONTROL = DroneCamera::controls;
    }

    @SubscribeEvent
    public static void keys(RegisterKeyMappingsEvent event) {
        // The key must be registered here or the game never polls it.
        event.register(EXIT_CAMERA);
    }

    /** 小弟的外形：按注册名取模型种类与缩放。 */
    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // The registry path picks the look: "fpv_drone", for example, yields Kind.DRONE at scale
        // 0.30f. The map is read inside the provider, so each path returned by Companions.all()
        // needs a MODELS entry by the time the renderer is built.
        for (DeferredHolder<EntityType<?>, ? extends EntityType<? extends TacticalMob>> holder : Companions.all()) {
            String name = holder.getId().getPath();
            Object[] m = MODELS.get(name);
            EntityRendererProvider renderer = ctx ->
                    new TacticalRenderers.Bones<>(ctx, name, (TacticalBoneModel.Kind) m[0], (Float) m[1]);
            // The raw cast matches the wildcard holder type to the generic renderer registration.
            event.registerEntityRenderer((EntityType) holder.get(), renderer);
        }
    }

    /** 方块模型的 LayerDefinition。 */
    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        for (DeferredHolder<EntityType<?>, ? extends EntityType<? extends TacticalMob>> holder : Companions.all()) {
            String name = holder.getId().getPath();
            // The layer location comes from the same path the renderer uses, and the model is
            // loaded lazily through the supplier.
            event.registerLayerDefinition(BlockyModelLoader.layer(name), () -> BlockyModelLoader.load(name));
        }
    }

    /**
     * Only static handlers, so no instances.
     */
    private CompanionClient() {}
}
