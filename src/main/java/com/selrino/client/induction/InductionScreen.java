/*
 * Draws the induction station's container screen from values the menu syncs: an energy strip, a
 * fuel flame, a field bar and readouts coloured by stage, the core's own inductance, and a
 * redstone mode button. renderBg draws the panel, frames and bars in screen coordinates,
 * renderLabels draws text relative to the GUI origin, and render then adds hover hints before the
 * vanilla item tooltip. Clicking the button sends a button id to the menu instead of changing any
 * state here.
 */
package com.selrino.client.induction;

import com.selrino.client.machine.MachineScreen;
import com.selrino.induction.Henry;
import com.selrino.induction.HenryStage;
import com.selrino.induction.HenryText;
import com.selrino.induction.InductionMath;
import com.selrino.induction.InductionMenu;
import com.selrino.induction.InductionRegistry;
import com.selrino.induction.InductionStationBlockEntity;
import com.selrino.machine.RedstoneMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The induction machine screen: energy strip, fuel flame, the inductance
 * readout with group, range, rate and charging status, and a redstone mode
 * button.
 */
public class InductionScreen extends AbstractContainerScreen<InductionMenu> {
    /**
     * All positions are pixels from the GUI's top-left corner; inside() and renderLabels use them
     * as they are, while renderBg adds leftPos and topPos.
     */
    private static final int ENERGY_X = 6, ENERGY_Y = 24, ENERGY_H = 52;
    private static final int FLAME_X = 23, FLAME_Y = 75;
    private static final int INFO_X = 40, INFO_Y = 18, INFO_W = 98, INFO_H = 70;
    private static final int BTN_X = 152, BTN_Y = 90, BTN = 20;
    private static final float SMALL = 0.75f;
    /**
     * Drawn faded in the empty core slot; built once when the class loads.
     */
    private static final ItemStack GHOST_CORE = new ItemStack(InductionRegistry.FERRITE_CORE.get());

    public InductionScreen(InductionMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 176;
        this.imageHeight = 214;
        // With the taller 214 px panel this puts the inventory label at y 121.
        this.inventoryLabelY = imageHeight - 93;
    }

    /**
     * Every readout comes from the menu's synced data slots, indexed by the block entity's D_
     * constants.
     */
    private int value(int index) { return menu.value(index); }
    /**
     * Field and core inductance arrive log-encoded in int slots and are decoded by
     * Henry.fromLog1000.
     */
    private double field() { return Henry.fromLog1000(value(InductionStationBlockEntity.D_FIELD_LOG)); }
    private double own() { return Henry.fromLog1000(value(InductionStationBlockEntity.D_OWN_LOG)); }
    private HenryStage stage() {
        HenryStage[] all = HenryStage.values();
        // Clamps the synced index into the enum: -1 gives the first stage, an index past the end
        // gives the last, and neither throws.
        return all[Math.max(0, Math.min(all.length - 1, value(InductionStationBlockEntity.D_STAGE)))];
    }
    /**
     * Bit 0 of the flags slot marks whether the station is energized.
     */
    private boolean energized() { return (value(InductionStationBlockEntity.D_FLAGS) & 1) != 0; }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // super draws background, slots and labels; the custom hints come next, then the item
        // tooltip. renderTips ignores filled slots, leaving those to the item tooltip.
        super.render(g, mouseX, mouseY, partialTick);
        renderTips(g, mouseX, mouseY);
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = leftPos, y = topPos;
        MachineScreen.panel(g, x, y, imageWidth, imageHeight);
        for (Slot slot : menu.slots) MachineScreen.slotFrame(g, x + slot.x - 1, y + slot.y - 1, false);

        // Highlighted frame around the core slot.
        int kx = x + 148 - 3, ky = y + 30 - 3;
        // A 22 px square starting 3 px up and left of the core slot at 148,30, with light top and
        // left edges and dark bottom and right edges for a raised look.
        g.fill(kx, ky, kx + 22, ky + 1, 0xFFE08A4F);
        g.fill(kx, ky + 21, kx + 22, ky + 22, 0xFF9A5530);
        g.fill(kx, ky, kx + 1, ky + 22, 0xFFE08A4F);
        g.fill(kx + 21, ky, kx + 22, ky + 22, 0xFF9A5530);

        // ENERGY strip.
        int ex = x + ENERGY_X, ey = y + ENERGY_Y;
        g.blit(MachineScreen.PARTS, ex - 1, ey - 1, 0, 20, 12, ENERGY_H + 2);
        // Capacity is floored at 1 so the division cannot be by zero, and the ratio is capped at
        // 1; 5000 of 20000 gives 52 * 0.25 = 13 px.
        int cap = Math.max(1, value(InductionStationBlockEntity.D_CAPACITY));
        int eh = Math.round(ENERGY_H * Math.min(1f, (float) value(InductionStationBlockEntity.D_ENERGY) / cap));
        // The fill grows up from the bottom, taking the matching bottom rows of a sprite that ends
        // at v 72.
        if (eh > 0) g.blit(MachineScreen.PARTS, ex, ey + ENERGY_H - eh, 12, 72 - eh, 10, eh);

        // FLAME: remaining fuel burn time.
        int burn = value(InductionStationBlockEntity.D_BURN), burnTotal = Math.max(1, value(InductionStationBlockEntity.D_BURN_TOTAL));
        g.blit(MachineScreen.PARTS, x + FLAME_X, y + FLAME_Y, 100, 0, 14, 14);
        if (burn > 0) {
            // At least 1 px while any burn is left; 100 of 400 ticks gives 14 * 0.25 = 3.5,
            // rounded to 4.
            int fh = Math.max(1, Math.round((float) (14 * burn) / burnTotal));
            g.blit(MachineScreen.PARTS, x + FLAME_X, y + FLAME_Y + 14 - fh, 114, 14 - fh, 14, fh);
        }

        // INDUCTANCE panel: a bar of the field in steps, in the stage color.
        MachineScreen.inset(g, x + INFO_X, y + INFO_Y, INFO_W, INFO_H);
        int bx = x + INFO_X + 3, by = y + INFO_Y + INFO_H - 8;
        int bw = INFO_W - 6;
        g.fill(bx, by, bx + bw, by + 4, 0xFF15181C);
        // The bar spans 13 steps and stops at full; 6.5 steps fills half of the 92 px width, 46
        // px.
        float f = (float) Math.min(1.0, Henry.steps(field()) / 13.0);
        int fill = Math.round(bw * f);
        int color = stageColor(stage(), energized());
        // Twelve translucent dividers follow at k/13 of the width, marking the step boundaries.
        if (fill > 0) g.fill(bx, by, bx + fill, by + 4, color);
        // Step ticks.
        for (int k = 1; k < 13; k++)
            g.fill(bx + Math.round(bw * k / 13f), by, bx + Math.round(bw * k / 13f) + 1, by + 4, 0x40000000);

        // Redstone mode button.
        boolean hover = inside(mouseX, mouseY, BTN_X, BTN_Y, BTN, BTN);
        // Hover uses the same GUI-relative rectangle that mouseClicked tests.
        MachineScreen.button(g, x + BTN_X, y + BTN_Y, BTN, BTN, hover, false);
        g.renderItem(MachineScreen.redstoneIcon(RedstoneMode.byId(value(InductionStationBlockEntity.D_REDSTONE))),
                x + BTN_X + 2, y + BTN_Y + 2);

        Slot core = menu.getSlot(0);
        // With the core slot empty, the ferrite core item is drawn, then covered by a mostly
        // opaque dark overlay so it reads as a placeholder.
        if (!core.hasItem()) {
            g.renderItem(GHOST_CORE, x + core.x, y + core.y);
            g.fill(RenderType.guiOverlay(), x + core.x, y + core.y, x + core.x + 16, y + core.y + 16, 0xB02A2E33);
        }
    }

    private static int stageColor(HenryStage stage, boolean energized) {
        // While not energized, every stage shows in the same gray.
        if (!energized) return 0xFF5A6068;
        // The switch expression has no default, so a new HenryStage constant needs a case here
        // before this compiles.
        return switch (stage) {
            case CALM -> 0xFF5FC8FF;
            case UNSTABLE -> 0xFFE8C46A;
            case DANGER -> 0xFFFF6A5A;
            // Critical alternates white and red every 120 ms of wall-clock time, independent of
            // game ticks.
            case CRITICAL -> System.currentTimeMillis() / 120 % 2 == 0 ? 0xFFFFFFFF : 0xFFFF3030;
        };
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // Labels draw relative to the GUI origin; the 8x10 icon at 6,4 is why the title is moved
        // 10 px right.
        g.blit(MachineScreen.PARTS, 6, 4, 136, 20, 8, 10);
        g.drawString(font, title, titleLabelX + 10, titleLabelY, 0xFFE8C46A, false);
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFFB8BEC6, false);

        int x = INFO_X + 4, y = INFO_Y + 4, w = INFO_W - 8;
        small(g, Component.translatable("gui.selrino.induction.inductance"), x, y, 0xFFB8BEC6, w);
        // The value at 1.5x scale, in the stage color.
        HenryStage stage = stage();
        String shown = HenryText.format(field());
        if (stage == HenryStage.CRITICAL) {
            // At critical the last digits are replaced by a flickering block glyph.
            String glitch = "\u2588\u2593\u2592\u2591";
            // Keeps all but the last five characters, never fewer than one, then adds one of four
            // glyphs picked by the clock every 90 ms; a 9-character value keeps its first four.
            shown = shown.substring(0, Math.max(1, shown.length() - 5))
                    + glitch.charAt((int) (System.currentTimeMillis() / 90 % glitch.length())) + " GH";
        }
        g.pose().pushPose();
        g.pose().translate(x, y + 9, 0);
        g.pose().scale(1.5f, 1.5f, 1f);
        // Drawn with a shadow, unlike the small labels.
        g.drawString(font, shown, 0, 0, stageColor(stage, energized()), true);
        g.pose().popPose();
        // Group size, range and rate.
        int line = y + 25;
        int size = value(InductionStationBlockEntity.D_GROUP_SIZE);
        // A group size of 0 or 1 both show the single text.
        Component group = size > 1
                ? Component.translatable("gui.selrino.induction.group", size)
                : Component.translatable("gui.selrino.induction.single");
        small(g, group, x, line, 0xFFE2E5E9, w);
        line += 8;
        // Formatted in Locale.ROOT so the separator is always a dot, then swapped for
        // HenryText.decimal(); a range of 3.14 becomes 3.1 before the swap.
        String range = String.format(java.util.Locale.ROOT, "%.1f",
                com.selrino.induction.InductionMath.range(field()))
                .replace('.', HenryText.decimal());
        small(g, Component.translatable("gui.selrino.induction.range", range), x, line, 0xFFE2E5E9, w);
        line += 8;
        // Math.round of the double rate gives a whole number for the translation argument.
        small(g, Component.translatable("gui.selrino.induction.rate",
                Math.round(com.selrino.induction.InductionMath.rate(field()))), x, line, 0xFFE2E5E9, w);
        line += 8;

        int targets = value(InductionStationBlockEntity.D_TARGETS);
        // The text checks energized first and the target count second; the colour below depends
        // only on the target count.
        Component status = !energized()
                ? Component.translatable("gui.selrino.induction.off").withStyle(ChatFormatting.DARK_GRAY)
                : targets > 0
                ? Component.translatable("gui.selrino.induction.charging", targets,
                        value(InductionStationBlockEntity.D_DELIVERED))
                : Component.translatable("gui.selrino.induction.idle");
        small(g, status, x, line, targets > 0 ? 0xFF7FD4FF : 0xFFB8BEC6, w);

        // Only unstable and danger get a warning line at y 71; critical already flickers in the
        // readout.
        if (energized() && stage != HenryStage.CALM && stage != HenryStage.CRITICAL) {
            small(g, Component.translatable("gui.selrino.induction."
                    + (stage == HenryStage.UNSTABLE ? "unstable" : "danger")), x, 71, stageColor(stage, true), w);
        }

        // The core's own inductance.
        small(g, Component.translatable("gui.selrino.induction.core"), 144, 18, 0xFFB8BEC6, 30);
        // Both core texts sit in a 30 px column at x 144, so longer values shrink to fit.
        small(g, Component.literal(HenryText.format(own())), 144, 51, 0xFFE2E5E9, 30);

        // Upgrades heading over their row.
        small(g, Component.translatable("gui.selrino.induction.upgrades"), 112, 83, 0xFFB8BEC6, 40);
    }

    private void small(GuiGraphics g, Component text, int x, int y, int color, int maxW) {
        // Scale stays 0.75 unless the text is too wide for maxW; width is floored at 1 so empty
        // text gives no division by zero. Text 180 px wide in 90 px gets 0.5.
        float s = Math.min(SMALL, maxW / (float) Math.max(1, font.width(text)));
        g.pose().pushPose();
        // Moves shrunk text down by (0.75 - s) * 4, 1 px at scale 0.5, so it stays near the middle
        // of a full-size line.
        g.pose().translate(x, y + (SMALL - s) * 4f, 0);
        g.pose().scale(s, s, 1f);
        g.drawString(font, text, 0, 0, color, false);
        g.pose().popPose();
    }

    private void renderTips(GuiGraphics g, int mouseX, int mouseY) {
        List<Component> lines = new ArrayList<>();
        // Regions are tested in order and the first match wins; the energy region includes the 1
        // px frame around the strip.
        if (inside(mouseX, mouseY, ENERGY_X - 1, ENERGY_Y - 1, 12, ENERGY_H + 2)) {
            lines.add(Component.translatable("gui.selrino.turret.energy", value(InductionStationBlockEntity.D_ENERGY), value(InductionStationBlockEntity.D_CAPACITY)));
            lines.add(Component.translatable("gui.selrino.induction.energy_hint").withStyle(ChatFormatting.GRAY));
        } else if (inside(mouseX, mouseY, INFO_X, INFO_Y, INFO_W, INFO_H)) {
            lines.add(Component.translatable("gui.selrino.induction.inductance"));
            lines.add(Component.translatable("gui.selrino.induction.inductance_hint").withStyle(ChatFormatting.GRAY));
        } else if (inside(mouseX, mouseY, BTN_X, BTN_Y, BTN, BTN)) {
            lines.add(Component.translatable(RedstoneMode.byId(value(InductionStationBlockEntity.D_REDSTONE)).translationKey()));
            lines.add(Component.translatable("gui.selrino.station.redstone_hint").withStyle(ChatFormatting.GRAY));
        } else if (hoveredSlot != null && !hoveredSlot.hasItem()
                && hoveredSlot.index < menu.ownSlots()) {
            // Hints cover only empty slots belonging to the machine: index 0 is the core, 1 the
            // fuel, the rest upgrades, and each key has a matching _hint entry.
            String key = hoveredSlot.index == 0 ? "induction.core_slot"
                    : hoveredSlot.index == 1 ? "turret.fuel" : "station.upgrade";
            lines.add(Component.translatable("gui.selrino." + key));
            lines.add(Component.translatable("gui.selrino." + key + "_hint").withStyle(ChatFormatting.GRAY));
        }
        if (!lines.isEmpty()) g.renderComponentTooltip(font, lines, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only a left click on the button counts, and only while both minecraft and its gameMode
        // are present.
        if (button == 0 && inside((int) mouseX, (int) mouseY, BTN_X, BTN_Y, BTN, BTN)
                && minecraft != null && minecraft.gameMode != null) {
            // Sends the redstone button id for this container; the icon and tooltip follow the
            // synced D_REDSTONE value, not local state.
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, InductionStationBlockEntity.BUTTON_REDSTONE);
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1f));
            // Returning true consumes the click so the base screen does not also handle it.
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private boolean inside(int mouseX, int mouseY, int x, int y, int w, int h) {
        // Half-open test in GUI-relative pixels: the 20 px button at x 152 covers 152 to 171.
        int mx = mouseX - leftPos, my = mouseY - topPos;
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
}
