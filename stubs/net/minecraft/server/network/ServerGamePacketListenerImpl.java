// Stand-in for Minecraft's ServerGamePacketListenerImpl: the play-phase server end of a player's connection.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl implements ServerGamePacketListener {
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player,
                                        CommonListenerCookie cookie) {
        super(server, connection, cookie);
        this.player = player;
        player.connection = this;
    }


    /** The connection's tick: runs the player's own tick, as the game does each server tick. */
    public void tick() {
        player.doTick();
    }

    /** Moves the player there at once (the game also tells the client and waits for its confirmation). */
    public void teleport(double x, double y, double z, float yaw, float pitch) {
        player.absMoveTo(x, y, z, yaw, pitch);
    }
}
