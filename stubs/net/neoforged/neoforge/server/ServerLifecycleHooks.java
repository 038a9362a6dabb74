// Stand-in for NeoForge's ServerLifecycleHooks: knows the running server.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;
import org.jetbrains.annotations.Nullable;

public class ServerLifecycleHooks {
    @Nullable
    private static MinecraftServer currentServer;

    /** The running server, or null when none runs. */
    @Nullable
    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** Called by the (stand-in) server as it is about to start. */
    public static void handleServerAboutToStart(MinecraftServer server) {
        // Only records the server, unlike NeoForge, which also posts ServerAboutToStartEvent here.
        currentServer = server;
    }

    /** Called by the (stand-in) server once it stopped. */
    public static void handleServerStopped(MinecraftServer server) {
        if (currentServer == server) {
            currentServer = null;
        }
    }
}
