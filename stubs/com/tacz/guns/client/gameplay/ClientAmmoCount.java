// Stand-in for TACZ's ClientAmmoCount: the reserve ammo count the HUD shows for the held gun (counts loose ammo in the inventory).
package com.tacz.guns.client.gameplay;

import com.tacz.guns.api.item.IAmmo;
import com.tacz.guns.api.item.IGun;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;

public final class ClientAmmoCount {
    private ClientAmmoCount() {
    }

    public static int get(LocalPlayer player, ItemStack mainHandItem, IGun iGun) {
        int count = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.getItem() instanceof IAmmo iAmmo && iAmmo.isAmmoOfGun(mainHandItem, stack)) {
                count += stack.getCount();
            }
        }
        return count;
    }
}
