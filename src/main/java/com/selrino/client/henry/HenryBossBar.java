package com.selrino.client.henry;

import com.selrino.boss.henry.GigaHenry;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Henry's boss bar, rendered in vanilla's boss-event list. Only his own bar's
 * event is cancelled and drawn here; other boss bars stay vanilla.
 *
 * Everything here is timed off the GAME clock (plus the partial tick for
 * smoothness) — never wall-clock — so pausing the game freezes the bar.
 *
 * Progress movement:
 *   - the fill follows the server's value;
 *   - when a tick shows lost HP, the trail behind the fill holds for a short
 *     beat, then "chews" down toward the new value;
 *   - a larger loss also makes the bar SHAKE briefly.
 */
@EventBusSubscriber(modid = "selrino", value = Dist.CLIENT)
public final class HenryBossBar {

    public static final String KEY = "boss.selrino.giga_henry";

    private static final int W = 240;
    private static final int H = 9;
    /** Vertical space reserved for this bar in the boss-event list. */
    private static final int INCREMENT = 62;
    private static final int TOP = 18;

    /** Per-bar animation state — game-time based so pause freezes it. */
    private static final Map<UUID, State> STATES = new HashMap<>();

    private static final class State {
        float trail;          // trailing "wound" fill
        float tickProgress;   // value seen at the last tick (loss detection)
        float lastTime;       // previous frame instant (dt)
        long holdUntil;       // trail pauses before chewing toward a new HP
        long shakeUntil;      // shake window after a loss
        long lastTick;        // last tick that was sampled
        final long first;
        State(long now, float p) { trail = tickProgress = p; first = now; lastTime = now; lastTick = now; }
    }

    @SubscribeEvent
    public static void onBar(CustomizeGuiOverlayEvent.BossEventProgress event) {
        LerpingBossEvent bar = event.getBossEvent();
        // Henry's bar is matched by its translation key. Any other bar returns before the event is
        // cancelled, so vanilla still draws it.
        if (!(bar.getName().getContents() instanceof TranslatableContents tc)
                || !KEY.equals(tc.getKey())) {
            return;
        }

        event.setCanceled(true);
        // Moves the next boss bar down by 62 pixels, which leaves room for the name above and the
        // status lines below this plate.
        event.setIncrement(INCREMENT);
        GuiGraphics g = event.getGuiGraphics();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        g.drawManaged(() -> render(g, bar, event.getY() + TOP, partial));
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        STATES.clear();
    }

    private static void render(GuiGraphics g, LerpingBossEvent bar, int y, float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Font font = mc.font;
        long now = mc.level.getGameTime();
        float time = now + partial;
        float p = Mth.clamp(bar.getProgress(), 0F, 1F);

        State st = STATES.computeIfAbsent(bar.getId(), id -> new State(now, p));
        // Server tick sampling — each new tick is one "tooth bite" of history.
        // A gap in time (state object reuse after re-entry) resets cleanly.
        if (time - st.lastTime > 20F) {
            // More than 20 ticks (one game second) since the last frame counts as a fresh start.
            // The trail snaps to the fill and any pending hold or shake is dropped.
            st.tickProgress = st.trail = p;
            st.shakeUntil = st.holdUntil = 0L;
        } else if (now != st.lastTick) {
            // Loss is measured once per game tick against the last sampled value, and drops under
            // 0.004 are ignored. A drop above 0.012 also shakes the bar. For example, 0.80 to 0.79
            // only holds the trail, while 0.80 to 0.75 holds and shakes.
            if (p < st.tickProgress - 0.004F) {
                st.holdUntil = now + 12L;                       // hold the wound
                if (st.tickProgress - p > 0.012F) {
                    st.shakeUntil = now + 6L;                   // flinch
                }
            }
            st.tickProgress = p;
            st.lastTick = now;
        }
        // dt is in ticks and never negative, so the chew below can only lower the trail.
        float dt = Math.max(0F, time - st.lastTime);
        st.lastTime = time;
        // The trail jumps up with the fill and chews down once the hold ends.
        if (p > st.trail) {
            st.trail = p;
        } else if (now > st.holdUntil) {
            // The trail chews at 0.012 per tick once the 12-tick hold ends. From 0.80 down to 0.50
            // that takes 25 ticks.
            st.trail = Math.max(p, st.trail - dt * 0.012F);
        }

        GigaHenry nearest = nearestBoss(mc);
        boolean powerless = nearest != null && nearest.powerless();
        // Rises from 0 toward 1 as quenchTicks counts down from 200; at 50 ticks left it is 0.75.
        // It stays at 0 when no boss is near or quenchTicks is 0 or less.
        float quench = nearest != null && nearest.quenchTicks() > 0
                ? 1F - nearest.quenchTicks() / 200F
                : 0F;

        // Phase: notches are at .70/.40/.15; the boss's own phase wins if it
        // is further along.
        int phase = p <= 0.15F ? 4 : p <= 0.40F ? 3 : p <= 0.70F ? 2 : 1;
        if (nearest != null) phase = Math.max(phase, nearest.phase());

        // ---- Cinematic intro -----------------------------------------------
        // First seconds after the bar appears: it scans open from the centre,
        // the name fades in, then the fill pours in.
        float reveal = Mth.clamp((time - st.first) / 26F, 0F, 1F);
        float scanP = easeOut(Math.min(1F, reveal * 1.8F));
        float fillP = easeOut(Mth.clamp((reveal - 0.4F) / 0.6F, 0F, 1F));

        int w = Math.max(6, Math.round(W * scanP));
        int cx = g.guiWidth() / 2;
        int x0 = cx - w / 2;

        // Shake on HP loss.
        RandomSource rnd = RandomSource.create((long) (time / 2F) * 31L + bar.getId().getLeastSignificantBits());
        if (now < st.shakeUntil) {
            x0 += rnd.nextInt(5) - 2;
            y += rnd.nextInt(3) - 1;
        }

        // Void frame behind the plate (name included).
        g.fillGradient(x0 - 10, y - 28, x0 + w + 10, y + H + 30, 0x00000000, 0x9A000000);

        // ---- Name -------------------------------------------------------------
        boolean stunned = (now % 61L) < 2L || (quench > 0.7F && now % 7L < 2L);
        Component name = Component.translatable("boss.selrino.giga_henry.title")
                .withStyle(ChatFormatting.BOLD);
        int nameCol = stunned ? 0xFFFFFFFF
                : powerless ? 0xFFE6E6E6
                : (phase >= 4 ? 0xFFFFB3E0 : 0xFFC6F6FF);
        int nameGlow = powerless ? 0xFF404040
                : (phase >= 4 ? 0xFF5A0A33 : (phase == 3 ? 0xFF2B1260 : 0xFF0B3050));
        drawScaled(g, font, name, cx + (stunned ? rnd.nextInt(3) - 1 : 0), y - 26, 1.5F,
                nameCol, nameGlow, scanP);

        // Epithet — snaps in once the frame has fully opened.
        if (scanP >= 1F) {
            Component epithet = Component.translatable("boss.selrino.giga_henry.epithet")
                    .withStyle(ChatFormatting.ITALIC);
            // The epithet is drawn at scale 0.7, so 0.35 of its unscaled width is half its drawn
            // width. This centres it on cx.
            drawSmall(g, font, epithet, cx - Math.round(font.width(epithet) * 0.35F), y - 12,
                    0.7F, 0xFFD8A866, false);
        }

        // ---- Plate ----------------------------------------------------------
        g.fill(x0 - 3, y - 3, x0 + w + 3, y + H + 3, 0xFF1A0E06);   // wide rim
        g.fill(x0 - 2, y - 2, x0 + w + 2, y + H + 2, 0xFF8A4A1E);   // edge
        // Hatching along the rim.
        for (int x = x0 - 2; x < x0 + w + 2; x += 3) {
            g.fill(x, y - 2, x + 2, y - 1, 0xFFE09A5A);              // top slashes
            g.fill(x, y + H + 1, x + 2, y + H + 2, 0xFF5E3112);      // bottom slashes
        }
        g.fill(x0, y, x0 + w, y + H, 0xFF070A14);                    // dark well

        // Trail (wound) — BEHIND the fill.  Scaled by the intro fill-in so it
        // doesn't flash at full bar before the fill pours in.
        float shownP = p * fillP;
        int fillW = Math.round(w * shownP);
        // Taking the max keeps the trail from ever drawing shorter than the fill. Scaling by fillP
        // hides it during the intro.
        int trailW = Math.round(w * Math.max(shownP, st.trail * fillP));
        if (trailW > fillW) {
            g.fill(x0 + fillW, y, x0 + trailW, y + H, 0xD8FFD27A);
        }

        // Main fill — phase palette, powerless = desaturated OLED.
        int[] c = colors(phase, powerless);
        if (quench > 0) {
            // Quench: pulsing toward white.
            float pulse = 0.5F + 0.5F * Mth.sin(time * (0.3F + quench * 1.2F));
            c = new int[]{mix(c[0], 0xFFFFFFFF, quench * pulse),
                    mix(c[1], 0xFFE8E8FF, quench * pulse)};
        }
        if (powerless && (now / 3L) % 2L == 0L) {          // dead twinkle
            c = new int[]{mix(c[0], 0xFF000000, 0.25F), mix(c[1], 0xFF000000, 0.25F)};
        }
        if (fillW > 0) {
            g.fillGradient(x0, y, x0 + fillW, y + H, c[0], c[1]);
            // Marching scan lines — game-time scroll.
            int shift = Math.floorMod((int) (time * 1.6F), 14);
            for (int sx = x0 - 14 + shift; sx < x0 + fillW; sx += 14) {
                int a = Math.max(x0, sx);
                int b = Math.min(x0 + fillW, sx + 4);
                if (b > a) g.fill(a, y + 1, b, y + H - 1, 0x30FFFFFF);
            }
            // Specular rim + bright leading-edge cell with a white core.
            g.fill(x0, y, x0 + fillW, y + 1, 0x60FFFFFF);
            int ex = x0 + fillW;
            g.fill(ex - 1, y - 1, ex + 1, y + H + 1, 0xFFFFFFFF);
            g.fill(ex - 3, y, ex - 1, y + H, 0x66FFFFFF);
            // Arc hiss — four stray sparks off the leading edge.
            for (int i = 0; i < 4; i++) {
                int sx = ex + rnd.nextInt(7) - 3;
                int sy = y + rnd.nextInt(15) - 3;
                g.fill(sx, sy, sx + 1, sy + 1, rnd.nextBoolean() ? 0xFFFFFFFF : c[0]);
            }
        }

        // ---- Phase notches ---------------------------------------------------
        for (int i = 0; i < NOTCHES.length; i++) {
            int nx = x0 + Math.round(w * NOTCHES[i]);
            // A notch counts as passed once p is at or below it, and it is then drawn dimmed.
            boolean passed = p <= NOTCHES[i];
            int col = passed ? 0xFF6E3A14 : 0xFFFFD27F;
            g.fill(nx, y - 3, nx + 1, y + H + 3, col);
            g.fill(nx - 1, y - 5, nx + 2, y - 4, col);       // little flags
        }

        // ---- Charge-cell caps (two capacitor ends) ---------------------------
        int glow = 0x80 + Math.round(0x7F * (0.5F + 0.5F * Mth.sin(time * 0.25F)));
        for (int side = 0; side < 2; side++) {
            int tx = side == 0 ? x0 - 9 : x0 + w + 3;
            g.fill(tx, y - 4, tx + 6, y + H + 4, 0xFF1A0E06);
            g.fill(tx + 1, y - 3, tx + 5, y + H + 3, 0xFFB86A2E);
            // Pulsing core in the fill's top colour.
            g.fill(tx + 2, y + 4 - 1, tx + 4, y + 4 + 2, (glow << 24) | (c[0] & 0x00FFFFFF));
        }

        // Occasional electric arcs across the plate (only once fully revealed).
        if (scanP >= 1F && rnd.nextInt(3) == 0) {
            int sx = x0 + rnd.nextInt(w);
            int sy = rnd.nextBoolean() ? y - 3 : y + H + 2;
            int len = 3 + rnd.nextInt(6);
            for (int i = 0; i < len; i++) {
                g.fill(sx + i, sy + (rnd.nextInt(3) - 1), sx + i + 1, sy + (rnd.nextInt(3) - 1) + 1, 0xFFBFF8FF);
            }
        }

        // ---- Status line + value ----------------------------------------------
        if (scanP >= 1F) {
            Component status;
            if (powerless) {
                status = Component.translatable("boss.selrino.giga_henry.powerless");
            } else if (quench > 0) {
                status = Component.translatable("boss.selrino.giga_henry.quench");
            } else {
                status = null;
            }
            if (status != null) {
                if ((now / 6L) % 3L != 0L) {                  // clipped blink
                    drawSmall(g, font, status.copy().withStyle(ChatFormatting.BOLD),
                            x0, y + H + 5, 0.75F, powerless ? 0xFFE0E0E0 : 0xFFFF5A5A, false);
                }
            } else {
                drawSmall(g, font, Component.translatable("boss.selrino.giga_henry.phase" + phase),
                        x0, y + H + 5, 0.75F, phase >= 4 ? 0xFFFF7AB8 : 0xFFD8A866, false);
            }
            // Locale.ROOT always gives "." as the separator, so the replace can swap in the
            // translated decimal mark. For example, 0.5 becomes "0.50" before the swap.
            String value = String.format(Locale.ROOT, "%.2f", p)
                    .replace(".", Component.translatable("format.selrino.decimal").getString());
            Component gh = Component.translatable("boss.selrino.giga_henry.value", value);
            drawSmall(g, font, gh, x0 + w, y + H + 5, 0.75F, 0xFF9FE9FF, true);

            // Voice subtitle echo (the same line the speaker says).
            Component sub = com.selrino.client.henry.HenryVoiceClient.subtitle();
            float sa = com.selrino.client.henry.HenryVoiceClient.alpha(partial);
            if (sub != null && sa > 0.05F && !HenryCinematic.active()) {
                int a = Math.round(sa * 255F) << 24;
                g.drawCenteredString(font, sub.copy().withStyle(ChatFormatting.ITALIC),
                        cx, y + H + 16, a | 0x00F2DDA6);
            }
        }
    }

    private static int[] colors(int phase, boolean powerless) {
        if (powerless) return new int[]{0xFFF0F0F0, 0xFF7A7A7A};      // OLED dead
        return switch (phase) {
            case 2 -> new int[]{0xFF9CC2FF, 0xFF2346D8};
            case 3 -> new int[]{0xFFD7A6FF, 0xFF5E22C8};
            case 4 -> new int[]{0xFFFF8AD8, 0xFFB0105E};
            default -> new int[]{0xFF8CF6FF, 0xFF1287C8};
        };
    }

    private static final float[] NOTCHES = {0.70F, 0.40F, 0.15F};

    @Nullable
    private static GigaHenry nearestBoss(Minecraft mc) {
        if (mc.player == null || mc.level == null) return null;
        GigaHenry best = null;
        double bd = Double.MAX_VALUE;
        // Only bosses within 128 blocks of the player's box are considered. The closest by squared
        // distance wins, and null is returned when there are none.
        for (GigaHenry b : mc.level.getEntitiesOfClass(GigaHenry.class, mc.player.getBoundingBox().inflate(128))) {
            double d = b.distanceToSqr(mc.player);
            if (d < bd) {
                bd = d;
                best = b;
            }
        }
        return best;
    }

    private static void drawScaled(GuiGraphics g, Font font, Component text, int cx, int y,
                                   float scale, int color, int glow, float alpha) {
        g.pose().pushPose();
        g.pose().translate(cx, y, 0);
        g.pose().scale(scale, scale, 1F);
        int x = -font.width(text) / 2;
        // Alpha is floored at 0.02 (byte 5) because Font treats an alpha byte under 4 as fully
        // opaque. Without this, the name would flash solid at the start of the intro.
        int a = Math.round(Mth.clamp(alpha, 0.02F, 1F) * 255F) << 24;
        // The glow colour is drawn one pixel off in the four directions, then the main colour on
        // top.
        for (int[] o : new int[][]{{-1, 0}, {1, 0}, {0, -1}, {0, 1}}) {
            g.drawString(font, text, x + o[0], o[1], a | (glow & 0x00FFFFFF), false);
        }
        g.drawString(font, text, x, 0, a | (color & 0x00FFFFFF), false);
        g.pose().popPose();
    }

    private static void drawSmall(GuiGraphics g, Font font, Component text, int x, int y,
                                  float scale, int color, boolean rightAlign) {
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(scale, scale, 1F);
        g.drawString(font, text, rightAlign ? -font.width(text) : 0, 0, color, true);
        g.pose().popPose();
    }

    /**
     * Blends only RGB, and the result is always fully opaque.
     */
    private static int mix(int a, int b, float t) {
        t = Mth.clamp(t, 0F, 1F);
        int r = Math.round(((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        int green = Math.round(((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        int bl = Math.round((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return 0xFF000000 | (r << 16) | (green << 8) | bl;
    }

    /**
     * Cubic ease-out: fast start and slow finish, for example 0.5 maps to 0.875.
     */
    private static float easeOut(float t) {
        t = Mth.clamp(t, 0F, 1F);
        float inv = 1F - t;
        return 1F - inv * inv * inv;
    }

    private HenryBossBar() {}
}
