/*
 * Poses a skeleton model that holds a gun. setupAnim runs the skeleton's own animation first, and
 * GunPoses.apply then sets its pose afterwards, so whatever it changes replaces the bow-drawing
 * pose for that frame.
 */
package com.selrino.client.mob;

import net.minecraft.client.model.SkeletonModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.monster.AbstractSkeleton;

/** Skeleton model that holds a gun instead of drawing a bow. */
public class GunnerSkeletonModel<T extends AbstractSkeleton> extends SkeletonModel<T> {

    public GunnerSkeletonModel(ModelPart root) {
        super(root);
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        GunPoses.apply(this, entity, ageInTicks);
    }
}
