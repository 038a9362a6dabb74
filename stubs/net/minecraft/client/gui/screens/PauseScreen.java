// Stand-in for Minecraft's PauseScreen: the game menu opened with Escape.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    /**
     * Builds no buttons; Minecraft's pause screen adds its menu in init.
     */
    public PauseScreen(boolean showPauseMenu) {
        super(showPauseMenu ? Component.translatable("menu.game") : Component.translatable("menu.paused"));
        this.showPauseMenu = showPauseMenu;
    }
}
