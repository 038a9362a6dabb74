// Stand-in for TACZ's ThirdPersonMuzzleParticleManager: third-person muzzle particles and the entity being drawn.
package com.tacz.guns.client.particle;

import javax.annotation.Nullable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class ThirdPersonMuzzleParticleManager {
    @Nullable
    public static LivingEntity currentEntity = null;

    public static void onShoot(LivingEntity shooter, ItemStack gun) {
    }
}
