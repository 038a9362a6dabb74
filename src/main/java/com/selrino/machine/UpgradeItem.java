/*
 * Item that carries one upgrade Kind, fixed at construction and read back through kind().
 */
package com.selrino.machine;

import net.minecraft.world.item.Item;

/**
 * A machine upgrade card. Machines count the cards of each kind in their upgrade slots: speed
 * shortens the work and costs energy, efficiency saves energy and fuel.
 */
public class UpgradeItem extends Item {

    /**
     * Only these two kinds exist, so every switch over Kind has just two cases to handle.
     */
    public enum Kind { SPEED, EFFICIENCY }

    private final Kind kind;

    public UpgradeItem(Kind kind, Item.Properties properties) {
        super(properties);
        this.kind = kind;
    }

    public Kind kind() {
        return kind;
    }
}
