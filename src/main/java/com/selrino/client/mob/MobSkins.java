package com.selrino.client.mob;

import com.mojang.blaze3d.platform.NativeImage;
import com.selrino.SelriNo;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.FastColor;

/**
 * Composes mob textures: a Recipe is a BASE texture plus ordered LAYER textures,
 * read as {@link NativeImage} sources, composited once and registered as a
 * dynamic texture.
 *
 * Layers are treated as overlays (alpha-over blend) so a layer with transparent
 * gaps doesn't hide the base. Composites are cached by recipe.
 */
public final class MobSkins implements ResourceManagerReloadListener {

    /**
     * Single listener instance; its reload hook clears the static caches below.
     */
    public static final MobSkins INSTANCE = new MobSkins();

    /** A composite spec: base texture + ordered overlays, + whether to clear the base's outer layer. */
    public record Recipe(ResourceLocation base, List<ResourceLocation> layers, boolean clearOuter) {
        // 64×64 player skin outer-layer regions: jacket, sleeves and pants.
        static final int[][] OUTER = {
                {16, 32, 24, 16}, {40, 32, 16, 16}, {0, 32, 16, 16}, {0, 48, 16, 16}, {48, 48, 16, 16}};
        String key() {
            // The "!" marker keeps a cleared and an uncleared composite of the same base apart in
            // the cache.
            StringBuilder b = new StringBuilder(base.toString()).append(clearOuter ? "!" : "");
            // Layers are appended in order, because blending order changes the result.
            for (ResourceLocation l : layers) b.append('+').append(l);
            return b.toString();
        }
    }

    /**
     * Recipe key to registered texture id; emptied on resource reload.
     */
    private static final Map<String, ResourceLocation> CACHE = new HashMap<>();
    /** Source texture cache — decoded once, reused across every composite that includes it. */
    private static final Map<String, Optional<NativeImage>> SOURCES = new HashMap<>();

    /** Resolves (composing + registering on first use) the texture for a recipe. */
    public static ResourceLocation get(Recipe recipe) {
        // The same key returns the same id without composing again.
        return CACHE.computeIfAbsent(recipe.key(), k -> compose(recipe));
    }

    private static ResourceLocation compose(Recipe recipe) {
        // The hash alone can collide, so the current cache size is appended. It grows with each
        // new entry, which keeps ids distinct until the next reload.
        ResourceLocation id = SelriNo.id("dynamic/mob_" + Integer.toHexString(recipe.key().hashCode())
                + "_" + CACHE.size());
        NativeImage base = source(recipe.base()).orElse(null);
        // Zero-filled canvas, so a missing base leaves every pixel transparent.
        NativeImage out = new NativeImage(64, 64, true);

        if (base != null) {
            // Base may be legacy 64×32 — copy what exists, leave the rest transparent.
            for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) {
                out.setPixelRGBA(x, y, x < base.getWidth() && y < base.getHeight() ? base.getPixelRGBA(x, y) : 0);
            }
        }
        // Clearing runs after the base copy and before the layers, so gear overlays can still
        // paint these regions.
        if (recipe.clearOuter()) {
            // Each OUTER row is {x, y, width, height}; the first clears x 16–39, y 32–47.
            for (int[] r : Recipe.OUTER) for (int y = r[1]; y < r[1] + r[3]; y++)
                for (int x = r[0]; x < r[0] + r[2]; x++) out.setPixelRGBA(x, y, 0);
        }
        for (ResourceLocation layer : recipe.layers()) {
            // A missing or unreadable layer is skipped and the rest still apply.
            NativeImage over = source(layer).orElse(null);
            if (over == null) continue;
            // Layers larger than 64×64 are clipped; smaller ones cover only their own area.
            for (int y = 0; y < Math.min(64, over.getHeight()); y++) for (int x = 0; x < Math.min(64, over.getWidth()); x++) {
                out.setPixelRGBA(x, y, blend(out.getPixelRGBA(x, y), over.getPixelRGBA(x, y)));
            }
        }

        // Registered once per key; the id stays valid until a resource reload releases it.
        Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(out));
        return id;
    }

    /** NativeImage colors are ABGR32. Standard alpha "over": src over dst. */
    static int blend(int dst, int src) {
        int sa = FastColor.ABGR32.alpha(src);
        // Transparent overlay pixels leave the base as is, and opaque ones replace it exactly,
        // with no rounding.
        if (sa == 0) return dst;
        if (sa == 255) return src;
        float a = sa / 255f;
        // Example: a src alpha of 128 gives a ≈ 0.502, so red 200 over red 100 is 200·0.502 +
        // 100·0.498 ≈ 150.
        int r = Math.round(FastColor.ABGR32.red(src) * a + FastColor.ABGR32.red(dst) * (1f - a));
        int g = Math.round(FastColor.ABGR32.green(src) * a + FastColor.ABGR32.green(dst) * (1f - a));
        int b = Math.round(FastColor.ABGR32.blue(src) * a + FastColor.ABGR32.blue(dst) * (1f - a));
        // Output alpha is the larger of the two, not the combined coverage.
        int outA = Math.max(sa, FastColor.ABGR32.alpha(dst));
        // Arguments go alpha, blue, green, red to match ABGR32 packing.
        return FastColor.ABGR32.color(outA, b, g, r);
    }

    private static Optional<NativeImage> source(ResourceLocation tex) {
        // Misses are cached as empty too, so each missing path warns only once per reload.
        return SOURCES.computeIfAbsent(tex.toString(), k -> {
            Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(tex);
            if (res.isEmpty()) {
                SelriNo.LOGGER.warn("Mob skin source missing: {}", tex);
                return Optional.empty();
            }
            try (InputStream in = res.get().open()) {
                // Decoded images stay open in the cache and are shared between composites; only
                // reload closes them.
                return Optional.of(NativeImage.read(in));
            } catch (IOException e) {
                SelriNo.LOGGER.warn("Mob skin source unreadable: {} ({})", tex, e.toString());
                return Optional.empty();
            }
        });
    }

    /** Resource reload: release stale dynamic textures + source cache so packs re-apply. */
    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        TextureManager textures = Minecraft.getInstance().getTextureManager();
        // Releases every composed texture; later get() calls compose afresh from the reloaded
        // packs.
        for (ResourceLocation id : CACHE.values()) textures.release(id);
        CACHE.clear();
        // Close before clearing so the decoded images' native memory is freed.
        SOURCES.values().forEach(o -> o.ifPresent(NativeImage::close));
        SOURCES.clear();
    }

    private MobSkins() {}
}
