// Stand-in for TACZ's MuzzleParticleManager: first-person muzzle particles (none here).
package com.tacz.guns.client.particle;

import net.minecraft.world.item.ItemStack;

public class MuzzleParticleManager {
    public static void onShoot(ItemStack gun) {
    }

    public static void enqueueShoot(ItemStack gun) {
    }
}
