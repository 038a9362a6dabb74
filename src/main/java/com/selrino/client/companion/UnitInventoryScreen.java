/*
 * Client-side container screen for a unit's drawer, showing a gun slot, a grid of ammo slots, a
 * rounds readout, a mounted-gun line and the player inventory. Slot index 0 is the gun, indices 1
 * to ammoSlots() are ammo and the rest belong to the player; render, renderBg and the hint logic
 * all depend on that order. renderBg draws in absolute screen coordinates from leftPos/topPos,
 * while renderLabels draws relative to the panel. Clicking the settings button closes the drawer
 * and asks the server for the unit's settings screen by UUID.
 */
package com.selrino.client.companion;

import com.selrino.client.machine.MachineScreen;
import com.selrino.companion.CompanionNetwork;
import com.selrino.companion.PlayerDrone;
import com.selrino.companion.UnitInventoryMenu;
import com.selrino.magazine.MagazineItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The unit drawer: gun slot, ammo slots, mounted line and rounds. The unit
 * settings screen is one click away via the button on the right edge.
 */
public class UnitInventoryScreen extends AbstractContainerScreen<UnitInventoryMenu> {

    /**
     * Translucent white (ARGB, alpha 0x38) used for the silhouettes drawn in empty gun and ammo
     * slots.
     */
    private static final int GHOST = 0x38ffffff;

    /**
     * Rounds box bounds relative to the panel; renderBg draws its inset and renderLabels centres
     * the label and count inside it.
     */
    private static final int INFO_X = 122;
    private static final int INFO_Y = 32;
    private static final int INFO_W = 46;
    private static final int INFO_H = 40;

    /**
     * Settings button size and top offset; its x comes from settingsX so that drawing and
     * hit-testing agree.
     */
    private static final int SETTINGS_W = 76;
    private static final int SETTINGS_H = 14;
    private static final int SETTINGS_Y = 4;

    public UnitInventoryScreen(UnitInventoryMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 176;
        this.imageHeight = 186;
        this.inventoryLabelY = 93;
    }

    /**
     * Right-aligns the button with an 8px margin: 176 - 8 - 76 = 92, so it spans x 92 to 168 on
     * the panel.
     */
    private int settingsX() {
        return imageWidth - 8 - SETTINGS_W;
    }

    /**
     * Half-open hit test in screen coordinates, used for both the click and the hover highlight in
     * renderBg.
     */
    private boolean overSettings(double mouseX, double mouseY) {
        return mouseX >= leftPos + settingsX() && mouseX < leftPos + settingsX() + SETTINGS_W
                && mouseY >= topPos + SETTINGS_Y && mouseY < topPos + SETTINGS_Y + SETTINGS_H;
    }

    private void openSettings() {
        Minecraft mc = Minecraft.getInstance();
        // The menu only carries an entity id, so the UUID for the request packet has to come from
        // the client-side entity.
        Entity unit = mc.level == null ? null : mc.level.getEntity(this.menu.unitId());
        if (unit == null || mc.player == null) {
            return; // the unit isn't loaded on the client, so there is nothing to configure
        }
        mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
        // Closes the drawer first, then asks the server by UUID to send the settings screen for
        // this unit.
        mc.player.closeContainer();
        PacketDistributor.sendToServer(new CompanionNetwork.UnitSettingsRequest(unit.getUUID()));
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only a left click on the button is consumed, so it never reaches a slot underneath;
        // every other click goes to the normal slot handling.
        if (button == 0 && overSettings(mouseX, mouseY)) {
            openSettings();
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);

        Slot hovered = this.hoveredSlot;
        // Hints only cover empty gun and ammo slots: with 6 ammo slots, indices 0 to 6 qualify and
        // player inventory slots never do. Ammo slots name the mounted gun's ammo, or show a
        // generic hint when ammoOf finds none.
        if (hovered != null && !hovered.hasItem() && hovered.index <= this.menu.ammoSlots()) {
            graphics.renderTooltip(
                    this.font,
                    hovered.index == 0
                            ? Component.translatable("gui.selrino.unit_inventory.gun_hint")
                            : UnitInventoryMenu.ammoOf(this.menu.gunStack())
                            .map(a -> Component.translatable(
                                    "gui.selrino.unit_inventory.ammo_hint",
                                    MagazineItem.ammoName(a)))
                            .orElse(Component.translatable("gui.selrino.unit_inventory.ammo_any")),
                    mouseX,
                    mouseY);
        }
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = this.leftPos;
        int y = this.topPos;
        MachineScreen.panel(g, x, y, this.imageWidth, this.imageHeight);

        // The gun slot frame pads the 16px slot at (22, 36) by 6px on each side, giving 28x28.
        MachineScreen.inset(g, x + 22 - 6, y + 36 - 6, 28, 28);
        // Ceiling division into rows of three: 7 ammo slots give (7 + 2) / 3 = 3 rows, and the box
        // is 3 * 18 + 4 = 58 tall.
        int rows = (this.menu.ammoSlots() + 2) / 3;
        MachineScreen.inset(g, x + 62 - 3, y + 36 - 3, 58, rows * 18 + 4);
        MachineScreen.inset(g, x + INFO_X, y + INFO_Y, INFO_W, INFO_H);

        // Gun and ammo slot frames, with a faded silhouette in every empty one.
        for (int i = 0; i <= this.menu.ammoSlots(); i++) {
            Slot s = this.menu.getSlot(i);
            MachineScreen.slotFrame(g, x + s.x - 1, y + s.y - 1, false);
            if (!s.hasItem()) {
                int sx = x + s.x;
                int sy = y + s.y;
                if (i == 0) {
                    // Faded rifle silhouette in the gun slot.
                    g.fill(sx + 2, sy + 4, sx + 14, sy + 7, GHOST);
                    g.fill(sx + 9, sy + 7, sx + 12, sy + 13, GHOST);
                    g.fill(sx + 6, sy + 7, sx + 9, sy + 9, GHOST);
                } else {
                    // Faded round silhouette in the ammo slots.
                    g.fill(sx + 7, sy + 2, sx + 9, sy + 4, GHOST);
                    g.fill(sx + 6, sy + 4, sx + 10, sy + 13, GHOST);
                    g.fill(sx + 5, sy + 13, sx + 11, sy + 14, GHOST);
                }
            }
        }
        // Player inventory slots get plain frames and no silhouettes.
        for (int i = this.menu.ammoSlots() + 1; i < this.menu.slots.size(); i++) {
            Slot s = this.menu.getSlot(i);
            MachineScreen.slotFrame(g, x + s.x - 1, y + s.y - 1, false);
        }

        MachineScreen.button(g, x + settingsX(), y + SETTINGS_Y, SETTINGS_W, SETTINGS_H,
                overSettings(mouseX, mouseY), false);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // Keep the title clear of the settings button.
        int titleMaxW = settingsX() - 4 - this.titleLabelX;
        String titleText = this.title.getString();
        if (this.font.width(titleText) > titleMaxW) {
            // Cuts the title so that it fits together with the ellipsis; Math.max stops the width
            // from going negative when the space is tiny.
            titleText = this.font.plainSubstrByWidth(titleText,
                    Math.max(0, titleMaxW - this.font.width("…"))) + "…";
        }
        g.drawString(this.font, titleText, this.titleLabelX,
                this.titleLabelY, 0xFFE8C46A, false);
        g.drawString(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY,
                0xFFB8BEC6, false);

        g.drawString(this.font, Component.translatable("gui.selrino.unit_inventory.gun"), 8, 22, 0xFFB8BEC6, false);
        g.drawString(this.font, Component.translatable("gui.selrino.unit_inventory.ammo"), 60, 22, 0xFFB8BEC6, false);
        Component settings = Component.translatable("gui.selrino.unit_inventory.settings");
        g.drawString(this.font, settings, settingsX() + (SETTINGS_W - this.font.width(settings)) / 2,
                SETTINGS_Y + 3, 0xFFE2E5E9, false);

        Component label = Component.translatable("gui.selrino.unit_inventory.rounds");
        g.drawString(this.font, label, INFO_X + (INFO_W - this.font.width(label)) / 2, INFO_Y + 5, 0xFFB8BEC6, false);
        String n = String.valueOf(this.menu.rounds());
        g.pose().pushPose();
        // Translating to the box centre before scaling keeps the count centred, because the
        // -width/2 offset is then applied in scaled units.
        g.pose().translate(INFO_X + INFO_W / 2.0f, INFO_Y + 19.0f, 0.0f);
        g.pose().scale(1.6f, 1.6f, 1.0f);
        g.drawString(this.font, n, -this.font.width(n) / 2, 0,
                this.menu.rounds() > 0 ? 0xFFE2E5E9 : 0xFFE05050, false);
        g.pose().popPose();

        // The mounted line: the gun and the ammo it takes.
        ItemStack gun = this.menu.gunStack();
        // Three cases: no gun gives a red "no gun" line, a gun with known ammo gives the mounted
        // line, and any other gun shows just its name.
        Component info = gun.isEmpty()
                ? Component.translatable("gui.selrino.unit_inventory.no_gun")
                : UnitInventoryMenu.ammoOf(gun)
                .map(a -> Component.translatable("gui.selrino.unit_inventory.mounted",
                        gun.getHoverName(), MagazineItem.ammoName(a)))
                .orElse(Component.literal(gun.getHoverName().getString()));
        String infoText = info.getString();
        // The line may use the panel width minus 8px on each side, which is 160px, before it is
        // cut with an ellipsis.
        int maxW = this.imageWidth - 16;
        if (this.font.width(infoText) > maxW) {
            infoText = this.font.plainSubstrByWidth(infoText,
                    Math.max(0, maxW - this.font.width("…"))) + "…";
        }
        g.drawString(this.font, infoText, 8, 78, gun.isEmpty() ? 0xFFE05050 : 0xFFE2E5E9, false);

        // Drone status readout.
        Minecraft mc = Minecraft.getInstance();
        // The status readout only appears when the entity is loaded on the client and is a
        // PlayerDrone.
        if (mc.level != null
                && mc.level.getEntity(this.menu.unitId()) instanceof PlayerDrone drone) {
            DroneHud.inventory(g, this.font, drone, 8, 62, 110);
        }
    }
}
