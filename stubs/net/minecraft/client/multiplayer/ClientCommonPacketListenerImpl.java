// Stand-in for Minecraft's ClientCommonPacketListenerImpl: the client side of a connection; what is sent is recorded (no networking here).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientCommonPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.common.extensions.ICommonPacketListener;

public abstract class ClientCommonPacketListenerImpl implements ClientCommonPacketListener, ICommonPacketListener {
    protected final Minecraft minecraft;
    protected final Connection connection;
    private final List<Object> sent = new ArrayList<>();

    protected ClientCommonPacketListenerImpl(Minecraft minecraft, Connection connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    @Override
    public void send(Packet<?> packet) {
        sent.add(packet);
    }

    @Override
    public void send(CustomPacketPayload payload) {
        sent.add(payload);
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    /** Stand-in only: the packets and payloads sent so far, oldest first. */
    public List<Object> sentPackets() {
        return sent;
    }
}
