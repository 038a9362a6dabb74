// Stand-in for Minecraft's ClientPacketListener: the play-phase client connection; here always to a server running this mod.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeManager;

public class ClientPacketListener extends ClientCommonPacketListenerImpl implements ClientGamePacketListener {
    private final GameProfile localGameProfile;
    private ClientLevel level;
    private final java.util.List<String> sentCommands = new java.util.ArrayList<>();

    private final RegistryAccess.Frozen registryAccess;
    private final RecipeManager recipeManager;

    /** The stand-in's constructor: the game's takes the login cookie that carries the profile and registries. */
    public ClientPacketListener(Minecraft minecraft, Connection connection, GameProfile localGameProfile,
            RegistryAccess.Frozen registryAccess) {
        super(minecraft, connection);
        this.localGameProfile = localGameProfile;
        this.registryAccess = registryAccess;
        this.recipeManager = new RecipeManager(registryAccess);
    }

    public RegistryAccess.Frozen registryAccess() {
        return registryAccess;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    @Override
    public boolean hasChannel(ResourceLocation payloadId) {
        // the server on the other end runs the same mod, so every channel of it is there
        return true;
    }

    public GameProfile getLocalGameProfile() {
        return localGameProfile;
    }

    /**
     * level is never assigned in this stub, so this returns null; the game sets it when the login
     * packet arrives.
     */
    public ClientLevel getLevel() {
        return level;
    }

    public void sendCommand(String command) {
        // Only recorded here; the game's listener sends the command to the server as a packet.
        sentCommands.add(command);
    }
}
