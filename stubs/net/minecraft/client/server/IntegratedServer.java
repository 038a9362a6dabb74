// Stand-in for Minecraft's IntegratedServer: the singleplayer server running inside the client.
package net.minecraft.client.server;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    private final Minecraft minecraft;

    /** The stand-in's constructor: the game's builds the server from the opened world save. */
    public IntegratedServer(Minecraft minecraft, RegistryAccess.Frozen registryAccess) {
        super(registryAccess);
        this.minecraft = minecraft;
    }
}
