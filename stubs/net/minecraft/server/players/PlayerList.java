// Stand-in for Minecraft's PlayerList: the players online on the server; sends packets to them.
package net.minecraft.server.players;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import javax.annotation.Nullable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, PlayerAdvancements> advancements = new HashMap<>();

    /** Stand-in only: the game's constructor also takes the layered registries, player data storage and a limit. */
    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** Joins a player as a login does: connection, list, level, then the data-pack sync and login events. */
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        server.getProfileCache().add(player.getGameProfile());
        new ServerGamePacketListenerImpl(server, connection, player, cookie);
        players.add(player);
        ServerLevel level = player.serverLevel();
        level.addNewPlayer(player);
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(this, player));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.serverLevel().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
    }

    public void reloadResources() {
        // Only posts the sync event with no player, unlike the game's reloadResources, which also
        // resends tags, recipes and advancements to every player.
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(this, null));
    }

    public void broadcastAll(Packet<?> packet) {
        for (ServerPlayer player : List.copyOf(players)) {
            player.connection.send(packet);
        }
    }

    public void broadcast(@Nullable Player except, double x, double y, double z, double radius,
                          ResourceKey<Level> dimension, Packet<?> packet) {
        for (ServerPlayer player : List.copyOf(players)) {
            if (player != except && player.level().dimension() == dimension) {
                double dx = x - player.getX();
                double dy = y - player.getY();
                double dz = z - player.getZ();
                // The null check on connection is this stub's own; the game's broadcast sends
                // without it.
                if (dx * dx + dy * dy + dz * dz < radius * radius && player.connection != null) {
                    player.connection.send(packet);
                }
            }
        }
    }

    public PlayerAdvancements getPlayerAdvancements(ServerPlayer player) {
        // One PlayerAdvancements is kept per UUID, but unlike the game's version it is not loaded
        // from disk, and the current player is not set on it on every call.
        return advancements.computeIfAbsent(player.getUUID(), id -> new PlayerAdvancements());
    }

    public MinecraftServer getServer() {
        return server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    @Nullable
    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : List.copyOf(players)) {
            if (player.getUUID().equals(id)) {
                return player;
            }
        }
        return null;
    }

    @Nullable
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : List.copyOf(players)) {
            if (player.getGameProfile().getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }
}
