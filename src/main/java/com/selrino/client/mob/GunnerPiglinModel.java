/*
 * Poses a piglin model that holds a gun. setupAnim runs the piglin's own animation first, and
 * GunPoses.apply then sets its pose afterwards, so whatever it changes replaces the piglin's pose
 * for that frame.
 */
package com.selrino.client.mob;

import net.minecraft.client.model.PiglinModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Mob;

/** Piglin model that holds a gun: the piglin's own pose first, then the gun pose on top. */
public class GunnerPiglinModel<T extends Mob> extends PiglinModel<T> {

    public GunnerPiglinModel(ModelPart root) {
        super(root);
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        GunPoses.apply(this, entity, ageInTicks);
    }
}
