package com.selrino.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Hold the lookup key over an item to open its {@link FieldManualScreen} chapter.
 *
 * <p>The timer belongs to the hovered item and slot; while it runs, a progress
 * outline is traced around the slot.
 */
@EventBusSubscriber(modid = "selrino", value = Dist.CLIENT)
public final class LookupKey {
    /** Ease-in duration of the held-glow, in milliseconds. */
    public static final long HOLD_MS = 650;
    /** Fade-out duration once released, in milliseconds. */
    public static final long FADE_MS = 180;

    /** -1 while nothing is being held. */
    private static long start = -1;
    /**
     * Time of release, and -1 when no fade is running; releasedAt is the progress reached at that
     * moment, which the fade scales down.
     */
    private static long released = -1;
    private static float releasedAt;
    /**
     * Together these identify the running hold, and a change to either restarts the timer at zero.
     */
    private static Item heldItem;
    private static net.minecraft.world.inventory.Slot heldSlot;

    /** Slot whose glow is driven from outside via {@link #preview}. */
    private static net.minecraft.world.inventory.Slot previewSlot;
    /**
     * Ignored while previewSlot is null; calling preview with a null slot hands the glow back to
     * the own hold.
     */
    private static float previewProgress;

    /** Drive the glow for a slot from outside this class; takes precedence over
     *  the own hold while a preview slot is set. */
    public static void preview(net.minecraft.world.inventory.Slot slot, float progress) {
        previewSlot = slot;
        previewProgress = progress;
    }

    /** 0→1 over HOLD_MS, or the fading value after release. */
    public static float progress() {
        // An external preview wins over the own hold.
        if (previewSlot != null) {
            return previewProgress;
        }
        long now = Util.getMillis();
        // Live — easing in.
        if (start >= 0) {
            // For example, 325 ms into the 650 ms hold gives t = 0.5 and eased 0.5, while 162.5 ms
            // gives t = 0.25 and eased 0.15625.
            return ease(Math.min(1f, (now - start) / (float) HOLD_MS));
        }
        // Released — fading from wherever it got to.
        if (released >= 0) {
            // For example, releasing at 0.8 gives 0.4 after 90 ms; once 180 ms have passed, the
            // fade is cleared and 0 is returned.
            float fade = 1f - (now - released) / (float) FADE_MS;
            if (fade > 0f) {
                return releasedAt * fade;
            }
            released = -1;
        }
        return 0f;
    }

    /** Smooth (cubic) ease. */
    private static float ease(float t) {
        // Maps 0 to 0 and 1 to 1, with zero slope at both ends.
        return t * t * (3f - 2f * t);
    }

    /**
     * A fade starts only when a hold was live; repeated calls while already fading leave the
     * running fade alone.
     */
    private static void reset() {
        if (start >= 0) {
            // Let it fade from where it got to instead of snapping off.
            releasedAt = progress();
            released = Util.getMillis();
        }
        start = -1;
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Only inside a container screen hovering a real item.  Anything else
        // resets and bails.
        if (!(mc.screen instanceof AbstractContainerScreen<?> screen)) {
            reset();
            return;
        }
        if (screen.getSlotUnderMouse() == null || !screen.getSlotUnderMouse().hasItem()) {
            reset();
            return;
        }

        // An unbound lookup key never starts a hold.
        if (ModKeys.LOOKUP.isUnbound()) {
            reset();
            return;
        }

        net.minecraft.world.inventory.Slot slot = screen.getSlotUnderMouse();
        Item item = slot.getItem().getItem();
        // A negative chapter means the item has no manual entry, so no hold starts.
        int chapter = FieldManualScreen.chapterFor(item);

        // Read the current binding, not one fixed key.
        boolean down = InputConstants.isKeyDown(mc.getWindow().getWindow(), ModKeys.LOOKUP.getKey().getValue());

        if (chapter >= 0 && down) {
            if (item != heldItem || slot != heldSlot || start < 0) {
                // A different item or slot, or no hold running: start this
                // one's timer from now, at zero.
                heldItem = item;
                heldSlot = slot;
                start = Util.getMillis();
                released = -1;
            } else if (Util.getMillis() - start >= HOLD_MS) {
                start = -1;
                released = -1;
                // The container screen is handed to the manual as its parent rather than closed.
                mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0F));
                FieldManualScreen.showChapter(chapter);
                mc.setScreen(new FieldManualScreen(screen));
            }
        } else {
            reset();
        }
    }

    @SubscribeEvent
    public static void onRender(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof AbstractContainerScreen<?> screen)) {
            return;
        }
        // A preview slot wins over the own held slot.
        net.minecraft.world.inventory.Slot slot = previewSlot != null ? previewSlot : heldSlot;
        if (slot == null) {
            return;
        }
        float p = progress();
        // A near-zero value counts as nothing to draw.
        if (p <= 0.001f) {
            return;
        }
        // The own hold is drawn only while the cursor is still over the held slot; a preview slot
        // is drawn regardless.
        if (previewSlot == null && screen.getSlotUnderMouse() != heldSlot) {
            return;
        }

        GuiGraphics g = event.getGuiGraphics();
        // The 18-pixel box starts one pixel up and left of the slot so it frames the 16-pixel
        // item.
        int x = screen.getGuiLeft() + slot.x - 1;
        int y = screen.getGuiTop() + slot.y - 1;
        int s = 18;

        // Gold outline traced clockwise from the top-left corner as progress
        // grows, over a faint inner glow.
        int stroke = (int) (90 + 165 * p) << 24 | 0xE8C46A;
        g.pose().pushPose();
        g.pose().translate(0, 0, 350); // over the slot contents
        // Soft inward glow first, then the outline on top.
        g.fill(x + 1, y + 1, x + s - 1, y + s - 1, (int) (70 * p) << 24 | 0xE8C46A);
        // The budget is 72 pixels at full progress. At p = 0.5, seg is 36, which fills the top and
        // right edges and leaves the bottom and left empty.
        int seg = Math.round(p * 4 * s); // tracing budget around the perimeter
        int e = Math.min(seg, s);                       // TOP      → right
        g.fill(x, y - 1, x + e, y + 1, stroke);
        int e2 = Math.min(Math.max(0, seg - s), s);     // RIGHT    → down
        g.fill(x + s - 1, y, x + s + 1, y + e2, stroke);
        int e3 = Math.min(Math.max(0, seg - 2 * s), s); // BOTTOM   → left
        g.fill(x + s - e3, y + s - 1, x + s, y + s + 1, stroke);
        int e4 = Math.min(Math.max(0, seg - 3 * s), s); // LEFT     → up
        g.fill(x - 1, y + s - e4, x + 1, y + s, stroke);
        g.pose().popPose();
    }

    private LookupKey() {
    }
}
