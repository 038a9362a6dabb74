package com.selrino.mob.ai;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.resource.pojo.data.gun.Bolt;

import net.minecraft.world.item.ItemStack;

/**
 * TacZ's chamber, as a mob sees it. Open-bolt guns never count a round in the
 * barrel; other guns count one when TacZ reports a bullet in the barrel.
 */
public final class GunChamber {

    /** Whether a round sits in the barrel of a gun that is not open-bolt. */
    public static boolean chambered(ItemStack gun, IGun iGun) {
        // An unknown gun is treated as closed-bolt.
        Bolt bolt = TimelessAPI.getCommonGunIndex(iGun.getGunId(gun))
                .map(i -> i.getGunData().getBolt()).orElse(Bolt.CLOSED_BOLT);
        // An open-bolt gun never counts a chambered round, even if TacZ reports a bullet in the
        // barrel.
        return bolt != Bolt.OPEN_BOLT && iGun.hasBulletInBarrel(gun);
    }

    /** Rounds in the magazine plus any chambered round. */
    public static int roundsInGun(ItemStack gun) {
        if (!(gun.getItem() instanceof IGun iGun)) {
            return 0;
        }
        // For example, 29 in the magazine plus a chambered round gives 30.
        return iGun.getCurrentAmmoCount(gun) + (GunChamber.chambered(gun, iGun) ? 1 : 0);
    }

    private GunChamber() {
    }
}
