/*
 * Slows game-test ticks down to real time for subjects that measure wall-clock milliseconds; pace
 * stores the last tick time for each level and sleeps away whatever is left of the 50 ms tick.
 */
package com.selrino.gametest;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

/**
 * Wall-clock pacing for game tests whose subject measures real milliseconds (animations, wall-clock
 * cooldowns): the test server otherwise runs ticks back to back.
 */
final class RealTime {

    /** Wall time one game tick takes at 20 ticks per second. */
    private static final long TICK_NANOS = 50_000_000L;
    /**
     * Weak keys let a level that is no longer referenced elsewhere drop out of the map.
     */
    private static final Map<ServerLevel, Long> LAST_TICK = new WeakHashMap<>();

    private RealTime() {}

    /** Sleeps the server thread; an interrupt ends the sleep early and stays flagged. */
    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Called once a tick: sleeps until at least one tick of wall time passed since the last call. */
    static void pace(ServerLevel level) {
        long now = System.nanoTime();
        Long last = LAST_TICK.get(level);
        if (last != null && now - last < TICK_NANOS) {
            // For example, 20 ms after the last call this sleeps (50,000,000 - 20,000,000) /
            // 1,000,000 = 30 ms.
            sleep((TICK_NANOS - (now - last)) / 1_000_000L);
        }
        // The clock is read again rather than reusing now, so the time spent asleep is not counted
        // toward the next tick.
        LAST_TICK.put(level, System.nanoTime());
    }
}
