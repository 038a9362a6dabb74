/*
 * Draws the case tumbler panel: a media gauge fed by extra(0), and a small drum preview whose
 * chips move with game time while the progress value is above zero. Both areas have hover
 * tooltips, and the slot hints name the fired-case and media inputs.
 */
package com.selrino.client.machine;

import com.selrino.machine.CaseTumblerBlockEntity;
import com.selrino.machine.MachineBlockEntity;
import com.selrino.machine.MachineMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** 弹壳滚筒界面：介质量条 + 滚筒动画预览。 */
public class CaseTumblerScreen extends MachineScreen {
    // 介质量条的位置与尺寸（纯状态条，无按钮）
    public static final int MEDIA_X = 68, MEDIA_Y = 44, MEDIA_W = 4, MEDIA_H = 16;

    public CaseTumblerScreen(MachineMenu menu, Inventory inv, Component title) { super(menu, inv, title); }

    @Override
    protected void renderMachine(GuiGraphics g, int mx, int my) {
        // 介质量条：达到 4 份时填满
        int mx0 = leftPos + MEDIA_X, my0 = topPos + MEDIA_Y;
        inset(g, mx0 - 1, my0 - 1, MEDIA_W + 2, MEDIA_H + 2);
        // The ratio is clamped to 1 so a stock above MEDIA_PER_SAND never overdraws the frame;
        // e.g. half of MEDIA_PER_SAND gives round(16 × 0.5) = 8 pixels, drawn upward from the
        // bar's bottom edge.
        int fill = Math.round(MEDIA_H * Math.min(1f, extra(0) / (float) CaseTumblerBlockEntity.MEDIA_PER_SAND));
        if (fill > 0) g.fill(mx0, my0 + MEDIA_H - fill, mx0 + MEDIA_W, my0 + MEDIA_H, 0xFFE3D59B);

        // 滚筒：运行时碎片随游戏时间翻动，停机时静止
        int mx1 = leftPos + 82;
        int my1 = topPos + 20;
        inset(g, mx1, my1, 34, 34);
        // Game time modulo 8 gives an eight-step cycle; with no level it stays at step 0.
        int step = (int) ((minecraft != null && minecraft.level != null ? minecraft.level.getGameTime() : 0L) % 8L);
        boolean spin = value(MachineBlockEntity.DATA_PROGRESS) > 0;
        for (int i = 0; i < 6; i++) {
            // While running, chip i is offset by i × 3 steps so the chips move out of step; e.g.
            // chip 2 at step 5 has off = 11 % 8 = 3, an x offset of (10 + 3) % 24 = 13 and a y
            // offset of 9, and odd chips sit 6 pixels higher. When stopped, off = i fixes each
            // chip in place.
            int off = spin ? (i * 3 + step) % 8 : i;
            g.fill(mx1 + 5 + (i * 5 + off) % 24, my1 + 18 + off % 4 * 3 - i % 2 * 6, mx1 + 8 + (i * 5 + off) % 24, my1 + 20 + off % 4 * 3 - i % 2 * 6, 0xFFC9A43B);
        }
        g.fill(mx1 + 2, my1 + 26, mx1 + 32, my1 + 32, 0x80E3D59B);
    }

    @Override
    protected boolean renderMachineTooltip(GuiGraphics g, int mx, int my) {
        if (inside(mx, my, MEDIA_X - 1, MEDIA_Y - 1, MEDIA_W + 2, MEDIA_H + 2)) {
            g.renderComponentTooltip(font, lines(
                    Component.translatable("gui.selrino.tumbler.media", extra(0)),
                    Component.translatable("gui.selrino.tumbler.media_hint", CaseTumblerBlockEntity.MEDIA_PER_SAND)), mx, my);
            return true;
        }
        // This is the same 34×34 drum square, given relative to the panel like the media check
        // above.
        if (inside(mx, my, 82, 20, 34, 34)) {
            g.renderComponentTooltip(font, lines(
                    Component.translatable("block.selrino.case_tumbler"),
                    Component.translatable("gui.selrino.tumbler.hint")), mx, my);
            return true;
        }
        return false;
    }

    @Override
    protected net.minecraft.network.chat.Component slotHint(int menuIndex) {
        return switch (menuIndex) {
            case 0 -> Component.translatable("gui.selrino.tumbler.slot.fired");
            case 1 -> Component.translatable("gui.selrino.tumbler.slot.media");
            default -> super.slotHint(menuIndex);
        };
    }
}
