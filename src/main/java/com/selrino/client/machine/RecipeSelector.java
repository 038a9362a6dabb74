package com.selrino.client.machine;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * A recipe chooser: left arrow, output icon, right arrow, with the recipe
 * name and pagination dots below.
 *
 * <p>Stateless: the caller owns the selected id and re-supplies the visible
 * set, so stepping only walks the visible ids and a selection outside them
 * snaps back in on the next step.
 */
public final class RecipeSelector {
    public static final int W = 50;          // box: arrow · output · arrow
    public static final int H = 56;          // box + name + pagination dots
    /** Arrow glyph and hit size. */
    public static final int ARROW = 11;

    /**
     * The name may overhang the 50px box by 3px on each side before it starts to shrink.
     */
    private static final int NAME_MAX = W + 6;

    private final int x;
    private final int y;

    public RecipeSelector(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * @param visible ids that can be offered; empty shows the empty text
     * @param selected maybe-stale; rendering is safe either way
     */
    public void render(GuiGraphics g, Font font, int gx, int gy,
                       int mouseX, int mouseY, List<Integer> visible, int selected,
                       IntFunction<ItemStack> icon, IntFunction<Component> name, Component empty) {
        int bx = gx + x;
        int by = gy + y;

        MachineScreen.inset(g, bx + 9, by, 32, 32);
        // A selection outside the visible set counts as stale, so it shows "?" and the empty text
        // rather than a name.
        boolean on = visible.contains(selected);
        if (on) {
            // Item icon drawn at 1.5x inside the 32px inset.
            g.pose().pushPose();
            g.pose().translate(bx + 13, by + 4, 0);
            g.pose().scale(1.5F, 1.5F, 1);
            g.renderItem(icon.apply(selected), 0, 0);
            g.pose().popPose();
        } else {
            g.drawCenteredString(font, "?", bx + W / 2, by + 12, 0xFF6A717A);
        }

        // Arrows are live with two or more choices, or with a stale selection and at least one
        // choice, since a step would then snap it in. For example, visible [3] with selected 5 is
        // live, but selected 3 is not.
        boolean choices = visible.size() > 1 || (!on && !visible.isEmpty());
        arrow(g, bx - 2, by + 10, false, choices && hover(mouseX, mouseY, bx - 2, by + 10), choices);
        arrow(g, bx + W - ARROW + 2, by + 10, true,
                choices && hover(mouseX, mouseY, bx + W - ARROW + 2, by + 10), choices);

        // Name: shown whether or not there is a choice to make, shrunk to fit.
        Component text = on ? name.apply(selected) : empty;
        int tw = font.width(text);
        // Only shrinks, never enlarges. For example, a 112px name gives 56 / 112 = 0.5.
        float s = tw > NAME_MAX ? NAME_MAX / (float) tw : 1;
        g.pose().pushPose();
        g.pose().translate(bx + W / 2.0F, by + 36, 0);
        g.pose().scale(s, s, 1);
        // The offset is in unscaled units because the scale is applied around the translated
        // centre, so the text stays centred at any scale.
        g.drawString(font, text, -tw / 2, 0, on ? 0xFFE8C46A : 0xFF8A9098, false);
        g.pose().popPose();

        // Pagination: where this selection sits among its choices.
        if (on && visible.size() > 1) {
            int n = Math.min(visible.size(), 12);
            // With more than 12 choices the index is mapped onto the capped dot row. For example,
            // index 15 of 30 gives 15 * 12 / 30 = dot 6.
            int at = visible.indexOf(selected) * n / visible.size();
            // Dots sit on a 4px pitch, so n * 2 is half the row width, which centres the row on
            // the box.
            int px = bx + W / 2 - n * 2;
            for (int i = 0; i < n; i++) {
                g.fill(px + i * 4, by + 48, px + i * 4 + 2, by + 50,
                        i == at ? 0xFFE8C46A : 0xFF3E434A);
            }
        }
    }

    /** Drawn with fills rather than a font glyph. */
    private static void arrow(GuiGraphics g, int ax, int ay, boolean right, boolean hot, boolean on) {
        int c = !on ? 0xFF3E434A : hot ? 0xFFFFE08A : 0xFFB8BEC6;
        // A filled triangle, one column at a time, narrowing toward the tip.
        for (int i = 0; i < 5; i++) {
            int w = 9 - i * 2;
            int px = right ? ax + 3 + i : ax + 7 - i;
            g.fill(px, ay + 1 + i, px + 1, ay + 1 + i + w, c);
        }
    }

    private static boolean hover(double mx, double my, int ax, int ay) {
        return mx >= ax && mx < ax + ARROW && my >= ay && my < ay + ARROW;
    }

    /** True when the point is over the selector, arrows included. */
    public boolean contains(int gx, int gy, double mx, double my) {
        // Widened by 2px on each side because the arrows overhang the box. The left arrow starts
        // at x - 2 and the right one ends at x + W + 2.
        return mx >= gx + x - 2 && mx < gx + x + W + 2 && my >= gy + y && my < gy + y + H;
    }

    /** Steps on an arrow click; -1 when the click wasn't on one. */
    public int clicked(int gx, int gy, double mx, double my, List<Integer> visible, int selected) {
        // Checked first because step() reads from the list and would fail on an empty one.
        if (visible.isEmpty()) return -1;
        if (hover(mx, my, gx + x - 2, gy + y + 10)) return step(visible, selected, -1);
        if (hover(mx, my, gx + x + W - ARROW + 2, gy + y + 10)) return step(visible, selected, +1);
        return -1;
    }

    /** Scrolling anywhere over the selector steps it. */
    public int scrolled(int gx, int gy, double mx, double my, double dir, List<Integer> visible, int selected) {
        if (!contains(gx, gy, mx, my) || visible.isEmpty() || dir == 0) return -1;
        // Scrolling up (positive dir) steps back and scrolling down steps forward.
        return step(visible, selected, dir > 0 ? -1 : +1);
    }

    /** The ids in {@code [0, count)} that pass the filter, in order. */
    public static List<Integer> visible(int count, IntPredicate usable) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < count; i++) if (usable.test(i)) out.add(i);
        return out;
    }

    /** Walks the visible set, wrapping; a stale selection snaps to an end. */
    static int step(List<Integer> visible, int selected, int dir) {
        int p = visible.indexOf(selected);
        // A stale selection goes to the first id when stepping forward and to the last when
        // stepping back.
        if (p < 0) return visible.get(dir > 0 ? 0 : visible.size() - 1);
        // floorMod keeps the wrap non-negative. For example, p = 0, dir = -1 and size 4 gives
        // index 3.
        return visible.get(Math.floorMod(p + dir, visible.size()));
    }
}
