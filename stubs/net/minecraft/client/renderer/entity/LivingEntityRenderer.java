// Stand-in for Minecraft's LivingEntityRenderer: poses its model from the entity, then draws the model and each layer in order.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M model;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public final boolean addLayer(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    @Override
    public void render(T entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer,
            int packedLight) {
        poseStack.pushPose();
        model.attackTime = getAttackAnim(entity, partialTicks);
        model.riding = entity.isPassenger();
        model.young = entity.isBaby();
        float bodyRot = Mth.rotLerp(partialTicks, entity.yBodyRotO, entity.yBodyRot);
        float netHeadYaw = Mth.wrapDegrees(entity.getYHeadRot() - bodyRot);
        float headPitch = entity.getXRot();
        float bob = getBob(entity, partialTicks);
        float scale = entity.getScale();
        setupRotations(entity, poseStack, bob, bodyRot, partialTicks, scale);
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        this.scale(entity, poseStack, partialTicks);
        poseStack.translate(0.0F, -1.501F, 0.0F);
        // the walk cycle is not tracked here, so the limbs are posed at rest
        float walkSpeed = 0.0F;
        float walkPosition = 0.0F;
        model.prepareMobModel(entity, walkPosition, walkSpeed, partialTicks);
        model.setupAnim(entity, walkPosition, walkSpeed, bob, netHeadYaw, headPitch);
        RenderType renderType = getRenderType(entity, isBodyVisible(entity), false, false);
        if (renderType != null) {
            int overlay = getOverlayCoords(entity, getWhiteOverlayProgress(entity, partialTicks));
            model.renderToBuffer(poseStack, buffer.getBuffer(renderType), packedLight, overlay, -1);
        }
        if (!entity.isSpectator()) {
            for (RenderLayer<T, M> layer : layers) {
                layer.render(poseStack, buffer, packedLight, entity, walkPosition, walkSpeed, partialTicks, bob,
                        netHeadYaw, headPitch);
            }
        }
        poseStack.popPose();
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    /**
     * The translucent and glowing flags are ignored here; Minecraft uses them to pick a
     * translucent or outline render type when the body is hidden or glowing.
     */
    protected RenderType getRenderType(T livingEntity, boolean bodyVisible, boolean translucent, boolean glowing) {
        return bodyVisible ? model.renderType(getTextureLocation(livingEntity)) : null;
    }

    public static int getOverlayCoords(LivingEntity livingEntity, float u) {
        return OverlayTexture.pack(OverlayTexture.u(u), OverlayTexture.v(livingEntity.hurtTime > 0
                || livingEntity.deathTime > 0));
    }

    protected boolean isBodyVisible(T livingEntity) {
        return !livingEntity.isInvisible();
    }

    /**
     * Always false here; Minecraft shakes a fully frozen entity.
     */
    protected boolean isShaking(T entity) {
        return false;
    }

    /**
     * Only the body turn and death flip are applied here; Minecraft also poses sleeping,
     * spin-attacking and upside-down named entities.
     */
    protected void setupRotations(T entity, PoseStack poseStack, float bob, float yBodyRot, float partialTick,
            float scale) {
        if (isShaking(entity)) {
            yBodyRot += (float) (Math.cos(entity.tickCount * 3.25) * Math.PI * 0.4F);
        }
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - yBodyRot));
        if (entity.deathTime > 0) {
            float flip = Math.min(1.0F, Mth.sqrt((entity.deathTime + partialTick - 1.0F) / 20.0F * 1.6F));
            poseStack.mulPose(Axis.ZP.rotationDegrees(flip * getFlipDegrees(entity)));
        }
    }

    /**
     * Always 0 here; Minecraft takes the entity's interpolated swing progress, so no attack swing
     * is ever posed.
     */
    protected float getAttackAnim(T livingBase, float partialTickTime) {
        return 0.0F;
    }

    protected float getBob(T livingBase, float partialTick) {
        return livingBase.tickCount + partialTick;
    }

    protected float getFlipDegrees(T livingEntity) {
        return 90.0F;
    }

    protected float getWhiteOverlayProgress(T livingEntity, float partialTicks) {
        return 0.0F;
    }

    protected void scale(T livingEntity, PoseStack poseStack, float partialTickTime) {
    }
}
