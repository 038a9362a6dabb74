// Stand-in for Minecraft's ServerCommonPacketListenerImpl: the server end of a player's connection.
// No real networking: what is sent is recorded in order (sentPackets()).
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ServerCommonPacketListener;
import net.minecraft.server.MinecraftServer;

import javax.annotation.Nullable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ServerCommonPacketListenerImpl implements ServerCommonPacketListener {
    protected final MinecraftServer server;
    protected final Connection connection;
    private final int latency;
    private final List<Packet<?>> sent = Collections.synchronizedList(new ArrayList<>());

    public ServerCommonPacketListenerImpl(MinecraftServer server, Connection connection, CommonListenerCookie cookie) {
        this.server = server;
        this.connection = connection;
        this.latency = cookie.latency();
    }

    @Override
    public void send(Packet<?> packet) {
        send(packet, null);
    }

    public void send(Packet<?> packet, @Nullable PacketSendListener listener) {
        // Only records the packet in this stub: the listener is never called and nothing reaches
        // the connection, unlike the game.
        sent.add(packet);
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    public int latency() {
        return latency;
    }

    /** Stand-in only: every packet sent through this listener, oldest first. */
    public List<Packet<?>> sentPackets() {
        return sent;
    }
}
