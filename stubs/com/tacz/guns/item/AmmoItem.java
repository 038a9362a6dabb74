// Stand-in for TACZ's AmmoItem: the ammo item (tacz:ammo); its ammo id lives on the stack.
package com.tacz.guns.item;

import com.tacz.guns.api.item.nbt.AmmoItemDataAccessor;
import net.minecraft.world.item.Item;

public class AmmoItem extends Item implements AmmoItemDataAccessor {
    public AmmoItem() {
        super(new Item.Properties());
    }
}
