package com.selrino.mob.ai;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IAmmo;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.util.AttachmentDataUtils;
import com.selrino.mob.GunnerMob;
import com.selrino.mob.MobAmmoStash;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

/**
 * Refills a gunner's gun straight from its carried stash, bypassing TacZ's
 * reload. The goal waits {@link #TICKS} before calling {@link #fill}.
 */
public final class Autoloader {

    /** Wait before the gun is refilled, in ticks. */
    public static final int TICKS = 40;

    /**
     * Top the gun up from the stash, carried rounds of the gun's own ammo type.
     *
     * @return rounds loaded, for the goal's bookkeeping
     */
    public static int fill(Mob mob, ItemStack gun) {
        // A non-gun item or a non-gunner mob loads nothing and changes nothing.
        if (!(gun.getItem() instanceof IGun iGun) || !(mob instanceof GunnerMob gunner)) {
            return 0;
        }
        Optional<CommonGunIndex> index = TimelessAPI.getCommonGunIndex(iGun.getGunId(gun));
        if (index.isEmpty()) {
            return 0;
        }
        ResourceLocation ammo = index.get().getGunData().getAmmoId();
        // Capacity includes attachments, such as a larger magazine.
        int capacity = AttachmentDataUtils.getAmmoCountWithAttachment(gun, index.get().getGunData());
        // The magazine count excludes any chambered round. With capacity 30 and 12 loaded, need is
        // 18. If need is 0 or less, the loop never runs.
        int need = capacity - iGun.getCurrentAmmoCount(gun);
        int got = 0;

        MobAmmoStash stash = gunner.stash();
        for (int i = 0; i < stash.getSlots() && got < need; i++) {
            ItemStack s = stash.getStackInSlot(i);
            // Only stacks whose ammo id matches the gun's ammo are drawn from.
            if (s.getItem() instanceof IAmmo a && a.getAmmoId(s).equals(ammo)) {
                // extractItem may return fewer than asked, so got never goes above need. Extracted
                // rounds leave the stash for good.
                got += stash.extractItem(i, need - got, false).getCount();
            }
        }
        // The gun is written and the sound played only when at least one round moved.
        if (got > 0) {
            iGun.setCurrentAmmoCount(gun, iGun.getCurrentAmmoCount(gun) + got);
            mob.playSound(SoundEvents.IRON_DOOR_CLOSE, 0.8F, 1.6F);
        }
        return got;
    }

    private Autoloader() {
    }
}
