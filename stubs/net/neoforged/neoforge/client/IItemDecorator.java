// Stand-in for NeoForge's IItemDecorator: draws extra decoration over an item stack in a GUI slot.
package net.neoforged.neoforge.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface IItemDecorator {
    /** Returns true when the render state was changed. */
    boolean render(GuiGraphics guiGraphics, Font font, ItemStack stack, int xOffset, int yOffset);
}
