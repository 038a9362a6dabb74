// Stand-in for TACZ's ThirdPersonManager: third-person gun animations by name (none registered here: a pose that changes nothing).
package com.tacz.guns.api.client.other;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public final class ThirdPersonManager {
    private static final Map<String, IThirdPersonAnimation> ANIMATIONS = new HashMap<>();
    private static final IThirdPersonAnimation DEFAULT = new IThirdPersonAnimation() {
        @Override
        public void animateGunHold(LivingEntity entity, ModelPart rightArm, ModelPart leftArm, ModelPart body, ModelPart head) {
        }

        @Override
        public void animateGunAim(LivingEntity entity, ModelPart rightArm, ModelPart leftArm, ModelPart body, ModelPart head, float aimProgress) {
        }
    };

    private ThirdPersonManager() {
    }

    public static IThirdPersonAnimation getAnimation(String name) {
        return ANIMATIONS.getOrDefault(name, DEFAULT);
    }
}
