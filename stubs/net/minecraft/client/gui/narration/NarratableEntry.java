// Stand-in for Minecraft's NarratableEntry: an element the narrator can read.
package net.minecraft.client.gui.narration;

import net.minecraft.client.gui.components.TabOrderedElement;

public interface NarratableEntry extends TabOrderedElement, NarrationSupplier {
    NarrationPriority narrationPriority();

    default boolean isActive() {
        return true;
    }

    enum NarrationPriority {
        NONE,
        HOVERED,
        FOCUSED
    }
}
