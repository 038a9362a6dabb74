// Stand-in for NeoForge's ClientPlayerNetworkEvent: the client player logging in or out of a server.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.neoforged.bus.api.Event;
import org.jetbrains.annotations.Nullable;

/**
 * Player and connection are stored without getters, where NeoForge's event exposes getPlayer and
 * getConnection.
 */
public abstract class ClientPlayerNetworkEvent extends Event {
    @Nullable
    private final LocalPlayer player;
    @Nullable
    private final Connection connection;

    protected ClientPlayerNetworkEvent(@Nullable LocalPlayer player, @Nullable Connection connection) {
        this.player = player;
        this.connection = connection;
    }

    /** Posted when the client player leaves the server (also when none was logged in). */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut(@Nullable LocalPlayer player, @Nullable Connection connection) {
            super(player, connection);
        }
    }
}
