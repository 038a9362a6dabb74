// Stand-in for TACZ's AttachmentDataUtils: a gun's magazine size with its extended magazine attachment.
package com.tacz.guns.util;

import com.tacz.guns.api.DefaultAssets;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.resource.CommonAssetsManager;
import com.tacz.guns.resource.index.CommonAttachmentIndex;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class AttachmentDataUtils {
    private AttachmentDataUtils() {
    }

    /** The base ammo amount, or the gun data's extended amount for the installed (else built-in) extended magazine's level. */
    public static int getAmmoCountWithAttachment(ItemStack gunItem, GunData gunData) {
        IGun iGun = IGun.getIGunOrNull(gunItem);
        if (iGun == null) {
            return gunData.getAmmoAmount();
        }
        ResourceLocation magId = iGun.getAttachmentId(gunItem, AttachmentType.EXTENDED_MAG);
        if (DefaultAssets.EMPTY_ATTACHMENT_ID.equals(magId)) {
            magId = iGun.getBuiltInAttachmentId(gunItem, AttachmentType.EXTENDED_MAG);
        }
        CommonAttachmentIndex index = CommonAssetsManager.get().getAttachmentIndex(magId);
        int[] extended = gunData.getExtendedMagAmmoAmount();
        if (index == null || index.getData() == null || extended == null) {
            return gunData.getAmmoAmount();
        }
        int level = index.getData().getExtendedMagLevel();
        if (level <= 0 || level > extended.length) {
            return gunData.getAmmoAmount();
        }
        return extended[level - 1];
    }
}
