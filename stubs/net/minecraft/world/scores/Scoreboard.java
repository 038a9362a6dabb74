// Stand-in for Minecraft's Scoreboard: the teams and which player (by scoreboard name) is in which.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.jetbrains.annotations.Nullable;

public class Scoreboard {
    private final Map<String, PlayerTeam> teamsByName = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    public PlayerTeam addPlayerTeam(String name) {
        if (teamsByName.containsKey(name)) {
            throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        }
        PlayerTeam team = new PlayerTeam(this, name);
        teamsByName.put(name, team);
        return team;
    }

    public boolean addPlayerToTeam(String playerName, PlayerTeam team) {
        // Empty here: the player stays in the old team's members; Minecraft first removes them
        // from it.
        if (getPlayersTeam(playerName) != null) {
        }
        teamsByPlayer.put(playerName, team);
        return team.getPlayers().add(playerName);
    }

    @Nullable
    public PlayerTeam getPlayersTeam(String playerName) {
        return teamsByPlayer.get(playerName);
    }

}
