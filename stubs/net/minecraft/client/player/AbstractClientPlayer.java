// Stand-in for Minecraft's AbstractClientPlayer: a player as the client sees it; the local player's game mode comes from the client's game mode.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public abstract class AbstractClientPlayer extends Player {
    public final ClientLevel clientLevel;

    public AbstractClientPlayer(ClientLevel clientLevel, GameProfile gameProfile) {
        super(clientLevel, BlockPos.ZERO, 0.0F, gameProfile);
        this.clientLevel = clientLevel;
    }

    private GameType gameMode() {
        // the game reads the player-info list; here only the local player's mode is known
        Minecraft minecraft = Minecraft.getInstance();
        return this == minecraft.player && minecraft.gameMode != null ? minecraft.gameMode.getPlayerMode() : null;
    }

    @Override
    public boolean isSpectator() {
        return gameMode() == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return gameMode() == GameType.CREATIVE;
    }
}
