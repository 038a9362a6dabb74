package com.selrino.gametest;

import com.selrino.companion.PlayerDrone;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Narrow access for the station module's own gametests. */
public final class StationGameTestAccess {

    /** A drone with its AI frozen, so it stays where it was spawned. */
    public static PlayerDrone drone(GameTestHelper helper, ServerPlayer owner, Vec3 rel) {
        // The trailing 0 is passed through unchanged; only the NoAI flag is added here.
        PlayerDrone d = StationGameTests.drone(helper, owner, rel, 0);
        // NoAI keeps the drone at rel, so position-based checks are not disturbed by its own
        // movement.
        d.setNoAi(true);
        return d;
    }

    private StationGameTestAccess() {}
}
