package com.selrino.client.mob;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.tacz.guns.api.item.IGun;

import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Paints a gun into a mob's hand levelled to a ready angle.
 *
 * The vanilla item-in-hand layer places the item along the arm bone, so the
 * gun would only point where the arm was posed. Guns on humanoid models are
 * corrected here; everything else keeps the vanilla placement.
 */
public class GunHandLayer<T extends LivingEntity, M extends EntityModel<T> & ArmedModel> extends ItemInHandLayer<T, M> {

    // arm pitch at which the gun is held level
    public static final float READY_ANGLE = -1.2207963f;

    /**
     * Kept so renderItem can be called directly with a changed display context.
     */
    private final ItemInHandRenderer items;

    public GunHandLayer(RenderLayerParent<T, M> parent, ItemInHandRenderer items) {
        super(parent, items);
        this.items = items;
    }

    /**
     * Rotation to add to the bone so the gun reaches the ready angle. Only lets
     * a bone RISE: a bone already pitched past the ready angle is left alone.
     */
    public static float correction(float armXRot) {
        // For example, an arm at -0.65 gets about -0.571 added to reach the ready angle, and an
        // arm at -1.5 gets 0.
        return armXRot > READY_ANGLE ? READY_ANGLE - armXRot : 0f;
    }

    @Override
    protected void renderArmWithItem(LivingEntity entity, ItemStack stack, ItemDisplayContext context, HumanoidArm hand,
            PoseStack pose, MultiBufferSource buffers, int light) {

        // An empty hand paints nothing, not even through the vanilla path.
        if (stack.isEmpty()) {
            return;
        }

        if (!(stack.getItem() instanceof IGun) || !(getParentModel() instanceof HumanoidModel<?> model)) {
            // not a gun on a humanoid: vanilla placement
            super.renderArmWithItem(entity, stack, context, hand, pose, buffers, light);
            return;
        }

        // arm bone -> hand anchor -> carry-angle fix -> item orientation -> display origin.
        // A left-hand display context is rendered as the right-hand one; the
        // mirroring comes from the arm offset instead.
        ModelPart part = hand == HumanoidArm.RIGHT ? model.rightArm : model.leftArm;

        // Balanced by the popPose below; each hand starts from the caller's pose.
        pose.pushPose();
        getParentModel().translateToHand(hand, pose);

        // hip-carry guns cancel the arm pitch entirely; everything else is
        // levelled to the ready angle
        float fix = GunPoses.hipCarry(stack) ? -part.xRot : correction(part.xRot);
        // Skipped when there is nothing to correct. The rotation pivots 0.625 below the hand
        // anchor, and the two translates must stay equal and opposite.
        if (fix != 0f) {
            pose.translate(0, 0.625f, 0);
            pose.mulPose(Axis.XP.rotation(fix));
            pose.translate(0, -0.625f, 0);
        }

        pose.mulPose(Axis.XP.rotationDegrees(-90f));
        pose.mulPose(Axis.YP.rotationDegrees(180f));

        boolean left = hand == HumanoidArm.LEFT;
        // The sideways offset mirrors by hand: +1/16 for the right, -1/16 for the left.
        pose.translate((left ? -1 : 1) / 16f, 0.125f, -0.625f);

        // The left flag still mirrors the item model even though the display context is always the
        // right-hand one.
        items.renderItem(entity, stack,
                context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                        ? ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                        : context,
                left, pose, buffers, light);

        pose.popPose();
    }
}
