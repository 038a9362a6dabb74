/*
 * Draws the shared machine panel and routes mouse input for every machine screen, reading all live
 * numbers from the menu's synced data slots through value() and extra(). renderBg draws the panel,
 * the control column, slot frames, the energy bar, the flame, the progress arrow and the redstone
 * button, then calls the renderMachine hook. render puts a subclass tooltip from
 * renderMachineTooltip ahead of the base tooltips. mouseClicked and press send button ids to the
 * server menu. Subclasses override showArrow, slotHint, renderMachine, renderMachineTooltip and
 * machineClicked. The static render kit (panel, inset, slotFrame, button, lines) draws from one
 * atlas, PARTS, and is public so other screens can reuse it.
 */
package com.selrino.client.machine;

import com.selrino.SelriNo;
import com.selrino.machine.MachineBlockEntity;
import com.selrino.machine.MachineLayout;
import com.selrino.machine.MachineMenu;
import com.selrino.machine.MachineStatus;
import com.selrino.machine.RedstoneMode;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Base screen for machines: title, energy bar, flame, progress arrow, redstone mode
 * button and a status line. Subclasses position their own specific widgets.
 */
public abstract class MachineScreen extends AbstractContainerScreen<MachineMenu> {
    protected static final ResourceLocation LIT =
            ResourceLocation.withDefaultNamespace("container/furnace/lit_progress");
    protected static final ResourceLocation ARROW =
            ResourceLocation.withDefaultNamespace("container/furnace/burn_progress");

    /**
     * Panel-relative positions; renderBg, renderBaseTooltips and mouseClicked all read these same
     * constants, so moving a widget here also moves its hover and click area.
     */
    public static final int ARROW_X = 122;
    public static final int ARROW_Y = 35;
    public static final int FLAME_X = 25;
    public static final int FLAME_Y = 37;
    // Control column on the right wall of the panel.
    public static final int SIDE_W = 28;
    public static final int SIDE_H = 76;
    /**
     * The redstone button is a 20x20 square at this panel-relative spot; drawing, tooltip and
     * click all use the same 20x20 rectangle.
     */
    public static final int REDSTONE_X = 182;
    public static final int REDSTONE_Y = 54;

    /**
     * Panel size comes from MachineLayout, and the inventory label is placed from the bottom edge
     * so it follows any change to HEIGHT.
     */
    protected MachineScreen(MachineMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = MachineLayout.WIDTH;
        this.imageHeight = MachineLayout.HEIGHT;
        this.inventoryLabelY = imageHeight - 93;
    }

    /**
     * Raw integer from the menu's synced data; the index constants live on MachineBlockEntity.
     */
    protected int value(int index) {
        return menu.value(index);
    }

    /** Menu data slot 8 + n; unit-specific values (loader pattern, works selection). */
    protected int extra(int n) {
        return menu.value(MachineBlockEntity.DATA_EXTRA + n);
    }

    /**
     * The status and the redstone mode arrive as ids in data slots and are turned back into enum
     * values with byId.
     */
    protected MachineStatus status() {
        return MachineStatus.byId(value(MachineBlockEntity.DATA_STATUS));
    }

    protected RedstoneMode redstone() {
        return RedstoneMode.byId(value(MachineBlockEntity.DATA_REDSTONE));
    }

    /**
     * The machine tooltip gets the first chance; the base tooltips are drawn only when it returns
     * false, and the vanilla item tooltip for the hovered slot is drawn last.
     */
    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        if (!renderMachineTooltip(g, mouseX, mouseY)) {
            renderBaseTooltips(g, mouseX, mouseY);
        }
        this.renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;

        // One continuous panel: the right wall extends to form the control column.
        panel(g, x, y, imageWidth, imageHeight);
        // Drawn after the main panel so it overlaps the right wall; hasClickedOutside tests this
        // same rectangle (SIDE_X - 2, 4, SIDE_W, SIDE_H).
        panel(g, x + MachineLayout.SIDE_X - 2, y + 4, SIDE_W, SIDE_H);
        for (Slot slot : menu.slots) {
            // Menu indices in [outputStart(), upgradeStart()) get the output frame; the fuel,
            // upgrade and player slots use the plain frame.
            slotFrame(g, x + slot.x - 1, y + slot.y - 1, slot.index >= outputStart() && slot.index < upgradeStart());
        }

        // Energy: capacity track, then the fill
        int ex = x + MachineLayout.ENERGY_X;
        int ey = y + MachineLayout.ENERGY_Y;
        g.blit(PARTS, ex - 1, ey - 1, 0, 20, 12, 54);
        // Capacity is floored at 1 to avoid dividing by zero, and the ratio is capped at 1 so the
        // fill never outgrows the track; e.g. 500 of 1000 energy fills half of ENERGY_H, rounded.
        int cap = Math.max(1, value(MachineBlockEntity.DATA_CAPACITY));
        int eh = Math.round(MachineLayout.ENERGY_H * Math.min(1f, (float) value(MachineBlockEntity.DATA_ENERGY) / cap));
        // The fill grows upward: the destination starts eh pixels above the bottom and the source
        // v is 72 - eh, so the bottom of the sprite stays anchored.
        if (eh > 0) g.blit(PARTS, ex, ey + MachineLayout.ENERGY_H - eh, 12, 72 - eh, MachineLayout.ENERGY_W, eh);

        // Fuel flame: burn indicator
        int burn = value(MachineBlockEntity.DATA_BURN);
        int burnTotal = Math.max(1, value(MachineBlockEntity.DATA_BURN_TOTAL));
        g.blit(PARTS, x + FLAME_X, y + FLAME_Y, 100, 0, 14, 14);
        if (burn > 0) {
            // Height is 14 * burn / burnTotal, rounded, with at least 1px while burning; e.g. 50
            // of 200 gives 3.5, rounded to 4, and 1 of 1000 rounds to 0 and is raised to 1.
            int fh = Math.max(1, Math.round((float) (14 * burn) / burnTotal));
            g.blit(PARTS, x + FLAME_X, y + FLAME_Y + 14 - fh, 114, 14 - fh, 14, fh);
        }

        // Work arrow (only for machines that show one)
        int progress = value(MachineBlockEntity.DATA_PROGRESS);
        int max = Math.max(1, value(MachineBlockEntity.DATA_MAX_PROGRESS));
        if (showArrow()) {
            g.blit(PARTS, x + ARROW_X, y + ARROW_Y, 52, 0, 24, 16);
            // Width is 24 * progress / max, rounded; e.g. 100 of 200 gives a 12px arrow, and zero
            // progress draws only the empty track.
            int aw = Math.round((float) (24 * progress) / max);
            if (aw > 0) g.blit(PARTS, x + ARROW_X, y + ARROW_Y, 76, 0, aw, 16);
        }

        // Redstone mode button with the icon of the current mode.
        boolean hover = inside(mouseX, mouseY, REDSTONE_X, REDSTONE_Y, 20, 20);
        button(g, x + REDSTONE_X, y + REDSTONE_Y, 20, 20, hover, false);
        g.renderItem(redstoneIcon(redstone()), x + REDSTONE_X + 2, y + REDSTONE_Y + 2);

        // Called last, so machine widgets are drawn over the base panel; the mouse coordinates are
        // still absolute screen coordinates.
        renderMachine(g, mouseX, mouseY);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // Label coordinates are relative to the panel, because the container screen translates the
        // pose to leftPos/topPos before calling renderLabels.
        g.blit(PARTS, 6, 4, 136, 20, 8, 10); // accent dot before the title
        g.drawString(font, title, titleLabelX + 10, titleLabelY, TITLE_COLOR, false);
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, LABEL_COLOR, false);

        // Status pill, right-aligned
        MachineStatus status = status();
        Component text = Component.translatable(status.translationKey());
        float s = 0.75f;
        // Right-aligns the scaled text 8px from the panel edge; e.g. a text 40px wide is 30px at
        // 0.75 scale, so sx = imageWidth - 38.
        int sx = imageWidth - 8 - Math.round(font.width(text) * s);
        Integer rgb = status.color().getColor();
        // getColor() is null for formatting codes that have no color, so a gray default is used;
        // ORing in 0xFF000000 makes the color opaque.
        int color = 0xFF000000 | (rgb == null ? 0xB8BEC6 : rgb);
        // Any status other than running or idle blinks.
        boolean warn = status != MachineStatus.RUNNING && status != MachineStatus.IDLE;
        // Whole seconds of wall-clock time divided by 500ms alternate between even and odd, so a
        // warning dot shows dark for half a second and then colored for half a second.
        boolean blink = warn && (System.currentTimeMillis() / 500) % 2 == 0;
        // A 5x5 dark frame to the left of the text; the next fill paints the 3x3 dot inside it.
        g.fill(sx - 8, 6, sx - 3, 11, 0xFF0A0B0C);
        g.fill(sx - 7, 7, sx - 4, 10, blink ? 0xFF2A2E33 : color); // alarmed dot blinks dark
        // Scaling is pushed and popped around the text so it does not shrink the rest of the label
        // drawing.
        g.pose().pushPose();
        g.pose().translate(sx, 7, 0);
        g.pose().scale(s, s, 1);
        g.drawString(font, text, 0, 0, color, false);
        g.pose().popPose();
    }

    /** Machines without a classic progress arrow return false. */
    protected boolean showArrow() {
        return true;
    }

    protected void renderMachine(GuiGraphics g, int mouseX, int mouseY) {
    }

    /** Machine-specific tooltips; return true when one was drawn. */
    protected boolean renderMachineTooltip(GuiGraphics g, int mouseX, int mouseY) {
        return false;
    }

    /**
     * The branches are tested in order and the first match wins; the slot hints come last and fire
     * only for empty slots, so they never compete with a vanilla item tooltip.
     */
    private void renderBaseTooltips(GuiGraphics g, int mouseX, int mouseY) {
        if (inside(mouseX, mouseY, MachineLayout.ENERGY_X, MachineLayout.ENERGY_Y, MachineLayout.ENERGY_W, MachineLayout.ENERGY_H)) {
            g.renderTooltip(font, Component.translatable("gui.selrino.machine.energy",
                    value(MachineBlockEntity.DATA_ENERGY), value(MachineBlockEntity.DATA_CAPACITY)), mouseX, mouseY);
        } else if (inside(mouseX, mouseY, FLAME_X, FLAME_Y, 14, 14)) {
            g.renderComponentTooltip(font, List.of(
                    Component.translatable("gui.selrino.machine.fuel"),
                    Component.translatable("gui.selrino.machine.fuel_hint").withStyle(ChatFormatting.GRAY)),
                    mouseX, mouseY);
        } else if (inside(mouseX, mouseY, ARROW_X, ARROW_Y, 24, 16)) {
            // Integer percent with the same divide-by-zero guard as the arrow; e.g. 37 of 120
            // gives 3700 / 120 = 30%.
            int p = value(MachineBlockEntity.DATA_PROGRESS) * 100 / Math.max(1, value(MachineBlockEntity.DATA_MAX_PROGRESS));
            g.renderTooltip(font, Component.translatable("gui.selrino.machine.progress", p), mouseX, mouseY);
        } else if (inside(mouseX, mouseY, REDSTONE_X, REDSTONE_Y, 20, 20)) {
            g.renderComponentTooltip(font, List.of(
                    Component.translatable("gui.selrino.machine.redstone"),
                    Component.translatable(redstone().translationKey()).withStyle(ChatFormatting.RED)),
                    mouseX, mouseY);
        } else if (mouseY >= topPos + 4 && mouseY < topPos + 14 && mouseX >= leftPos + imageWidth - 80 && mouseX < leftPos + imageWidth - 4) {
            MachineStatus status = status();
            g.renderComponentTooltip(font, List.of(
                    Component.translatable(status.translationKey()).withStyle(status.color()),
                    Component.translatable(status.translationKey() + ".hint").withStyle(ChatFormatting.GRAY)),
                    mouseX, mouseY);
        } else if (hoveredSlot != null && !hoveredSlot.hasItem() && hoveredSlot.index >= upgradeStart() && hoveredSlot.index < upgradeStart() + 2) {
            g.renderComponentTooltip(font, List.of(
                    Component.translatable("gui.selrino.machine.upgrade_slot"),
                    Component.translatable("gui.selrino.machine.upgrade_hint").withStyle(ChatFormatting.GRAY)),
                    mouseX, mouseY);
        } else if (hoveredSlot != null && !hoveredSlot.hasItem() && hoveredSlot.index < outputStart()) {
            // Hint for the machine's own empty input slots (fuel at base, extras in subclasses).
            Component hint = slotHint(hoveredSlot.index);
            if (hint != null) g.renderTooltip(font, hint, mouseX, mouseY);
        }
    }

    /**
     * The fuel slot sits just before the outputs; any other index gets no hint and yields null,
     * which renderBaseTooltips skips.
     */
    protected Component slotHint(int menuIndex) {
        return menuIndex == outputStart() - 1 ? Component.translatable("gui.selrino.machine.fuel_slot") : null;
    }

    /**
     * Menu order is inputs, one fuel slot, outputs, then upgrades; e.g. 2 inputs and 1 output put
     * fuel at 2, the output at 3 and the upgrades from 4.
     */
    protected int outputStart() {
        return menu.layout().inputs().size() + 1;
    }

    protected int upgradeStart() {
        return outputStart() + menu.layout().outputs().size();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only a left click reaches the redstone button and the subclass widgets; any other click,
        // or one on no widget, goes to vanilla slot handling.
        if (button == 0) {
            if (inside(mouseX, mouseY, REDSTONE_X, REDSTONE_Y, 20, 20)) {
                press(MachineBlockEntity.BUTTON_REDSTONE);
                return true;
            }
            if (machineClicked(mouseX, mouseY)) return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /** Machine-specific widgets; return true when the click was consumed. */
    protected boolean machineClicked(double mouseX, double mouseY) {
        return false;
    }

    @Override
    protected boolean hasClickedOutside(double mouseX, double mouseY, int left, int top, int button) {
        // The control column is part of the panel: clicking its dark gaps must not close.
        boolean side = inside(mouseX, mouseY, MachineLayout.SIDE_X - 2, 4, SIDE_W, SIDE_H);
        // Clicks in the side column count as inside even though it lies past the panel edge that
        // the vanilla check uses; the left/top arguments are not used for the column test, which
        // goes through inside() and leftPos/topPos.
        return !side && super.hasClickedOutside(mouseX, mouseY, left, top, button);
    }

    /** Sends a button press to the block entity (1 = redstone mode; machine-defined otherwise). */
    protected void press(int buttonId) {
        // The press is sent only with a live client and game mode; the id goes to the server menu
        // through the vanilla container button packet, and the click sound plays only when the
        // press is sent.
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, buttonId);
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
        }
    }

    protected boolean inside(double mouseX, double mouseY, int x, int y, int w, int h) {
        // A half-open rectangle in panel-relative units: the right and bottom edges are excluded,
        // so two adjacent 16px buttons never both match.
        return mouseX >= leftPos + x && mouseX < leftPos + x + w && mouseY >= topPos + y && mouseY < topPos + y + h;
    }

    public static ItemStack redstoneIcon(RedstoneMode mode) {
        // A switch expression over an enum without a default must name every constant, so adding a
        // RedstoneMode fails to compile until an icon is chosen here.
        return new ItemStack(switch (mode) {
            case IGNORE -> Items.GUNPOWDER;
            case ACTIVE_WITH_SIGNAL -> Items.REDSTONE;
            case ACTIVE_WITHOUT_SIGNAL -> Items.REDSTONE_TORCH;
        });
    }

    /* -------- render kit: every machine screen reads from here.
     * One atlas (machine_parts.png) and the palette constants below. -------- */

    public static final ResourceLocation PARTS =
            SelriNo.id("textures/gui/machine_parts.png");

    /** Text colors. */
    public static final int TITLE_COLOR = 0xFFE8C46A;
    public static final int LABEL_COLOR = 0xFFB8BEC6;
    public static final int TEXT_COLOR = 0xFFE2E5E9;

    /** Raised machine panel: outline, bright top/left bevel, deep bottom/right bevel. */
    public static void panel(GuiGraphics g, int x, int y, int w, int h) {
        // Body: the metal texture, tiled over its 16px source
        for (int ty = 0; ty < h; ty += 16) {
            for (int tx = 0; tx < w; tx += 16) {
                // The 16px metal tile repeats, and the last column and row are clipped; e.g. w =
                // 28 draws a 16px tile at 0 and a 12px one at 16.
                g.blit(PARTS, x + tx, y + ty, 0, 0, Math.min(16, w - tx), Math.min(16, h - ty));
            }
        }
        g.fill(x, y, x + w, y + 1, 0xFF0A0B0C); // outline
        g.fill(x, y + h - 1, x + w, y + h, 0xFF0A0B0C);
        g.fill(x, y, x + 1, y + h, 0xFF0A0B0C);
        g.fill(x + w - 1, y, x + w, y + h, 0xFF0A0B0C);
        // These bevel lines sit inside the 1px outline.
        g.fill(x + 1, y + 1, x + w - 1, y + 2, 0xFF6A717A); // bright bevel toward the light
        g.fill(x + 1, y + 1, x + 2, y + h - 1, 0xFF566069);
        g.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, 0xFF17191C);
        g.fill(x + w - 2, y + 2, x + w - 1, y + h - 1, 0xFF17191C);
        // Brackets are 3px squares placed 3px in from each corner; x + w - 6 leaves the same 3px
        // margin on the right.
        if (w >= 24 && h >= 24) { // small corner brackets
            for (int[] c : new int[][]{{x + 3, y + 3}, {x + w - 6, y + 3}, {x + 3, y + h - 6}, {x + w - 6, y + h - 6}}) {
                g.blit(PARTS, c[0], c[1], 132, 20, 3, 3);
            }
        }
    }

    /** Recessed inset panel: dark outline and fill, lighter bottom/right edge. */
    public static void inset(GuiGraphics g, int x, int y, int w, int h) {
        // The whole rectangle is filled with the outline color, the inside is refilled, and then
        // the bottom and right edges are overwritten lighter.
        g.fill(x, y, x + w, y + h, 0xFF0E0F11);   // outline
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF1A1C1F);
        g.fill(x, y + h - 1, x + w, y + h, 0xFF566069);
        g.fill(x + w - 1, y, x + w, y + h, 0xFF566069);
    }

    /** Item-slot frame; output slots use their own frame. */
    public static void slotFrame(GuiGraphics g, int x, int y, boolean output) {
        // An 18x18 frame drawn at slot position - 1, as renderBg passes it, so it wraps the 16px
        // item area with a 1px border.
        g.blit(PARTS, x, y, output ? 34 : 16, 0, 18, 18);
    }

    public static void button(GuiGraphics g, int x, int y, int w, int h, boolean hover, boolean pressed) {
        // Pressed wins over hover; u selects one of three 20px-wide columns of the atlas.
        int u = pressed ? 64 : (hover ? 44 : 24);
        if (w == 20 && h == 20) { // square buttons use the baked tile as-is
            g.blit(PARTS, x, y, u, 20, 20, 20);
            return;
        }
        // A wide button of e.g. w = 50 gets 2px edges and a middle from dx = 2 to 48, tiled as
        // chunks of 16, 16 and 14.
        if (w > 20 && h >= 4 && h <= 20) {
            // Wide buttons: left edge, the middle tiled from the tile's inner columns,
            // then the right edge; the bottom 2px come from the tile's bottom row.
            g.blit(PARTS, x, y, u, 20, 2, h - 2);
            g.blit(PARTS, x, y + h - 2, u, 38, 2, 2);
            for (int dx = 2; dx < w - 2; dx += 16) {
                int cw = Math.min(16, w - 2 - dx);
                g.blit(PARTS, x + dx, y, u + 2, 20, cw, h - 2);
                g.blit(PARTS, x + dx, y + h - 2, u + 2, 38, cw, 2);
            }
            g.blit(PARTS, x + w - 2, y, u + 18, 20, 2, h - 2);
            g.blit(PARTS, x + w - 2, y + h - 2, u + 18, 38, 2, 2);
            return;
        }
        // Any other size, e.g. the loader's 16x14 pattern buttons: a (w-2)x(h-2) center cut from
        // the tile's top-left, plus the tile's right 2px column and bottom 2px row.
        g.blit(PARTS, x, y, u, 20, w - 2, h - 2);     // center
        g.blit(PARTS, x + w - 2, y, u + 18, 20, 2, h - 2);
        g.blit(PARTS, x, y + h - 2, u, 38, w - 2, 2);
        g.blit(PARTS, x + w - 2, y + h - 2, u + 18, 38, 2, 2);
    }

    private static void arrowBackground(GuiGraphics g, int x, int y) {
        // arrow track behind the fill
        int c = 0xFF8B8B8B;
        g.fill(x, y + 6, x + 16, y + 10, c);
        // A 4px shaft 16px long, then a head over 8 columns where column i spans y + i to y + 16 -
        // i, narrowing by 1px at top and bottom each step.
        for (int i = 0; i < 8; i++) g.fill(x + 16 + i, y + i, x + 17 + i, y + 16 - i, c);
    }

    protected static List<Component> lines(Component first, Component... gray) {
        List<Component> list = new ArrayList<>();
        list.add(first);
        // Each gray line is copied before styling, since withStyle changes the component it is
        // called on.
        for (Component c : gray) list.add(c.copy().withStyle(ChatFormatting.GRAY));
        return list;
    }
}
