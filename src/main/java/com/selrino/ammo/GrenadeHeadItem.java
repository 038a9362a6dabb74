package com.selrino.ammo;

import net.minecraft.world.item.Item;

/** The warhead part of a 40 mm grenade round, pressed with a grenade casing. */
public class GrenadeHeadItem extends Item {

    public GrenadeHeadItem(Item.Properties properties) {
        super(properties);
    }
}
