/*
 * Adds no behavior to Item and only passes its properties on to the base class.
 */
package com.selrino.machine;

import net.minecraft.world.item.Item;

/** The chip fab's product, a crafting part for upgrades and unit kits. */
public class MicrochipItem extends Item {

    public MicrochipItem(Item.Properties properties) {
        super(properties);
    }
}
