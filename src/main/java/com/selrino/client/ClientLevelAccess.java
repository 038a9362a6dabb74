package com.selrino.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;

/**
 * Access to the client world kept in its own class, so other classes can reach it
 * without referencing {@link Minecraft} directly.
 */
public final class ClientLevelAccess {
	/** The world the player is currently in, or null when none is loaded. */
	public static Level level() {
		// This is null when no world is loaded, so callers must check.
		return Minecraft.getInstance().level;
	}

	private ClientLevelAccess() {}
}
