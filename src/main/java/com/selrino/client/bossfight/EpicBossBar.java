/*
 * Replaces the vanilla drawing of any boss bar that BarLinks links to an entity with a hand-drawn
 * bar, and spaces such bars 30 pixels apart. Each frame, onBossBar reads the entity's phase,
 * shield and death progress and advances that bar's BarAnim. It then has draw paint the bloom,
 * plate, fill, effects, badge and name with GUI fills under one pushed pose. Bars with no link, or
 * frames with no level, fall through to vanilla drawing. mul and lerp do the ARGB arithmetic used
 * throughout.
 */
package com.selrino.client.bossfight;

import com.mojang.blaze3d.vertex.PoseStack;
import com.selrino.boss.CommandoSteve;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;

/**
 * Replaces linked boss bars with a styled bar that reacts to its entity: hit shake and pulse,
 * shield sheen while the boss is untouchable, phase markers that shatter, and a crumbling drop
 * while the entity dies. Phased bars also notify the boss music when they are seen.
 */
@EventBusSubscriber(modid = "selrino", value = Dist.CLIENT)
public final class EpicBossBar
{
    /**
     * W and H are the groove's size in GUI pixels; INCREMENT is the vertical step the event gives
     * to the next bar.
     */
    public static final int W = 200;
    public static final int H = 6;
    public static final int INCREMENT = 30;
    /** Phase thresholds marked on phased bars. */
    private static final float[] MARKERS = {0.6F, 0.3F};

    @SubscribeEvent
    public static void onBossBar(CustomizeGuiOverlayEvent.BossEventProgress event)
    {
        LerpingBossEvent bar = event.getBossEvent();
        BarLinks.Link link = BarLinks.get(bar.getId());
        Minecraft mc = Minecraft.getInstance();
        // Unlinked bars and frames with no level leave the event untouched, so the vanilla bar
        // draws.
        if (link == null || mc.level == null) return;

        event.setCanceled(true);
        // Cancelling suppresses the vanilla bar; the increment sets the gap before the next bar.
        event.setIncrement(INCREMENT);

        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        float t = mc.level.getGameTime() + partial;
        Entity e = mc.level.getEntity(link.entity());
        // An entity that is not a CommandoSteve, or is not loaded (null), counts as phase 0 and
        // unshielded.
        int phase = e instanceof CommandoSteve s ? s.phase() : 0;
        boolean shield = e instanceof CommandoSteve s && s.untouchable();
        // Fraction of a 60-tick death: deathTime 30 with partial 0 gives 0.5; it stays 0 while the
        // entity is alive.
        float death = e instanceof LivingEntity le && le.deathTime > 0
                ? Mth.clamp((le.deathTime + partial) / 60.0F, 0.0F, 1.0F) : 0.0F;
        BarStyle s = BarStyle.of(link.style());
        BarAnim a = BarLinks.anim(bar.getId());
        float progress = bar.getProgress();
        // Updated before drawing, so draw reads this frame's shake, pulse, ghost and shatter
        // state.
        a.update(t, progress, phase);

        GuiGraphics g = event.getGuiGraphics();
        g.drawManaged(() -> draw(g, mc.font, s, a, bar.getName(), event.getY(), t, progress, shield, death));

        // Runs on every frame a phased bar is drawn, passing the current game time.
        if (s.phases) BossMusic.sawSteveBar(link.style(), mc.level.getGameTime());
    }

    static void draw(GuiGraphics g, Font font, BarStyle s, BarAnim a, Component name,
                     int y, float t, float progress, boolean shield, float death)
    {
        // Centers the bar horizontally; the name sits above it at by−14.
        int bx = g.guiWidth() / 2 - W / 2;
        int by = y + 5;
        // k fades everything during death: death 0.5 gives k 0.5, which halves every alpha passed
        // through mul.
        float k = 1.0F - death;
        PoseStack pose = g.pose();

        pose.pushPose();
        // -- shake: hits jolt the whole bar; death drops it downward --
        float shake = a.shake(t);
        // Jitter of up to 2 px horizontally and 1.2 px vertically, scaled by shake; the different
        // frequencies keep the path irregular.
        if (shake > 0.0F) pose.translate(Mth.sin(t * 7.3F) * 2.0F * shake, Mth.cos(t * 9.1F) * 1.2F * shake, 0.0F);
        // The drop grows with the square of death: 2 px at 0.5 and 8 px at 1.
        if (death > 0.0F) pose.translate(0.0F, death * death * 8.0F, 0.0F);

        float pulse = a.pulse(t, progress);
        // A damage pulse overrides the shield tint and blends up to 85% red into the glow.
        int glow = pulse > 0.0F ? lerp(s.glow, 0xB0FF2020, 0.85F * pulse)
                : shield ? lerp(s.glow, 0x90FFFFFF, 0.5F) : s.glow;

        // -- glow bloom behind the plate --
        for (int i = 4; i >= 1; i--)
        {
            // Four nested rects, drawn outermost first: alpha runs from k·0.105 at i=4 up to
            // k·0.42 at i=1, and the overlaps brighten toward the plate.
            g.fill(bx - 3 - i, by - 3 - i, bx + W + 3 + i, by + H + 3 + i, mul(glow, k * 0.42F / i));
        }

        // -- plate: dark frame with trimmed corners + beveled edges --
        g.fill(bx - 3, by - 2, bx + W + 3, by + H + 2, mul(0xF0000000, k));
        // Overlapping the wider rect above, this taller one leaves each corner notched.
        g.fill(bx - 2, by - 3, bx + W + 2, by + H + 3, mul(0xF0000000, k));
        // Bevel: a light top row over a mid row, mid and dark rows at the bottom, a mid left edge
        // and a dark right edge.
        g.fill(bx - 2, by - 2, bx + W + 2, by - 1, mul(s.light, k));
        g.fill(bx - 2, by - 1, bx + W + 2, by, mul(s.mid, k));
        g.fill(bx - 2, by + H, bx + W + 2, by + H + 1, mul(s.mid, k));
        g.fill(bx - 2, by + H + 1, bx + W + 2, by + H + 2, mul(s.dark, k));
        g.fill(bx - 2, by, bx, by + H, mul(s.mid, k));
        g.fill(bx + W, by, bx + W + 2, by + H, mul(s.dark, k));
        diamond5(g, bx + W + 3, by + H / 2, mul(s.light, k), mul(0xF0000000, k));

        // groove: empty span + trailing ghost chunk
        g.fill(bx, by, bx + W, by + H, mul(0xE0141A20, k));
        float intro = a.intro(t);
        // Filled width in pixels; intro scales it so the bar grows in, e.g. progress 0.5 at intro
        // 1 gives 100 px.
        int fw = Math.round(W * Mth.clamp(progress * intro, 0.0F, 1.0F));
        int gw = Math.round(W * Mth.clamp(a.ghost() * intro, 0.0F, 1.0F));
        // The white ghost span shows only where the ghost value runs ahead of the current fill.
        if (gw > fw)
        {
            g.fill(bx + fw, by, bx + gw, by + H, mul(0xE8FFFFFF, k));
        }

        if (fw > 0)
        {
            // gradient fill + highlight and shadow rows
            g.fillGradient(bx, by, bx + fw, by + H, mul(s.fillTop, k), mul(s.fillBottom, k));
            g.fill(bx, by, bx + fw, by + 1, mul(0x70FFFFFF, k));
            g.fill(bx, by + H - 1, bx + fw, by + H, mul(0x50000000, k));

            // bright band sweeping across the fill
            int band = 16;
            // cx wraps over W+32 = 232, so the band starts 16 px left of the bar and ends past its
            // right edge; at t=100, 260 mod 232 = 28, minus 16 gives 12.
            float cx = t * 2.6F % (W + band * 2) - band;
            for (int i = 0; i < band; i++)
            {
                int x = bx + (int) cx + i;
                // Columns outside the filled part are skipped, so the band shows only on the fill.
                if (x < bx || x >= bx + fw) continue;
                // Triangular profile: brightness 1 at i=8, falling to 0 at i=0.
                float bright = 1.0F - Math.abs(i - band / 2.0F) / (band / 2.0F);
                g.fill(x, by, x + 1, by + H, mul(0xFFFFFFFF, k * 0.38F * bright));
            }

            if (pulse > 0.0F)
            {
                g.fill(bx, by, bx + fw, by + H, mul(0xFFFF2020, k * 0.35F * pulse));
            }
            // The accent edge marks the end of the fill only when the bar is not full; at full
            // width it would fall outside the groove.
            if (fw < W)
            {
                g.fill(bx + fw - 1, by - 1, bx + fw + 1, by + H + 1, mul(s.accent, k));
            }
        }

        // -- phased bars only: phase markers, shatter fx --
        if (s.phases)
        {
            for (float m : MARKERS)
            {
                // The markers sit at 60% and 30%, i.e. bx+120 and bx+60.
                int mx = bx + Math.round(W * m);
                // An intact marker gets a dark line and accent diamonds above and below; a broken
                // one shows only a faint line.
                if (a.markerIntact(m))
                {
                    g.fill(mx, by, mx + 1, by + H, mul(0x90000000, k));
                    diamond3(g, mx, by - 3, mul(s.accent, k));
                    diamond3(g, mx, by + H + 2, mul(s.accent, k));
                }
                else
                {
                    g.fill(mx, by, mx + 1, by + H, mul(0x40000000, k)); // a cracked gap
                }
            }
            float sh = a.shatter(t);
            // A non-negative shatter value is used as 0..1 progress; the flash and fragments are
            // not faded by k.
            if (sh >= 0.0F)
            {
                int mx = bx + Math.round(W * a.shatterAt());
                g.fill(mx - 2, by - 5, mx + 3, by + H + 5, mul(0xFFFFFFFF, (1.0F - sh) * 0.85F));
                for (int i = 0; i < 10; i++)
                {
                    // Ten fragments 0.628 rad apart span about a full turn. They travel 10, 15 or
                    // 20 px times sh, squashed to 0.6 vertically, and fall by sh²·12.
                    float ang = i * 0.628F + 0.4F;
                    float d = sh * (10.0F + (i % 3) * 5.0F);
                    int px = Math.round(mx + Mth.cos(ang) * d);
                    int py = Math.round(by + H / 2.0F + Mth.sin(ang) * d * 0.6F + sh * sh * 12.0F);
                    int c = i % 2 == 0 ? s.accent : 0xFFFFFFFF;
                    // Fragments are 2 px in the first half of the effect and 1 px after that, and
                    // they fade by 1−sh.
                    int size = sh < 0.5F ? 2 : 1;
                    g.fill(px, py, px + size, py + size, mul(c, 1.0F - sh));
                }
            }
        }

        // -- shield sheen: glaze + sweeping band + bright edges --
        if (shield)
        {
            g.fill(bx, by, bx + W, by + H, mul(0x55E8FFFF, k));
            int band = 24;
            // This band is wider (24) and faster (4 px per tick) than the fill band, and it
            // crosses the whole groove rather than only the fill.
            float cx = t * 4.0F % (W + band * 2) - band;
            for (int i = 0; i < band; i++)
            {
                int x = bx + (int) cx + i;
                if (x < bx || x >= bx + W) continue;
                float bright = 1.0F - Math.abs(i - band / 2.0F) / (band / 2.0F);
                g.fill(x, by, x + 1, by + H, mul(0xFFFFFFFF, k * 0.55F * bright));
            }
            g.fill(bx - 2, by - 2, bx + W + 2, by - 1, mul(0xC0FFFFFF, k));
            g.fill(bx - 2, by + H + 1, bx + W + 2, by + H + 2, mul(0x80FFFFFF, k));
        }

        // -- death: cracks plus falling crumbs --
        if (death > 0.0F)
        {
            for (int i = 1; i < 8; i++)
            {
                // Seven cracks at eighths of the width (25, 50 … 175 px), even ones nudged +3 and
                // odd ones −2 so they are not evenly spaced.
                int cx = bx + i * W / 8 + (i % 2 == 0 ? 3 : -2);
                g.fill(cx, by - 2, cx + 1, by + H + 2, mul(0xFF000000, k));
                // Crumbs fall by death²·(20+4i), so later cracks drop farther: at death 1, crack 7
                // falls 48 px.
                int fy = Math.round(by + death * death * (20.0F + i * 4.0F));
                g.fill(cx - 3, fy, cx + 1, fy + 2, mul(i % 2 == 0 ? s.mid : s.dark, k));
            }
        }

        // -- phase pips --
        if (s.phases)
        {
            for (int i = 0; i < 3; i++)
            {
                // Three pips at 12, 19 and 26 px past the bar's end; the first a.phase() of them
                // are lit and the rest are grey.
                int dx = bx + W + 12 + i * 7;
                diamond5(g, dx, by + H / 2, mul(i < a.phase() ? s.accent : 0xFF30343A, k), mul(0xF0000000, k));
            }
        }

        // -- emblem badge on a round disc --
        int cx = bx - 19;
        // An 18×18 disc left of the bar, vertically centered on the groove.
        int cy = by + H / 2 - 9;
        for (int j = 0; j < 18; j++)
        {
            for (int i = 0; i < 18; i++)
            {
                double d = Math.hypot(i - 8.5, j - 8.5);
                if (d > 9.0) continue;
                // Rings by distance from the center at 8.5: pixels beyond 9 are skipped, 7.6–9 is
                // the rim (light in the top half, mid below), 6.8–7.6 is black, and the inside
                // takes the badge color.
                int c = d > 7.6 ? (j < 9 ? s.light : s.mid) : (d > 6.8 ? 0xF0000000 : s.badge);
                g.fill(cx + i, cy + j, cx + i + 1, cy + j + 1, mul(c, k));
            }
        }
        if (s == BarStyle.HEROBRINE)
        {
            float seen = 0.55F + 0.45F * Mth.sin(t * 0.3F);
            // Only the HEROBRINE style gets this white strip across the disc; its strength pulses
            // between 0.1 and 1.0 of the 0.35 alpha.
            g.fill(cx + 2, cy + 9, cx + 16, cy + 13, mul(0xFFFFFFFF, k * 0.35F * seen));
        }
        for (int j = 0; j < 8; j++)
        {
            String row = s.emblem[j];
            for (int i = 0; i < 8; i++)
            {
                // Eight rows of eight characters, each drawn as a 2×2 block inset 1 px in the
                // disc; a pixel value of 0 leaves the cell empty. Each row must have at least 8
                // characters.
                int c = BarStyle.pixel(row.charAt(i));
                if (c != 0) g.fill(cx + 1 + i * 2, cy + 1 + j * 2, cx + 3 + i * 2, cy + 3 + j * 2, mul(c, k));
            }
        }

        // -- motes drifting up off the plate --
        for (int i = 0; i < 9; i++)
        {
            // Each mote loops with p from 0 to 1, offset by i·0.173: it rises 11 px above the
            // plate and fades out, while its x is spread by i·0.618 and drifts slowly.
            float p = frac(t * 0.021F + i * 0.173F);
            int px = bx + Math.round(frac(i * 0.618F + t * 0.004F) * W);
            int py = Math.round(by - 3 - p * 11.0F);
            g.fill(px, py, px + 1, py + 1, mul(s.accent, k * (1.0F - p) * 0.9F));
        }

        // -- name: bold, outlined, colors from the style --
        Component title = name.copy().withStyle(ChatFormatting.BOLD);
        // Centered on the width of the bold title, not the plain name.
        int nx = g.guiWidth() / 2 - font.width(title) / 2;
        int ny = by - 14;
        int outline = mul(s.badge, k);
        // Text keeps at least 5% of its style alpha even when k reaches 0.
        int color = mul(s.text, Math.max(0.05F, k));
        // Outline: four 1 px offsets in the badge color, then the text on top, all without the
        // font shadow.
        g.drawString(font, title, nx - 1, ny, outline, false);
        g.drawString(font, title, nx + 1, ny, outline, false);
        g.drawString(font, title, nx, ny - 1, outline, false);
        g.drawString(font, title, nx, ny + 1, outline, false);
        g.drawString(font, title, nx, ny, color, false);

        // Undoes the shake and the death drop pushed at the start.
        pose.popPose();
    }

    private static void diamond3(GuiGraphics g, int x, int y, int c)
    {
        // A 3-pixel plus centered on (x,y).
        g.fill(x - 1, y, x + 2, y + 1, c);
        g.fill(x, y - 1, x + 1, y + 2, c);
    }

    private static void diamond5(GuiGraphics g, int x, int y, int c, int outline)
    {
        // Two outline crosses of reach 3 and 2 form a diamond of radius 3; the three fills below
        // draw the same shape one pixel smaller in c.
        g.fill(x - 3, y, x + 4, y + 1, outline);
        g.fill(x, y - 3, x + 1, y + 4, outline);
        g.fill(x - 2, y - 1, x + 3, y + 2, outline);
        g.fill(x - 1, y - 2, x + 2, y + 3, outline);
        g.fill(x - 2, y, x + 3, y + 1, c);
        g.fill(x, y - 2, x + 1, y + 3, c);
        g.fill(x - 1, y - 1, x + 2, y + 2, c);
    }

    private static float frac(float v)
    {
        // Fractional part by floor, so negatives land in 0..1 too: −0.25 gives 0.75.
        return v - (float) Math.floor(v);
    }

    /** Scales an ARGB color's alpha by a factor clamped to 0..1. */
    static int mul(int argb, float alpha)
    {
        // For example, 0xF0000000 at 0.5 gives 240·0.5 = 120, i.e. 0x78000000; the RGB bits are
        // kept unchanged.
        int a = Math.round(((argb >>> 24) & 0xFF) * Mth.clamp(alpha, 0.0F, 1.0F));
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    /** Linear blend between two ARGB colors, per channel. */
    static int lerp(int a, int b, float k)
    {
        // Blends all four channels, alpha included; e.g. channel 0x20 toward 0xFF at k 0.5 gives
        // 32 + 223·0.5 = 143.5, rounded to 144.
        k = Mth.clamp(k, 0.0F, 1.0F);
        int r = 0;
        for (int shift = 0; shift <= 24; shift += 8)
        {
            int ca = (a >>> shift) & 0xFF;
            int cb = (b >>> shift) & 0xFF;
            // Because k is clamped, each blended channel stays within 0..255, so the OR never
            // spills into a neighboring channel.
            r |= (Math.round(ca + (cb - ca) * k) << shift);
        }
        return r;
    }

    private EpicBossBar() {}
}
