/*
 * Item that holds one BarrelForm, fixed at construction and read back through form(); it adds no
 * other behavior.
 */
package com.selrino.gunparts;

import net.minecraft.world.item.Item;

/** A forged gun barrel of one form, made in the barrel forge. */
public class BarrelItem extends Item {

    private final BarrelForm form;

    public BarrelItem(BarrelForm form, Item.Properties properties) {
        super(properties);
        this.form = form;
    }

    public BarrelForm form() {
        return form;
    }
}
