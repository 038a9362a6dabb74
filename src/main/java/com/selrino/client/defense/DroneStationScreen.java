/*
 * Draws the drone station panel and turns clicks on its buttons into server-side menu button
 * presses. Every value shown is read each frame from the menu's synced value slots via value, flag
 * and guard. Bars and button faces are drawn in renderBg, text in renderLabels, and tooltips after
 * the vanilla render. Guard mode changes both the button list and the info-panel width. Drawing,
 * hit testing and clicks all rebuild the same buttons() list, so they stay in agreement when the
 * mode changes.
 */
package com.selrino.client.defense;

import com.selrino.client.companion.DroneHud;
import com.selrino.client.machine.MachineScreen;
import com.selrino.companion.PlayerDrone;
import com.selrino.defense.DroneBattery;
import com.selrino.defense.DroneStationBlockEntity;
import com.selrino.defense.DroneStationMenu;
import com.selrino.machine.RedstoneMode;
import com.selrino.registry.Companions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The Drone Station panel: energy tank and fuel flame, the drone kit slot with its
 * charge bar, the drone's battery and status, the control buttons and, in guard
 * mode, the guard radius.
 */
public class DroneStationScreen extends AbstractContainerScreen<DroneStationMenu> {

    // frame rectangles (screen-local)
    private static final int ENERGY_X = 6, ENERGY_Y = 32, ENERGY_H = 52;
    /**
     * The flame is a 14×14 icon at these screen-local coordinates, below the energy bar column.
     */
    private static final int FLAME_X = 21, FLAME_Y = 75;
    // info panel
    private static final int INFO_X = 44, INFO_Y = 24;
    /**
     * The 16-tall text buttons at y 112 span 112–128. The 20-tall redstone button is placed 2
     * higher, so it spans 110–130 and shares the same centre line.
     */
    private static final int BTN_Y = 112, BTN_H = 16;

    /** Guard-radius − / + buttons (guard mode only). */
    private static final int RADIUS_Y = 90, RADIUS_BTN = 14;
    /** Scale of the small info text. */
    private static final float SMALL = 0.75F;

    /**
     * Coordinates are screen-local, the same frame inside() tests against. The id is the number
     * sent to the server when the button is clicked.
     */
    private record Btn(int x, int y, int w, int h, int id) {
    }

    private int value(int index) {
        return menu.value(index);
    }

    private boolean guard() {
        return menu.guard();
    }

    /**
     * Several boolean states share the single D_FLAGS value, and each flag is a bit mask tested
     * here.
     */
    private boolean flag(int f) {
        return (value(DroneStationBlockEntity.D_FLAGS) & f) != 0;
    }

    /** Info-panel width: in guard mode it ends before the supply column. */
    private int infoW() {
        // For example, outside guard mode the width is 176 − 8 − 44 = 124; in guard mode it is 108
        // − 44 = 64.
        return (guard() ? 108 : imageWidth - 8) - INFO_X;
    }

    /** Call · release · auto · redstone; guard mode adds the radius − / + pair.
     *  Ids: 1 redstone, 2 call, 3 auto, 4 radius −, 5 radius +, 6 release. */
    private List<Btn> buttons() {
        // The list is rebuilt on every call, so a change of guard mode takes effect on the next
        // frame without any cached layout.
        List<Btn> list = new ArrayList<>();
        list.add(new Btn(8, BTN_Y, 36, BTN_H, DroneStationBlockEntity.BUTTON_CALL));
        list.add(new Btn(46, BTN_Y, 54, BTN_H, DroneStationBlockEntity.BUTTON_RELEASE));
        list.add(new Btn(102, BTN_Y, 50, BTN_H, DroneStationBlockEntity.BUTTON_AUTO));
        list.add(new Btn(154, BTN_Y - 2, 20, 20, DroneStationBlockEntity.BUTTON_REDSTONE));
        // The radius buttons exist only in guard mode, so outside it they can be neither drawn,
        // hovered nor clicked.
        if (guard()) {
            list.add(new Btn(114, RADIUS_Y, RADIUS_BTN, RADIUS_BTN, DroneStationBlockEntity.BUTTON_RADIUS_DOWN));
            list.add(new Btn(154, RADIUS_Y, RADIUS_BTN, RADIUS_BTN, DroneStationBlockEntity.BUTTON_RADIUS_UP));
        }
        return list;
    }

    /** Caption of a text button by id. */
    private Component label(int id) {
        MutableComponent plain;
        switch (id) {
            case DroneStationBlockEntity.BUTTON_CALL -> plain = Component.translatable("gui.selrino.station.call");
            case DroneStationBlockEntity.BUTTON_RELEASE -> plain = Component.translatable("gui.selrino.station.release");
            case DroneStationBlockEntity.BUTTON_AUTO ->
                    plain = Component.translatable(flag(DroneStationBlockEntity.FLAG_AUTO) ? "gui.selrino.station.auto_on"
                            : "gui.selrino.station.auto_off");
            case DroneStationBlockEntity.BUTTON_RADIUS_DOWN -> plain = Component.literal("-");
            case DroneStationBlockEntity.BUTTON_RADIUS_UP -> plain = Component.literal("+");
            // The redstone button reaches this default, but renderBg skips it before asking for a
            // caption because it shows an icon instead.
            default -> plain = Component.empty();
        }
        return plain;
    }

    private RedstoneMode redstone() {
        return RedstoneMode.byId(value(DroneStationBlockEntity.D_REDSTONE));
    }

    public DroneStationScreen(DroneStationMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // A 222-tall panel leaves room for the player inventory. Label y 129 sits just under the
        // button row, which ends at 128.
        this.imageWidth = 176;
        this.imageHeight = 222;
        this.inventoryLabelY = 129;
    }

    // ---- rendering ----------------------------------------------------

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // super.render draws the background, slots and labels. The custom tips come next, and then
        // the vanilla item tooltip for hovered filled slots.
        super.render(g, mouseX, mouseY, partialTick);
        renderTips(g, mouseX, mouseY);
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = leftPos, y = topPos;
        MachineScreen.panel(g, x, y, imageWidth, imageHeight);
        // Slot frames for every slot of the menu.
        for (var slot : menu.slots) {
            // slot.x and slot.y mark the 16×16 item area, so the frame starts one pixel up and to
            // the left.
            MachineScreen.slotFrame(g, x + slot.x - 1, y + slot.y - 1, false);
        }

        // Kit slot: a drawn frame (light top/left, dark bottom/right) and the kit's charge bar.
        int kx = x + 20 - 3, ky = y + 40 - 3;
        // The four one-pixel lines form a 22×22 frame starting 3 px up-left of local (20, 40).
        g.fill(kx, ky, kx + 22, ky + 1, 0xFFC9A43B);
        g.fill(kx, ky + 21, kx + 22, ky + 22, 0xFF8A6A2E);
        g.fill(kx, ky, kx + 1, ky + 22, 0xFFC9A43B);
        g.fill(kx + 21, ky, kx + 22, ky + 22, 0xFF8A6A2E);
        int kitBat = value(DroneStationBlockEntity.D_KIT);
        MachineScreen.inset(g, kx + 1, ky + 24, 20, 4);
        // A negative kit value leaves the charge bar as an empty inset.
        if (kitBat >= 0) {
            // The divisor is at least 1 to avoid dividing by zero. A kit at half capacity gives
            // frac 0.5, which fills 9 of the 18 pixels.
            float frac = kitBat / (float) Math.max(1, DroneBattery.capacity());
            g.fill(kx + 2, ky + 25, kx + 2 + Math.round(18 * frac), ky + 27, DroneHud.batteryColor(frac));
        }


        // Energy bar, filled from the bottom.
        int ex = x + ENERGY_X, ey = y + ENERGY_Y;
        g.blit(MachineScreen.PARTS, ex - 1, ey - 1, 0, 20, 12, ENERGY_H + 2);
        // The capacity is clamped to at least 1, so a zero capacity draws no fill instead of
        // dividing by zero.
        int cap = Math.max(1, value(DroneStationBlockEntity.D_CAPACITY));
        // Example: 2600 of 5200 energy gives 0.5 × 52 = 26 px. Math.min stops over-capacity values
        // from overflowing the frame.
        int eh = Math.round(ENERGY_H * Math.min(1f, value(DroneStationBlockEntity.D_ENERGY) / (float) cap));
        if (eh > 0) {
            // The source v is 72 − eh, so the bottom eh rows of the fill sprite are drawn and its
            // bottom edge stays aligned with the bar's bottom.
            g.blit(MachineScreen.PARTS, ex, ey + ENERGY_H - eh, 12, (ENERGY_H + 20) - eh, 10, eh);
        }
        // Flame: grey icon, lit from the bottom by the remaining burn time.
        int burn = value(DroneStationBlockEntity.D_BURN), burnTotal = Math.max(1, value(DroneStationBlockEntity.D_BURN_TOTAL));
        g.blit(MachineScreen.PARTS, x + FLAME_X, y + FLAME_Y, 100, 0, 14, 14);
        if (burn > 0) {
            // Any remaining burn shows at least 1 px. Example: 50 of 200 gives 3.5, which rounds
            // to 4 px.
            int fh = Math.max(1, Math.round(14f * burn / burnTotal));
            // The lit icon at u 114 is cut from its bottom, matching the grey one at u 100.
            g.blit(MachineScreen.PARTS, x + FLAME_X, y + FLAME_Y + 14 - fh, 114, 14 - fh, 14, fh);
        }

        // Drone battery bar (value in tenths of a percent).
        int battery = value(DroneStationBlockEntity.D_BATTERY);
        // The bar sits one 9 px text line below the status text at INFO_Y.
        int bx = x + INFO_X, by = y + INFO_Y + 9;
        int bw = infoW();
        MachineScreen.inset(g, bx, by, bw, 9);
        if (battery >= 0) {
            // A value of 1000 means full. Example: 725 outside guard mode fills round(122 × 0.725)
            // = 88 of the 122 inner pixels.
            float frac = battery / 1000f;
            g.fill(bx + 1, by + 1, bx + 1 + Math.round((bw - 2) * frac), by + 8, DroneHud.batteryColor(frac));
            // Guard mode marks the 80% point.
            if (guard()) {
                // With the guard width of 64, the inner width is 62 and the mark lands at
                // round(49.6) = 50 px into it.
                int mark = bx + 1 + Math.round((bw - 2) * 0.80f);
                g.fill(mark, by + 1, mark + 1, by + 8, 0x90FFFFFF);
            }
        }

        // Drawn buttons; release is disabled unless flag 4 is set.
        for (Btn b : buttons()) {
            boolean hover = inside(mouseX, mouseY, b.x, b.y, b.w, b.h);
            // The disabled state changes only how the button is drawn: no hover highlight and grey
            // text.
            boolean disabled = b.id == DroneStationBlockEntity.BUTTON_RELEASE && !flag(DroneStationBlockEntity.FLAG_LINKED);
            MachineScreen.button(g, x + b.x, y + b.y, b.w, b.h, hover && !disabled, false);
            if (b.id == DroneStationBlockEntity.BUTTON_REDSTONE) {
                // The 16 px item icon is inset by 2 px, which centres it in the 20×20 button.
                g.renderItem(MachineScreen.redstoneIcon(redstone()), x + b.x + 2, y + b.y + 2);
                continue;
            }
            Component text = label(b.id);
            // Captions shrink to fit the button width minus 4 px and are never enlarged. Example:
            // a 60 px caption on the 54-wide button gets scale 50/60 ≈ 0.83.
            float scale = Math.min(1f, (b.w - 4) / (float) Math.max(1, font.width(text)));
            g.pose().pushPose();
            // The origin moves to the button's horizontal centre and down far enough to centre an
            // 8 px line at the chosen scale.
            g.pose().translate(x + b.x + b.w / 2f, y + b.y + (b.h - 8f * scale) / 2f, 0);
            g.pose().scale(scale, scale, 1f);
            g.drawString(font, text, -font.width(text) / 2, 0,
                    disabled ? 0xFF7A7F86 : 0xFFE2E5E9, false);
            g.pose().popPose();
        }

        // Ghost the kit slot until a kit is placed in it.
        Slot kitSlot = menu.getSlot(0);
        // Slot 0 is treated as the kit slot. The ghost icon is drawn first, then dimmed by a
        // translucent overlay.
        if (!kitSlot.hasItem()) {
            g.renderItem(GHOST_KIT, x + kitSlot.x, y + kitSlot.y);
            g.fill(RenderType.guiOverlay(), x + kitSlot.x, y + kitSlot.y,
                    x + kitSlot.x + 16, y + kitSlot.y + 16, 0xB02A2E33);
        }

    }

    /** Icon shown in the empty kit slot. */
    private static final ItemStack GHOST_KIT = new ItemStack(
            Companions.COMBAT_DRONE.get());

    /**
     * Drawing here is already offset by leftPos/topPos, so the local layout constants are used
     * directly.
     */
    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // The 8 px icon sits at the top left, and the title is shifted 10 px right to clear it.
        g.blit(MachineScreen.PARTS, ENERGY_X, ENERGY_Y - 28, 136, 20, 8, 10); // icon beside the title
        g.drawString(font, title, titleLabelX + 10, titleLabelY, 0xFFE8C46A, false);
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFFB8BEC6, false);
        int battery = value(DroneStationBlockEntity.D_BATTERY);
        int w = infoW();
        Component state;
        int stateColor;
        // A negative battery means there is no drone data. The linked flag chooses between "not
        // loaded" and "no drone".
        if (battery < 0) {
            state = Component.translatable(flag(DroneStationBlockEntity.FLAG_LINKED)
                    ? "gui.selrino.station.not_loaded"
                    : "gui.selrino.station.no_drone");
            stateColor = 0xFFB8BEC6;
        } else {
            PlayerDrone.Power power = power();
            // The key is built from the lowercased enum name, so each Power constant needs a
            // matching translation key.
            state = Component.translatable("gui.selrino.station.power." + power.name().toLowerCase(Locale.ROOT));
            stateColor = power == PlayerDrone.Power.LANDED ? 0xFFFF6A5A
                    : power == PlayerDrone.Power.DOCKED ? 0xFF7FD4FF : 0xFFE8C46A;
            // The battery is stored in tenths of a percent, and integer division drops the rest.
            // For example, 725 shows as 72.
            Component percent = Component.translatable("gui.selrino.station.percent", battery / 10);
            // The width is estimated at the 0.75 text scale so the percent can be right-aligned at
            // the panel's end. The state text then loses that width plus a 3 px gap. Example: 24
            // px text gives pw 18, drawn at 44 + 124 − 18 = 150.
            int pw = Math.round(font.width(percent) * 0.75f);
            small(g, percent, INFO_X + w - pw, INFO_Y, DroneHud.batteryColor(battery / 1000f), w);
            w -= pw + 3;
        }
        small(g, state, INFO_X, INFO_Y, stateColor, w);
        if (guard()) {
            // The supply caption fills the guard column from x 114 to 168.
            small(g, Component.translatable("gui.selrino.turret.supply"), 114, INFO_Y, 0xFFB8BEC6, 54);
        }

        // The bar spans 33–42, so the first detail line starts at 46 after a small gap.
        int line = 46;
        if (battery >= 0) {
            // The tenths-of-percent value is turned back into energy units for timeLeft. For
            // example, 500 becomes half the battery capacity.
            int fe = Math.round(battery / 1000f * DroneBattery.capacity());
            small(g, Component.translatable("gui.selrino.station.flight_left", DroneBattery.timeLeft(fe)),
                    INFO_X, line, 0xFFE2E5E9, infoW());
            line += 9;
            small(g, Component.translatable("gui.selrino.station.rounds", value(DroneStationBlockEntity.D_ROUNDS)),
                    INFO_X, line, 0xFFE2E5E9, infoW());
            line += 9;
        } else {
            small(g, Component.translatable("gui.selrino.station.battery_none"), INFO_X, line, 0xFFB8BEC6, infoW());
            line += 9;
        }
        // Each optional line advances line by 9, so the lines that follow stack without gaps.
        if (guard()) {
            small(g, Component.translatable("gui.selrino.station.flights", value(DroneStationBlockEntity.D_FLIGHTS)), INFO_X, line, 0xFFB8BEC6, infoW());
            line += 9;
        }
        Component next = nextStart();
        if (next != null) {
            small(g, next, INFO_X, line, 0xFFE8C46A, infoW());
        }
        if (guard()) {
            Component radius = Component.translatable("gui.selrino.station.radius", value(DroneStationBlockEntity.D_RADIUS));
            // x 141 is the midpoint between the − button's right edge at 128 and the + button at
            // 154.
            g.drawString(font, radius, 21 + 120 - font.width(radius) / 2, RADIUS_Y + 3, 0xFFE2E5E9, false);
        }
    }

    private PlayerDrone.Power power() {
        PlayerDrone.Power[] all = PlayerDrone.Power.values();
        // Out-of-range synced values are clamped to a valid index. −1 maps to the first constant
        // and any too-large value to the last.
        return all[Math.max(0, Math.min(all.length - 1, value(DroneStationBlockEntity.D_POWER)))];
    }

    /** Countdown to the next automatic start, or null when auto is off or no time is known. */
    @Nullable
    private Component nextStart() {
        if (!flag(DroneStationBlockEntity.FLAG_AUTO)) {
            return null;
        }
        int next = value(DroneStationBlockEntity.D_NEXT);
        // The NEXT_AMMO sentinel is tested before the general negative check, so it always gets
        // its own message.
        if (next == DroneStationBlockEntity.NEXT_AMMO) {
            return Component.translatable("gui.selrino.station.next_ammo");
        }
        if (next < 0) {
            return null;
        }
        // The value is split into minutes and seconds. For example, 125 shows as "2:05".
        return Component.translatable("gui.selrino.station.next_in",
                String.format(Locale.ROOT, "%d:%02d", next / 60, next % 60));
    }

    /** Draws text at the small scale, shrunk further to fit {@code maxW}; the offset
     *  keeps shrunk text vertically centred on the line. */
    private void small(GuiGraphics g, Component text, int x, int y, int color, int maxW) {
        // The scale never exceeds SMALL. Example: 200 px text with maxW 124 gives 0.62.
        float s = Math.min(SMALL, maxW / (float) Math.max(1, font.width(text)));
        g.pose().pushPose();
        g.pose().translate(x, y + (SMALL - s) * 4, 0);
        g.pose().scale(s, s, 1f);
        g.drawString(font, text, 0, 0, color, false);
        g.pose().popPose();
    }

    /** Hover tooltips for the energy bar, the battery bar, the buttons and empty own slots. */
    private void renderTips(GuiGraphics g, int mouseX, int mouseY) {
        // Only one region contributes tips: the energy bar wins, then the battery bar, then the
        // buttons and empty slots.
        List<Component> tip = new ArrayList<>();
        // This hit area matches the frame blitted around the energy bar in renderBg.
        if (inside(mouseX, mouseY, ENERGY_X - 1, ENERGY_Y - 1, 12, ENERGY_H + 2)) {
            tip.add(Component.translatable("gui.selrino.turret.energy", value(DroneStationBlockEntity.D_ENERGY), value(DroneStationBlockEntity.D_CAPACITY)));
            tip.add(Component.translatable("gui.selrino.station.energy_hint").withStyle(ChatFormatting.GRAY));
        } else if (inside(mouseX, mouseY, INFO_X, INFO_Y + 9, infoW(), 9)) {
            tip.add(Component.translatable("gui.selrino.station.battery_title"));
            tip.add(Component.translatable(guard()
                    ? "gui.selrino.station.battery_hint_guard"
                    : "gui.selrino.station.battery_hint").withStyle(ChatFormatting.GRAY));
        } else {
            // The buttons do not overlap, so at most one of them adds a hint.
            for (Btn b : buttons()) {
                if (inside(mouseX, mouseY, b.x, b.y, b.w, b.h)) {
                    String key = switch (b.id) {
                        case DroneStationBlockEntity.BUTTON_CALL -> "call_hint";
                        case DroneStationBlockEntity.BUTTON_RELEASE -> "release_hint";
                        case DroneStationBlockEntity.BUTTON_AUTO -> guard() ? "auto_hint_guard" : "auto_hint";
                        case DroneStationBlockEntity.BUTTON_REDSTONE -> "redstone_hint";
                        default -> "radius_hint";
                    };
                    if (b.id == DroneStationBlockEntity.BUTTON_REDSTONE) {
                        // The redstone hint starts with the current mode's name above the generic
                        // hint.
                        tip.add(Component.translatable(redstone().translationKey()));
                    }
                    tip.add(Component.translatable("gui.selrino.station." + key).withStyle(ChatFormatting.GRAY));
                }
            }
            // Only empty machine slots get a hint, and only when no button tip was added. Filled
            // slots get the vanilla item tooltip instead.
            if (tip.isEmpty() && hoveredSlot != null && !hoveredSlot.hasItem()
                    && hoveredSlot.index < menu.ownSlots()) {
                int s = hoveredSlot.index;
                // Slot 0 is the kit, slot 1 fuel, slots up to SLOT_SUPPLY − 1 are upgrades, and
                // the rest are supply. Each key also needs a "_hint" variant.
                String key = s == 0 ? "station.kit" : s == 1 ? "turret.fuel"
                        : s < DroneStationMenu.SLOT_SUPPLY ? "station.upgrade" : "station.supply";
                tip.add(Component.translatable("gui.selrino." + key));
                tip.add(Component.translatable("gui.selrino." + key + "_hint").withStyle(ChatFormatting.GRAY));
            }
        }
        if (!tip.isEmpty()) {
            g.renderComponentTooltip(font, tip, mouseX, mouseY);
        }
    }

    // ---- actions ------------------------------------------------------

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left mouse button triggers the panel buttons. Other buttons fall through to the
        // normal slot handling.
        if (button == 0) {
            for (Btn btn : buttons()) {
                if (inside(mouseX, mouseY, btn.x, btn.y, btn.w, btn.h)) {
                    if (minecraft != null && minecraft.gameMode != null) {
                        // handleInventoryButtonClick sends the id to the server, where the menu's
                        // button handler receives it.
                        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, btn.id);
                        minecraft.getSoundManager().play(
                                SimpleSoundInstance.forUI(
                                        SoundEvents.UI_BUTTON_CLICK, 1.0F));
                    }
                    // The click is consumed even when no client game mode is available, so it
                    // never reaches the slots beneath.
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private boolean inside(double mouseX, double mouseY, int x, int y, int w, int h) {
        // Screen coordinates are converted to panel-local ones. The right and bottom edges are
        // exclusive, so adjacent rectangles never both match.
        double mx = mouseX - leftPos, my = mouseY - topPos;
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
}
