// Stand-in for Minecraft's ClickAction: which mouse button a pickup click used.
package net.minecraft.world.inventory;

public enum ClickAction {
    PRIMARY,
    SECONDARY
}
