// Stand-in for Minecraft's ChatVisiblity: which chat messages a client shows (the game's spelling).
package net.minecraft.world.entity.player;

public enum ChatVisiblity {
    FULL,
    SYSTEM,
    HIDDEN
}
