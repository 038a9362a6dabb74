package com.selrino.magazine;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.pojo.data.gun.FeedType;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import com.tacz.guns.util.AttachmentDataUtils;
import com.selrino.config.TmConfig;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Which guns are treated as magazine-fed: magazine feed type, finite ammo, a capacity above
 * one round, no inventory or dummy ammo, and not exempt by config.
 */
public final class MagazineSpec {

    /** The gun's magazine as mounted right now: its capacity with attachments applied. */
    public static Optional<MagazineContents> forGun(ItemStack gunStack) {
        if (!(gunStack.getItem() instanceof IGun iGun)) return Optional.empty();
        // Guns fed from the inventory or using dummy ammo carry no magazine.
        if (iGun.useInventoryAmmo(gunStack) || iGun.useDummyAmmo(gunStack)) return Optional.empty();

        var gunId = iGun.getGunId(gunStack);
        if (isExempt(gunId)) return Optional.empty();

        Optional<CommonGunIndex> index = TimelessAPI.getCommonGunIndex(gunId);
        if (index.isEmpty()) return Optional.empty();
        GunData data = index.get().getGunData();

        if (data.getReloadData().getType() != FeedType.MAGAZINE) return Optional.empty();
        if (data.getReloadData().isInfinite()) return Optional.empty();

        // This capacity includes attachments, so it can differ from the base amount that
        // MagazineSizes clusters.
        int capacity = AttachmentDataUtils.getAmmoCountWithAttachment(gunStack, data);
        // A one-round gun is never treated as magazine-fed.
        if (capacity <= 1) return Optional.empty();

        return Optional.of(new MagazineContents(data.getAmmoId(), capacity, 0));
    }

    /**
     * The empty magazine that fits the gun: the standard size for its ammo type, in the
     * gun's magazine form.
     */
    public static Optional<MagazineContents> magazineFor(ItemStack gunStack) {
        return forGun(gunStack).map(spec -> MagazineForm.applyGunForm(
                new MagazineContents(spec.ammoId(),
                        MagazineSizes.sizeFor(spec.ammoId(), gunId(gunStack), spec.capacity()), 0),
                gunId(gunStack)));
    }

    public static ResourceLocation gunId(ItemStack gunStack) {
        // Null for a stack that is not a gun; sizeFor then falls back to the capacity-based size.
        return gunStack.getItem() instanceof IGun g ? g.getGunId(gunStack) : null;
    }

    /** Server config when loaded; the default list otherwise. */
    public static boolean isExempt(ResourceLocation gunId) {
        // When the server config is not loaded, the default exemptions still apply.
        List<? extends String> exempt = TmConfig.SERVER_SPEC.isLoaded()
                ? TmConfig.MAGAZINE_EXEMPT_GUNS.get()
                : TmConfig.MAGAZINE_EXEMPT_GUNS.getDefault();
        // Matched against the full id string, namespace included.
        return exempt.contains(gunId.toString());
    }

    private MagazineSpec() {}
}
