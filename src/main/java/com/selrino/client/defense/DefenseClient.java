package com.selrino.client.defense;

import com.selrino.client.mob.BlockyModelLoader;
import com.selrino.client.mob.MachineSkins;
import com.selrino.client.mob.TacticalBoneModel;
import com.selrino.client.mob.TacticalRenderers;
import com.selrino.defense.DefenseRegistry;
import com.selrino.defense.TurretHead;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/** Client registration for the defense menus, turret head renderers and head model. */
@EventBusSubscriber(modid = "selrino", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class DefenseClient {

    /** The head model is shared by the player's and the enemy's turret heads;
     *  only the texture variant differs. */
    public static final String HEAD_MODEL = "turret_head";
    /**
     * Texture variant indices handed to MachineSkins.texture; the two head renderers differ only
     * in which one they pass.
     */
    static final int PLAYER_VARIANT = 0;
    static final int ENEMY_VARIANT = 1;

    private DefenseClient() {
    }

    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event) {
        event.register(DefenseRegistry.TURRET_MENU.get(), TurretScreen::new);
        event.register(DefenseRegistry.DRONE_STATION_MENU.get(), DroneStationScreen::new);
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // Both entity types share HeadRenderer and HEAD_MODEL, so the enemy head is told apart
        // only by its texture variant.
        event.registerEntityRenderer(DefenseRegistry.TURRET_HEAD.get(), ctx -> new HeadRenderer<>(ctx, PLAYER_VARIANT));
        event.registerEntityRenderer(DefenseRegistry.ENEMY_TURRET_HEAD.get(), ctx -> new HeadRenderer<>(ctx, ENEMY_VARIANT));
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // The layer is keyed by HEAD_MODEL, the same name HeadRenderer passes to its super
        // constructor.
        event.registerLayerDefinition(BlockyModelLoader.layer(HEAD_MODEL),
                () -> BlockyModelLoader.load(HEAD_MODEL));
    }
    /** Renders a turret head in the player or enemy texture variant. */
    static final class HeadRenderer<T extends TurretHead>
            extends TacticalRenderers.Bones<T> {

        private final int variant;

        HeadRenderer(EntityRendererProvider.Context ctx, int variant) {
            super(ctx, HEAD_MODEL,
                    TacticalBoneModel.Kind.TURRET_HEAD, 0.45F);
            this.variant = variant;
        }

        @Override
        public ResourceLocation getTextureLocation(T mob) {
            // The mob is ignored, so every head drawn by one renderer uses the same texture.
            return MachineSkins.texture(HEAD_MODEL, variant);
        }

        /** Checks an enlarged box so the model isn't culled while parts of it
         *  reaching past the hitbox are still on screen. */
        @Override
        public boolean shouldRender(T entity, Frustum frustum, double x, double y, double z) {
            // AABB.inflate grows the box on both sides of each axis: 0.2 horizontally, 0.9 up and
            // down. The super check still runs, so nothing the default test would draw is skipped.
            return frustum.isVisible(entity.getBoundingBox().inflate(0.2D, 0.9D, 0.2D))
                    || super.shouldRender(entity, frustum, x, y, z);
        }
    }
}
