package com.selrino.compat;

import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.item.IAmmo;
import com.tacz.guns.api.item.IAmmoBox;
import com.tacz.guns.api.item.IGun;
import com.selrino.magazine.AmmoBeltItem;
import com.selrino.magazine.BeltFeed;
import com.selrino.magazine.MagazineContents;
import com.selrino.magazine.MagazineFinder;
import com.selrino.magazine.MagazineItem;
import com.selrino.magazine.MagazineReload;
import com.selrino.magazine.MagazineSpec;
import com.selrino.pouch.AmmoPouch;

import java.util.Optional;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Client-side ammo counter: adjusts the reserve count shown for a gun to the sources that feed it
 * — belt rounds for a belt-only gun, magazine rounds for a magazine-reloaded gun, otherwise the
 * given count plus the {@link AmmoPouch}.
 */
public final class ClientAmmoCounter {

    private ClientAmmoCounter() {}

    /**
     * Returns the adjusted reserve count, capped at 9999. Creative ammo boxes in the pouch yield
     * the cap directly.
     */
    public static int adjust(Player player, ItemStack gun, IGun iGun, int base) {
        // In this case base is returned as is, without the 9999 cap.
        if (!IGunOperator.fromLivingEntity(player).needCheckAmmo() || iGun.useDummyAmmo(gun)) {
            return base;
        }
        final int cap = 9999;
        if (BeltFeed.beltOnly(gun)) {
            // Belt-only mode: only rounds of belts matching this gun count.
            int belts = 0;
            IItemHandler fed = MagazineItem.ammoSource(player);
            // A null source counts as zero belt rounds.
            for (int i = 0; fed != null && i < fed.getSlots(); i++) {
                ItemStack stack = fed.getStackInSlot(i);
                if (stack.getItem() instanceof AmmoBeltItem belt && belt.isAmmoBoxOfGun(gun, stack)) {
                    belts += belt.getAmmoCount(stack);
                }
            }
            // In belt mode base is ignored and only matching belt rounds are counted.
            return Math.min(belts, cap);
        }
        // Magazine-reloaded guns count the rounds in matching magazines.
        if (MagazineReload.applies(player, gun)) {
            Optional<MagazineContents> magContents = MagazineSpec.forGun(gun);
            if (magContents.isPresent()) {
                // This branch also ignores base. Without a magazine spec the count falls through
                // to the pouch count below.
                return Math.min(cap, MagazineFinder.totalRounds(
                        MagazineItem.ammoSource(player), magContents.get().ammoId(),
                        magContents.get().capacity(), iGun.getGunId(gun)));
            }
        }
        int total = base;
        AmmoPouch pouch = AmmoPouch.of(player);
        // Counting stops once the cap is reached. Example: base 9990 plus a stack of 30 gives
        // 10020, which is clamped to 9999.
        for (int i = 0; i < pouch.getSlots() && total < cap; i++) {
            ItemStack stack = pouch.getStackInSlot(i);
            if (stack.getItem() instanceof IAmmo ammo && ammo.isAmmoOfGun(gun, stack)) {
                total += stack.getCount();
            } else if (stack.getItem() instanceof IAmmoBox box && box.isAmmoBoxOfGun(gun, stack)) {
                // Creative boxes are infinite: return the cap.
                if (box.isAllTypeCreative(stack) || box.isCreative(stack)) {
                    return cap;
                }
                // Negative box counts are clamped to zero so they cannot lower the total.
                total += Math.max(box.getAmmoCount(stack), 0);
            }
        }
        return Math.min(total, cap);
    }
}
