// Stand-in for Minecraft's TabOrderedElement: an element's tab-order group.
package net.minecraft.client.gui.components;

public interface TabOrderedElement {
    default int getTabOrderGroup() {
        return 0;
    }
}
