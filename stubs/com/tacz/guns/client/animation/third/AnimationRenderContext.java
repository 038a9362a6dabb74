// Stand-in for TACZ's AnimationRenderContext: whether an entity is being drawn as the first-person hand (never, here).
package com.tacz.guns.client.animation.third;

import net.minecraft.world.entity.LivingEntity;

public final class AnimationRenderContext {
    private AnimationRenderContext() {
    }

    public static boolean isFirstPersonHand(LivingEntity entity) {
        return false;
    }
}
