/*
 * Draws the translated label at half scale over a dark band, with a one-unit underline tinted by
 * the ammo's style color, on any ammo stack whose ammo id has a label key.
 */
package com.selrino.client;

import com.tacz.guns.api.item.IAmmo;
import com.selrino.magazine.MagazineStyle;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.IItemDecorator;

/**
 * Stamps a short half-scale label on ammo stacks that have one, over a dark
 * band with a colored underline from the ammo's style.
 */
public class AmmoLabelDecorator implements IItemDecorator {
    private static final int BAND = 0xFF2C2C2C;

    @Override
    public boolean render(GuiGraphics gfx, Font font, ItemStack stack, int x, int y) {
        if (!(stack.getItem() instanceof IAmmo ammo)) return false;
        var key = MagazineStyle.labelKey(ammo.getAmmoId(stack));
        if (key == null) return false;
        var label = Component.translatable(key).getString();

        gfx.pose().pushPose();
        // Z of 200 lifts the label above the item; after the half scale, every unit below is half
        // a screen pixel.
        gfx.pose().translate(x, y, 200f);
        gfx.pose().scale(0.5f, 0.5f, 1f);
        // At least 14 units (7 pixels) wide; a 20-unit label gives 23.
        int w = Math.max(14, font.width(label) + 3);
        gfx.fill(0, 0, w, 7, BAND);
        // OR-ing in 0xFF000000 forces the style's RGB color to full opacity.
        gfx.fill(0, 7, w, 8, 0xFF000000 | MagazineStyle.color(ammo.getAmmoId(stack)));
        gfx.drawString(font, label, 1, 0, 0xFFFFFFFF, false);
        gfx.pose().popPose();
        return false;
    }
}
