// Stand-in for Minecraft's MultiPlayerGameMode: the client's game mode and its menu clicks (run on the local menu).
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private final ClientPacketListener connection;
    private GameType localPlayerMode = GameType.DEFAULT_MODE;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    public void setLocalMode(GameType type) {
        localPlayerMode = type;
    }

    public GameType getPlayerMode() {
        return localPlayerMode;
    }

    public boolean hasInfiniteItems() {
        return localPlayerMode.isCreative();
    }

    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult result) {
        // Always PASS here; the game's version uses the item on the block and tells the server.
        return InteractionResult.PASS;
    }

    public void handleInventoryMouseClick(int containerId, int slotId, int mouseButton, ClickType clickType,
            Player player) {
        AbstractContainerMenu menu = player.containerMenu;
        // The click runs on the local menu only; the game also sends it to the server.
        if (containerId == menu.containerId) {
            menu.clicked(slotId, mouseButton, clickType, player);
        }
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        // the game sends this to the server, which presses the button on its menu; here the local menu does
        LocalPlayer player = minecraft.player;
        if (player != null && player.containerMenu.containerId == containerId) {
            player.containerMenu.clickMenuButton(player, buttonId);
        }
    }
}
