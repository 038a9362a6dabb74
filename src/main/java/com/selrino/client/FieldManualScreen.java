package com.selrino.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.selrino.armor.TacticalArmorItem;
import com.selrino.client.machine.MachineScreen;
import com.selrino.client.ponder.ManualScenes;
import com.selrino.client.ponder.SceneRenderer;
import com.selrino.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The Field Manual: a scrollable chapter list on the left and, on the right, the chapter's icon
 * items, an animated 3D scene with a step pager, and the wrapped body text.
 */
public class FieldManualScreen extends Screen {

    /** Manual chapters in the order a fresh player needs them; each names its icon items by id. */
    record Chapter(String key, List<String> icons) {}

    /**
     * Indices into this list are what lastChapter, chapterFor() and showChapter() hold, so
     * reordering changes where they point. Each key forms manual.selrino.<key>.title/.body
     * and scene.selrino.<key>.<step>, and is looked up in ManualScenes.SCENES. Every chapter
     * needs at least one icon; the first is its list icon.
     */
    static final List<Chapter> CHAPTERS = List.of(
            new Chapter("intro", List.of("selrino:field_manual", "selrino:pistol_casing",
                    "selrino:ammo_press", "selrino:magazine")),
            new Chapter("news", List.of("selrino:field_manual", "selrino:fired_rifle_casing",
                    "selrino:drone_controller", "selrino:microchip")),
            new Chapter("first_ammo", List.of("minecraft:copper_ingot", "selrino:brass_ingot",
                    "selrino:pistol_casing", "selrino:projectile_standard",
                    "minecraft:gunpowder", "selrino:ammo_press")),
            new Chapter("power", List.of("minecraft:coal", "minecraft:redstone", "selrino:machine_frame",
                    "selrino:speed_upgrade", "selrino:efficiency_upgrade")),
            new Chapter("production", List.of("selrino:material_works", "selrino:brass_sheet",
                    "selrino:rifle_casing", "selrino:shotgun_hull", "selrino:propellant")),
            new Chapter("chips", List.of("selrino:chip_fab", "selrino:microchip",
                    "minecraft:sand", "minecraft:quartz", "selrino:combat_drone",
                    "selrino:override_chip")),
            new Chapter("ammo_types", List.of("selrino:projectile_standard",
                    "selrino:projectile_match", "selrino:projectile_ap",
                    "selrino:projectile_incendiary")),
            new Chapter("magazines", List.of("selrino:magazine_blank", "selrino:magazine",
                    "selrino:ammo_pouch", "selrino:magazine_loader")),
            new Chapter("armors", List.of("selrino:kevlar_tm12_vest",
                    "selrino:night_raider_helmet", "selrino:ghillie_chest",
                    "selrino:eod_helmet", "selrino:aramid_fabric",
                    "selrino:ceramic_plate")),
            new Chapter("weapons", List.of("selrino:ammo_belt", "selrino:speedloader",
                    "selrino:magazine_loader", "selrino:ammo_pouch")),
            new Chapter("drones", List.of("selrino:drone_controller", "selrino:combat_drone",
                    "selrino:sentry_turret", "selrino:fpv_drone", "selrino:override_chip")),
            new Chapter("stations", List.of("selrino:drone_guard_station",
                    "selrino:drone_charger", "selrino:sentry_turret",
                    "selrino:emergency_battery")),
            new Chapter("casings", List.of("selrino:fired_pistol_casing",
                    "selrino:case_tumbler", "minecraft:sand", "selrino:casing_scrap")),
            new Chapter("automation", List.of("minecraft:hopper", "minecraft:redstone_torch",
                    "minecraft:chest", "selrino:magazine_loader")),
            new Chapter("enemies", List.of(
                    "selrino:bandit_thug_spawn_egg", "selrino:merc_rifleman_spawn_egg",
                    "selrino:merc_riot_spawn_egg", "selrino:iron_colossus_spawn_egg")),
            new Chapter("factions", List.of(
                    "selrino:bandit_warlord_spawn_egg", "selrino:merc_commander_spawn_egg",
                    "selrino:legion_officer_spawn_egg", "minecraft:written_book")),
            new Chapter("bosses", List.of(
                    "selrino:iron_colossus_spawn_egg", "selrino:combat_walker_spawn_egg",
                    "selrino:commando_steve_spawn_egg", "selrino:commando_cigar")));

    private static final int ROW_H = 22, SCENE_H = 122, CAPTION_H = 22;
    private int panelW = 384, panelH = 240, listW = 120;
    /** Last-read chapter, so the screen reopens where you left off. */
    private static int lastChapter;
    private int chapter = lastChapter, scrollPx, listScroll;
    /** Dragging the text-scroll scrollbar thumb. */
    private boolean draggingBar;

    /**
     * The 30px covers the space above the first row and the marker row below the last; a full
     * 240px panel shows (240 - 30) / 22 = 9 of the 17 chapters.
     */
    private int visibleRows() { return (panelH - 30) / ROW_H; }
    private void ensureListVisible(int i) {
        if (i < listScroll) listScroll = i;
        if (i >= listScroll + visibleRows()) listScroll = i - visibleRows() + 1;
        // The upper bound keeps the last page of entries full and is 0 when every chapter fits.
        listScroll = Math.max(0, Math.min(listScroll, Math.max(0, CHAPTERS.size() - visibleRows())));
    }
    private int contentW() { return panelW - listW - 24; }

    private int left, top;
    private final Screen parent;
    private float sceneTime;
    /** Camera angle + zoom (drag to orbit, wheel to zoom, both clamped; zoom resets on chapter change). */
    private float yaw = -35f, pitch = 28f, zoom = 1f;
    @Override
    public void onClose() { if (minecraft != null) minecraft.setScreen(parent); }
    /** Toggled by the middle pager button, so you can read a step at leisure. */
    private boolean paused;
    private long lastNanos = System.nanoTime();

    /**
     * With a null parent, onClose() returns to the game with no screen open.
     */
    public FieldManualScreen() { this(null); }
    public FieldManualScreen(Screen parent) { super(Component.translatable("item.selrino.field_manual")); this.parent = parent; }

    private ManualScenes.Scene scene() { return ManualScenes.SCENES.get(CHAPTERS.get(chapter).key()); }
    private int sceneX() { return left + listW + 14; }
    /**
     * The 34 is the 12px title line plus the 18px icon row and a 4px gap.
     */
    private int sceneY() { return top + 22 + 34 - scrollPx; }
    private int viewTop() { return top + 20; }
    private int viewBottom() { return top + panelH - 18; }

    /** The whole page (icons, title, scene, wrapped text) scrolls as one mouse-wheel unit: the
     *  scene and caption are fixed-height, so the total is just scene + wrapped body text. */
    private int contentHeight() { return 34 + (scene() != null ? SCENE_H + 6 : 4) + bodyLines().size() * 10; }
    /**
     * The viewport is panelH - 38 high (202 at full size), plus 4px bottom padding. Example: a
     * scene and 30 body lines give 34 + 128 + 300 = 462, so the page scrolls 462 - 202 + 4 =
     * 264px.
     */
    private int maxScroll() { return Math.max(0, contentHeight() - (viewBottom() - viewTop()) + 4); }
    private int barX() { return left + panelW - 9; }

    @Override
    protected void init() {
        // Keeps a 4px margin on small screens; below 360px the chapter list narrows to 96.
        panelW = Math.min(384, this.width - 8);
        panelH = Math.min(240, this.height - 8);
        listW = panelW >= 360 ? 120 : 96;
        left = (this.width - panelW) / 2;
        top = (this.height - panelH) / 2;
        // visibleRows() depends on panelH, so the selected row is brought back into view after
        // each resize.
        ensureListVisible(chapter);
    }

    /**
     * The game keeps running while the manual is open.
     */
    @Override public boolean isPauseScreen() { return false; }

    /** The translated body text, wrapped to the text column ('\n' = blank line). */
    private List<FormattedCharSequence> bodyLines() {
        int textW = contentW();
        List<FormattedCharSequence> out = new ArrayList<>();
        String body = Component.translatable("manual.selrino." + CHAPTERS.get(chapter).key() + ".body").getString();
        for (String paragraph : body.split("\n")) {
            out.addAll(font.split(Component.literal(paragraph), textW));
            out.add(FormattedCharSequence.EMPTY);
        }
        return out;
    }

    /** Y of the wrapped body text, directly under the scene pane when there is one. */
    private int textTop() {
        // Must stay in step with contentHeight(): with a scene the text starts SCENE_H + 6 below
        // sceneY(), and without one 38 below the content top, the same 34 + 4 that contentHeight()
        // counts.
        return scene() != null ? sceneY() + SCENE_H + 6 : top + 22 + 38 - scrollPx;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        MachineScreen.panel(g, left, top, panelW, panelH);
        g.drawString(font, title, left + 10, top + 8, 0xFFE8C46A, false);

        // Chapter list: the recessed inset pane is the scroll viewport for the chapter entries;
        // when they overflow it, ▲/▼ markers at the bottom show which way more entries lie.
        MachineScreen.inset(g, left + 7, top + 20, listW, panelH - 28);
        // Re-clamped every frame because visibleRows() changes with panelH on resize.
        listScroll = Math.max(0, Math.min(listScroll, CHAPTERS.size() - visibleRows()));
        for (int i = listScroll; i < Math.min(CHAPTERS.size(), listScroll + visibleRows()); i++) {
            int y = top + 22 + (i - listScroll) * ROW_H;
            // Same hit box as mouseClicked(); the 1px gap between rows belongs to neither.
            boolean hover = mouseX >= left + 8 && mouseX < left + 6 + listW
                    && mouseY >= y && mouseY < y + ROW_H - 1;
            if (i == chapter) g.fill(left + 8, y, left + 6 + listW, y + ROW_H - 1, 0xFF7A4F17);
            else if (hover) g.fill(left + 8, y, left + 6 + listW, y + ROW_H - 1, 0xFF31353A);
            g.renderItem(icon(CHAPTERS.get(i).icons().get(0)), left + 10, y + 1);
            Component name = Component.translatable("manual.selrino." + CHAPTERS.get(i).key() + ".title");
            // Subtracting 26 leaves room for the 16px item icon and its padding.
            g.drawString(font, font.plainSubstrByWidth(name.getString(), listW - 26), left + 28, y + 6,
                    i == chapter ? 0xFFF7DC8C : 0xFFB8BEC6, false);
        }
        if (CHAPTERS.size() > visibleRows()) {
            // Bottom row of the inset, below the last visible entry.
            int ly = top + panelH - 10;
            g.drawCenteredString(font, (listScroll > 0 ? "\u25b2 " : "")
                    + (listScroll + visibleRows() < CHAPTERS.size() ? "\u25bc" : ""),
                    left + 7 + listW / 2, ly - 1, 0xFF8A9099);
        }

        // Chapter content: one scrolling unit (icons, title, scene, the whole wrapped text) inside
        // a scissor window so nothing bleeds over the footer; the scrollbar makes its range clear.
        scrollPx = Math.max(0, Math.min(scrollPx, maxScroll()));
        int cx = left + listW + 14, cy = top + 22 - scrollPx;
        Chapter c = CHAPTERS.get(chapter);
        g.enableScissor(cx - 2, viewTop(), barX() - 1, viewBottom());
        g.drawString(font, Component.translatable("manual.selrino." + c.key() + ".title"), cx, cy, 0xFFE8C46A, false);
        int ix = cx;
        for (String id : c.icons()) {
            MachineScreen.inset(g, ix, cy + 12, 18, 18);
            g.renderItem(icon(id), ix + 1, cy + 13);
            ix += 20;
        }

        // The 3D scene pane, positioned by the current scroll (hover/press suppressed off-viewport).
        boolean inView = mouseY >= viewTop() && mouseY < viewBottom();
        // Passing -1 disables hover highlights and the drag hint when the cursor is above or below
        // the viewport, where the scene may be clipped.
        renderScene(g, inView ? mouseX : -1, inView ? mouseY : -1);

        List<FormattedCharSequence> lines = bodyLines();
        for (int i = 0; i < lines.size(); i++) {
            int y = textTop() + i * 10;
            // Lines crossing the bottom edge are skipped whole, while a line up to 10px above the
            // top is still drawn and cut by the scissor.
            if (y + font.lineHeight > viewBottom() || y < viewTop() - 10) continue;
            g.drawString(font, lines.get(i), cx, y, 0xFFE2E5E9, false);
        }
        g.disableScissor();

        // Explicit scrollbar for the page (drawn outside the scissor so it isn't clipped).
        int max = maxScroll();
        if (max > 0) {
            int track = viewBottom() - viewTop();
            // Thumb length is the track scaled by the visible share of the page, at least 14px.
            // With track 202 and max 264: 202 * 202 / 466 = 87px, leaving 115px of travel for ty.
            int thumb = Math.max(14, track * track / (track + max));
            int ty = viewTop() + Math.round((track - thumb) * ((float) scrollPx / max));
            g.fill(barX(), viewTop(), barX() + 4, viewBottom(), 0xFF1A1C1F);
            boolean hoverBar = mouseX >= barX() - 2 && mouseX < barX() + 6
                    && mouseY >= viewTop() && mouseY < viewBottom();
            g.fill(barX(), ty, barX() + 4, ty + thumb, draggingBar || hoverBar ? 0xFFF7DC8C : 0xFF8A6A2E);
            g.drawString(font, Component.translatable("manual.selrino.scroll",
                    chapter + 1, CHAPTERS.size()), left + listW + 14, top + panelH - 14, 0xFF8A9099, false);
        } else {
            g.drawString(font, (chapter + 1) + " / " + CHAPTERS.size(), left + listW + 14, top + panelH - 14, 0xFF8A9099, false);
        }

        // Icon tooltips drawn last (above the scrollbar), outside the clip.
        ix = cx;
        // Hit-tested against the same icon positions drawn above, but only inside the viewport, so
        // an icon scrolled out of view shows no tooltip.
        for (String id : c.icons()) {
            if (inView && mouseX >= ix && mouseX < ix + 18 && mouseY >= cy + 12 && mouseY < cy + 30)
                g.renderTooltip(font, icon(id), mouseX, mouseY);
            ix += 20;
        }
    }

    private void renderScene(GuiGraphics g, int mouseX, int mouseY) {
        ManualScenes.Scene scene = scene();
        if (scene == null) return;
        long now = System.nanoTime();
        // Converts elapsed nanoseconds to game ticks of 50 ms. lastNanos is refreshed even while
        // paused, so resuming does not jump ahead by the paused time.
        if (!paused) sceneTime += (now - lastNanos) / 50_000_000f; // 20 ticks/sec
        lastNanos = now;

        int x = sceneX(), y = sceneY(), w = contentW(), wWithBar = w;
        MachineScreen.inset(g, x - 1, y - 1, wWithBar + 2, SCENE_H + 2);
        g.fillGradient(x, y, x + wWithBar, y + SCENE_H, 0xFF22262B, 0xFF121417);

        int viewH = SCENE_H - CAPTION_H;
        SceneRenderer.render(g, scene, x, y, wWithBar, viewH, sceneTime, yaw, pitch, zoom);

        int step = SceneRenderer.stepAt(scene, sceneTime);
        // Progress dots, the current step highlighted.
        for (int i = 0; i < scene.steps().size(); i++) {
            g.fill(x + 4 + i * 7, y + 4, x + 9 + i * 7, y + 6, i == step ? 0xFFF7DC8C : 0xFF566069);
        }
        // Caption for the current step.
        Component caption = Component.translatable("scene.selrino." + CHAPTERS.get(chapter).key() + "." + step);
        g.fill(x, y + SCENE_H - CAPTION_H, x + wWithBar, y + SCENE_H, 0xC0101113);
        // Wrapping to w - 58 ends the text 6px before the pager buttons at w - 48; only two 10px
        // lines fit the 22px caption bar.
        List<FormattedCharSequence> capLines = font.split(caption, wWithBar - 58);
        for (int i = 0; i < Math.min(2, capLines.size()); i++) {
            g.drawString(font, capLines.get(i), x + 4, y + SCENE_H - CAPTION_H + 2 + i * 10, 0xFFE2E5E9, false);
        }
        // Pager buttons: previous step (<), play/pause, next step (>>).
        String[] icons = {"<", paused ? ">" : "||", ">>"};
        for (int i = 0; i < 3; i++) {
            // Must match the hit test in sceneButton(): three 14x13 buttons, 16px apart, ending
            // 2px from the right edge.
            int bx = x + w - 48 + i * 16, by = y + SCENE_H - CAPTION_H + 4;
            boolean hover = mouseX >= bx && mouseX < bx + 14 && mouseY >= by && mouseY < by + 13;
            MachineScreen.button(g, bx, by, 14, 13, hover, false);
            g.drawCenteredString(font, icons[i], bx + 7, by + 3, 0xFFE2E5E9);
        }
        if (mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + SCENE_H - CAPTION_H) {
            Component drag = Component.translatable("manual.selrino.drag");
            int dx = x + w - 4 - font.width(drag);
            // Translucent backing so the hint stays readable over the scene.
            g.pose().pushPose();
            g.pose().translate(0, 0, 600); // draw above the 3D scene
            g.fill(dx - 3, y + 2, x + w - 1, y + 13, 0xE0101113);
            g.drawString(font, drag, dx, y + 4, 0xFF8A9099, false);
            g.pose().popPose();
        }
    }

    /** True when the cursor is over the scene pane (wheel then zooms instead of scrolling text). */
    private boolean overScene(double mouseX, double mouseY) {
        // Only the 3D area above the caption bar counts, and only inside the viewport, so the
        // wheel over a scene scrolled under the header or footer still scrolls the page.
        return scene() != null && mouseY >= viewTop() && mouseY < viewBottom()
                && mouseX >= sceneX() && mouseX < sceneX() + contentW()
                && mouseY >= sceneY() && mouseY < sceneY() + SCENE_H - CAPTION_H;
    }

    /** The current scene zoom. */
    public float zoom() { return zoom; }

    /** Hit-test the caption-bar pager buttons; true if one consumed the click. */
    private boolean sceneButton(double mouseX, double mouseY) {
        ManualScenes.Scene scene = scene();
        // The scene can be scrolled partly outside the scissor window, so clicks outside the
        // viewport never reach hidden buttons.
        if (scene == null || mouseY < viewTop() || mouseY >= viewBottom()) return false;
        int x = sceneX(), y = sceneY(), w = contentW();
        for (int i = 0; i < 3; i++) {
            // Same geometry as the pager drawn in renderScene(); change both together.
            int bx = x + w - 48 + i * 16, by = y + SCENE_H - CAPTION_H + 4;
            if (mouseX >= bx && mouseX < bx + 14 && mouseY >= by && mouseY < by + 13) {
                int step = SceneRenderer.stepAt(scene, sceneTime);
                int n = scene.steps().size();
                if (i == 1) paused = !paused;
                else {
                    // floorMod wraps both ways: "<" on step 0 goes to the last step, ">>" on the
                    // last goes to step 0. A scene needs at least one step, otherwise the modulus
                    // is zero and this throws.
                    int target = Math.floorMod(step + (i == 0 ? -1 : 1), n);
                    // Puts the time just past the target step's start rather than exactly on its
                    // boundary.
                    sceneTime = SceneRenderer.stepStart(scene, target) + 0.01f;
                }
                if (minecraft != null) minecraft.getSoundManager()
                        .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1f));
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingBar) {
            int track = viewBottom() - viewTop();
            int max = maxScroll();
            // Same thumb formula as render(); Math.max(1, max) only guards the division, so the
            // result matches whenever the bar is shown.
            int thumb = Math.max(14, track * track / (track + Math.max(1, max)));
            // Map the cursor to the scroll range; place the thumb where the finger is.
            double frac = (mouseY - viewTop() - thumb / 2.0) / Math.max(1, track - thumb);
            scrollPx = Math.max(0, Math.min(max, (int) Math.round(frac * max)));
            return true;
        }
        // Orbiting accepts the whole pane including the caption bar, and any mouse button; a
        // scrollbar drag above takes precedence.
        if (mouseY >= viewTop() && mouseY < viewBottom() && scene() != null
                && mouseX >= sceneX() && mouseX < sceneX() + contentW()
                && mouseY >= sceneY() && mouseY < sceneY() + SCENE_H) {
            yaw += (float) dragX * 2f;
            // Two degrees per pixel dragged; yaw is unbounded while pitch is clamped to -10..80.
            pitch = Math.max(-10f, Math.min(80f, pitch + (float) dragY * 2f));
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    /** Plain dimmed background behind the manual. */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderTransparentBackground(g);
    }

    /** The icon stack for an item id; unknown ids fall back to the field manual. */
    private static ItemStack icon(String id) {
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
        // An unregistered id resolves to air in the item registry, so it shows as the field manual
        // instead.
        return new ItemStack(item == Items.AIR
                ? ModItems.FIELD_MANUAL.get() : item);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Tested before the pager and list, with a hit zone 2px wider than the 4px bar on each
        // side, the same as the hover check in render().
        if (button == 0 && maxScroll() > 0 && mouseX >= barX() - 2 && mouseX < barX() + 6
                && mouseY >= viewTop() && mouseY < viewBottom()) {
            draggingBar = true;
            // The initial call jumps the thumb straight to the cursor.
            return mouseDragged(mouseX, mouseY, button, 0, 0);
        }
        if (button == 0 && sceneButton(mouseX, mouseY)) return true;
        for (int i = listScroll; i < Math.min(CHAPTERS.size(), listScroll + visibleRows()); i++) {
            int y = top + 22 + (i - listScroll) * ROW_H;
            if (mouseX >= left + 8 && mouseX < left + 6 + listW && mouseY >= y && mouseY < y + ROW_H - 1) {
                select(i);
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void select(int i) {
        // Out-of-range indices are ignored, so arrow keys stop at the first and last chapter
        // instead of wrapping; reselecting the current chapter keeps its scroll and scene time.
        if (i == chapter || i < 0 || i >= CHAPTERS.size()) return;
        // Static, so every manual opened later in this session resumes here.
        lastChapter = i;
        chapter = i;
        // Yaw and pitch carry over between chapters; only zoom resets.
        scrollPx = 0; zoom = 1f;
        ensureListVisible(i);
        sceneTime = 0;
        paused = false;
        if (minecraft != null) minecraft.getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1f));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (overScene(mouseX, mouseY)) {
            // Wheel over the scene zooms the model; clamped.
            zoom = Math.max(0.6f, Math.min(3.5f, zoom * (float) Math.pow(1.15, scrollY)));
            return true;
        }
        // Over the left chapter list, the wheel scrolls the list instead of the text.
        if (mouseX < left + 8 + listW) {
            // One row per wheel event whatever its magnitude; the upper bound keeps the last page
            // of entries full.
            listScroll = Math.max(0, Math.min(CHAPTERS.size() - visibleRows(),
                    listScroll - (int) Math.signum(scrollY)));
            return true;
        }
        // 20px per notch; a positive scrollY (wheel up) moves toward the top.
        scrollPx = Math.max(0, Math.min(maxScroll(), scrollPx - (int) Math.round(scrollY * 20)));
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Releasing any button ends a scrollbar drag.
        draggingBar = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        if (key == InputConstants.KEY_DOWN || key == InputConstants.KEY_RIGHT) { select(chapter + 1); return true; }
        if (key == InputConstants.KEY_UP || key == InputConstants.KEY_LEFT) { select(chapter - 1); return true; }
        if (key == InputConstants.KEY_PAGEDOWN || key == InputConstants.KEY_PAGEUP) {
            // A page is the viewport height less 20px, so a little text carries over: 182px at
            // full size.
            scrollPx = Math.max(0, Math.min(maxScroll(),
                    scrollPx + (key == InputConstants.KEY_PAGEDOWN ? 1 : -1) * (viewBottom() - viewTop() - 20)));
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    /** Maps an item to the manual chapter that teaches it, or -1 if no chapter does. */
    public static int chapterFor(Item item) {
        String id = BuiltInRegistries.ITEM.getKey(item).getPath();
        // Only the mod's own items own chapters; items of other namespaces never match by path name.
        if (!BuiltInRegistries.ITEM.getKey(item).getNamespace().equals("selrino")) return -1;
        String key = switch (id) {
            case "field_manual" -> "intro";
            case "pistol_casing", "rifle_casing", "shotgun_hull", "propellant", "brass_ingot", "ammo_press" -> "first_ammo";
            case "machine_frame", "speed_upgrade", "efficiency_upgrade" -> "power";
            case "material_works", "brass_sheet" -> "production";
            case "chip_fab", "microchip" -> "chips";
            case "projectile_standard", "projectile_match", "projectile_ap", "projectile_incendiary" -> "ammo_types";
            case "magazine", "magazine_blank", "magazine_loader" -> "magazines";
            case "ammo_belt", "speedloader" -> "weapons";
            case "fired_pistol_casing", "fired_rifle_casing", "fired_shotgun_hull",
                    "casing_scrap", "case_tumbler" -> "casings";
            case "aramid_fabric", "ceramic_plate", "steel_plate", "rubber", "carrier_blank" -> "armors";
            case "drone_controller", "combat_drone", "fpv_drone", "override_chip", "sentry_turret_kit" -> "drones";
            case "sentry_turret", "drone_charger", "drone_guard_station", "emergency_battery" -> "stations";
            // The explicit cases above win; otherwise any TacticalArmorItem maps to armors and any
            // spawn egg of the mod's namespace to enemies.
            default -> item instanceof TacticalArmorItem ? "armors"
                    : id.endsWith("_spawn_egg") ? "enemies" : null;
        };
        if (key == null) return -1;
        // Looked up by key, so the index follows CHAPTERS if it is reordered; a key missing from
        // the list gives -1.
        for (int i = 0; i < CHAPTERS.size(); i++) if (CHAPTERS.get(i).key().equals(key)) return i;
        return -1;
    }

    /** Makes the manual open on the given chapter next time (clamped to the chapter range). */
    public static void showChapter(int index) {
        // Only affects screens built afterwards, since an open screen read lastChapter when
        // constructed.
        lastChapter = Math.max(0, Math.min(CHAPTERS.size() - 1, index));
    }
}
