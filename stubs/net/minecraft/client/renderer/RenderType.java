// Stand-in for Minecraft's RenderType: a named vertex format and mode; the factories give one instance per name and texture.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> TYPES = new HashMap<>();
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    private static RenderType of(String name, VertexFormat format, VertexFormat.Mode mode) {
        return TYPES.computeIfAbsent(name, n -> new RenderType(n, format, mode, 1536, false, false, () -> {
        }, () -> {
        }) {
        });
    }

    public static RenderType cutout() {
        return of("cutout", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation location) {
        return of("entity_cutout_no_cull:" + location, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS);
    }

    public static RenderType entityTranslucent(ResourceLocation location) {
        return of("entity_translucent:" + location, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS);
    }

    public static RenderType entityShadow(ResourceLocation location) {
        return of("entity_shadow:" + location, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS);
    }

    public static RenderType eyes(ResourceLocation location) {
        return of("eyes:" + location, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS);
    }

    public static RenderType lightning() {
        return of("lightning", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS);
    }

    public static RenderType endPortal() {
        return of("end_portal", DefaultVertexFormat.POSITION, VertexFormat.Mode.QUADS);
    }

    public static RenderType lines() {
        return of("lines", DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES);
    }

    public static RenderType guiOverlay() {
        return of("gui_overlay", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS);
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }
}
