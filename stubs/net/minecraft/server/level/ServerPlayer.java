// Stand-in for Minecraft's ServerPlayer: a player on the server with its connection, game mode, menus and messages.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import java.util.OptionalInt;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;
    public final MinecraftServer server;
    private GameType gameType = GameType.SURVIVAL;
    private int spawnInvulnerableTime = 60;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile, ClientInformation clientInformation) {
        super(level, BlockPos.ZERO, 0.0F, gameProfile);
        this.server = server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public PlayerAdvancements getAdvancements() {
        return server.getPlayerList().getPlayerAdvancements(this);
    }

    /** Moves the player, into another level when it differs from the current one. */
    public void teleportTo(ServerLevel newLevel, double x, double y, double z, float yaw, float pitch) {
        ServerLevel old = serverLevel();
        if (newLevel != old) {
            old.removePlayerImmediately(this, RemovalReason.CHANGED_DIMENSION);
            unsetRemoved();
            setLevel(newLevel);
            moveTo(x, y, z, yaw, pitch);
            newLevel.addNewPlayer(this);
        } else {
            moveTo(x, y, z, yaw, pitch);
        }
    }

    public Entity getCamera() {
        // Always the player itself in this stub, unlike the game, which returns the entity being
        // spectated, if any.
        return this;
    }

    // ---------------------------------------------------------------- game mode

    /** Switches the game mode and sets the abilities that go with it, as GameType.updatePlayerAbilities does. */
    public boolean setGameMode(GameType gameMode) {
        if (gameMode == gameType) {
            return false;
        }
        // Unlike the game, no game mode change event is posted and the client is not told of the
        // new mode.
        gameType = gameMode;
        boolean creative = gameMode == GameType.CREATIVE;
        boolean spectator = gameMode == GameType.SPECTATOR;
        getAbilities().mayfly = creative || spectator;
        getAbilities().flying = spectator || creative && getAbilities().flying;
        getAbilities().instabuild = creative;
        getAbilities().invulnerable = creative || spectator;
        getAbilities().mayBuild = gameMode == GameType.SURVIVAL || creative;
        onUpdateAbilities();
        return true;
    }

    @Override
    public boolean isSpectator() {
        return gameType == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return gameType == GameType.CREATIVE;
    }

    // ---------------------------------------------------------------- ticking

    /** The level's part of the tick; the player's own tick (doTick) is driven by its connection. */
    @Override
    public void tick() {
        if (spawnInvulnerableTime > 0) {
            spawnInvulnerableTime--;
        }
        containerMenu.broadcastChanges();
        if (!containerMenu.stillValid(this)) {
            closeContainer();
            containerMenu = inventoryMenu;
        }
    }

    /** The player's tick (posting PlayerTickEvent), as the connection runs it once per server tick. */
    public void doTick() {
        super.tick();
        containerMenu.broadcastChanges();
    }

    // ---------------------------------------------------------------- damage

    /** A freshly joined player ignores damage for 60 ticks, except damage that bypasses invulnerability. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) {
            return false;
        }
        // Unlike the game, this stub does not check PvP rules before applying damage from other
        // players.
        if (spawnInvulnerableTime > 0 && !bypassesInvulnerability(source)) {
            return false;
        }
        return super.hurt(source, amount);
    }

    // ---------------------------------------------------------------- messages

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        sendSystemMessage(message, actionBar);
    }

    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    /** Sends the message to the client through the connection, which records it. */
    public void sendSystemMessage(Component message, boolean overlay) {
        if (connection != null) {
            connection.send(new ClientboundSystemChatPacket(message, overlay));
        }
    }

    // ---------------------------------------------------------------- menus

    @Override
    public OptionalInt openMenu(@Nullable MenuProvider menu) {
        return openMenu(menu, (Consumer<RegistryFriendlyByteBuf>) null);
    }

    /** Creates the menu through the provider, writes its extra data as for the client, and makes it the open menu. */
    @Override
    public OptionalInt openMenu(@Nullable MenuProvider menu, @Nullable Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (menu == null) {
            return OptionalInt.empty();
        }
        if (containerMenu != inventoryMenu) {
            closeContainer();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu created = menu.createMenu(containerCounter, getInventory(), this);
        if (created == null) {
            return OptionalInt.empty();
        }
        // Unlike the game, no open-screen packet is sent when there is no extra data, the menu is
        // not initialised for the client and no container open event is posted.
        containerMenu = created;
        if (extraDataWriter != null) {
            // As NeoForge does: the extra data goes to the client with the open-screen payload, where the menu
            // type's factory reads it.
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess());
            extraDataWriter.accept(buf);
            byte[] data = new byte[buf.readableBytes()];
            buf.readBytes(data);
            buf.release();
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(this,
                    new net.neoforged.neoforge.network.payload.AdvancedOpenScreenPayload(containerCounter,
                            created.getType(), menu.getDisplayName(), data));
        }
        return OptionalInt.of(containerCounter);
    }

    @Override
    public void closeContainer() {
        // Unlike the game, no close packet is sent to the client before the menu is removed.
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }
}
