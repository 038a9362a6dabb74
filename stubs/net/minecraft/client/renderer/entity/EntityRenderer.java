// Stand-in for Minecraft's EntityRenderer: an entity's renderer with its shadow, light lookup and texture.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    private final Font font;
    protected float shadowRadius;
    protected float shadowStrength = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
        this.font = context.getFont();
    }

    public final int getPackedLightCoords(T entity, float partialTicks) {
        BlockPos pos = BlockPos.containing(entity.getEyePosition(partialTicks));
        return LightTexture.pack(getBlockLightLevel(entity, pos), getSkyLightLevel(entity, pos));
    }

    protected int getSkyLightLevel(T entity, BlockPos pos) {
        // no light engine here: open sky everywhere, no block light
        return 15;
    }

    /**
     * Minecraft gives 15 to an entity on fire and reads the level's block light otherwise; here
     * every entity gets 0.
     */
    protected int getBlockLightLevel(T entity, BlockPos pos) {
        return 0;
    }

    /**
     * Only the frustum test is made here; Minecraft first checks the entity's render distance and
     * its noCulling flag.
     */
    public boolean shouldRender(T livingEntity, Frustum camera, double camX, double camY, double camZ) {
        return camera.isVisible(livingEntity.getBoundingBoxForCulling().inflate(0.5));
    }

    public Vec3 getRenderOffset(T entity, float partialTicks) {
        return Vec3.ZERO;
    }

    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight) {
    }

    public abstract ResourceLocation getTextureLocation(T entity);

    protected float getShadowRadius(T entity) {
        return shadowRadius;
    }
}
