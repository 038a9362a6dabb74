package com.selrino.client;

/**
 * Derives a frame cap for VRR displays when vsync is on: a few Hz under the
 * monitor's refresh rate and never above the given limit.
 */
public final class FrameCap {
    /** Minimum headroom under the refresh rate, in Hz. */
    static final int MARGIN = 3;
    /** Floor: a cap below this leaves the limit alone. */
    static final int MIN = 30;

    private static int refresh;
    private static long refreshCheckedAt;

    /**
     * Pure decision: cap below the display's refresh with vsync on; returns
     * the given limit unchanged when disabled, when vsync is off or when the
     * refresh rate is unknown.
     */
    public static int limit(int limit, boolean vsync, int refreshRate, boolean enabled) {
        if (!enabled || !vsync || refreshRate <= 0) return limit;
        // Headroom grows with the square of the refresh rate, as rate²/3600 rounded up, and is
        // never below MARGIN. 60 Hz caps at 57, 144 Hz at 138, 240 Hz at 224.
        int cap = refreshRate - Math.max(MARGIN, (refreshRate * refreshRate + 3599) / 3600);
        // A refresh that would cap below MIN leaves the limit as given. For example, 32 Hz would
        // give 29.
        return cap < MIN ? limit : Math.min(limit, cap);
    }

    /** Frame cap for the current options and window. */
    public static int apply(net.minecraft.client.Minecraft mc, int limit) {
        // Until the client config is loaded, the cap counts as enabled.
        boolean enabled = !com.selrino.config.TmConfig.CLIENT_SPEC.isLoaded()
                || com.selrino.config.TmConfig.VRR_FRAME_CAP.get();
        return limit(limit, mc.options.enableVsync().get(),
                enabled ? refreshRate(mc.getWindow()) : 0, enabled);
    }

    /** Best-monitor refresh rate, re-queried at most once a second. */
    private static int refreshRate(com.mojang.blaze3d.platform.Window window) {
        long now = System.nanoTime();
        // A zero timestamp forces the first query. After that the cached value is reused for up to
        // a second.
        if (now - refreshCheckedAt > 1_000_000_000L || refreshCheckedAt == 0) {
            refreshCheckedAt = now;
            com.mojang.blaze3d.platform.Monitor monitor = window.findBestMonitor();
            // Without a matching monitor, the window's own refresh rate is used.
            refresh = monitor != null
                    ? monitor.getCurrentMode().getRefreshRate()
                    : window.getRefreshRate();
        }
        return refresh;
    }

    /**
     * Returns the cached value without querying; it is 0 before the first query.
     */
    static int lastRefresh() {
        return refresh;
    }

    private FrameCap() {}
}
