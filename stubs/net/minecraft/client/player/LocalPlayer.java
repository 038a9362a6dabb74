// Stand-in for Minecraft's LocalPlayer: the client's own player, with its connection and movement input.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    protected final Minecraft minecraft;
    public Input input;

    /** The stand-in's constructor: the game's also takes the stats counter, recipe book and key states. */
    public LocalPlayer(Minecraft minecraft, ClientLevel clientLevel, ClientPacketListener connection) {
        super(clientLevel, connection.getLocalGameProfile());
        this.minecraft = minecraft;
        this.connection = connection;
        this.input = new KeyboardInput(minecraft.options);
    }

    @Override
    public void displayClientMessage(Component chatComponent, boolean actionBar) {
        if (actionBar) {
            minecraft.gui.setOverlayMessage(chatComponent, false);
        } else {
            minecraft.gui.getChat().addMessage(chatComponent);
        }
    }
}
