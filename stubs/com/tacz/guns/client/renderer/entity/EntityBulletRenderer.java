// Stand-in for TACZ's EntityBulletRenderer: draws bullets and tracers (nothing here).
package com.tacz.guns.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.entity.EntityKineticBullet;

public class EntityBulletRenderer {
    public void renderTracerAmmo(EntityKineticBullet bullet, float[] color, float partialTicks, PoseStack poseStack, int light) {
    }
}
