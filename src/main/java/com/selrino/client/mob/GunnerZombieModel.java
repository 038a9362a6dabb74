/*
 * Poses a zombie model that holds a gun. setupAnim runs the zombie's own animation first, and
 * GunPoses.apply then sets its pose afterwards, so whatever it changes replaces the zombie's
 * raised-arm pose.
 */
package com.selrino.client.mob;

import net.minecraft.client.model.ZombieModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.monster.Zombie;

/** Zombie model that holds a gun: the zombie's arm pose first, then the gun pose on top. */
public class GunnerZombieModel<T extends Zombie> extends ZombieModel<T> {

    public GunnerZombieModel(ModelPart root) {
        super(root);
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        GunPoses.apply(this, entity, ageInTicks);
    }
}
