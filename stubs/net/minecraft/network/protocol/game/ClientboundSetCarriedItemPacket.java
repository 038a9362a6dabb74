// Stand-in for Minecraft's ClientboundSetCarriedItemPacket: the server selects the client's hotbar slot.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundSetCarriedItemPacket implements Packet<ClientGamePacketListener> {
    private final int slot;

    public ClientboundSetCarriedItemPacket(int slot) {
        this.slot = slot;
    }

    public int getSlot() {
        return slot;
    }
}
