/*
 * Lets the player set a per-slot ammo pattern for the magazine loader. The unit's extra data slots
 * hold one value per pattern slot, with 0 or out of range meaning any variant and v meaning the
 * variant at ordinal v - 1. Each of PATTERN_SIZE small buttons shows the chosen variant's item, or
 * "*" when none is chosen, and draws pressed when a variant is set. Clicking a button sends
 * BUTTON_PATTERN_BASE + its index. The choice is changed on the server, and the screen only
 * redraws the synced data.
 */
package com.selrino.client.machine;

import com.selrino.ammo.AmmoVariant;
import com.selrino.ammo.ProjectileItem;
import com.selrino.machine.MachineMenu;
import com.selrino.machine.MagazineLoaderBlockEntity;
import com.selrino.registry.ModItems;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class MagazineLoaderScreen extends MachineScreen {
    // pattern buttons, one per ammo slot
    public static final int PATTERN_X = 74;
    public static final int PATTERN_Y = 58;
    /**
     * Buttons are 16px wide and spaced 18px apart, leaving a 2px gap; drawing, tooltip and click
     * all use the same x = PATTERN_X + i * PATTERN_STEP.
     */
    public static final int PATTERN_STEP = 18;

    public MagazineLoaderScreen(MachineMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    private AmmoVariant patternAt(int i) {
        int v = extra(i);
        // E.g. v = 1 maps to values()[0]; 0, negative values and values past the enum's length all
        // yield null, meaning no pattern.
        return v <= 0 || v > AmmoVariant.values().length ? null : AmmoVariant.values()[v - 1];
    }

    @Override
    protected void renderMachine(GuiGraphics g, int mouseX, int mouseY) {
        for (int i = 0; i < MagazineLoaderBlockEntity.PATTERN_SIZE; i++) {
            int x = PATTERN_X + i * PATTERN_STEP;
            boolean hover = inside(mouseX, mouseY, x, PATTERN_Y, 16, 14);
            AmmoVariant v = patternAt(i);
            // A set pattern is shown by drawing the button in its pressed state.
            button(g, leftPos + x, topPos + PATTERN_Y, 16, 14, hover, v != null);
            if (v != null) {
                // scaled-down icon of the chosen variant
                g.pose().pushPose();
                g.pose().translate(leftPos + x + 2, topPos + PATTERN_Y + 1, 0);
                // At 0.75 scale the 16px item becomes 12px, which fits the 16x14 button after the
                // (2, 1) offset.
                g.pose().scale(0.75f, 0.75f, 1);
                // The tracer variant is shown with tracer powder; every other variant uses its
                // projectile item.
                g.renderItem(v == AmmoVariant.TRACER
                        ? new ItemStack(ModItems.TRACER_POWDER.get())
                        : new ItemStack(ProjectileItem.forVariant(v)), 0, 0);
                g.pose().popPose();
            } else {
                g.drawString(font, "*", leftPos + x + 6, topPos + PATTERN_Y + 3, LABEL_COLOR, false);
            }
        }
    }

    @Override
    protected boolean renderMachineTooltip(GuiGraphics g, int mouseX, int mouseY) {
        for (int i = 0; i < MagazineLoaderBlockEntity.PATTERN_SIZE; i++) {
            if (inside(mouseX, mouseY, PATTERN_X + i * PATTERN_STEP, PATTERN_Y, 16, 14)) {
                AmmoVariant v = patternAt(i);
                g.renderComponentTooltip(font, lines(
                        Component.translatable("gui.selrino.loader.pattern", i + 1,
                                v == null ? Component.translatable("gui.selrino.loader.any")
                                          : Component.translatable(v.translationKey())),
                        Component.translatable("gui.selrino.loader.pattern_hint")), mouseX, mouseY);
                return true;
            }
        }
        return false;
    }

    @Override
    protected Component slotHint(int menuIndex) {
        if (menuIndex == 0) return Component.translatable("gui.selrino.loader.slot.magazine");
        // Menu index 0 holds the magazine and 1 to 4 hold ammo; other indices fall back to the
        // fuel hint.
        if (menuIndex >= 1 && menuIndex <= 4) return Component.translatable("gui.selrino.loader.slot.ammo");
        return super.slotHint(menuIndex);
    }

    @Override
    protected boolean machineClicked(double mouseX, double mouseY) {
        for (int i = 0; i < MagazineLoaderBlockEntity.PATTERN_SIZE; i++) {
            if (inside(mouseX, mouseY, PATTERN_X + i * PATTERN_STEP, PATTERN_Y, 16, 14)) {
                press(MagazineLoaderBlockEntity.BUTTON_PATTERN_BASE + i);
                return true;
            }
        }
        return false;
    }
}
