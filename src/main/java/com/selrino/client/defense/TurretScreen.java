/*
 * Draws a turret control panel whose numbers all come from the menu's synced integers, read by
 * index through value. renderBg draws the panel, slot frames, the energy, health and fuel bars,
 * and three buttons. renderLabels adds the title, a coloured and possibly blinking status line,
 * and small scaled captions. render then layers the hover tips from renderTips and the vanilla
 * item tooltip on top. Drawing, tips and clicks all test the same constant rectangles through
 * inside, so moving a constant moves a button's look and its click area together.
 */
package com.selrino.client.defense;

import com.selrino.client.machine.MachineScreen;
import com.selrino.defense.TurretBlockEntity;
import com.selrino.defense.TurretMenu;
import com.selrino.defense.TurretStatus;
import com.selrino.machine.RedstoneMode;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * 炮塔控制台 GUI：武器 / 弹匣舱 / 供弹带 / 燃料 / 升级槽位、能量条与燃料条、
 * 血量条、状态行、伸缩与设置按钮、红石模式按钮。
 */
public class TurretScreen extends AbstractContainerScreen<TurretMenu> {

    /**
     * Bar origin relative to the panel; its 12×54 frame is drawn one pixel outside this point, and
     * ENERGY_H is the fill height.
     */
    private static final int ENERGY_X = 6;
    private static final int ENERGY_Y = 32;
    private static final int ENERGY_H = 52;

    private static final int FLAME_X = 21;
    private static final int FLAME_Y = 75;

    // 血量条
    private static final int HP_X = 16;
    private static final int HP_Y = 62;
    /**
     * Width includes a one-pixel border on each side, so the fill spans at most HP_W - 2 = 24
     * pixels.
     */
    private static final int HP_W = 26;

    /**
     * These rectangles are shared by renderBg, renderTips and mouseClicked, so each button's drawn
     * area and hit area always match.
     */
    private static final int EXTEND_X = 54;
    private static final int EXTEND_Y = 72;
    private static final int EXTEND_W = 54;
    private static final int EXTEND_H = 16;
    private static final int SETTINGS_X = 94;
    private static final int SETTINGS_Y = 92;
    private static final int SETTINGS_W = 58;
    private static final int SETTINGS_H = 18;
    private static final int REDSTONE_X = 154;
    private static final int REDSTONE_Y = 91;

    public TurretScreen(TurretMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 176;
        this.imageHeight = 204;
        // Pushes the player inventory caption down to fit the taller 204-pixel panel.
        this.inventoryLabelY = 111;
    }

    /**
     * Indexes are the D_* constants of TurretBlockEntity, looked up in the menu's synced data.
     */
    private int value(int index) {
        return menu.value(index);
    }

    private TurretStatus status() {
        return TurretStatus.byId(value(TurretBlockEntity.D_STATUS));
    }

    private boolean wantExtended() {
        // Bit 0 of the flags is the requested extended state; the extend button shows the opposite
        // action.
        return (value(TurretBlockEntity.D_FLAGS) & 1) != 0;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The base render draws the background, slots and labels first, so the tips drawn
        // afterwards sit above them.
        super.render(g, mouseX, mouseY, partialTick);
        renderTips(g, mouseX, mouseY);
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = this.leftPos;
        int y = this.topPos;

        MachineScreen.panel(g, x, y, this.imageWidth, this.imageHeight);

        // 槽位框
        for (Slot slot : this.menu.slots) {
            MachineScreen.slotFrame(g, x + slot.x - 1, y + slot.y - 1, false);
        }

        // 槽位 (20,40) 外的双色边框：上、左为亮色，下、右为暗色
        int gx = x + 20 - 3, gy = y + 40 - 3;
        // Four one-pixel strips make a 22×22 frame starting 3 pixels up and left of the slot at
        // (20,40).
        g.fill(gx, gy, gx + 22, gy + 1, 0xFFC9A43B);
        g.fill(gx, gy + 21, gx + 22, gy + 22, 0xFF8A6A2E);
        g.fill(gx, gy, gx + 1, gy + 22, 0xFFC9A43B);
        g.fill(gx + 21, gy, gx + 22, gy + 22, 0xFF8A6A2E);

        // 能量条：外框 12×54，从下往上填充
        int ex = x + ENERGY_X, ey = y + ENERGY_Y;
        g.blit(MachineScreen.PARTS, ex - 1, ey - 1, 0, 20, 12, 54);
        // Clamping to 1 avoids a division by zero while the capacity is still 0.
        int cap = Math.max(1, value(TurretBlockEntity.D_CAPACITY));
        // Example: 500 of 2000 energy gives 0.25 × 52 = 13 pixels; the min stops an overfull value
        // from drawing past the frame.
        int eh = Math.round(ENERGY_H * Math.min(1f, (float) value(TurretBlockEntity.D_ENERGY) / cap));
        if (eh > 0) {
            // The lit strip ends at texture row 72, so starting at 72 - eh takes its bottom eh
            // rows and the fill grows upward.
            g.blit(MachineScreen.PARTS, ex, ey + ENERGY_H - eh, 12, 72 - eh, 10, eh);
        }

        // 血量条：颜色随剩余比例变化
        int max = Math.max(1, value(TurretBlockEntity.D_MAX_HEALTH));
        float hp = Math.min(1f, (float) value(TurretBlockEntity.D_HEALTH) / max);
        MachineScreen.inset(g, x + HP_X, y + HP_Y, HP_W, 5);
        // Above 60% is green, above 30% yellow, otherwise red; for example 0.45 is yellow.
        int color = hp > 0.6f ? 0xFF55C04A : hp > 0.3f ? 0xFFE0B030 : 0xFFD23B2E;
        // Example: half health fills round(24 × 0.5) = 12 pixels.
        int hw  = Math.round((HP_W - 2) * hp);
        if (hw > 0) {
            g.fill(x + HP_X + 1, y + HP_Y + 1, x + HP_X + 1 + hw, y + HP_Y + 4, color);
        }

        // 燃料条：PARTS(100,0) 有效 14×14，从下往上填充
        int burn = value(TurretBlockEntity.D_BURN);
        int burnTotal = Math.max(1, value(TurretBlockEntity.D_BURN_TOTAL));
        g.blit(MachineScreen.PARTS, x + FLAME_X, y + FLAME_Y, 100, 0, 14, 14);
        if (burn > 0) {
            // The minimum of 1 keeps a sliver visible while any burn time remains: 3 of 200 rounds
            // to 0 but draws 1, while 30 of 200 draws 2.
            int fh = Math.max(1, Math.round(14f * burn / burnTotal));
            // Takes the bottom fh rows of the lit flame at u=114, drawn over the unlit one.
            g.blit(MachineScreen.PARTS, x + FLAME_X, y + FLAME_Y + 14 - fh, 114, 14 - fh, 14, fh);
        }

        // 伸缩按钮：文字随目标状态切换
        boolean hoverExtend = inside(mouseX, mouseY, EXTEND_X, EXTEND_Y, EXTEND_W, EXTEND_H);
        MachineScreen.button(g, x + EXTEND_X, y + EXTEND_Y, EXTEND_W, EXTEND_H, hoverExtend, false);
        Component extend = Component.translatable(wantExtended()
                ? "gui.selrino.turret.retract" : "gui.selrino.turret.extend");
        g.drawCenteredString(this.font, extend, x + EXTEND_X + EXTEND_W / 2,
                y + EXTEND_Y + (EXTEND_H - 8) / 2, 0xFFE2E5E9);

        // 设置按钮：带边框的文字按钮，不贴图
        boolean hoverSettings = inside(mouseX, mouseY, SETTINGS_X, SETTINGS_Y, SETTINGS_W, SETTINGS_H);
        MachineScreen.button(g, x + SETTINGS_X, y + SETTINGS_Y, SETTINGS_W, SETTINGS_H, hoverSettings, false);
        g.drawCenteredString(this.font, Component.translatable("gui.selrino.turret.settings"),
                x + SETTINGS_X + SETTINGS_W / 2, y + SETTINGS_Y + (SETTINGS_H - 8) / 2, 0xFFE2E5E9);

        // 红石按钮：仅物品图标
        boolean hoverRedstone = inside(mouseX, mouseY, REDSTONE_X, REDSTONE_Y, 20, 20);
        MachineScreen.button(g, x + REDSTONE_X, y + REDSTONE_Y, 20, 20, hoverRedstone, false);
        // Inset by 2 so the 16-pixel item icon sits centred in the 20-pixel button.
        g.renderItem(MachineScreen.redstoneIcon(RedstoneMode.byId(value(TurretBlockEntity.D_REDSTONE))),
                x + REDSTONE_X + 2, y + REDSTONE_Y + 2);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // 标题前的小图标
        g.blit(MachineScreen.PARTS, 6, 4, 136, 20, 8, 10);
        // Shifted 10 pixels right to leave room for the icon drawn just before.
        g.drawString(this.font, this.title, this.titleLabelX + 10, this.titleLabelY, 0xFFE8C46A, false);
        g.drawString(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY,
                0xFFB8BEC6, false);

        TurretStatus status = status();
        Integer rgb = status.color().getColor();
        // A ChatFormatting entry that is not a colour gives null, so gray is used then; OR-ing in
        // 0xFF000000 makes the colour opaque.
        int color = 0xFF000000 | (rgb == null ? 0xB8BEC6 : rgb);
        Component text = Component.translatable(status.translationKey());
        // Right-aligns the status text 8 pixels from the panel's right edge.
        int sx = this.imageWidth - 8 - this.font.width(text);
        boolean warn = status != TurretStatus.READY && status != TurretStatus.ENGAGING;
        // Any status other than READY or ENGAGING blinks: in every other 500 ms window the
        // indicator square turns dark.
        boolean blink = warn && (System.currentTimeMillis() / 500) % 2 == 0;
        g.fill(sx - 8, 6, sx - 3, 11, 0xFF0A0B0C);
        g.fill(sx - 7, 7, sx - 4, 10, blink ? 0xFF2A2E33 : color);
        g.drawString(this.font, text, sx, 5, color, false);

        // Each caption translates first and then scales, so it starts at the given panel point but
        // is drawn at 0.75 size; push/pop keeps the scale from leaking.
        float s = 0.75f;

        g.pose().pushPose();
        g.pose().translate(8, 17, 0);
        g.pose().scale(s, s, 1f);
        // Shows the loaded rounds and the supply count together in one line.
        Component rounds = Component.translatable("gui.selrino.turret.rounds",
                value(TurretBlockEntity.D_ROUNDS), value(TurretBlockEntity.D_SUPPLY));
        g.drawString(this.font, rounds, 0, 0, 0xFFB8BEC6, false);
        g.pose().popPose();

        g.pose().pushPose();
        g.pose().translate(18, 25, 0);
        g.pose().scale(s, s, 1f);
        g.drawString(this.font, Component.translatable("gui.selrino.turret.weapon"), 0, 0, 0xFFB8BEC6, false);
        g.pose().popPose();

        g.pose().pushPose();
        g.pose().translate(54, 25, 0);
        g.pose().scale(s, s, 1f);
        g.drawString(this.font, Component.translatable("gui.selrino.turret.bay"), 0, 0, 0xFFB8BEC6, false);
        g.pose().popPose();

        g.pose().pushPose();
        g.pose().translate(114, 25, 0);
        g.pose().scale(s, s, 1f);
        g.drawString(this.font, Component.translatable("gui.selrino.turret.supply"), 0, 0, 0xFFB8BEC6, false);
        g.pose().popPose();
    }

    /**
     * The else-if chain picks the first region under the mouse, so at most one tip block is shown.
     */
    private void renderTips(GuiGraphics g, int mouseX, int mouseY) {
        List<Component> lines = new ArrayList<>();
        if (inside(mouseX, mouseY, ENERGY_X - 1, ENERGY_Y - 1, 12, 54)) {
            lines.add(Component.translatable("gui.selrino.turret.energy",
                    value(TurretBlockEntity.D_ENERGY), value(TurretBlockEntity.D_CAPACITY)));
            lines.add(Component.translatable("gui.selrino.turret.energy_hint").withStyle(ChatFormatting.GRAY));
        } else if (inside(mouseX, mouseY, HP_X, HP_Y - 2, HP_W, 9)) {
            lines.add(Component.translatable("gui.selrino.turret.health",
                    value(TurretBlockEntity.D_HEALTH) / 10, value(TurretBlockEntity.D_MAX_HEALTH) / 10));
            lines.add(Component.translatable("gui.selrino.turret.health_hint").withStyle(ChatFormatting.GRAY));
        } else if (inside(mouseX, mouseY, EXTEND_X, EXTEND_Y, EXTEND_W, EXTEND_H)) {
            lines.add(Component.translatable("gui.selrino.turret.extend_hint"));
        } else if (inside(mouseX, mouseY, SETTINGS_X, SETTINGS_Y, SETTINGS_W, SETTINGS_H)) {
            lines.add(Component.translatable("gui.selrino.turret.settings_hint"));
        } else if (inside(mouseX, mouseY, REDSTONE_X, REDSTONE_Y, 20, 20)) {
            RedstoneMode mode = RedstoneMode.byId(value(TurretBlockEntity.D_REDSTONE));
            lines.add(Component.translatable("gui.selrino.turret.redstone"));
            lines.add(Component.translatable(mode.translationKey()).withStyle(ChatFormatting.GRAY));
        } else if (inside(mouseX, mouseY, 6, 4, 160, 22)) {
            lines.add(Component.translatable(status().translationKey()).withStyle(status().color()));
            lines.add(Component.translatable(status().translationKey() + ".hint").withStyle(ChatFormatting.GRAY));
        } else if (this.hoveredSlot != null && !this.hoveredSlot.hasItem()
                && this.hoveredSlot.index < 19) {
            // The chain reads the turret slot indexes as ascending ranges: gun, bay up to
            // SLOT_SUPPLY, supply up to SLOT_FUEL, fuel, then upgrades.
            String key = this.hoveredSlot.index == TurretMenu.SLOT_GUN ? "weapon"
                    : this.hoveredSlot.index < TurretMenu.SLOT_SUPPLY ? "bay"
                    : this.hoveredSlot.index < TurretMenu.SLOT_FUEL ? "supply"
                    : this.hoveredSlot.index == TurretMenu.SLOT_FUEL ? "fuel" : "upgrade";
            lines.add(Component.translatable("gui.selrino.turret." + key));
            lines.add(Component.translatable("gui.selrino.turret." + key + "_hint").withStyle(ChatFormatting.GRAY));
        }
        if (!lines.isEmpty()) {
            g.renderComponentTooltip(this.font, lines, mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button hits the turret buttons; any other click, or one outside them, goes
        // to the vanilla slot handling.
        if (button == 0) {
            if (inside(mouseX, mouseY, EXTEND_X, EXTEND_Y, EXTEND_W, EXTEND_H)) {
                return press(TurretBlockEntity.BUTTON_EXTEND);
            }
            if (inside(mouseX, mouseY, SETTINGS_X, SETTINGS_Y, SETTINGS_W, SETTINGS_H)) {
                return press(TurretBlockEntity.BUTTON_SETTINGS);
            }
            if (inside(mouseX, mouseY, REDSTONE_X, REDSTONE_Y, 20, 20)) {
                return press(TurretBlockEntity.BUTTON_REDSTONE);
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private boolean press(int id) {
        // The id goes to the server-side menu as an inventory button click, and a UI click sound
        // plays locally.
        if (this.minecraft != null && this.minecraft.gameMode != null) {
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, id);
            this.minecraft.getSoundManager().play(
                    SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
        }
        // Returns true even when nothing could be sent, so the click is still used up and never
        // reaches the slots.
        return true;
    }

    private boolean inside(double mouseX, double mouseY, int x, int y, int w, int h) {
        // Converts screen coordinates to panel-relative ones; the test is half-open, so x=54 with
        // w=54 covers 54 to 107.
        double mx = mouseX - this.leftPos, my = mouseY - this.topPos;
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
}
