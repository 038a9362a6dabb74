/*
 * Lights the finished frame from up to four muzzle lights. On each client tick the light list is
 * cleared when the level reference changes; at the AFTER_LEVEL render stage the main target's
 * colour and depth are blitted into an offscreen copy, light positions are moved from world to
 * view space, and a full-screen quad drawn with the registered shader writes the lit result back
 * into the main target. The static shader field links the two halves: it stays null until the
 * registration callback fills it and is nulled again if the copy fails, and while null the render
 * handler does nothing.
 */
package com.selrino.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.selrino.SelriNo;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Screen-space muzzle lighting. After the level is drawn, the frame's colour and depth are copied
 * aside and a full-screen pass with the muzzle light shader re-lights it from up to four lights
 * given in view space.
 */
@EventBusSubscriber(modid = "selrino", value = Dist.CLIENT)
public final class MuzzleLightRenderer {

    /**
     * Registered on the mod bus, where shader registration events are posted, apart from the
     * game-bus handlers of the outer class.
     */
    @EventBusSubscriber(modid = "selrino", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Shaders {

        @SubscribeEvent
        public static void register(RegisterShadersEvent event) throws java.io.IOException {
            // The callback stores the loaded shader in the outer static field; its vertex format
            // has position only, matching the quad drawn below.
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                SelriNo.id("muzzle_light"), DefaultVertexFormat.POSITION), s -> shader = s);
        }

        private Shaders() {
        }
    }

    private static ShaderInstance shader;
    /**
     * Reused across frames and rebuilt only when the frame size or stencil setting changes.
     */
    private static TextureTarget copy;
    private static ClientLevel level;

    /**
     * Scratch matrix reused every frame to avoid allocation; it is overwritten before each use.
     */
    private static final Matrix4f INVERSE = new Matrix4f();

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Lights of a previous world are dropped when the level changes.
        Minecraft mc = Minecraft.getInstance();
        // Also fires when the level becomes null on leaving a world.
        if (mc.level != level) {
            level = mc.level;
            MuzzleLights.clear();
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event is posted for several stages per frame; only the one after the whole level is
        // drawn is used.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || shader == null) return;

        List<MuzzleLights.Light> lights = MuzzleLights.now();
        // With no lights, the copy and the draw are skipped entirely.
        if (lights.isEmpty()) return;

        Minecraft mc = Minecraft.getInstance();
        RenderTarget main = mc.getMainRenderTarget();
        int w = main.width;
        int h = main.height;

        // The blits copy pixel for pixel, so the copy must match the main target's size; a changed
        // size or stencil setting rebuilds it, freeing the old buffers first. It is created with a
        // depth buffer so depth can be blitted too.
        if (copy == null || copy.width != w || copy.height != h || copy.isStencilEnabled() != main.isStencilEnabled()) {
            if (copy != null) copy.destroyBuffers();
            copy = new TextureTarget(w, h, true, Minecraft.ON_OSX);
            if (main.isStencilEnabled()) copy.enableStencil();
            copy.setClearColor(0, 0, 0, 0);
            copy.clear(Minecraft.ON_OSX);
        }

        // Copy colour and depth of the main target aside so the shader can sample them.
        for (int i = 0; i < 8 && GL11.glGetError() != 0; i++) {
            // Drain stale errors so the copy below reports only its own failures.
        }
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.frameBufferId);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, copy.frameBufferId);
        GlStateManager._glBlitFrameBuffer(0, 0, w, h, 0, 0, w, h, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        // Depth is blitted separately; OpenGL allows only nearest filtering for depth blits.
        GlStateManager._glBlitFrameBuffer(0, 0, w, h, 0, 0, w, h, GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);

        // Read before bindWrite so that, after the drain above, only the blits can have set it.
        int error = GL11.glGetError();
        // Rebinds the main target and its viewport for drawing before any return, so later
        // rendering does not go to the copy.
        main.bindWrite(true);
        if (error != 0) {
            // If the copy could not be made, the effect is switched off for the rest of the session.
            SelriNo.LOGGER.warn("Muzzle light off: copying the frame failed (GL error {})", error);
            shader = null;
            return;
        }

        Vec3 cam = event.getCamera().getPosition();
        Matrix4f view = event.getModelViewMatrix();

        shader.setSampler("DiffuseSampler", copy.getColorTextureId());
        shader.setSampler("DepthSampler", copy.getDepthTextureId());
        // The projection matrix is copied into INVERSE before inverting, so the event's matrix is
        // left unchanged.
        shader.safeGetUniform("InvProjMat").set(INVERSE.set(event.getProjectionMatrix()).invert());

        // Only the first four lights are used and any others are ignored; with two lights, Light2
        // and Light3 get zeros with intensity 0 and radius 1.
        float[] radii = new float[4];
        for (int i = 0; i < 4; i++) {
            if (i < lights.size()) {
                MuzzleLights.Light l = lights.get(i);
                // Subtracting the camera position makes the light camera-relative, matching the
                // model-view matrix, and w = 1 keeps its translation, giving the light's
                // view-space position.
                Vector4f p = new Vector4f(
                    (float) (l.x() - cam.x), (float) (l.y() - cam.y), (float) (l.z() - cam.z), 1f).mul(view);
                // The fourth component carries intensity, not a homogeneous coordinate.
                shader.safeGetUniform("Light" + i).set(p.x, p.y, p.z, l.intensity());
                radii[i] = l.radius();
            } else {
                shader.safeGetUniform("Light" + i).set(0f, 0f, 0f, 0f);
                radii[i] = 1f;
            }
        }
        shader.safeGetUniform("Radii").set(radii[0], radii[1], radii[2], radii[3]);

        RenderSystem.setShader(() -> shader);
        // Depth testing and depth writes are off so the full-screen quad is never rejected and
        // leaves the depth buffer as it was; blending is off so the shader output replaces each
        // pixel.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableBlend();

        BufferBuilder quad = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION);
        quad.addVertex(0f, 0f, 0f);
        quad.addVertex(1f, 0f, 0f);
        quad.addVertex(1f, 1f, 0f);
        quad.addVertex(0f, 1f, 0f);
        BufferUploader.drawWithShader(quad.buildOrThrow());

        // Restored to enabled, not to whatever they were before the pass.
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
    }

    /**
     * Static handlers only; the class is never instantiated.
     */
    private MuzzleLightRenderer() {
    }
}
