/*
 * A plain item subclass with no behaviour of its own; it only forwards its properties to Item.
 */
package com.selrino.compat;

import net.minecraft.world.item.Item;

/** The mod's own brass ingot and sheet, standing in for Create's brass when Create is absent. */
public class BrassItem extends Item {

    public BrassItem(Item.Properties properties) {
        super(properties);
    }
}
