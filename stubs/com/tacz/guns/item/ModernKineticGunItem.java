// Stand-in for TACZ's ModernKineticGunItem: the gun item (tacz:modern_kinetic_gun); its data lives on the stack.
package com.tacz.guns.item;

import com.tacz.guns.api.item.gun.AbstractGunItem;
import com.tacz.guns.api.item.nbt.GunItemDataAccessor;
import net.minecraft.world.item.Item;

public class ModernKineticGunItem extends AbstractGunItem implements GunItemDataAccessor {
    public ModernKineticGunItem() {
        super(new Item.Properties().stacksTo(1));
    }
}
