/*
 * Builds and caches the slot icon used for each pairing of an ammo icon and an AmmoVariant. slot()
 * first looks for a matching hand-drawn file through drawnPath(). If there is none, read() loads
 * the icon pixels, recolor() repaints the projectile and adds a badge, and the result is
 * registered as a DynamicTexture. The static CACHE is shared by every call and is emptied by
 * clear(), which also releases the generated textures.
 */
package com.selrino.client.ammo;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.selrino.SelriNo;
import com.selrino.ammo.AmmoVariant;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.FastColor;

import org.lwjgl.opengl.GL11;

/**
 * Slot icons for variant ammo: a hand-drawn icon if one exists, otherwise the
 * original icon with its projectile recoloured to the variant's palette and a
 * variant badge in the top-right corner. Results, including fallbacks to the
 * original, are cached per icon and variant.
 */
public final class VariantAmmoTextures {
    /**
     * Maps an "icon#VARIANT" key to the texture returned for it. A failure result is stored too,
     * so an icon that failed is not retried until clear() runs.
     */
    private static final Map<String, ResourceLocation> CACHE = new HashMap<>();

    /**
     * The lookup order is cache, then hand-drawn file, then generation. Any exception during
     * generation is logged and the original icon is used instead.
     */
    public static ResourceLocation slot(ResourceLocation original, AmmoVariant variant) {
        // For example "selrino:textures/ammo/slot/x.png#SLUG"; the enum name keeps variants
        // of one icon apart.
        String key = original + "#" + variant.name();
        ResourceLocation done = CACHE.get(key);
        if (done != null) return done;
        ResourceLocation drawn = drawn(original, variant);
        if (drawn != null) {
            CACHE.put(key, drawn);
            return drawn;
        }
        ResourceLocation result = original;
        try {
            // read() returns null when the texture is larger than 256 pixels on a side, and the
            // original is then kept.
            NativeImage src = read(original);
            if (src != null) {
                NativeImage img = recolor(src, variant);
                // recolor() draws into its own copy, so the source image can be freed straight
                // away.
                src.close();
                // Every character outside [a-z0-9_] becomes an underscore, so
                // "textures/ammo/slot/x.png" turns into "textures_ammo_slot_x_png" within the
                // dynamic id.
                result = SelriNo.id("dynamic/ammo_" + original.getNamespace() + "_"
                        + original.getPath().replaceAll("[^a-z0-9_]", "_") + "_" + variant.getSerializedName());
                Minecraft.getInstance().getTextureManager()
                        .register(result, new DynamicTexture(img));
            }
        } catch (Exception e) {
            SelriNo.LOGGER.warn("Variant ammo icon for {} failed: {}", original, e.toString());
            result = original;
        }
        CACHE.put(key, result);
        return result;
    }

    /** Hand-drawn per-variant icon if one exists, else null. Takes priority
     *  over generation. */
    static ResourceLocation drawn(ResourceLocation original, AmmoVariant variant) {
        // A drawn file counts only if the resource manager can actually find it.
        ResourceLocation file = drawnPath(original, variant);
        return file != null && Minecraft.getInstance().getResourceManager().getResource(file).isPresent()
                ? file : null;
    }

    /**
     * Maps "selrino:textures/ammo/slot/shell.png" to "textures/ammo_variant/shell_" + the
     * variant's serialized name + ".png". Icons in other namespaces or outside ammo/slot/ have no
     * drawn form.
     */
    static ResourceLocation drawnPath(ResourceLocation original, AmmoVariant variant) {
        if (!"selrino".equals(original.getNamespace())) return null;
        String path = original.getPath();
        if (path.startsWith("textures/")) path = path.substring("textures/".length());
        if (path.endsWith(".png")) path = path.substring(0, path.length() - ".png".length());
        if (!path.startsWith("ammo/slot/")) return null;
        return SelriNo.id("textures/ammo_variant/"
                + path.substring("ammo/slot/".length()) + "_" + variant.getSerializedName() + ".png");
    }

    /**
     * Call this when resources reload so that icons are looked up and generated again. Only cached
     * locations in the selrino namespace are released; cached originals from other namespaces stay
     * registered.
     */
    public static void clear() {
        TextureManager tm = Minecraft.getInstance().getTextureManager();
        CACHE.values().stream().filter(l -> l.getNamespace().equals("selrino"))
                .forEach(tm::release);
        CACHE.clear();
    }

    /**
     * The first candidate is the location as given. The second adds "textures/" and ".png" when
     * the path has no ".png", so "selrino:item/shell" also tries
     * "selrino:textures/item/shell.png".
     */
    private static NativeImage read(ResourceLocation loc) throws Exception {
        ResourceManager rm = Minecraft.getInstance().getResourceManager();
        for (ResourceLocation file : new ResourceLocation[]{loc,
                loc.withPath(p -> p.endsWith(".png")
                        ? p : "textures/" + p + ".png")}) {
            Optional<Resource> res = rm.getResource(file);
            if (res.isPresent()) {
                try (InputStream in = res.get().open()) {
                    return NativeImage.read(in);
                }
            }
        }
        // No raw file: download level 0 of the already uploaded texture, as
        // long as it is small enough to be a single icon.
        AbstractTexture tex = Minecraft.getInstance().getTextureManager().getTexture(loc);
        // glGetTexLevelParameteri and downloadTexture both act on the currently bound texture, so
        // this bind has to happen before either of them.
        RenderSystem.bindTexture(tex.getId());
        int w = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
        int h = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
        if (w <= 0 || h <= 0 || w > 256 || h > 256) return null;
        NativeImage img = new NativeImage(w, h, false);
        // Copies mip level 0 of the bound texture into the new image.
        img.downloadTexture(0, false);
        return img;
    }

    // --- generation ---------------------------------------------------------

    static int[] palette(AmmoVariant v) {
        // Each pair holds a shadow colour and a highlight colour in 0xRRGGBB form. recolor()
        // blends between the two according to pixel brightness.
        return switch (v) {
            case SLUG -> new int[]{0x2E3033, 0x9AA0A6};
            case BIRDSHOT -> new int[]{0x5C5236, 0xE8D27A};
            case INCENDIARY -> new int[]{0x5A0E0B, 0xFF6A48};
            case ARMOR_PIERCING -> new int[]{0x0C0D0F, 0x5A616B};
            case TRACER -> new int[]{0x700000, 0xFF1F1F};
            case BLANK -> new int[]{0x8F8774, 0xF4EEDC};
            case DRAGONS_BREATH -> new int[]{0x6A1A00, 0xFF8A1F};
            case MATCH -> new int[]{0x0B3446, 0x8FEFFF};
            default -> new int[]{0x000000, 0xFFFFFF};
        };
    }

    /**
     * Returns a new image the same size as src and does not change src. Only projectile pixels in
     * the top 62% of rows are considered, and then the badge is drawn on top.
     */
    static NativeImage recolor(NativeImage src, AmmoVariant v) {
        int w = src.getWidth();
        int h = src.getHeight();
        NativeImage img = new NativeImage(w, h, true);
        img.copyFrom(src);
        int[] pal = palette(v);
        // Per column, find the first opaque run in the upper part of the icon
        // that ends at the brass casing; that run is taken as the projectile.
        int limit = Math.round(h * 0.62f);
        // With h = 16, limit is round(9.92) = 10 and a run must be 2 to 5 pixels long. A 5-pixel
        // run recolours its top round(3.0) = 3 pixels.
        for (int x = 0; x < w; x++) {
            int top = -1;
            for (int y = 0; y < limit; y++) {
                // An alpha of 40 or below counts as empty.
                if (FastColor.ABGR32.alpha(img.getPixelRGBA(x, y)) > 40) {
                    top = y;
                    break;
                }
            }
            if (top < 0) continue;
            int end = top;
            // The run stops at the first transparent pixel, the first brass pixel or limit,
            // whichever comes first.
            while (end < limit && FastColor.ABGR32.alpha(img.getPixelRGBA(x, end)) > 40
                    && !brass(img.getPixelRGBA(x, end))) end++;
            int run = end - top;
            if (run < 2 || run > h / 3) continue; // isolated dot / too long
            // Only the upper part of the run is recoloured.
            int tip = Math.max(1, Math.round(run * 0.6f));
            for (int y = top; y < top + tip; y++) {
                int c = img.getPixelRGBA(x, y);
                // Weighted luminance in the range 0–1. Raising it to the power 0.8 lifts midtones,
                // so lum 0.5 maps to about 0.574 of the way from pal[0] to pal[1].
                float lum = (FastColor.ABGR32.red(c) * 0.30f + FastColor.ABGR32.green(c) * 0.59f
                        + FastColor.ABGR32.blue(c) * 0.11f) / 255f;
                // Near-black outline detail is left as drawn.
                if (lum < 0.12f) continue;
                // The original alpha is kept, so soft edges stay soft.
                img.setPixelRGBA(x, y, abgr(FastColor.ABGR32.alpha(c),
                        lerp(pal[0], pal[1], (float) Math.pow(lum, 0.8))));
            }
        }
        // Variant badge in the top-right corner: dark border with cut corners,
        // the variant colour inside and a lighter highlight pixel.
        int s = Math.max(5, w / 6);
        // With w = 16, s is max(5, 2) = 5 and the badge fills columns 11–15 of rows 0–4. This
        // assumes the icon is at least s pixels tall.
        int bx = w - s;
        int mark = v.rgb();
        for (int y = 0; y < s; y++) {
            for (int x = 0; x < s; x++) {
                boolean edge = x == 0 || y == 0 || x == s - 1 || y == s - 1;
                boolean corner = (x == 0 || x == s - 1) && (y == 0 || y == s - 1);
                // Skipping the four corner pixels is what gives the badge its cut corners.
                if (corner) continue;
                int rgb = edge ? 0x0A0B0C
                        : (x == 1 && y == 1) ? lerp(mark, 0xFFFFFF, 0.5f) : mark;
                img.setPixelRGBA(bx + x, y, abgr(255, rgb));
            }
        }
        return img;
    }

    // Brass: hue 33-62, saturated and not deep shadow.
    static boolean brass(int abgr) {
        // Converts to HSV-style hue. A pixel is rejected if it is too dark (max < 0.25) or if its
        // chroma is under 20% of max.
        float r = FastColor.ABGR32.red(abgr) / 255f;
        float g = FastColor.ABGR32.green(abgr) / 255f;
        float b = FastColor.ABGR32.blue(abgr) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        if (max < 0.25f || max - min < 0.2f * max) return false;
        float hue;
        // Java's % keeps the sign, so a negative result is wrapped by the +360 below. For example,
        // r=0.8, g=0.6, b=0.2 gives 60 × (0.4/0.6) = 40°, which counts as brass.
        if (max == r) hue = 60f * (((g - b) / (max - min)) % 6f);
        else if (max == g) hue = 60f * ((b - r) / (max - min) + 2f);
        else hue = 60f * ((r - g) / (max - min) + 4f);
        if (hue < 0f) hue += 360f;
        return hue >= 33f && hue <= 62f;
    }

    /**
     * Interpolates each 0xRRGGBB channel separately and rounds the result. For example,
     * lerp(0x000000, 0xFFFFFF, 0.5f) gives 128 per channel, which is 0x808080.
     */
    static int lerp(int a, int b, float t) {
        int r = Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int g = Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int bch = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return (r << 16) | (g << 8) | bch;
    }

    /**
     * Splits 0xRRGGBB into its channels and packs them in NativeImage's ABGR order.
     */
    static int abgr(int alpha, int rgb) {
        return FastColor.ABGR32.color(alpha, rgb & 0xFF, (rgb >> 8) & 0xFF, (rgb >> 16) & 0xFF);
    }

    private VariantAmmoTextures() {
    }
}
