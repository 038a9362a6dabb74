/*
 * Adds no behavior to Item; it is a separate type that passes its properties straight to the base
 * class.
 */
package com.selrino.magazine;

import net.minecraft.world.item.Item;

/**
 * An unfinished magazine body. Recipes and the material works check for this class, so the blank
 * keeps its own type rather than being a plain item.
 */
public class MagazineBlankItem extends Item {

    public MagazineBlankItem(Item.Properties properties) {
        super(properties);
    }
}
