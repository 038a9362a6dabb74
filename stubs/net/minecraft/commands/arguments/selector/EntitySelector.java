// Stand-in for Minecraft's EntitySelector: finds the players a parsed selector or name stands for.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

import javax.annotation.Nullable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class EntitySelector {
    enum Order {
        ARBITRARY,
        NEAREST,
        RANDOM
    }

    private final int maxResults;
    private final boolean includesEntities;
    @Nullable
    private final String playerName;
    private final boolean currentEntity;
    private final Order order;

    EntitySelector(int maxResults, boolean includesEntities, @Nullable String playerName, boolean currentEntity, Order order) {
        this.maxResults = maxResults;
        this.includesEntities = includesEntities;
        this.playerName = playerName;
        this.currentEntity = currentEntity;
        this.order = order;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public boolean includesEntities() {
        return includesEntities;
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = findPlayers(source);
        if (players.size() != 1) {
            throw EntityArgument.NO_PLAYERS_FOUND.create();
        }
        return players.get(0);
    }

    /**
     * No permission check is made here, unlike Minecraft, where an @ selector used without
     * permission level 2 throws a selectors-not-allowed error.
     */
    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        if (playerName != null) {
            ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(playerName);
            return player == null ? List.of() : List.of(player);
        }
        if (currentEntity) {
            return source.getEntity() instanceof ServerPlayer player ? List.of(player) : List.of();
        }
        List<ServerPlayer> players = new ArrayList<>(source.getServer().getPlayerList().getPlayers());
        switch (order) {
            case NEAREST -> players.sort(Comparator.comparingDouble(p -> p.distanceToSqr(source.getPosition())));
            case RANDOM -> java.util.Collections.shuffle(players);
            default -> {
            }
        }
        return players.size() > maxResults ? players.subList(0, maxResults) : players;
    }
}
