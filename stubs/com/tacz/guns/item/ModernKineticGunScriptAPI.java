// Stand-in for TACZ's ModernKineticGunScriptAPI: the reload helpers TACZ's gun scripts call (ammo needed, ammo taken from the shooter).
package com.tacz.guns.item;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.gun.AbstractGunItem;
import com.tacz.guns.api.item.nbt.GunItemDataAccessor;
import com.tacz.guns.entity.shooter.ShooterDataHolder;
import com.tacz.guns.util.AttachmentDataUtils;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

public class ModernKineticGunScriptAPI {
    private LivingEntity shooter;
    private ItemStack itemStack;
    private ShooterDataHolder dataHolder;

    public void setShooter(LivingEntity shooter) {
        this.shooter = shooter;
    }

    public void setItemStack(ItemStack itemStack) {
        this.itemStack = itemStack;
    }

    public void setDataHolder(ShooterDataHolder dataHolder) {
        this.dataHolder = dataHolder;
    }

    /** Rounds missing from a full magazine (with its extended magazine). */
    public int getNeededAmmoAmount() {
        IGun iGun = IGun.getIGunOrNull(itemStack);
        if (iGun == null) {
            return 0;
        }
        return TimelessAPI.getCommonGunIndex(iGun.getGunId(itemStack))
                .map(index -> Math.max(0, AttachmentDataUtils.getAmmoCountWithAttachment(itemStack, index.getGunData())
                        - iGun.getCurrentAmmoCount(itemStack)))
                .orElse(0);
    }

    /** Takes up to neededAmount rounds from the shooter's item handler (or dummy ammo) and returns how many it got. */
    public int consumeAmmoFromPlayer(int neededAmount) {
        if (!(itemStack.getItem() instanceof AbstractGunItem gunItem)) {
            return 0;
        }
        if (!IGunOperator.fromLivingEntity(shooter).needCheckAmmo()) {
            return neededAmount;
        }
        if (gunItem.useDummyAmmo(itemStack)) {
            int taken = Math.min(gunItem.getDummyAmmoAmount(itemStack), neededAmount);
            int left = gunItem.getDummyAmmoAmount(itemStack) - taken;
            CustomData.update(DataComponents.CUSTOM_DATA, itemStack,
                    tag -> tag.putInt(GunItemDataAccessor.GUN_DUMMY_AMMO, left));
            return taken;
        }
        IItemHandler handler = shooter.getCapability(Capabilities.ItemHandler.ENTITY, null);
        return handler == null ? 0 : gunItem.findAndExtractInventoryAmmo(handler, itemStack, neededAmount);
    }
}
