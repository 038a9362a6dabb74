/*
 * Draws drone HUD pieces from a PlayerDrone's battery reading and the game time: a labelled
 * battery gauge with a blinking low or empty warning for the camera view, a compact battery bar
 * for the unit inventory, and a jammed-signal overlay. Both gauges share fraction, which scales
 * the battery against capacity, and batteryColor, which picks the fill colour. DroneCamera's
 * overlay calls camera and jammed on each rendered frame.
 */
package com.selrino.client.companion;

import com.selrino.client.machine.MachineScreen;
import com.selrino.companion.PlayerDrone;
import com.selrino.defense.DroneBattery;

import java.util.Random;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Drone HUD pieces: battery gauges for the camera-mode cockpit row and the unit-inventory line (both with
 * {@link DroneBattery#timeLeft time-left} strings), and the jammed-signal overlay.
 */
public final class DroneHud {
    private DroneHud() {
    }

    public static int batteryColor(float fraction) {
        // Green above 25%, yellow above 15%, red at or below 15%; exactly 0.15 is red.
        return fraction > 0.25f ? 0xFF4CD964 : fraction > 0.15f ? 0xFFFFCC00 : 0xFFFF3B30;
    }

    static float fraction(PlayerDrone drone) {
        // Capacity is floored at 1 to avoid dividing by zero and the result is clamped to 0..1;
        // e.g. a battery of 250 with capacity 1000 gives 0.25.
        return Math.max(0, Math.min(1, drone.battery() / (float) Math.max(1, DroneBattery.capacity())));
    }

    static void camera(GuiGraphics g, Font font, PlayerDrone drone, int x, int y, int screenW, long gameTime) {
        float fraction = fraction(drone);
        int color = batteryColor(fraction);
        Component text = Component.translatable("gui.selrino.camera.battery",
                Math.round(fraction * 100), DroneBattery.timeLeft(drone.battery()));
        g.drawString(font, text, x, y, color, true);
        int bar = x + font.width(text) + 6;
        g.fill(bar - 1, y, bar + 41, y + 7, 0xAA000000);
        // The fill is 40 pixels times the fraction, so 0.25 draws 10 pixels.
        g.fill(bar, y + 1, bar + Math.round(40 * fraction), y + 6, color);

        // The warning shows at or below the return level, blinking 10 ticks on and 10 off.
        if (drone.battery() <= DroneBattery.returnLevel() && (gameTime / 10) % 2 == 0) {
            // The empty text replaces the low text once the battery reaches zero or less.
            Component warn = Component.translatable(drone.battery() <= 0
                    ? "gui.selrino.camera.battery_empty" : "gui.selrino.camera.battery_low");
            int warnW = font.width(warn) + 16;
            int warnX = screenW / 2;
            g.fill(warnX - warnW / 2, y + 16, warnX + warnW / 2, y + 30, 0xB0600000);
            g.drawCenteredString(font, warn, warnX, y + 19, 0xFFFFD8D8);
        }
    }

    /**
     * Jammed feedback: a full-screen static field plus horizontal tear bands, and a centred blinking alert.
     * The noise is seeded from the game time, so it changes once per tick.
     */
    static void jammed(GuiGraphics g, Font font, int w, int h, long gameTime) {
        // The loops below draw random values in a fixed order, so changing a loop count changes
        // the whole pattern for a given tick.
        Random rnd = new Random(gameTime * 31L);
        // All fills run inside one managed block that is flushed together at the end.
        g.drawManaged(() -> {
            // Static snow: grayscale flecks.
            for (int i = 0; i < 900; i++) {
                int x = rnd.nextInt(w);
                int y = rnd.nextInt(h);
                int s = 1 + rnd.nextInt(2);
                // Gray level is 60..229, used for red, green and blue alike at alpha 0x70.
                int c = 60 + rnd.nextInt(170);
                g.fill(x, y, x + s, y + s, (0x70 << 24) | (c << 16) | (c << 8) | c);
            }
            // Horizontal tear bands at random heights.
            for (int i = 0; i < 4; i++) {
                int y = rnd.nextInt(h);
                // Tear bands are 2 to 7 pixels tall and span the full width.
                int bh = 2 + rnd.nextInt(6);
                g.fill(0, y, w, y + bh, 0x40FFFFFF);
            }
        });

        Component title = Component.translatable("gui.selrino.camera.jammed");
        Component hint = Component.translatable("gui.selrino.camera.jammed_hint");
        int cx = w / 2;
        int cy = h / 2 - 20;
        int boxW = Math.max(font.width(title), font.width(hint)) + 20;
        g.fill(cx - boxW / 2, cy - 6, cx + boxW / 2, cy + 26, 0xC0300040);
        // The title blinks on an 8-tick phase while the hint stays visible.
        if ((gameTime / 8) % 2 == 0) {
            g.drawCenteredString(font, title, cx, cy, 0xFFE070FF);
        }
        g.drawCenteredString(font, hint, cx, cy + 13, 0xFFD8C8E0);
    }

    /** Slim single-line battery bar for the unit-inventory page. */
    static void inventory(GuiGraphics g, Font font, PlayerDrone drone, int x, int y, int w) {
        float fraction = fraction(drone);
        int color = batteryColor(fraction);
        Component text = Component.translatable("gui.selrino.unit_inventory.battery",
                Math.round(fraction * 100), DroneBattery.timeLeft(drone.battery()));
        g.drawString(font, text, x, y, color, false);
        int bar = x + font.width(text) + 6;
        // The bar fills the rest of width w after the text but is never narrower than 10 pixels.
        int barW = Math.max(10, w - (bar - x));
        MachineScreen.inset(g, bar, y, barW, 8);
        // The fill sits one pixel inside the inset frame on each side, so its maximum width is
        // barW - 2.
        g.fill(bar + 1, y + 1, bar + 1 + Math.round((barW - 2) * fraction), y + 7, color);
    }
}
