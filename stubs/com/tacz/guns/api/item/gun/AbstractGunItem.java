// Stand-in for TACZ's AbstractGunItem: the gun item's reload, unload, ammo and attachment checks.
package com.tacz.guns.api.item.gun;

import com.tacz.guns.api.DefaultAssets;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IAmmo;
import com.tacz.guns.api.item.IAmmoBox;
import com.tacz.guns.api.item.IAttachment;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.item.builder.AmmoItemBuilder;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.pojo.data.gun.FeedType;
import com.tacz.guns.util.AttachmentDataUtils;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

public abstract class AbstractGunItem extends Item implements IGun {
    protected AbstractGunItem(Item.Properties properties) {
        super(properties);
    }

    /** Room in the magazine, and (unless the gun uses dummy or inventory ammo) matching ammo in the shooter's item handler. */
    public boolean canReload(LivingEntity shooter, ItemStack gunItem) {
        CommonGunIndex gunIndex = TimelessAPI.getCommonGunIndex(getGunId(gunItem)).orElse(null);
        if (gunIndex == null) {
            return false;
        }
        if (getCurrentAmmoCount(gunItem) >= AttachmentDataUtils.getAmmoCountWithAttachment(gunItem, gunIndex.getGunData())) {
            return false;
        }
        if (useInventoryAmmo(gunItem)) {
            return false;
        }
        if (gunIndex.getGunData().getReloadData().isInfinite()) {
            return true;
        }
        if (useDummyAmmo(gunItem)) {
            return getDummyAmmoAmount(gunItem) > 0;
        }
        return hasAmmoFor(shooter.getCapability(Capabilities.ItemHandler.ENTITY, null), gunItem);
    }

    /** Gives the loaded rounds (not the chambered one) back to the player as ammo stacks. */
    @Override
    public void dropAllAmmo(Player player, ItemStack gunItem) {
        if (player.level().isClientSide() || useInventoryAmmo(gunItem)) {
            return;
        }
        int ammoCount = getCurrentAmmoCount(gunItem);
        if (ammoCount <= 0) {
            return;
        }
        TimelessAPI.getCommonGunIndex(getGunId(gunItem)).ifPresent(index -> {
            if (player.isCreative() || index.getGunData().getReloadData().getType() == FeedType.FUEL) {
                return;
            }
            ResourceLocation ammoId = index.getGunData().getAmmoId();
            int stackSize = TimelessAPI.getCommonAmmoIndex(ammoId).map(a -> a.getStackSize()).orElse(64);
            int left = ammoCount;
            while (left > 0) {
                int count = Math.min(left, stackSize);
                ItemHandlerHelper.giveItemToPlayer(player, AmmoItemBuilder.create().setId(ammoId).setCount(count).build());
                left -= count;
            }
            setCurrentAmmoCount(gunItem, 0);
        });
    }

    /** Takes up to needAmmoCount rounds of this gun's ammo (loose or from ammo boxes) out of the handler; returns how many. */
    public int findAndExtractInventoryAmmo(IItemHandler itemHandler, ItemStack gunItem, int needAmmoCount) {
        int cnt = needAmmoCount;
        for (int i = 0; i < itemHandler.getSlots() && cnt > 0; i++) {
            ItemStack stack = itemHandler.getStackInSlot(i);
            if (stack.getItem() instanceof IAmmo iAmmo && iAmmo.isAmmoOfGun(gunItem, stack)) {
                cnt -= itemHandler.extractItem(i, cnt, false).getCount();
            } else if (stack.getItem() instanceof IAmmoBox box && box.isAmmoBoxOfGun(gunItem, stack)) {
                int boxCount = box.getAmmoCount(stack);
                int taken = Math.min(boxCount, cnt);
                if (!box.isCreative(stack)) {
                    box.setAmmoCount(stack, boxCount - taken);
                    if (boxCount - taken <= 0) {
                        box.setAmmoId(stack, DefaultAssets.EMPTY_AMMO_ID);
                    }
                }
                cnt -= taken;
            }
        }
        return needAmmoCount - cnt;
    }

    @Override
    public boolean allowAttachment(ItemStack gun, ItemStack attachmentItem) {
        IAttachment iAttachment = IAttachment.getIAttachmentOrNull(attachmentItem);
        return iAttachment != null && allowAttachmentType(gun, iAttachment.getType(attachmentItem));
    }

    @Override
    public boolean allowAttachmentType(ItemStack gun, AttachmentType type) {
        return TimelessAPI.getCommonGunIndex(getGunId(gun)).map(index -> {
            List<AttachmentType> allowed = index.getGunData().getAllowAttachments();
            return allowed != null && allowed.contains(type);
        }).orElse(false);
    }

    @Override
    public boolean useInventoryAmmo(ItemStack gun) {
        return TimelessAPI.getCommonGunIndex(getGunId(gun))
                .map(index -> index.getGunData().getReloadData().getType() == FeedType.INVENTORY)
                .orElse(false);
    }

    @Override
    public boolean hasInventoryAmmo(LivingEntity shooter, ItemStack gun, boolean needCheckAmmo) {
        if (!useInventoryAmmo(gun)) {
            return false;
        }
        if (!needCheckAmmo) {
            return true;
        }
        if (useDummyAmmo(gun)) {
            return getDummyAmmoAmount(gun) > 0;
        }
        return hasAmmoFor(shooter.getCapability(Capabilities.ItemHandler.ENTITY, null), gun);
    }

    private static boolean hasAmmoFor(IItemHandler handler, ItemStack gun) {
        if (handler == null) {
            return false;
        }
        for (int i = 0; i < handler.getSlots(); i++) {
            ItemStack stack = handler.getStackInSlot(i);
            if (stack.getItem() instanceof IAmmo iAmmo && iAmmo.isAmmoOfGun(gun, stack)) {
                return true;
            }
            if (stack.getItem() instanceof IAmmoBox box && box.isAmmoBoxOfGun(gun, stack)) {
                return true;
            }
        }
        return false;
    }
}
