// Stand-in for Minecraft's EntityRenderDispatcher: finds each entity's renderer (built from the registered providers) and hands rendering to it.
package net.minecraft.client.renderer.entity;

import java.util.Map;
import java.util.function.Supplier;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class EntityRenderDispatcher implements ResourceManagerReloadListener {
    private Map<EntityType<?>, EntityRenderer<?>> renderers = Map.of();
    public final TextureManager textureManager;
    private Level level;
    public Camera camera;
    private Quaternionf cameraOrientation = new Quaternionf();
    public Entity crosshairPickEntity;
    private final ItemRenderer itemRenderer;
    private final BlockRenderDispatcher blockRenderDispatcher;
    private final ItemInHandRenderer itemInHandRenderer;
    private final Font font;
    public final Options options;
    private final Supplier<EntityModelSet> entityModels;
    private final Minecraft minecraft;
    private boolean loaded;

    public EntityRenderDispatcher(Minecraft minecraft, TextureManager textureManager, ItemRenderer itemRenderer,
            BlockRenderDispatcher blockRenderDispatcher, Font font, Options options,
            Supplier<EntityModelSet> entityModels) {
        this.minecraft = minecraft;
        this.textureManager = textureManager;
        this.itemRenderer = itemRenderer;
        this.blockRenderDispatcher = blockRenderDispatcher;
        this.itemInHandRenderer = new ItemInHandRenderer(minecraft, this, itemRenderer);
        this.font = font;
        this.options = options;
        this.entityModels = entityModels;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        if (!loaded) {
            // the game builds the renderers on its first resource reload; here the first lookup does
            onResourceManagerReload(minecraft.getResourceManager());
        }
        // Players are looked up by type like any other entity here; Minecraft chooses a player's
        // renderer by skin model from a separate map.
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }

    public void prepare(Level level, Camera activeRenderInfo, Entity entity) {
        this.level = level;
        this.camera = activeRenderInfo;
        this.cameraOrientation = activeRenderInfo.rotation();
        this.crosshairPickEntity = entity;
    }

    public Quaternionf cameraOrientation() {
        return cameraOrientation;
    }

    public <E extends Entity> int getPackedLightCoords(E entity, float partialTicks) {
        return getRenderer(entity).getPackedLightCoords(entity, partialTicks);
    }

    public <E extends Entity> boolean shouldRender(E entity, Frustum frustum, double camX, double camY, double camZ) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        return renderer != null && renderer.shouldRender(entity, frustum, camX, camY, camZ);
    }

    public <E extends Entity> void render(E entity, double x, double y, double z, float rotationYaw,
            float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        if (renderer == null) {
            return;
        }
        // Only the offset and the renderer's own render call are done here; Minecraft also draws
        // the shadow, fire and debug hitboxes and wraps failures in a crash report.
        Vec3 offset = renderer.getRenderOffset(entity, partialTicks);
        poseStack.pushPose();
        poseStack.translate(x + offset.x(), y + offset.y(), z + offset.z());
        renderer.render(entity, rotationYaw, partialTicks, poseStack, buffer, packedLight);
        poseStack.popPose();
    }

    @Override
    public void onResourceManagerReload(ResourceManager resourceManager) {
        loaded = true;
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(this, itemRenderer,
                blockRenderDispatcher, itemInHandRenderer, resourceManager, entityModels.get(), font);
        renderers = EntityRenderers.createEntityRenderers(context);
    }
}
