/*
 * Declares a projectile item fixed to the standard ammo variant; the constructor only passes that
 * variant and the properties on to ProjectileItem.
 */
package com.selrino.ammo;

import net.minecraft.world.item.Item;

/**
 * The warhead part of a 40 mm grenade round, pressed with a grenade casing: the projectile of that
 * round, so the press takes it in its projectile slot, and the round is a standard one.
 */
public class GrenadeHeadItem extends ProjectileItem {

    public GrenadeHeadItem(Item.Properties properties) {
        super(AmmoVariant.STANDARD, properties);
    }
}
