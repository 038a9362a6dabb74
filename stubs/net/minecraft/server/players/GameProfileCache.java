// Stand-in for Minecraft's GameProfileCache: the profiles of players the server has seen, by UUID.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GameProfileCache {
    private final Map<UUID, GameProfile> byId = new ConcurrentHashMap<>();

    /** Stand-in only: the game's cache is backed by a profile repository and a file. */
    public GameProfileCache() {
    }

    /**
     * Indexes by UUID only, unlike the game's add, which also indexes by name.
     */
    public void add(GameProfile profile) {
        byId.put(profile.getId(), profile);
    }

    public Optional<GameProfile> get(UUID id) {
        return Optional.ofNullable(byId.get(id));
    }
}
