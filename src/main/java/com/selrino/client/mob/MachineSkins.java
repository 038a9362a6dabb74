/*
 * Generated machine textures are built on demand and cached. texture() looks up a static map keyed
 * by name and variant, and compose() runs only on a miss. compose() reads the model's JSON uv
 * layout and the source skin, and reduces the skin to the model's texture size by taking the most
 * common colour in each block. It then paints each cube's six face rectangles through paintFace()
 * and registers the result as a DynamicTexture. onResourceManagerReload() releases every cached id
 * and empties the map, so the next texture() call rebuilds from the newly loaded resources.
 */
package com.selrino.client.mob;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.NativeImage;
import com.selrino.SelriNo;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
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
 * Builds cube-wise machine textures from the model's own uv layout.
 *
 * Each cube face takes the average colour of the downsampled source
 * texture over that face and is filled with a vanilla block texture
 * (iron, anvil for dark parts, wool for the hound) scaled to that tone.
 * Strongly saturated or bright source pixels are kept as decals.
 *
 * Results are cached per machine and variant; a resource reload releases
 * the textures and clears the cache.
 */
public final class MachineSkins implements ResourceManagerReloadListener {

    public static final MachineSkins INSTANCE = new MachineSkins();

    /**
     * Keys are the machine name and variant joined by an underscore; values are ids already
     * registered with the texture manager. Entries stay until the next resource reload.
     */
    private static final Map<String, ResourceLocation> CACHE = new HashMap<>();

    private static final ResourceLocation PLATE =
            ResourceLocation.withDefaultNamespace("textures/block/white_wool.png");
    private static final ResourceLocation IRON =
            ResourceLocation.withDefaultNamespace("textures/block/iron_block.png");
    private static final ResourceLocation ANVIL =
            ResourceLocation.withDefaultNamespace("textures/block/anvil.png");

    public static ResourceLocation texture(String name, int variant) {
        // compose() registers a texture even when its inputs can't be read, so a blank result is
        // cached too and is not retried before a reload.
        return CACHE.computeIfAbsent(name + "_" + variant, k -> compose(name, variant));
    }

    private static ResourceLocation compose(String name, int variant) {
        ResourceLocation old = SelriNo.id("textures/entity/tactical/" + name + "_" + variant + ".png");
        // The output gets its own path under dynamic/, so it never replaces the source texture it
        // is built from.
        ResourceLocation id = SelriNo.id("dynamic/machine_" + name + "_" + variant);
        // The hound takes wool; other machines take iron.
        boolean fur = name.equals("war_hound");
        ResourceLocation plate = fur ? PLATE : IRON;

        JsonObject model = BlockyModelLoader.json(name);
        // The uv coordinates of every cube below are pixel positions in this texture_size space.
        JsonArray size = model.getAsJsonArray("texture_size");
        int tw = size.get(0).getAsInt();
        int th = size.get(1).getAsInt();

        NativeImage source = read(old).orElse(null);
        NativeImage pl = read(plate).orElse(null);
        // Dark parts use anvil, except on the hound.
        NativeImage gr = fur ? null : read(ANVIL).orElse(null);
        NativeImage target = new NativeImage(tw, th, true);

        if (source != null && pl != null) {
            // The integer ratio of source width to model texture width. For example, a 256-wide
            // skin on a 64-wide layout gives 4, so each output pixel sums up a 4×4 source block.
            // Only the width sets the ratio, and it never drops below 1.
            int scale = Math.max(1, source.getWidth() / tw);
            NativeImage plates = downsample(source, tw, th, scale);
            // Material pixels are later divided by this average, so a material pixel of average
            // brightness reproduces the face tone exactly.
            float plateAvg = averageLum(pl);
            float grimeAvg = gr == null ? plateAvg : averageLum(gr);

            // Counts cubes across all bones in file order and sets each cube's material offset.
            int cubeNo = 0;
            for (JsonElement be : model.getAsJsonArray("bones")) {
                JsonObject bone = be.getAsJsonObject();
                String boneName = bone.get("name").getAsString();
                if (!bone.has("cubes")) continue;
                for (JsonElement ce : bone.getAsJsonArray("cubes")) {
                    JsonObject c = ce.getAsJsonObject();
                    JsonArray uv = c.getAsJsonArray("uv");
                    JsonArray dims = c.getAsJsonArray("size");
                    int u = uv.get(0).getAsInt(), v = uv.get(1).getAsInt();
                    // Fractional sizes round up and zero becomes 1, so a 2.5 × 0 × 3 cube is
                    // painted as 3 × 1 × 3.
                    int w = Math.max(1, (int) Math.ceil(dims.get(0).getAsFloat()));
                    int h = Math.max(1, (int) Math.ceil(dims.get(1).getAsFloat()));
                    int d = Math.max(1, (int) Math.ceil(dims.get(2).getAsFloat()));

                    // Dark parts are picked by substrings of the bone name. Without an anvil
                    // image, as on the hound, they fall back to the plate material.
                    boolean dark = boneName.contains("rotor") || boneName.contains("leg")
                            || boneName.contains("foot") || boneName.contains("rod");
                    NativeImage mat = dark && gr != null ? gr : pl;
                    float matAvg = dark && gr != null ? grimeAvg : plateAvg;
                    // [x, y, w, h] per face: top, bottom, then the four sides.
                    int[][] faces = {
                            {u + d, v, w, d}, {u + d + w, v, d == 0 ? 0 : w, d},
                            {u, v + d, d, h}, {u + d, v + d, w, h},
                            {u + d + w, v + d, d, h}, {u + 2 * d + w, v + d, w, h}
                    };
                    // Each cube offsets its material sample so neighbouring
                    // cubes don't repeat the same pattern.
                    int seed = cubeNo++ * 7;
                    // With uv (0,0) and size 4×6×2, the faces are top (2,0,4,2), bottom (6,0,4,2),
                    // then sides at y=2: (0,2,2,6), (2,2,4,6), (6,2,2,6) and (8,2,4,6).
                    for (int[] f : faces) {
                        paintFace(target, plates, mat, matAvg, f[0], f[1], f[2], f[3], seed);
                    }
                }
            }
            // The target image is not closed, because it becomes the pixel data of the
            // DynamicTexture registered below.
            plates.close();
            source.close();
            pl.close();
            if (gr != null) gr.close();
        } else {
            // No source or material: register the blank image.
            Minecraft.getInstance().getTextureManager()
                    .register(id, new DynamicTexture(target));
            // The id is still registered and returned, so callers always get a usable texture
            // location.
            return id;
        }

        Minecraft.getInstance().getTextureManager()
                .register(id, new DynamicTexture(target));
        return id;
    }

    private static void paintFace(NativeImage target, NativeImage plates, NativeImage plate,
            float plateAvg, int x0, int y0, int w, int h, int seed) {
        // Faces of zero width or height are skipped.
        if (w <= 0 || h <= 0) return;
        // Base tone: average opaque source colour over this face.
        long r = 0, g = 0, b = 0;
        int n = 0;
        for (int y = y0; y < y0 + h; y++) {
            for (int x = x0; x < x0 + w; x++) {
                if (!inside(plates, x, y)) continue;
                int p = plates.getPixelRGBA(x, y);
                // Pixels under half alpha are left out, so transparent gaps don't darken the face
                // tone.
                if (FastColor.ABGR32.alpha(p) < 128) continue;
                r += FastColor.ABGR32.red(p);
                g += FastColor.ABGR32.green(p);
                b += FastColor.ABGR32.blue(p);
                n++;
            }
        }
        // If a face has no opaque source pixels, its target area is left as it is.
        if (n == 0) return;
        int tr = (int) (r / n), tg = (int) (g / n), tb = (int) (b / n);

        for (int y = y0; y < y0 + h; y++) {
            for (int x = x0; x < x0 + w; x++) {
                if (!inside(target, x, y)) continue;
                // Outside the downsampled image the value is 0, and with alpha 0 decal() rejects
                // it.
                int old = inside(plates, x, y) ? plates.getPixelRGBA(x, y) : 0;
                if (decal(old, tr, tg, tb)) {
                    target.setPixelRGBA(x, y, old);
                    continue;
                }
                // Tile the material across the face, offset by the cube seed.
                int p = plate.getPixelRGBA(Math.floorMod(x - x0 + seed, plate.getWidth()),
                        Math.floorMod(y - y0 + seed * 3, plate.getHeight()));
                // Relative material luminance scales the tone; face rims are
                // darkened like a bevel.
                float k = lum(p) / Math.max(1f, plateAvg);
                boolean edge = x == x0 || y == y0 || x == x0 + w - 1 || y == y0 + h - 1;
                // The rim is only darkened on faces larger than 2×2; otherwise every pixel would
                // be rim.
                if (edge && w > 2 && h > 2) k *= 0.82f;
                // The channels go in blue, green, red order because the packed format is ABGR.
                target.setPixelRGBA(x, y, FastColor.ABGR32.color(255,
                        clamp(tb * k), clamp(tg * k), clamp(tr * k)));
            }
        }
    }

    /** Source pixels kept as-is: saturated or very bright ones that differ from the face tone. */
    static boolean decal(int p, int tr, int tg, int tb) {
        if (FastColor.ABGR32.alpha(p) < 128) return false;
        int r = FastColor.ABGR32.red(p), g = FastColor.ABGR32.green(p), b = FastColor.ABGR32.blue(p);
        int max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        // Example: pixel (200,40,40) against tone (100,100,100) has saturation 0.8, max 200 and
        // difference 220, so it is kept by the first rule. The second rule keeps near-white pixels
        // that differ from the tone by more than 120.
        float sat = max == 0 ? 0f : (float) (max - min) / max;
        int diff = Math.abs(r - tr) + Math.abs(g - tg) + Math.abs(b - tb);
        return (sat > 0.55f && max > 90 && diff > 90) || (max > 230 && diff > 120);
    }

    private static NativeImage downsample(NativeImage src, int tw, int th, int scale) {
        NativeImage out = new NativeImage(tw, th, true);
        for (int y = 0; y < th; y++) {
            for (int x = 0; x < tw; x++) {
                // Takes the most frequent colour in each block, not the mean, so hard pixel-art
                // colours survive instead of blending.
                Map<Integer, Integer> count = new HashMap<>();
                for (int dy = 0; dy < scale; dy++) {
                    for (int dx = 0; dx < scale; dx++) {
                        int sx = x * scale + dx, sy = y * scale + dy;
                        if (!inside(src, sx, sy)) continue;
                        count.merge(src.getPixelRGBA(sx, sy), 1, Integer::sum);
                    }
                }
                // Starting at -1 means the first entry always wins. Ties go by map iteration
                // order, and a block entirely outside the source leaves best at 0.
                int best = 0, bestN = -1;
                for (var e : count.entrySet()) {
                    if (e.getValue() > bestN) {
                        best = e.getKey();
                        bestN = e.getValue();
                    }
                }
                out.setPixelRGBA(x, y, best);
            }
        }
        return out;
    }

    private static float averageLum(NativeImage img) {
        float s = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                s += lum(img.getPixelRGBA(x, y));
            }
        }
        return s / (img.getWidth() * img.getHeight());
    }

    /**
     * Perceived brightness, using the common luma weights for red, green and blue.
     */
    private static float lum(int p) {
        return 0.299f * FastColor.ABGR32.red(p) + 0.587f * FastColor.ABGR32.green(p)
                + 0.114f * FastColor.ABGR32.blue(p);
    }

    private static int clamp(float v) {
        return Math.max(0, Math.min(255, Math.round(v)));
    }

    private static boolean inside(NativeImage img, int x, int y) {
        return x >= 0 && y >= 0 && x < img.getWidth() && y < img.getHeight();
    }

    /**
     * Gives empty when the resource is missing or fails to decode; the failure is logged. The
     * caller owns any returned image and closes it.
     */
    private static Optional<NativeImage> read(ResourceLocation tex) {
        Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(tex);
        if (resource.isEmpty()) return Optional.empty();
        try (InputStream in = resource.get().open()) {
            return Optional.of(NativeImage.read(in));
        } catch (IOException e) {
            SelriNo.LOGGER.warn("Machine skin source unreadable: {} ({})", tex, e.toString());
            return Optional.empty();
        }
    }

    /**
     * Releasing each registered id before clearing the map frees the old GPU textures. Later
     * texture() calls then compose fresh ones.
     */
    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        TextureManager textures = Minecraft.getInstance().getTextureManager();
        for (ResourceLocation id : CACHE.values()) {
            textures.release(id);
        }
        CACHE.clear();
    }

    private MachineSkins() {
    }
}
