/*
 * Draws the ammo pouch container screen: a 176x150 panel, a stitched leather band behind the pouch
 * slots, a frame per slot and two custom-coloured labels. Pouch slots and player slots get
 * different frames depending on which container backs each slot.
 */
package com.selrino.client;

import com.selrino.SelriNo;
import com.selrino.client.machine.MachineScreen;
import com.selrino.pouch.PouchMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

public class PouchScreen extends AbstractContainerScreen<PouchMenu> {
    private static final ResourceLocation TEXTURE = SelriNo.id("textures/gui/ammo_pouch.png");

    public PouchScreen(PouchMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 176;
        imageHeight = 150;
        // Moves the inventory label down to suit the 150 px tall layout.
        inventoryLabelY = 57;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Called after super.render so item tooltips draw above everything else.
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        MachineScreen.panel(graphics, leftPos, topPos, imageWidth, imageHeight);
        // The band starts 5 px above and to the left of (35, 18) and is 116x44, with a light top
        // line and a dark bottom line.
        int bx = leftPos + 35 - 5;
        int by = topPos + 18 - 5;
        int bw = 116;
        int bh = 44;
        graphics.fill(bx, by, bx + bw, by + bh, 0xFF3E2716);
        graphics.fill(bx, by, bx + bw, by + 1, 0xFF70492A);
        graphics.fill(bx, by + bh - 1, bx + bw, by + bh, 0xFF2A1A0E);
        // Stitch dashes 2 px long every 4 px along the top and bottom, ending before the right
        // edge.
        for (int sx = bx + 3; sx < bx + bw - 2; sx += 4) {
            graphics.fill(sx, by + 2, sx + 2, by + 3, 0xFFB07B2A);
        }
        for (int sx = bx + 3; sx < bx + bw - 2; sx += 4) {
            graphics.fill(sx, by + bh - 3, sx + 2, by + bh - 2, 0xFFB07B2A);
        }
        // Pouch slots get a different frame than player inventory slots
        for (Slot slot : menu.slots) {
            // Any slot not backed by the player Inventory counts as a pouch slot.
            boolean pouch = !(slot.container instanceof Inventory);
            MachineScreen.slotFrame(graphics, leftPos + slot.x - 1, topPos + slot.y - 1, pouch);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Overrides the default label drawing to use fixed custom colours without shadow.
        graphics.drawString(font, title, titleLabelX, titleLabelY, 0xFFE8C46A, false);
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFFB8BEC6, false);
    }
}
