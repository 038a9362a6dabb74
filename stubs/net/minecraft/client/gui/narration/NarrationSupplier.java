// Stand-in for Minecraft's NarrationSupplier: something that writes its narration.
package net.minecraft.client.gui.narration;

public interface NarrationSupplier {
    void updateNarration(NarrationElementOutput narrationElementOutput);
}
