// Stand-in for Minecraft's Gui: the in-game overlay, holding the chat and the action-bar message.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

public class Gui {
    private final ChatComponent chat;
    private Component overlayMessageString;
    private int overlayMessageTime;

    public Gui(Minecraft minecraft) {
        this.chat = new ChatComponent(minecraft);
    }

    /**
     * animateColor is ignored; Minecraft's Gui stores it to cycle the message colour.
     */
    public void setOverlayMessage(Component component, boolean animateColor) {
        overlayMessageString = component;
        overlayMessageTime = 60;
    }

    public ChatComponent getChat() {
        return chat;
    }
}
