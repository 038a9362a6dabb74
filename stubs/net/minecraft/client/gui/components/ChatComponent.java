// Stand-in for Minecraft's ChatComponent: the chat lines shown on screen, really kept.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final Minecraft minecraft;
    private final List<Component> allMessages = new ArrayList<>();
    private final List<String> recentChat = new ArrayList<>();

    public ChatComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void addMessage(Component chatComponent) {
        // Messages are never trimmed here; Minecraft keeps only the newest hundred.
        allMessages.add(0, chatComponent);
    }

    public void clearMessages(boolean clearSentMsgHistory) {
        allMessages.clear();
        if (clearSentMsgHistory) {
            recentChat.clear();
        }
    }
}
