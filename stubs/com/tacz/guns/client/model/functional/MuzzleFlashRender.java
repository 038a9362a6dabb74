// Stand-in for TACZ's MuzzleFlashRender: the first- and third-person muzzle flash (not drawn here).
package com.tacz.guns.client.model.functional;

import net.minecraft.world.entity.LivingEntity;

public class MuzzleFlashRender {
    public static void onShoot() {
    }

    public static void onEntityShoot(LivingEntity shooter) {
    }
}
