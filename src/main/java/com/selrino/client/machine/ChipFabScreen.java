package com.selrino.client.machine;

import com.selrino.SelriNo;
import com.selrino.machine.ChipFabStages;
import com.selrino.machine.MachineBlockEntity;
import com.selrino.machine.MachineMenu;
import com.selrino.machine.MachineStatus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

public class ChipFabScreen extends MachineScreen {

    public static final ResourceLocation TEXTURE = SelriNo.id("textures/gui/chip_fab.png");

    // --- canvas anchors (offsets from leftPos / topPos) ---
    public static final int TRAY_X = 43, TRAY_Y = 15;                            // source-tray well (4 slots)
    public static final int WIN_X = 84, WIN_Y = 15, WIN_W = 88, WIN_H = 42;      // process window
    public static final int VIEW_X = 87, VIEW_Y = 18, VIEW_W = 82, VIEW_H = 36;  // scissored scene viewport
    public static final int TABLE = 30;                                          // table-top y, relative to the viewport's top
    public static final int PLATE_X = 43, PLATE_Y = 58, PLATE_W = 129, PLATE_H = 11; // stage caption plate
    public static final int TEXT_Y = 60, TEXT_X = 48, TEXT_W = 119;              // caption text centering band
    /**
     * LINE_W = 9 * PITCH + TILE = 101, the span of ten overlapping tiles.
     */
    public static final int LINE_X = 43, LINE_Y = 74, TILE = 11, PITCH = 10, LINE_W = 101; // 10-step process line
    public static final int EXIT_X = 145, EXIT_Y = 76;                           // exit mark
    public static final int LAMP_X = 26, LAMP_Y = 20;                            // status lamp
    public static final int LAMP = 12;
    public static final int BOLT_X = 10, BOLT_Y = 75;                            // power bolt icon
    public static final int WIRE_X = 18, WIRE_Y = 78;                            // power wire into the tray

    // --- sheet coordinates ---
    private static final int U_WIN_OFF = 88, U_TRAY = 176;
    private static final int V_PLATE = 42, U_TILE = 129, V_TILE = 42;             // tiles: state u = U_TILE + 11*state
    private static final int U_ARROW = 162, V_ARROW = 42;                         // exit mark (second frame while running)
    private static final int V_ICONS = 53, V_LAMP = 80;                           // 9x9 icons; 12x12 status lamps
    private static final int U_BOLT = 48, V_BOLT = 80;
    private static final int U_GHOST = 55, V_GHOST = 80;                          // faint 16x16 output-slot marker

    /**
     * These values also multiply sheet offsets, for the tile frame column and the icon row, so
     * their order must match the texture.
     */
    private static final int OPEN = 0, DONE = 1, RUN = 2;                         // tile states (sheet row order)

    /**
     * Negative literals are opaque ARGB colors with an alpha byte of 0xFF.
     */
    private static final int COUNTER_COLOR = -995720, NAME_COLOR = -3872012, IDLE_COLOR = -7695717;
    // lamp RGB per lamp index: off, green, amber, red
    private static final int[] LAMP_RGB = {0, 4773998, 15712814, 16732224};

    private long animMs = System.currentTimeMillis();

    // height of the wafer disc drawn in the scene
    private static final int WAFER_H = 12;

    public ChipFabScreen(MachineMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
    }

    @Override
    protected boolean showArrow() {
        return false; // the process line replaces the arrow
    }

    private int progress() {
        return value(MachineBlockEntity.DATA_PROGRESS);
    }

    /** Current stage 0..9 from progress; 0 while running without progress yet, -1 otherwise. */
    private int stage() {
        // Progress drives the stage once it is positive. With zero progress, a running machine
        // shows the first stage and any other status counts as idle (-1).
        if (progress() > 0) {
            return ChipFabStages.stageAt(progress(), value(MachineBlockEntity.DATA_MAX_PROGRESS));
        }
        return status() == MachineStatus.RUNNING ? 0 : -1;
    }

    /** Where we are inside the current stage 0..1, from progress. */
    private float stageFraction(int stage) {
        // At least 1 so a zero maximum can't divide by zero. Each stage gets a tenth of the
        // maximum. Example: max 200 gives per 20, so progress 53 in stage 2 gives (53 - 40) / 20 =
        // 0.65.
        int max = Math.max(1, value(MachineBlockEntity.DATA_MAX_PROGRESS));
        float per = max / (float) ChipFabStages.COUNT;
        // The clamp keeps the fraction in 0..1 even when stageAt's split doesn't line up with
        // equal tenths.
        return Mth.clamp((progress() - stage * per) / per, 0f, 1f);
    }

    // ---------- machine surface ----------

    @Override
    protected void renderMachine(GuiGraphics g, int mouseX, int mouseY) {
        int x = leftPos, y = topPos;
        MachineStatus status = status();
        boolean running = status == MachineStatus.RUNNING;
        int stage = stage();
        long now = System.currentTimeMillis();
        // Only drawScene reads animMs, so skipping this update while paused freezes the scene at
        // its last frame. The lamp, wire, LEDs and tile glow still run on `now`. An idle screen
        // keeps refreshing it too, so a later stage doesn't jump ahead.
        if (running || stage < 0) {
            animMs = now; // a frozen clock is what freezes the picture
        }
        // The idle scene ignores the fraction, so it is 0 there.
        float f = stage >= 0 ? stageFraction(stage) : 0f;

        // ---- source tray panel and the four slots in it ----
        g.blit(TEXTURE, x + TRAY_X, y + TRAY_Y, U_TRAY, 0, 40, 42);

        // The first four menu slots are the tray. Each frame starts one pixel up and left of the
        // slot's item position.
        for (int i = 0; i < 4; i++) {
            Slot s = menu.slots.get(i);
            slotFrame(g, x + s.x - 1, y + s.y - 1, false);
        }

        // ---- the process window; the idle variant sits beside the active one on the sheet ----
        g.blit(TEXTURE, x + WIN_X, y + WIN_Y, stage >= 0 ? 0 : U_WIN_OFF, 0, WIN_W, WIN_H);

        // ---- the fab scene, scissored to the viewport ----
        int gx = x + VIEW_X, gy = y + VIEW_Y;
        // enableScissor takes absolute corners. Everything up to disableScissor, including rods
        // and beams that start at the viewport top, is clipped to the viewport.
        g.enableScissor(gx, gy, gx + VIEW_W, gy + VIEW_H);
        drawScene(g, gx, gy, stage, f, animMs);
        wallLeds(g, gx, gy, running, now);
        glassShine(g, gx, gy);
        g.disableScissor();

        // ---- the caption plate with its text over it ----
        g.blit(TEXTURE, x + PLATE_X, y + PLATE_Y, 0, V_PLATE, PLATE_W, PLATE_H);
        drawPlateText(g, x, y, stage);

        // ---- the 10-step line with the glowing current tile ----
        drawProcessLine(g, x + LINE_X, y + LINE_Y, stage, f, now);

        // ---- the exit mark and the empty-output ghost ----
        g.blit(TEXTURE, x + EXIT_X, y + EXIT_Y, U_ARROW + (stage >= 0 && running ? 7 : 0), V_ARROW, 7, 7);
        // The ghost marker shows only while the output slot is empty.
        Slot out = menu.slots.get(outputStart());
        if (!out.hasItem()) {
            g.blit(TEXTURE, x + out.x, y + out.y, U_GHOST, V_GHOST, 16, 16);
        }

        // ---- status lamp, power wire into the tray and the bolt icon ----
        drawLamp(g, x + LAMP_X, y + LAMP_Y, status, now);
        // The wire core lights whenever the stored energy is positive. The pulse runs only while a stage is
        // running.
        drawWire(g, x + WIRE_X, y + WIRE_Y, x + TRAY_X, value(MachineBlockEntity.DATA_ENERGY) > 0, stage >= 0 && running, now);
        g.blit(TEXTURE, x + BOLT_X, y + BOLT_Y, U_BOLT, V_BOLT, 7, 9);
    }

    private static void drawWire(GuiGraphics g, int x0, int y, int x1, boolean powered, boolean flowing, long now) {
        g.fill(x0, y, x1, y + 3, -15460840);
        g.fill(x0, y + 1, x1, y + 2, powered ? -6654952 : -12959931);
        if (flowing) {
            int len = x1 - x0;
            // The pulse position cycles over len + 6 positions, starting 3 pixels before x0, so
            // the 3-pixel pulse slides in and out at the ends instead of popping. The fill below
            // clips it to x0..x1.
            int px = x0 + (int) ((now / 45) % (len + 6)) - 3;
            g.fill(Math.max(x0, px), y + 1, Math.min(x1, px + 3), y + 2, -8054);
        }
    }

    /**
     * The caption: stage counter and stage name (or the idle text), scaled down to fit the plate.
     */
    private void drawPlateText(GuiGraphics g, int x, int y, int stage) {
        if (stage < 0) {
            drawFitted(g, x, y, List.of(Component.translatable("gui.selrino.chipfab.idle")), new int[] {IDLE_COLOR});
        } else {
            drawFitted(g, x, y,
                    List.of(Component.literal((stage + 1) + "/10"), Component.translatable(ChipFabStages.translationKey(stage))),
                    new int[] {COUNTER_COLOR, NAME_COLOR});
        }
    }

    private void drawFitted(GuiGraphics g, int x, int y, List<Component> parts, int[] colors) {
        // total starts at -gap so n parts add only n - 1 gaps.
        int gap = 5, total = -gap;
        for (Component c : parts) {
            total += font.width(c) + gap;
        }
        // Text is only ever shrunk, never enlarged. Example: parts 150 wide give s = 119 / 150 ≈
        // 0.79. Max(1, ...) covers an empty list, where total stays at -gap.
        float s = Math.min(1f, TEXT_W / (float) Math.max(1, total));
        g.pose().pushPose();
        // Centers the scaled width in the band. The (1 - s) * 4 term moves shrunk text down by
        // half of its lost height (about 4 px of an 8 px line), so it stays vertically centered.
        g.pose().translate(x + TEXT_X + (TEXT_W - total * s) / 2f, y + TEXT_Y + (1 - s) * 4f, 0);
        g.pose().scale(s, s, 1f);
        int dx = 0;
        // colors must hold at least as many entries as parts.
        for (int i = 0; i < parts.size(); i++) {
            g.drawString(font, parts.get(i), dx, 0, colors[i], false);
            dx += font.width(parts.get(i)) + gap;
        }
        g.pose().popPose();
    }

    private void drawProcessLine(GuiGraphics g, int x, int y, int stage, float f, long ms) {
        // The current tile is skipped here and drawn last. Tiles are 11 wide on a 10 pitch and
        // overlap by one pixel, so its glow border must sit over its neighbours.
        for (int i = 0; i < ChipFabStages.COUNT; i++) {
            if (i == stage) {
                continue;
            }
            tile(g, x + i * PITCH, y, i, stage >= 0 && i < stage ? DONE : OPEN, 0f);
        }
        if (stage < 0) {
            return;
        }
        int tx = x + stage * PITCH;
        tile(g, tx, y, stage, RUN, f);
        // a pulsing glow border around the current tile
        int c = (int) (50 + 80f * (Mth.sin(ms / 220f) + 1f) / 2f) << 24 | 0xFFF2B0;
        g.fill(tx, y, tx + TILE, y + 1, c);
        g.fill(tx, y + TILE - 1, tx + TILE, y + TILE, c);
        g.fill(tx, y + 1, tx + 1, y + TILE - 1, c);
        g.fill(tx + TILE - 1, y + 1, tx + TILE, y + TILE - 1, c);
    }

    private static void tile(GuiGraphics g, int x, int y, int step, int state, float fill) {
        g.blit(TEXTURE, x, y, U_TILE + state * TILE, V_TILE, TILE, TILE);
        // the progress fill rises from the bottom behind the icon
        int h = Math.round((TILE - 2) * fill);
        if (state == RUN && h > 0) {
            g.fill(x + 1, y + TILE - 1 - h, x + TILE - 1, y + TILE - 1, -10729964);
        }
        // Icons are 9x9 cells: the column comes from the step, the row from the tile state.
        g.blit(TEXTURE, x + 1, y + 1, step * 9, V_ICONS + state * 9, 9, 9);
    }

    private static void drawLamp(GuiGraphics g, int x, int y, MachineStatus status, long now) {
        // lamp is both the LAMP_RGB index and the sprite column (u = lamp * LAMP) on the sheet.
        int lamp; // 0 off, 1 green, 2 amber (any other color), 3 red
        switch (status.color()) {
            case GREEN -> lamp = 1;
            case GRAY -> lamp = 0;
            case RED -> lamp = 3;
            default -> lamp = 2;
        }
        // Amber and red blink, dark for 500 ms of every second. Green and gray stay steady.
        if (lamp >= 2 && (now / 500) % 2 == 0) {
            lamp = 0; // blink
        }
        if (lamp > 0) {
            // a wider dim glow first, then the tighter bright core on top
            float pulse = status == MachineStatus.RUNNING ? (Mth.sin(now / 320f) + 1f) / 2f : 1f;
            // Inner alpha runs 52..100 and outer alpha 18..40. LAMP_RGB carries no alpha of its
            // own.
            int inner = (int) (52 + 48f * pulse) << 24 | LAMP_RGB[lamp];
            int outer = (int) (18 + 22f * pulse) << 24 | LAMP_RGB[lamp];
            int p = 3;
            g.fill(x - p, y + 4, x + LAMP + p, y + LAMP - 4, outer);
            g.fill(x + 4, y - p, x + LAMP - 4, y + LAMP + p, outer);
            g.fill(x - 1, y + 2, x + LAMP + 1, y + LAMP - 2, inner);
            g.fill(x + 2, y - 1, x + LAMP - 2, y + LAMP + 1, inner);
        }
        g.blit(TEXTURE, x, y, lamp * LAMP, V_LAMP, LAMP, LAMP);
    }

    /** Blinking wall LEDs at the right edge of the viewport. */
    private static void wallLeds(GuiGraphics g, int gx, int gy, boolean running, long now) {
        int a = running ? ((now / 180) % 2 == 0 ? -11739024 : -14783940) : ((now / 700) % 2 == 0 ? -1530566 : -11912678);
        int b = running ? ((now / 260) % 3 == 0 ? -8398593 : -13870480) : -14273986;
        g.fill(gx + 74, gy + 14, gx + 75, gy + 15, a);
        g.fill(gx + 76, gy + 14, gx + 77, gy + 15, b);
        g.fill(gx + 74, gy + 11, gx + 77, gy + 13, running ? -14779814 : -15848918);
    }

    /** Diagonal shine streaks across the glass. */
    private static void glassShine(GuiGraphics g, int gx, int gy) {
        for (int k = 0; k < 10; k++) {
            g.fill(gx + 4 + k, gy + 15 - k, gx + 6 + k, gy + 16 - k, 0x18FFFFFF);
            g.fill(gx + 9 + k, gy + 15 - k, gx + 10 + k, gy + 16 - k, 0x10FFFFFF);
        }
    }

    // ---------- the scene ----------

    private void drawScene(GuiGraphics g, int gx, int gy, int stage, float f, long ms) {
        int cx = gx + VIEW_W / 2; // fab centerline inside the viewport
        int table = gy + TABLE;
        int top = gy + 5;

        switch (stage) {
            case -1 -> { // idle: an empty wafer resting on the chuck
                chuck(g, cx, table);
                wafer(g, cx, table - 2, 14, -14012619, -12235691, true);
            }
            case 0 -> { // quartz chunks shrinking in a heated tank, with bubbles rising
                int tw = 46, th = 18, tx = cx - tw / 2;
                int heat = lerpColor(-5226480, -26054, (Mth.sin(ms / 260f) + 1f) / 2f);
                g.fill(tx - 1, table - 1, tx + tw + 1, table, heat);
                tank(g, tx, table - 1, tw, th, -1338340648);
                g.fill(tx, table - 1 - th, tx + tw, table - th, -5710593); // frame beam above the liquid
                int[][] quartz = {{7, 6}, {17, 5}, {28, 6}, {39, 5}};
                for (int[] q : quartz) {
                    // Example: a size-6 chunk shrinks to 3 at f = 1. Size never drops below 2.
                    int size = Math.max(2, q[1] - Math.round(f * 3)); // the quartz shrinks as the stage goes on
                    int qx = tx + q[0], base = table - 1;
                    for (int row = 0; row < size; row++) { // pyramid silhouette
                        int half = Math.min(3, 1 + row);
                        int yy = base - size + row;
                        g.fill(qx - half, yy, qx, yy + 1, -1646354);
                        g.fill(qx, yy, qx + half, yy + 1, -5199678);
                    }
                    g.fill(qx - 1, base - size, qx, base - size + 1, -1);
                    // bubbles rising from the quartz
                    bubble(g, qx - 1, base - size - 1, ms + q[0] * 97L, th - size - 2, -2231553);
                    bubble(g, qx + 1, base - size - 1, ms + q[0] * 53L + 400, th - size - 2, -2231553);
                }
            }
            case 1 -> { // a glowing crucible with a crystal growing down from the pull rod
                g.fill(cx - 13, table - 9, cx + 13, table, -10854554); // crucible body
                g.fill(cx - 13, table - 9, cx + 13, table - 8, -8748404);
                g.fill(cx - 11, table - 8, cx + 11, table - 4, -30178); // melt
                g.fill(cx - 11, table - 8, cx + 11, table - 7, -11654);
                int glow = lerpColor(-5226480, -26054, (Mth.sin(ms / 300f) + 1f) / 2f);
                for (int i = 0; i < 3; i++) { // heater coils on both sides
                    g.fill(cx - 15, table - 8 + i * 3, cx - 13, table - 7 + i * 3, glow);
                    g.fill(cx + 13, table - 8 + i * 3, cx + 15, table - 7 + i * 3, glow);
                }
                // The crystal grows from 5 to 15 px over the stage.
                int len = 5 + Math.round(f * 10); // the crystal grows with the stage's progress
                int crystal = table - 8 - len;
                g.fill(cx - 4, crystal, cx + 4, table - 8, -7563612);
                g.fill(cx - 4, crystal, cx - 3, table - 8, -4668722);
                g.fill(cx + 3, crystal, cx + 4, table - 8, -10590092);
                int shine = (int) (ms / 120 % 8); // a highlight sweeping across the crystal
                g.fill(cx - 4 + shine, crystal, cx - 3 + shine, table - 8, -2563862);
                g.fill(cx - 3, crystal - 2, cx + 3, crystal, -9537404); // seed holder
                g.fill(cx - 1, top, cx + 1, crystal - 2, -6643028); // pull rod
            }
            case 2 -> { // an ingot fed into a spinning saw blade, slices stacking up on the right
                int iy = table - 10, ix0 = cx - 25, ix1 = cx - 5;
                g.fill(ix0, iy, ix1, iy + 8, -7563612);
                g.fill(ix0, iy, ix1, iy + 1, -2563862);
                g.fill(ix0, iy + 7, ix1, iy + 8, -10853778);
                g.fill(ix0, iy + 1, ix0 + 1, iy + 7, -4668722);
                int sx = cx - 1, sy = iy + 3, r = 8;
                g.fill(sx - 1, top, sx + 1, sy, -10853778); // spindle
                // The rim turns one 30° segment every 35 ms. With 12 alternating segments the
                // checker pattern repeats every two steps.
                double rot = (ms / 35 % 12) * (Math.PI / 6);
                for (int dy = -r; dy <= r; dy++) {
                    for (int dx = -r; dx <= r; dx++) {
                        int d2 = dx * dx + dy * dy;
                        if (d2 > r * r) {
                            continue;
                        }
                        int c = -4669240;
                        if (d2 >= (r - 1) * (r - 1)) { // the rim is a rotating checker band — it visibly spins with `ms`
                            double a = Math.atan2(dy, dx) + rot, step = Math.PI / 6;
                            // Math.floor rather than an int cast, because atan2 gives -π..π and a
                            // cast rounds toward zero. That would merge the two segments on either
                            // side of angle 0 into one double-width segment.
                            c = ((int) Math.floor(a / step) & 1) == 0 ? -1511692 : -9801608;
                        } else if (d2 <= 4) {
                            c = -12959672;
                        }
                        g.fill(sx + dx, sy + dy, sx + dx + 1, sy + dy + 1, c);
                    }
                }
                // cut slices, more of them as the stage goes on
                int slices = 1 + Math.round(f * 4);
                for (int i = 0; i < slices; i++) {
                    int wx = cx + 11 + i * 4;
                    g.fill(wx, iy - 1, wx + 2, iy + 9, -3616550);
                    g.fill(wx, iy - 1, wx + 1, iy + 9, -1051398);
                }
                // sparks thrown off the blade
                for (int i = 0; i < 4; i++) {
                    long t = (ms / 40 + i * 7) % 10;
                    g.fill(sx - 3 - (int) t, sy + 5 + (int) (t / 2), sx - 2 - (int) t, sy + 6 + (int) (t / 2), -11686);
                }
            }
            case 3 -> { // a furnace: housing, glowing chamber and a row of wafers that darken as they bake
                int fx0 = cx - 27, fx1 = cx + 27, fy0 = gy + 6;
                g.fill(fx0, fy0, fx1, table, -13749704); // housing
                g.fill(fx0, fy0, fx1, fy0 + 1, -9801350);
                g.fill(fx0, fy0 + 1, fx0 + 1, table, -11906726); // left rail
                g.fill(fx1 - 1, fy0 + 1, fx1, table, -14736858); // right rail
                for (int i = 0; i < 4; i++) { // vent louvres
                    g.fill(fx0 + 3, fy0 + 4 + i * 3, fx0 + 7, fy0 + 5 + i * 3, -15395046);
                    g.fill(fx1 - 7, fy0 + 4 + i * 3, fx1 - 3, fy0 + 5 + i * 3, -15395046);
                }
                // the chamber, its nested glow pulsing
                float p = (Mth.sin(ms / 250f) + 1f) / 2f;
                int tx0 = cx - 18, tx1 = cx + 18, ty0 = fy0 + 4, ty1 = table - 3;
                g.fill(tx0, ty0, tx1, ty1, -15463930);
                g.fill(tx0 + 1, ty0 + 1, tx1 - 1, ty1 - 1, lerpColor(-8773622, -6672368, p));
                g.fill(tx0 + 2, ty0 + 3, tx1 - 2, ty1 - 3, lerpColor(-3649510, -2069984, p));
                g.fill(tx0 + 4, ty0 + 6, tx1 - 4, ty1 - 6, lerpColor(-1009094, -18342, p));
                // standing wafers, changing color in sync with the stage's progress
                int waferC = lerpColor(-3616550, -11900208, f);
                int waferHi = lerpColor(-854278, -6637313, f);
                for (int i = 0; i < 8; i++) {
                    int wx = cx - 14 + i * 4;
                    g.fill(wx, ty0 + 3, wx + 1, ty1 - 2, waferC);
                    g.fill(wx, ty0 + 3, wx + 1, ty0 + 4, waferHi);
                }
                g.fill(cx - 16, ty1 - 2, cx + 16, ty1 - 1, -1515312); // wafer boat
                // heater elements above and below, lighting up in turn
                for (int i = 0; i < 9; i++) {
                    int hx = tx0 + 2 + i * 4;
                    // Every third element lights up in turn. The lower row is offset by one, so
                    // the two rows never light the same column.
                    g.fill(hx, ty0, hx + 2, ty0 + 1, (i + ms / 200) % 3 == 0 ? -8054 : -5222374);
                    g.fill(hx, ty1 - 1, hx + 2, ty1, (i + ms / 200) % 3 == 1 ? -8054 : -5222374);
                }
            }
            case 4 -> { // a stepper: wafer on the chuck, the exposure head moving from die to die
                int wb = table - 2;
                // Dies are numbered row by row. At f = 1 all nine are exposed.
                int done = Math.min(9, (int) (f * 9)); // dies exposed so far
                chuck(g, cx, table);
                wafer(g, cx, wb, 14, -14006656, -8412960, true);
                for (int i = 0; i < 9; i++) {
                    g.fill(dieX(cx, i), dieY(wb, i), dieX(cx, i) + 4, dieY(wb, i) + 2, i < done ? -6660865 : -11636548);
                }
                // exposure head over the current die
                int cur = Math.min(8, done);
                int px = dieX(cx, cur) + 2, py = dieY(wb, cur);
                g.fill(gx + 14, top, gx + VIEW_W - 14, top + 1, -12958126); // gantry rail
                g.fill(px - 5, top + 1, px + 5, top + 4, -11907240); // carriage
                g.fill(px - 5, top + 1, px + 5, top + 2, -9801350);
                g.fill(px - 4, top + 4, px + 4, top + 5, -1913601); // lens
                g.fill(px - 5, top + 6, px + 5, top + 7, -7705392); // mask frame
                g.fill(px - 3, top + 7, px + 3, top + 8, -4667168); // mask
                g.fill(px - 2, top + 8, px + 2, top + 9, -7362876);
                int beam = (int) (Mth.sin(ms / 120f) * 30 + 120) << 24 | 0x9A5CFF; // pulsing beam onto the die
                g.fill(px - 2, top + 9, px + 2, py, beam);
                g.fill(px - 2, py, px + 2, py + 2, -1913601); // exposed die flash
            }
            case 5 -> { // a wafer in a bubbling tank, its die pattern changing color
                int tw = 46, th = 18, tx = cx - tw / 2;
                g.fill(tx - 1, table - th - 1, tx + tw + 1, table, -10853264); // rim
                g.fill(tx, table - th, tx + tw, table, -15326162);
                wafer(g, cx, table - 2, 14, -13743494, -10848080, false);
                chipGrid(g, cx, table - 2, lerpColor(-7714088, -15062460, f));
                g.fill(tx, table - th + 3, tx + tw, table, 2016991338); // liquid over the wafer
                g.fill(tx, table - th + 3, tx + tw, table - th + 4, -1061617720);
                for (int i = 0; i < 8; i++) {
                    bubble(g, tx + 4 + i * 5, table - 2, ms + i * 230L, th - 6, -4653112);
                }
            }
            case 6 -> { // a gun above the wafer, its sweeping beam carrying particles down
                g.fill(cx - 7, top, cx + 7, top + 4, -10854294); // gun housing
                g.fill(cx - 7, top, cx + 7, top + 1, -8748404);
                g.fill(cx - 3, top + 4, cx + 3, top + 7, -11906982); // nozzle
                g.fill(cx - 2, top + 7, cx + 2, top + 8, -8398593); // emitter
                chuck(g, cx, table);
                wafer(g, cx, table - 2, 14, -13743494, -10848080, false);
                chipGrid(g, cx, table - 2, lerpColor(-15062460, -13858136, f)); // dies take on the deposited color
                int beamTop = top + 8, hit = table - 9;
                // The sweep is -10..10 px. The beam pivots at the nozzle and reaches the full
                // sweep where it hits.
                int sweep = Math.round(Mth.sin(ms / 420f) * 10);
                for (int yy = beamTop; yy < hit; yy++) {
                    int bx = cx + sweep * (yy - beamTop) / (hit - beamTop);
                    g.fill(bx - 1, yy, bx + 2, yy + 1, 981457151);
                }
                for (int i = 0; i < 10; i++) { // particles travelling down the beam
                    // Particles wrap over the beam's 8-row span (hit - beamTop).
                    int py = beamTop + (int) ((ms / 25 + i * 4) % (hit - beamTop));
                    int px = cx + (i % 3 - 1) + sweep * (py - beamTop) / (hit - beamTop);
                    g.fill(px, py, px + 1, py + 1, -8398593);
                }
                g.fill(cx + sweep - 2, hit, cx + sweep + 3, hit + 1, -4198401); // spot where the beam hits
            }
            case 7 -> { // a head drawing traces across the die rows
                // The tip runs from cx - 10 to cx + 10, across the whole die grid.
                int wb = table - 2, len = Math.round(f * 20), tip = cx - 10 + len;
                chuck(g, cx, table);
                wafer(g, cx, wb, 14, -13743494, -10848080, false);
                chipGrid(g, cx, wb, -13858136);
                for (int row = 0; row < 3; row++) { // traces drawn so far, one per die row
                    g.fill(cx - 10, dieY(wb, row * 3) + 1, tip, dieY(wb, row * 3) + 2, -2061750);
                }
                g.fill(gx + 8, top, gx + VIEW_W - 8, top + 1, -12958126); // rail
                g.fill(tip - 3, top + 1, tip + 3, top + 4, -9800832); // head
                g.fill(tip - 1, top + 4, tip + 1, dieY(wb, 0) - 2, -11906210); // arm
                if ((ms / 100) % 2 == 0) {
                    g.fill(tip, dieY(wb, 0) - 1, tip + 1, dieY(wb, 6) + 3, -8016); // flickering line at the tip
                }
            }
            case 8 -> { // probe test: the needle steps across the dies, marking each one tested
                // Rounded, so the count can reach 9 before f reaches 1. The head position is
                // capped at die 8 below.
                int wb = table - 2, tested = Math.min(9, Math.round(f * 9));
                chuck(g, cx, table);
                wafer(g, cx, wb, 14, -13743494, -10848080, false);
                chipGrid(g, cx, wb, -3562437);
                for (int i = 0; i < tested; i++) { // tested dies; the middle one is marked differently
                    g.fill(dieX(cx, i), dieY(wb, i), dieX(cx, i) + 4, dieY(wb, i) + 2, i == 4 ? -2080704 : -11739024);
                }
                int cur = Math.min(8, tested);
                int px = dieX(cx, cur) + 2, py = dieY(wb, cur);
                g.fill(px - 3, top, px + 4, top + 3, -10854294); // probe holder
                g.fill(px, top + 3, px + 1, py, -4669240); // needle
                g.fill(px - 1, py - 1, px + 2, py, -1511692); // tip
            }
            case 9 -> { // a press over the packaged chip
                // The press bobs between 1 and 5 px.
                int press = Math.round(Mth.sin(ms / 220f) * 2 + 3); // press bob
                g.fill(cx - 19, top, cx - 17, table, -12959672); // press columns
                g.fill(cx + 17, top, cx + 19, table, -12959672);
                g.fill(cx - 15, top, cx + 15, top + 1 + press, -10854294);
                g.fill(cx - 15, top + 1 + press, cx + 15, top + 2 + press, -7695716);
                int cw = 26, chh = 12, left = cx - cw / 2, ctop = table - chh - 3;
                for (int i = 0; i < 8; i++) { // pins
                    int px = left + 2 + i * 3;
                    g.fill(px, ctop - 2, px + 2, ctop, -1523638);
                    g.fill(px, ctop + chh, px + 2, ctop + chh + 2, -1523638);
                    g.fill(px, ctop + chh + 1, px + 2, ctop + chh + 2, -5207510);
                }
                g.fill(left, ctop, left + cw, ctop + chh, -14473426); // the package
                g.fill(left, ctop, left + cw, ctop + 1, -11643294);
                g.fill(left, ctop + chh - 1, left + cw, ctop + chh, -15460581);
                g.fill(left, ctop + chh / 2 - 2, left + 2, ctop + chh / 2 + 2, -15853528); // notch
                g.fill(left + 3, ctop + 2, left + 5, ctop + 4, -9537918); // pin-1 dot
                g.fill(left + 8, ctop + 4, left + 22, ctop + 5, -4142896); // marking
                g.fill(left + 8, ctop + 7, left + 17, ctop + 8, -7695716);
                // Shows only in the last 30% of the stage, lit one tick in three of 150 ms.
                if (f > 0.7f && (ms / 150) % 3 == 0) {
                    g.fill(left + cw - 6, ctop + 2, left + cw - 4, ctop + 4, -1); // blinking light near the end
                }
            }
            default -> {
            }
        }
    }

    /** The wafer chuck on the table. */
    private static void chuck(GuiGraphics g, int cx, int table) {
        g.fill(cx - 9, table - 2, cx + 9, table, -12958126);
        g.fill(cx - 9, table - 2, cx + 9, table - 1, -10588546);
    }

    /** A wafer disc seen at an angle: a darker lower pass under a lighter face. */
    private static void wafer(GuiGraphics g, int cx, int bottom, int r, int dark, int light, boolean shiny) {
        int top = bottom - WAFER_H;
        for (int pass = 0; pass < 2; pass++) {
            for (int row = 0; row < WAFER_H - 2; row++) {
                // The ten rows map to dy -0.9..0.9 on an ellipse. Example: r = 14 gives half 6 on
                // the top and bottom rows and 14 on the middle rows.
                float dy = (row - 4.5f) / 5f;
                int half = Math.round(r * (float) Math.sqrt(Math.max(0f, 1 - dy * dy)));
                // The dark pass sits 2 rows lower, so it shows as an edge under the light face.
                // The disc fills bottom - 12 to bottom - 1.
                int yy = top + row + (pass == 0 ? 2 : 0);
                g.fill(cx - half, yy, cx + half, yy + 1, pass == 0 ? dark : light);
            }
        }
        if (shiny) {
            g.fill(cx - r / 2 - 2, top + 3, cx - r / 2 + 3, top + 4, 0xCCFFFFFF); // glint
        }
    }

    /** Die cell position on the wafer for index i (3x3 grid: col = i % 3, row = i / 3). */
    private static int dieX(int cx, int i) {
        // Columns are 8 apart and 4 wide: cx - 10, cx - 2 and cx + 6.
        return cx - 10 + (i % 3) * 8;
    }

    private static int dieY(int bottom, int i) {
        // Rows start one pixel under the wafer top and are 3 apart. Dies are 2 px tall, so a 1 px
        // gap remains.
        return bottom - WAFER_H + 1 + (i / 3) * 3;
    }

    private static void chipGrid(GuiGraphics g, int cx, int bottom, int color) {
        for (int i = 0; i < 9; i++) {
            g.fill(dieX(cx, i), dieY(bottom, i), dieX(cx, i) + 4, dieY(bottom, i) + 2, color);
        }
    }

    private static void tank(GuiGraphics g, int x, int bottom, int w, int h, int liquid) {
        g.fill(x - 1, bottom - h - 1, x + w + 1, bottom, -10853264); // rim
        g.fill(x, bottom - h, x + w, bottom, liquid);
        g.fill(x, bottom - h, x + w, bottom - h + 1, 0x66FFFFFF); // surface line
    }

    private static void bubble(GuiGraphics g, int x, int bottom, long ms, int height, int color) {
        // The rise cycles 0..height - 1, one step per 45 ms. Max(1, ...) keeps a zero or negative
        // height from breaking the modulo.
        int rise = (int) ((ms / 45) % Math.max(1, height));
        g.fill(x, bottom - rise - 1, x + 1, bottom - rise, color);
    }

    private static int lerpColor(int a, int b, float t) {
        t = Mth.clamp(t, 0f, 1f);
        // Alpha uses >>> so opaque colors, which are negative ints, give 255 rather than a
        // negative value.
        int ar = a >> 16 & 0xFF, ag = a >> 8 & 0xFF, ab = a & 0xFF, aa = a >>> 24;
        int br = b >> 16 & 0xFF, bg = b >> 8 & 0xFF, bb = b & 0xFF, ba = b >>> 24;
        // Example: halfway between 0xFF000000 and 0xFF0000FF gives blue 127.5, which rounds to
        // 128, so 0xFF000080.
        return Math.round(aa + (ba - aa) * t) << 24 | Math.round(ar + (br - ar) * t) << 16
                | Math.round(ag + (bg - ag) * t) << 8 | Math.round(ab + (bb - ab) * t);
    }

    @Override
    protected boolean renderMachineTooltip(GuiGraphics g, int mouseX, int mouseY) {
        // The hover box reaches one pixel past the lamp on each side.
        if (inside(mouseX, mouseY, LAMP_X - 1, LAMP_Y - 1, LAMP + 2, LAMP + 2)) { // the lamp shows the machine status
            MachineStatus status = status();
            g.renderComponentTooltip(font, List.of(
                    Component.translatable(status.translationKey()).withStyle(status.color()),
                    Component.translatable(status.translationKey() + ".hint").withStyle(ChatFormatting.GRAY)), mouseX, mouseY);
            return true;
        }
        // One hover area covers the window, the caption plate and the process line, all showing
        // the same step list.
        if (inside(mouseX, mouseY, WIN_X, WIN_Y, WIN_W, WIN_H) || inside(mouseX, mouseY, PLATE_X, PLATE_Y, PLATE_W, PLATE_H)
                || inside(mouseX, mouseY, LINE_X, LINE_Y, LINE_W, TILE)) {
            int stage = stage();
            List<Component> lines = new ArrayList<>();
            lines.add(Component.translatable("gui.selrino.chipfab.process").withStyle(ChatFormatting.WHITE));
            for (int i = 0; i < ChipFabStages.COUNT; i++) {
                // The current step is gold with a "> " marker and earlier steps are green. When
                // idle, every step is gray.
                ChatFormatting color = i == stage ? ChatFormatting.GOLD
                        : stage >= 0 && i < stage ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY;
                lines.add(Component.literal((i == stage ? "> " : "  ") + (i + 1) + ". ")
                        .append(Component.translatable(ChipFabStages.translationKey(i))).withStyle(color));
            }
            if (stage >= 0) {
                int max = Math.max(1, value(MachineBlockEntity.DATA_MAX_PROGRESS));
                // Integer percent. Example: progress 53 of 200 shows 26.
                lines.add(Component.translatable("gui.selrino.machine.progress", progress() * 100 / max).withStyle(ChatFormatting.GRAY));
            }
            g.renderComponentTooltip(font, lines, mouseX, mouseY);
            return true;
        }
        return false;
    }

    @Override
    protected Component slotHint(int menuIndex) {
        // Menu indices 0..3 are the tray slots; all others use the base hint.
        return menuIndex < 4 ? Component.translatable("gui.selrino.chipfab.slot") : super.slotHint(menuIndex);
    }
}
