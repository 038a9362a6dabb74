package com.selrino.client;

import com.selrino.magazine.MagazineContents;
import com.selrino.magazine.MagazineItem;
import com.selrino.magazine.MagazineStyle;

import java.util.Optional;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.IItemDecorator;

/**
 * Draws a loaded magazine's short ammo label at the slot's top-left corner on a
 * small dark pad, underlined in the ammo type's colour.
 */
public class MagazineDecorator implements IItemDecorator {
    @Override
    public boolean render(GuiGraphics g, Font font, ItemStack stack, int x, int y) {
        Optional<MagazineContents> contents = MagazineItem.contents(stack);
        // Empty or neutral magazines get no label.
        if (contents.isEmpty() || MagazineItem.isNeutral(stack)) {
            return false;
        }
        var ammo = contents.get().ammoId();
        String label = MagazineStyle.labelComponent(ammo).getString();
        // Forces full alpha onto the ammo colour.
        int color = 0xFF000000 | MagazineStyle.color(ammo);

        float scale = 0.5F;
        int tw = font.width(label);
        // The label is drawn at half scale, so a 20 px label gives a 12 px wide pad, including 1
        // px on each side.
        int rw = Math.round(tw * scale) + 2;
        g.pose().pushPose();
        g.pose().translate(0, 0, 200); // over the item
        // The pad covers rows 0 to 4 and the colour line covers row 5.
        g.fill(x, y, x + rw, y + 5, 0xD0101113);    // small dark pad behind the label
        g.fill(x, y + 5, x + rw, y + 6, color);     // colour line under it
        g.pose().translate(x + 1, y + 0.75f, 0);
        g.pose().scale(scale, scale, 1f);
        g.drawString(font, label, 0, 0, 0xFFF0F0F0, false);
        g.pose().popPose();
        return false; // render state was restored by popPose
    }
}
