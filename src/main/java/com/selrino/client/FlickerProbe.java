/*
 * When started with -Dselrino.flickerProbe=true, drives the player through a course timed in
 * client ticks and logs render state for each frame. onTick advances the shared ticks counter and
 * sets phase from PLAN. It presses movement keys and turns the player, and at "end" it reports
 * timing and stops the client. onFrame uses ticks and phase to tag its lines, keeps a ring of
 * recent brightness values to flag outlier frames, and saves screenshots. In timing mode, the
 * Pre/Post tick and frame handlers bracket work with nanoTime and store one row per frame. Mouse
 * injection writes private mouse-handler fields by reflection.
 */
package com.selrino.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.selrino.SelriNo;

import java.io.File;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Flicker hunt, dev-only (-Dselrino.flickerProbe=true): walks a planned
 * course (standing, walking, sprinting, turning; the mod's entities are killed
 * between the A and B runs, the C run holds hotbar slot 9) and logs rendering
 * state per frame. Also saves screenshots whose brightness deviates from the
 * recent median. The state line lists suspects: post effect, active effects,
 * camera inside an opaque block, sky flash, darkenWorld/rain/thunder.
 * Auto-quits at the end.
 */
@EventBusSubscriber(modid = "selrino", value = Dist.CLIENT)
public final class FlickerProbe {
    /**
     * Read once at class load; every handler checks it first, so without the property all of them
     * return at once.
     */
    static final boolean ON = Boolean.getBoolean("selrino.flickerProbe");
    /**
     * On unless the property is exactly "false"; an unset property counts as on.
     */
    static final boolean MEASURE = !"false".equals(System.getProperty("selrino.flickerProbe.measure"));
    static final boolean MOUSE =
            Boolean.getBoolean("selrino.flickerProbe.mouse");
    /**
     * Resolved on the first injectMouse call and reused after that.
     */
    private static java.lang.reflect.Field accX;
    private static java.lang.reflect.Field grabbed;
    /**
     * Counts injected frames; integer division by 120 sets the drift direction.
     */
    private static int mouseFrames;

    // TIMING mode: per-frame gap + tick time, tagged windows with/without a
    // game tick ending inside the frame. A long gap with NO tick inside is a
    // render stall; p95/max over the window is the verdict.
    static final boolean TIMING =
            Boolean.getBoolean("selrino.flickerProbe.timing");
    /**
     * tickNanos and ticksThisFrame add up every tick that ends after the previous frame ended;
     * onFrameEnd clears both.
     */
    private static long tickStart;
    private static long tickNanos;
    private static long frameStart;
    private static long lastFrameStart;
    private static int ticksThisFrame;
    /**
     * Phase name to rows of {gap since previous frame start, tick ns, draw ns, ticks ended};
     * LinkedHashMap keeps phases in course order for the report.
     */
    private static final java.util.Map<String, java.util.List<long[]>> FRAMES =
            new java.util.LinkedHashMap<>();

    @SubscribeEvent
    public static void onTickStart(net.neoforged.neoforge.client.event.ClientTickEvent.Pre event) {
        if (ON && TIMING) tickStart = System.nanoTime();
    }

    /**
     * Lowest priority, so work done by other Post listeners falls inside the measured tick time.
     */
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.LOWEST)
    public static void onTickEnd(net.neoforged.neoforge.client.event.ClientTickEvent.Post event) {
        // tickStart is zero until a Pre has run, so a Post without a Pre is not counted.
        if (ON && TIMING && tickStart != 0L) {
            tickNanos += System.nanoTime() - tickStart;
            ticksThisFrame++;
        }
    }

    /**
     * Highest priority, so the frame start is taken before other Pre listeners run.
     */
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGHEST)
    public static void onFrameStart(net.neoforged.neoforge.client.event.RenderFrameEvent.Pre event) {
        if (ON && TIMING) frameStart = System.nanoTime();
    }

    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.LOWEST)
    public static void onFrameEnd(net.neoforged.neoforge.client.event.RenderFrameEvent.Post event) {
        // frameStart is zero until the first Pre, so an unpaired Post does nothing.
        if (!ON || !TIMING || frameStart == 0L) return;
        long now = System.nanoTime();
        // Needs a previous frame start so the first gap is not measured from zero; rows before
        // tick 280 are dropped.
        if (lastFrameStart != 0L && ticks >= 280) {
            FRAMES.computeIfAbsent(phase, k -> new java.util.ArrayList<>())
                    .add(new long[] { frameStart - lastFrameStart, tickNanos,
                            now - frameStart, ticksThisFrame });
        }
        lastFrameStart = frameStart;
        tickNanos = 0L;
        ticksThisFrame = 0;
    }

    /**
     * Reports each phase twice: "plain" frames with no tick ended inside and "tick" frames with
     * one or more, with nanoseconds turned into milliseconds.
     */
    static void reportTiming() {
        for (var e : FRAMES.entrySet()) {
            for (int withTick = 0; withTick < 2; withTick++) {
                final int w = withTick;
                long[] gaps = e.getValue().stream()
                        .filter(f -> (f[3] > 0) == (w == 1))
                        .mapToLong(f -> f[0]).sorted().toArray();
                // Skipping empty subsets keeps the p95 and max indexes valid; with 40 gaps, p95 is
                // gaps[(int) 38.0], the 39th smallest.
                if (gaps.length == 0) continue;
                double tick = e.getValue().stream()
                        .filter(f -> (f[3] > 0) == (w == 1))
                        .mapToLong(f -> f[1]).average().orElse(0) / 1e6;
                double draw = e.getValue().stream()
                        .filter(f -> (f[3] > 0) == (w == 1))
                        .mapToLong(f -> f[2]).average().orElse(0) / 1e6;
                double mean = java.util.Arrays.stream(gaps).average().orElse(0) / 1e6;
                SelriNo.LOGGER.info(
                        "FLICKER timing {} {} frames={} gapMean={} gapP95={} gapMax={} tickMs={} drawMs={}",
                        e.getKey(), w == 1 ? "tick" : "plain", gaps.length,
                        f2((float) mean), f2(gaps[(int) (gaps.length * 0.95)] / 1e6f),
                        f2(gaps[gaps.length - 1] / 1e6f), f2((float) tick), f2((float) draw));
            }
        }
    }



    private static final int WARMUP = 300;
    /** Tick into the course at which each phase begins. */
    private static final Object[][] PLAN = {
            {300, "a_still"},      {400, "a_walk"},
            {600, "a_sprint"},     {700, "a_turn"},     {800, "a_walkturn"},
            {900, "kill"},
            {1300, "b_still"},     {1400, "b_walk"},
            {1600, "b_sprint"},    {1700, "b_turn"},    {1800, "b_walkturn"},
            {1900, "c_gun_still"}, {2000, "c_gun_walk"},
            {2200, "c_gun_sprint"},{2300, "c_gun_walkturn"},
            {2400, "end"},
    };
    /**
     * -1 until the course starts; the first counted tick is 0, and the frame handlers gate on it
     * at 0, 250 and 280.
     */
    private static int ticks = -1;
    /** SHORT mode: ends the course after the A phases. */
    static final boolean SHORT = Boolean.getBoolean("selrino.flickerProbe.short");
    /**
     * frame counts measured frames; saved counts only odd screenshots, capped at 80.
     */
    private static int frame;
    private static int saved;
    /**
     * Written by onTick and read by the frame handlers to tag rows and log lines.
     */
    private static String phase = "wait";
    /** Brightness of recent frames; deviations from their median get screenshotted. */
    private static final float[] RECENT = new float[12];
    /**
     * Counts every sample ever stored; taken modulo RECENT.length it is the ring index, and
     * outlier checks start once it reaches 12.
     */
    private static int recentN;

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Pre event) {
        if (!ON) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return;   // wait for the world
        }
        // An open screen delays only the start; once ticks is 0 or more, the course keeps running
        // behind screens.
        if (mc.screen != null && ticks < 0) return;
        ticks++;

        String now = "wait";
        // Takes the last entry whose start is at or below ticks, so PLAN must stay ascending; at
        // tick 650, entries 300, 400 and 600 match and 700 does not, giving "a_sprint".
        for (Object[] p : PLAN) if (ticks >= (int) p[0]) now = (String) p[1];
        // 900 is the kill tick, so SHORT ends there before the kill commands or B and C phases
        // run.
        if (SHORT && ticks >= 900) now = "end";
        // Actions in this block run once, at the tick the phase changes.
        if (!now.equals(phase)) {
            phase = now;
            // Pos/yaw in every marker line lets the view be reproduced.
            SelriNo.LOGGER.info("FLICKER phase {} at tick {} pos={} yaw={}",
                    phase, ticks, mc.player.position(), mc.player.getYRot());
            if (phase.equals("kill")) { // B phases run without the mod's entities
                mc.player.connection.sendCommand("kill @e[type=selrino:giga_henry]");
                mc.player.connection.sendCommand("kill @e[type=selrino:milli_henry]");
            }
            // Index 8 is the ninth hotbar slot.
            if (phase.startsWith("c_")) mc.player.getInventory().selected = 8;
            if (phase.equals("end")) {
                if (TIMING) {
                    reportTiming();
                    // Logs the inputs of the effective frame cap.
                    Object viaMinecraft;
                    try {
                        // If the method lookup or call fails, the exception text is logged in
                        // place of the value and the course still ends.
                        java.lang.reflect.Method m =
                                Minecraft.class.getDeclaredMethod("getFramerateLimit");
                        m.setAccessible(true);
                        viaMinecraft = m.invoke(mc);
                    } catch (ReflectiveOperationException ex) {
                        viaMinecraft = ex.toString();
                    }
                    SelriNo.LOGGER.info(
                            "FLICKER framecap vsync={} refresh={} capFor260={} window.limit={} minecraft.getFramerateLimit={}",
                            mc.options.enableVsync().get(),
                            com.selrino.client.FrameCap.lastRefresh(),
                            com.selrino.client.FrameCap.apply(mc, 260),
                            mc.getWindow().getFramerateLimit(),
                            viaMinecraft);
                }
                // Return after stop so no keys or turns are applied on the final tick.
                mc.stop();
                return;
            }
        }

        // True for the walk, walkturn and sprint phases; both keys are set every tick, so they are
        // released when a still or turn phase follows.
        boolean walk = phase.contains("walk") || phase.contains("sprint");
        net.minecraft.client.KeyMapping.set(mc.options.keyUp.getKey(), walk);
        net.minecraft.client.KeyMapping.set(mc.options.keySprint.getKey(), phase.contains("sprint"));
        if (phase.contains("sprint")) mc.player.setSprinting(true);
        // 4 degrees per tick in turn phases and 2 in walkturn; at 4 degrees, a full circle takes
        // 90 ticks.
        if (phase.endsWith("turn")) {
            mc.player.setYRot(mc.player.getYRot()
                    + (phase.endsWith("walkturn") ? 2f : 4f));
        }
        // U-turn every 100 ticks while walking.
        if (walk && ticks % 100 == 0) mc.player.setYRot(mc.player.getYRot() + 180f);
    }

    @SubscribeEvent
    public static void onFrame(net.neoforged.neoforge.client.event.RenderFrameEvent.Post event) {
        // Mouse injection starts with the course, before the measuring gate.
        if (ON && MOUSE && ticks >= 0) injectMouse();

        // Measuring starts at tick 250, so the brightness ring is already full when the first
        // phase begins at 300.
        if (!ON || !MEASURE || ticks < 250) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        frame++;
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        // Brightness per horizontal third separates local flashes from
        // whole-screen ones.
        NativeImage img = Screenshot.takeScreenshot(mc.getMainRenderTarget());
        // The finally block closes the native image even when logging or saving throws.
        try {
            int h = img.getHeight();
            // Integer thirds: with h = 1080, rows 0–360, 360–720 and 720–1080.
            float top = lum(img, 0, h / 3);
            float mid = lum(img, h / 3, 2 * h / 3);
            float low = lum(img, 2 * h / 3, h);
            float all = (top + mid + low) / 3;
            // Median of earlier frames only, since the current value is stored afterwards; with
            // median 100, odd means below 75 or above 133.
            float median = median();
            boolean odd = recentN >= RECENT.length
                    && (all < median * 0.75f || all > median * 1.33f);
            RECENT[recentN++ % RECENT.length] = all;

            var cam = mc.gameRenderer.getMainCamera();
            var cp = net.minecraft.core.BlockPos.containing(cam.getPosition());
            var post = mc.gameRenderer.currentEffect();
            String effects = mc.player.getActiveEffects().stream()
                    .map(e -> e.getDescriptionId().replace("effect.minecraft.", ""))
                    .collect(java.util.stream.Collectors.joining("+"));
            SelriNo.LOGGER.info(
                    "FLICKER f={} t={} ph={} lum={} top={} mid={} low={} odd={} flash={} dark={} rain={}"
                            + " thunder={} post={} cam={} inWall={} eff={} fps={} pt={}",
                    frame, ticks, phase, f1(all), f1(top), f1(mid), f1(low), odd,
                    mc.level.getSkyFlashTime(),
                    f2(mc.gameRenderer.getDarkenWorldAmount(partial)),
                    f2(mc.level.getRainLevel(partial)),
                    f2(mc.level.getThunderLevel(partial)),
                    post == null ? "-" : post.getName(),
                    cam.getEntity() == mc.player ? "player" : String.valueOf(cam.getEntity()),
                    mc.level.getBlockState(cp).isSolidRender(mc.level, cp),
                    effects.isEmpty() ? "-" : effects,
                    mc.getFps(), f2(partial));

            // Screenshots: deviations (up to 80), plus a sparse baseline.
            if ((odd && saved < 80) || frame % 150 == 0) {
                File dir = new File(mc.gameDirectory, "screenshots/flicker");
                dir.mkdirs();
                // For example f00150_a_walk.png; outliers get an "_odd" suffix.
                img.writeToFile(new File(dir, String.format("f%05d_%s%s.png",
                        frame, phase, odd ? "_odd" : "")));
                // Only outliers count toward the cap of 80; every 150th frame is saved regardless.
                if (odd) saved++;
            }
        } catch (Exception e) {
            // A failing frame is logged and skipped, and the probe goes on with the next one.
            SelriNo.LOGGER.warn("FLICKER probe failed: {}", e.toString());
        } finally {
            img.close();
        }
    }

    /** Injected mouse drift each probe frame (25 per frame, direction flips every 120 frames). */
    private static void injectMouse() {
        Minecraft mc = Minecraft.getInstance();
        // Skipped while a screen is open.
        if (mc.player == null || mc.screen != null) return;
        try {
            if (accX == null) {
                accX = net.minecraft.client.MouseHandler.class
                        .getDeclaredField("accumulatedDX");
                accX.setAccessible(true);
                grabbed = net.minecraft.client.MouseHandler.class
                        .getDeclaredField("mouseGrabbed");
                grabbed.setAccessible(true);
            }
            // Mouse movement only turns the camera while the mouse is grabbed,
            // so the grab is forced.
            mc.setWindowActive(true);
            grabbed.setBoolean(mc.mouseHandler, true);
            // mouseFrames 0–119 gives +1 and 120–239 gives -1, so the camera sways back and forth.
            double dir = (mouseFrames++ / 120) % 2 == 0 ? 1.0 : -1.0;
            accX.setDouble(mc.mouseHandler,
                    accX.getDouble(mc.mouseHandler) + 25.0 * dir);
        } catch (ReflectiveOperationException e) {
            SelriNo.LOGGER.warn("FLICKER mouse injection failed: {}", e.toString());
        }
    }

    /**
     * Samples every 8th pixel in both axes over rows [y0, y1). The lowest byte is weighted 299,
     * the next 587 and the third 114 per thousand, and alpha is ignored; pure white gives 255.
     */
    private static float lum(NativeImage img, int y0, int y1) {
        long sum = 0; int n = 0;
        for (int y = y0; y < y1; y += 8) {
            for (int x = 0; x < img.getWidth(); x += 8) {
                int c = img.getPixelRGBA(x, y);
                sum += ((c & 0xFF) * 299 + ((c >> 8) & 0xFF) * 587 + ((c >> 16) & 0xFF) * 114) / 1000;
                n++;
            }
        }
        // An empty row range, such as a third of an image under 3 pixels high, yields 0.
        return n == 0 ? 0 : (float) sum / n;
    }

    /**
     * Returns the upper middle element for even counts; with 12 samples, copy[6], the seventh
     * smallest.
     */
    private static float median() {
        int n = Math.min(recentN, RECENT.length);
        if (n == 0) return 0;
        float[] copy = java.util.Arrays.copyOf(RECENT, n);
        java.util.Arrays.sort(copy);
        return copy[n / 2];
    }

    /**
     * Locale.ROOT keeps '.' as the decimal separator in log lines on any system locale.
     */
    private static String f1(float v) { return String.format(java.util.Locale.ROOT, "%.1f", v); }
    private static String f2(float v) { return String.format(java.util.Locale.ROOT, "%.2f", v); }

    private FlickerProbe() {}
}
