/*
 * Shows one row per companion from a static entry list filled by the server, and sends per-unit
 * commands back. A StatusRequest goes out on the first init and then every 20 ticks. Each reply
 * arrives through receive, which replaces the list and calls rebuildWidgets on the open screen.
 * That re-runs init, which lays each row's buttons out from right to left. render draws the text
 * and battery bars at the same row offsets, so layout changes must be made in init and render
 * together.
 */
package com.selrino.client.companion;

import com.selrino.client.machine.MachineScreen;
import com.selrino.companion.CompanionNetwork;
import com.selrino.companion.PlayerDrone;
import com.selrino.defense.DroneBattery;
import com.selrino.defense.TurretStatus;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.network.PacketDistributor;

/** 控制器屏：列出每台小弟的状态，并逐台发送指令。
 *
 * <p>状态由服务器的 {@link CompanionNetwork.Status} 提供，屏幕每 20 tick 请求一次，这里不自己算。 */
public class ControllerScreen extends Screen {

    /**
     * Panel width in pixels; button positions and the info text width are derived from it.
     */
    private static final int W = 410;
    /**
     * Vertical pitch per unit, shared by the buttons in init and the text in render.
     */
    private static final int ROW = 36;
    private static final int BAR_W = 56;

    /**
     * Static, so a reopened screen shows the last received list until a fresh reply arrives; it is
     * empty before the first reply.
     */
    private static List<CompanionNetwork.Entry> entries = List.of();

    /**
     * Sent with every request and command so the server knows which hand holds the controller.
     */
    private final boolean mainHand;
    private int left, top;
    /**
     * Counts ticks since the screen opened. While it is 0, init sends a request. A rebuild after a
     * reply therefore normally sends no new request, but one that lands before the first tick
     * does.
     */
    private int ticks;

    public ControllerScreen(InteractionHand hand) {
        super(Component.translatable("gui.selrino.controller.title"));
        this.mainHand = hand == InteractionHand.MAIN_HAND;
    }

    public static int entryCount() {
        return entries.size();
    }

    /** 服务器数据到了就换这一份，打开着的屏幕随之重建按钮。 */
    public static void receive(CompanionNetwork.Status status) {
        entries = status.entries();
        // rebuildWidgets clears the buttons and re-runs init, so the rows match the new list.
        if (Minecraft.getInstance().screen instanceof ControllerScreen s) s.rebuildWidgets();
    }

    private int height() {
        // Keeps room for at least one row, so the empty message fits. Three entries give 40 + 3 ×
        // 36 = 148 px.
        return 40 + Math.max(1, entries.size()) * ROW;
    }

    @Override
    protected void init() {
        left = (width - W) / 2;
        top = (height - height()) / 2;

        if (ticks == 0) {
            PacketDistributor.sendToServer(new CompanionNetwork.StatusRequest(mainHand));
        }

        // Buttons are placed leftward from 8 px inside the right edge. For a drone with a battery:
        // remove at left+384, settings at left+310, home at left+246, camera at left+194, guard at
        // left+136, follow at left+86.
        for (int i = 0; i < entries.size(); i++) {
            CompanionNetwork.Entry e = entries.get(i);
            int y = top + 30 + i * ROW;
            int x = left + W - 8;

            x -= 18;
            // Command 3 (remove) is added for every entry, including lost ones, which get no other
            // buttons.
            addRenderableWidget(command(e, 3, "x", x, y, 16));
            if (!e.found()) continue;

            // 每台小弟的详细设置，所有小弟类型共用一个入口
            x -= 74;
            addRenderableWidget(Button.builder(
                    Component.translatable("gui.selrino.controller.settings"),
                    b -> PacketDistributor.sendToServer(new CompanionNetwork.UnitSettingsRequest(e.id()))
            ).bounds(x, y, 72, 18).build());

            // 炮塔只有自己的动作：伸出或收回
            if (e.turret() >= 0) {
                // A turret status index of 0 or more marks a turret. Command 6 toggles it, and its
                // label reflects the current extended state. The continue skips all drone buttons.
                x -= 78;
                addRenderableWidget(command(e, 6,
                        e.extended() ? "gui.selrino.turret.retract" : "gui.selrino.turret.extend",
                        x, y, 76));
                continue;
            }

            // These two kinds get only the remove and settings buttons when they report no turret
            // status.
            boolean drone = !e.kind().equals("player_turret")
                    && !e.kind().equals("turret_head");
            // Command 5 (home) appears only when a battery level is reported (0 or more).
            if (drone && e.battery() >= 0) {
                x -= 64;
                addRenderableWidget(command(e, 5,
                        "gui.selrino.controller.home", x, y, 62));
            }

            // 会飞的单位才有相机视角
            if (drone) {
                x -= 52;
                // The screen closes before the camera starts, so the camera view replaces it.
                addRenderableWidget(Button.builder(
                        Component.translatable("gui.selrino.controller.camera"),
                        b -> { onClose(); DroneCamera.start(e.id(), mainHand); }
                ).bounds(x, y, 50, 18).build());
            }

            if (drone) {
                x -= 58;
                // Guard is command 1 and follow is command 0, matching state(), where mode 0 shows
                // follow.
                addRenderableWidget(command(e, 1,
                        "gui.selrino.controller.guard", x, y, 56));
                x -= 50;
                addRenderableWidget(command(e, 0,
                        "gui.selrino.controller.follow", x, y, 48));
            }
        }
    }

    /**
     * A one-character label such as "x" is shown literally; any longer label is treated as a
     * translation key.
     */
    private Button command(CompanionNetwork.Entry e, int cmd, String label, int x, int y, int w) {
        // 单字标签直接显示，其余走翻译
        Component text = label.length() == 1 ? Component.literal(label) : Component.translatable(label);
        return Button.builder(text,
                b -> PacketDistributor.sendToServer(new CompanionNetwork.Command(e.id(), cmd, mainHand))
        ).bounds(x, y, w, 18).build();
    }

    @Override
    public void tick() {
        // The pre-increment means the first repeat request goes out at tick 20, then every 20
        // ticks.
        if (++ticks % 20 == 0) {
            PacketDistributor.sendToServer(new CompanionNetwork.StatusRequest(mainHand));
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.drawString(font, title, left + 10, top + 10, -1522582, false);

        if (entries.isEmpty()) {
            g.drawWordWrap(font, Component.translatable("gui.selrino.controller.empty"),
                    left + 10, top + 34, W - 20, -4669754);
        }
        for (int i = 0; i < entries.size(); i++) {
            CompanionNetwork.Entry e = entries.get(i);
            int y = top + 30 + i * ROW;

            // Lost units show a single message line and no stats.
            if (!e.found()) {
                g.drawWordWrap(font, Component.translatable("gui.selrino.controller.lost"),
                        left + 10, y + 5, W - 40, -6657430);
                continue;
            }

            // The entry's kind is a path under the "selrino" namespace, and it resolves to the
            // entity type whose name is shown.
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(
                    ResourceLocation.fromNamespaceAndPath("selrino", e.kind()));
            g.drawString(font, type.getDescription(), left + 10, y + 5, -533364, false);

            Component info = Component.translatable("gui.selrino.controller.info",
                    Math.round(e.health()), Math.round(e.maxHealth()), e.rounds(), e.distance(),
                    state(e));
            // 130 px is reserved on the right for the battery bar and its label when a battery
            // exists. The info text is cut to fit the rest.
            int infoW = W - 20 - (e.battery() >= 0 ? 130 : 0);
            g.drawString(font, font.plainSubstrByWidth(info.getString(), infoW),
                    left + 10, y + 22, -4669754, false);

            if (e.battery() >= 0) {
                batteryBar(g, e.battery(), left + W - 10 - BAR_W, y + 22);
            }
        }
    }

    /**
     * Priority order is jammed, then a valid turret status, then power, then follow/guard mode.
     * Power index 0 and out-of-range indexes fall through to the next case.
     */
    private static Component state(CompanionNetwork.Entry e) {
        if (e.jammed()) return Component.translatable("gui.selrino.controller.jammed")
                .withStyle(ChatFormatting.LIGHT_PURPLE);
        if (e.turret() >= 0 && e.turret() < TurretStatus.values().length) {
            return Component.translatable(TurretStatus.values()[e.turret()].translationKey());
        }
        if (e.power() > 0 && e.power() < PlayerDrone.Power.values().length) {
            return Component.translatable("gui.selrino.station.power."
                    + PlayerDrone.Power.values()[e.power()].name()
                            .toLowerCase(Locale.ROOT));
        }
        return Component.translatable(e.mode() == 0
                ? "gui.selrino.controller.follow" : "gui.selrino.controller.guard");
    }

    private void batteryBar(GuiGraphics g, int promille, int x, int y) {
        // Per-mille is clamped to 0–1000, so 750 gives f = 0.75.
        float f = Math.max(0, Math.min(1000, promille)) / 1000f;
        int color = DroneHud.batteryColor(f);
        MachineScreen.inset(g, x, y, BAR_W, 8);
        // The fill sits inside a 1 px border. With f = 0.75 its width is round(54 × 0.75) =
        // round(40.5) = 41 px.
        g.fill(x + 1, y + 1, x + 1 + Math.round((BAR_W - 2) * f), y + 7, color);

        // The fraction is turned back into energy via the battery capacity so timeLeft can
        // estimate the remaining time.
        int fe = Math.round(f * DroneBattery.capacity());
        String text = Math.round(f * 100) + " % · " + DroneBattery.timeLeft(fe);
        // The label is right-aligned 4 px to the left of the bar, in the bar's colour.
        g.drawString(font, text, x - 4 - font.width(text), y, color, false);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        // The panel uses left/top from init, so it lines up with the buttons.
        MachineScreen.panel(g, left, top, W, height());
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the controller is open.
        return false;
    }
}
