// Stand-in for Minecraft's ServerScoreboard: the server's scoreboard (teams, objectives); nothing is synced here.
package net.minecraft.server;

import net.minecraft.world.scores.Scoreboard;

public class ServerScoreboard extends Scoreboard {
    private final MinecraftServer server;

    public ServerScoreboard(MinecraftServer server) {
        this.server = server;
    }
}
