package com.selrino.client;

import com.selrino.armor.VestContents;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/**
 * The vest's pocket grid drawn as a plate carrier: a drab body, webbing bars,
 * and three pockets per row with flaps coloured by pocket kind. Pockets sit on
 * an 18 px column / 24 px row grid.
 */
final class VestPanel {
    static final int X = 96;
    static final int Y = 6;
    static final int W = 76;
    static final int H = 77;

    static final int TITLE_H = 11;

    // Top-left of pocket slot i, relative to the screen's left/top.
    static int slotX(int i) {
        // Three columns 18 px apart; slot 4 sits at 126, 51.
        return 108 + (i % 3) * 18;
    }

    static int slotY(int i) {
        return 27 + (i / 3) * 24;
    }

    // Plate: drab body, dark edge, title band.
    private static final int BASE = 0xFF56533E;
    private static final int EDGE = 0xFF34332A;
    private static final int TITLE = 0xFF3A3A2C;
    // Webbing strap + stitch highlight.
    private static final int WEBBING = 0xFF403E2F;
    private static final int STITCH = 0xFF77735A;

    // Pouch and flap shades, indexed by pocket kind.
    private static final int[] POCKET = {0xFF8B6A42, 0xFF6E6B50, 0xFF7A7554};
    private static final int[] FLAP = {0xFF6E5233, 0xFF54523D, 0xFF5F5B42};

    static void background(GuiGraphics g, int left, int top) {
        int x = left + X, y = top + Y;

        // Plate carrier: light border, dark edge, drab body, title band.
        g.fill(x - 1, y - 1, x + W + 1, y + H + 1, 0xFFC6C6C6);
        g.fill(x, y, x + W, y + H, EDGE);
        g.fill(x + 1, y + 1, x + W - 1, y + H - 1, BASE);
        g.fill(x + 1, y + 1, x + W - 1, y + TITLE_H, TITLE);

        // Webbing bars spanning the plate between pocket rows.
        for (int row : new int[] {14, 40, 66}) {
            webbing(g, x + 2, y + row, W - 4);
        }

        // Pockets for the worn vest: each = a pouch, a flap band over the top
        // edge, and a pull-tab notch. Only the vest's slots get pockets.
        LocalPlayer player = Minecraft.getInstance().player;
        // With no player no pockets are drawn; the plate itself still is.
        int pockets = player == null ? 0 : VestContents.slots(player.getItemBySlot(EquipmentSlot.CHEST));
        for (int i = 0; i < pockets; i++) {
            // The ordinal indexes POCKET and FLAP, which hold three shades each.
            int k = VestContents.kind(i).ordinal();
            int sx = left + slotX(i), sy = top + slotY(i);
            // The pouch extends 4 px above and 1 px either side of the 16 px slot to hold the
            // flap.
            g.fill(sx - 1, sy - 4, sx + 17, sy + 17, POCKET[k]); // pouch body
            g.fill(sx - 1, sy - 4, sx + 17, sy - 1, FLAP[k]);    // flap band
            g.fill(sx + 6, sy - 3, sx + 10, sy - 1, 0xFF2E2C22); // pull-tab notch
            g.fill(sx + 16, sy - 4, sx + 17, sy + 17, FLAP[k]);  // right-side strip
            g.fill(sx, sy, sx + 16, sy + 16, 0xFF2A2619);        // pocket mouth
            g.fill(sx, sy + 15, sx + 16, sy + 16, 0xFF4A4330);   // mouth divider
        }
    }

    private static void webbing(GuiGraphics g, int x, int y, int w) {
        g.fill(x, y, x + w, y + 3, WEBBING);
        // With w = 72 the ticks fall at 3, 10, … 66, ten in all.
        for (int dx = 3; dx < w - 1; dx += 7) {
            g.fill(x + dx, y + 1, x + dx + 1, y + 2, STITCH); // stitch ticks
        }
    }

    static void foreground(GuiGraphics g) {
        LocalPlayer player = Minecraft.getInstance().player;
        Font font = Minecraft.getInstance().font;
        // Foreground draws in screen-relative space, so these match X + 1, Y + 1, X + W − 1 and Y
        // + TITLE_H and must change with those constants.
        g.fill(97, 7, 171, 17, TITLE);
        g.drawString(font, Component.translatable("gui.selrino.vest.title_short"), 101, 8, 0xFFE3D9B0, false);
        if (player == null) return;
        ItemStack vest = player.getItemBySlot(EquipmentSlot.CHEST);
        // Shown as used/slots, e.g. "2/6".
        String used = VestContents.used(vest) + "/" + VestContents.slots(vest);
        // Right-aligned to end at x = 168 inside the title band.
        g.drawString(font, used, 168 - font.width(used), 8, 0xFFC9A43B, false);
    }

    private VestPanel() {}
}
