package com.selrino.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.entity.EntityKineticBullet;
import com.selrino.ammo.AmmoVariant;
import com.selrino.combat.GunRounds;
import com.selrino.config.TmConfig;
import com.selrino.mixin.EntityKineticBulletAccessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Client-only bright streaks for tracer rounds. The local shooter gets a
 * predicted streak the moment they fire; other tracer bullets are followed
 * from the bullet entity's own motion.
 *
 * <p>Geometry is camera-facing ribbon quads drawn with the lightning render
 * type after particles.
 */
@EventBusSubscriber(modid = "selrino", value = Dist.CLIENT)
public final class TracerStreaks {
    /**
     * Ribbon half-widths in blocks, used as the floor; distance scaling below can only widen them.
     */
    static final float CORE_W = 0.035f;      // hot incandescent center
    static final float GLOW_W = 0.11f;       // outer orange bloom
    static final float GLOW_ALPHA = 0.45f;   // bloom opacity vs core
    // Both widths also scale with camera distance (see draw).
    static final float CORE_PER_BLOCK = 0.0012f;
    static final float GLOW_PER_BLOCK = 0.004f;
    static final float LIGHT = 0.45f;        // point light strength at the head
    static final float LIGHT_RADIUS = 3f;
    /**
     * Streaks with no block hit within this range end at the full 256-block point.
     */
    static final double REACH = 256d;        // predicted-streak ray length
    static final double FALLBACK_SPEED = 150d; // if bullet data is absent
    /**
     * Applies to both PREDICTED and FOLLOWED; past it the oldest predicted streak is dropped
     * first.
     */
    private static final int KEEP = 48;      // ring cap

    /** A locally fired streak: fixed endpoints, drawn until it fades. */
    private record Predicted(Vec3 origin, Vec3 dir, TracerStreak streak) {}

    /** An observed bullet streak: live endpoints, fades out once it's gone. */
    private record Followed(Vec3 pos, Vec3 dir, double traveled, long atMs, boolean gone) {}

    private static final List<Predicted> PREDICTED = new ArrayList<>();
    private static final Map<Integer, Followed> FOLLOWED = new HashMap<>();

    /** Whether this synced bullet is a glowing (tracer) round. */
    public static boolean glows(EntityKineticBullet bullet) {
        var acc = (EntityKineticBulletAccessor) bullet;
        return TracerStreak.glows(bullet.isTracerAmmo(), acc.selrino$getIgniteEntity(),
                acc.selrino$getLife());
    }

    /** Whether this bullet is a dragon's breath round. */
    public static boolean isDragonsBreath(EntityKineticBullet bullet) {
        var acc = (EntityKineticBulletAccessor) bullet;
        return TracerStreak.isDragonsBreath(bullet.isTracerAmmo(), acc.selrino$getIgniteEntity(),
                acc.selrino$getLife());
    }

    /** Local-player shot: draw the streak right now instead of waiting a trip. */
    public static void shot(LivingEntity shooter, ItemStack gun) {
        var mc = Minecraft.getInstance();
        // Own streak only.
        if (mc.level == null || mc.player == null || shooter != mc.player) return;
        // Only tracer variants; dragon's breath and standard rounds get no streak.
        AmmoVariant v = GunRounds.peekNext(gun);
        // Peeks rather than consumes, so the streak reflects the round about to leave the gun.
        if (v == AmmoVariant.DRAGONS_BREATH || v == AmmoVariant.STANDARD
                || !TmConfig.variantStats(v).tracer()) return;

        // Straight ray from the eye to where the round would land.
        Vec3 eye = shooter.getEyePosition();
        Vec3 look = shooter.getLookAngle();
        Vec3 far = eye.add(look.scale(REACH));
        BlockHitResult hit = mc.level.clip(new ClipContext(eye, far,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shooter));
        // On a miss the ray's far end stands in as the target.
        Vec3 target = hit.getType() == HitResult.Type.MISS ? far : hit.getLocation();

        Vec3 muzzle = muzzle(mc, eye, look);
        Vec3 span = target.subtract(muzzle);
        double length = span.length();
        // Below 0.05 blocks the 1 / length normalisation would blow up, so no streak is made.
        if (length < 0.05) return;
        // Speed is divided by 1000 to match the millisecond clock, e.g. the 150 fallback becomes
        // 0.15 per ms.
        PREDICTED.add(new Predicted(muzzle, span.scale(1 / length),
                new TracerStreak(length, speed(gun) / 1000d, Util.getMillis())));
        while (PREDICTED.size() > KEEP) PREDICTED.remove(0);
    }

    /**
     * Approximates the muzzle point from the camera: 0.6 forward, offset right
     * 0.22 and down 0.16 at hip fire, shifting toward the center while aiming.
     */
    private static Vec3 muzzle(Minecraft mc, Vec3 eye, Vec3 look) {
        float aim = 0f;
        // Any runtime failure reading aim progress leaves aim at 0, the hip-fire pose.
        try {
            aim = IClientPlayerGunOperator.fromLocalPlayer(mc.player).getClientAimingProgress(1f);
        } catch (RuntimeException ignored) {
            // aiming progress unavailable; assume hip-fire
        }
        // Looking straight up or down makes look × up zero, so the world X axis is used instead.
        Vec3 right = look.cross(new Vec3(0, 1, 0));
        right = right.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : right.normalize();
        Vec3 up = right.cross(look).normalize();
        // At aim 0 the offset is 0.22 right and 0.16 down; at full aim, 0 right and 0.08 down.
        double side = 0.22 * (1f - aim);
        double down = 0.16 - 0.08 * aim;
        return eye.add(look.scale(0.6)).add(right.scale(side)).subtract(up.scale(down));
    }

    /** Bullet speed from the gun's bullet data, or FALLBACK_SPEED. */
    private static double speed(ItemStack gun) {
        if (!(gun.getItem() instanceof IGun g)) return FALLBACK_SPEED;
        // A missing index or a non-positive speed both fall back to FALLBACK_SPEED.
        return TimelessAPI.getCommonGunIndex(g.getGunId(gun))
                .map(i -> (double) i.getBulletData().getSpeed())
                .filter(s -> s > 0)
                .orElse(FALLBACK_SPEED);
    }

    /** Drops expired streaks and updates followed bullets each client tick. */
    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        if (mc.level == null) {
            // Leaving the world drops every streak so none carry into the next level.
            PREDICTED.clear();
            FOLLOWED.clear();
            return;
        }
        long now = Util.getMillis();
        // Predicted streaks expire by wall clock, so this runs before the pause check.
        PREDICTED.removeIf(p -> !p.streak().alive(now));
        if (mc.isPaused()) return;

        // Followed state only advances while the game runs, so a pause doesn't
        // fade every in-flight streak at once.
        Set<Integer> seen = new HashSet<>();
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (!(entity instanceof EntityKineticBullet b)) continue;
            // Only bullets that trackEntity accepts for this glow and ownership pair are followed.
            if (!TracerStreak.trackEntity(glows(b), b.getOwner() == mc.player)) continue;
            Vec3 pos = b.position();
            // Movement since the previous tick; its length adds to `traveled`.
            Vec3 step = pos.subtract(b.xo, b.yo, b.zo);
            Followed f = FOLLOWED.get(b.getId());
            // A bullet that did not move keeps its last direction, or its velocity direction on
            // first sight.
            Vec3 dir = step.lengthSqr() > 1e-8 ? step.normalize()
                    : f != null ? f.dir() : b.getDeltaMovement().normalize();
            FOLLOWED.put(b.getId(), new Followed(pos, dir,
                    (f == null ? 0 : f.traveled()) + step.length(), now, false));
            seen.add(b.getId());
        }
        // Bullets missing this tick are marked gone and stamped with now; ones already gone keep
        // their first stamp, so the fade is not restarted.
        FOLLOWED.replaceAll((id, f) -> !seen.contains(id) && !f.gone()
                ? new Followed(f.pos(), f.dir(), f.traveled(), now, true) : f);
        // 120 ms matches fade(), so an entry is removed once its brightness reaches 0.
        FOLLOWED.values().removeIf(f -> f.gone() && now - f.atMs() > 120L);
        while (FOLLOWED.size() > KEEP) FOLLOWED.remove(FOLLOWED.keySet().iterator().next());
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (PREDICTED.isEmpty() && FOLLOWED.isEmpty()) return;
        var mc = Minecraft.getInstance();
        if (mc.level == null) return;
        long now = Util.getMillis();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // Shifting by the negated camera position lets world coordinates be fed straight to the
        // vertices.
        pose.translate(-cam.x, -cam.y, -cam.z);
        Matrix4f m = pose.last().pose();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer vc = buffers.getBuffer(RenderType.lightning());

        for (Predicted p : PREDICTED) {
            TracerStreak s = p.streak();
            if (!s.alive(now)) continue;
            // Predicted streaks run tail to head along the fixed ray, both advancing with time.
            draw(vc, m,
                    p.origin().add(p.dir().scale(s.tail(now))),
                    p.origin().add(p.dir().scale(s.head(now))),
                    cam, s.brightness(now));
        }
        for (var entry : FOLLOWED.entrySet()) {
            Followed f = entry.getValue();
            Vec3 head = f.pos();
            float bright = fade(f, now);
            if (!f.gone()) {
                Entity b = mc.level.getEntity(entry.getKey());
                // A gone bullet stays at its last ticked position while it fades.
                if (b != null) head = b.getPosition(partial); // live position, no 1-tick lag
            }
            // Followed streaks are at most 3 blocks long and shorter until the bullet has
            // travelled that far.
            double len = Math.min(3.0, f.traveled());
            if (len < 0.05 || bright <= 0) continue;
            draw(vc, m, head.subtract(f.dir().scale(len)), head, cam, bright);
        }
        // Flush before popPose so the vertices are drawn with the matrix they were built under.
        buffers.endBatch(RenderType.lightning());
        pose.popPose();
    }

    /** Dynamic lights for {@link MuzzleLights} to batch with muzzle flashes. */
    public static List<MuzzleLights.Light> lights(long nowMs) {
        if (PREDICTED.isEmpty() && FOLLOWED.isEmpty()) return List.of();
        List<MuzzleLights.Light> out = new ArrayList<>();
        for (Predicted p : PREDICTED) {
            TracerStreak s = p.streak();
            if (!s.alive(nowMs)) continue;
            Vec3 h = p.origin().add(p.dir().scale(s.head(nowMs)));
            out.add(new MuzzleLights.Light(h.x, h.y, h.z, LIGHT * s.brightness(nowMs), LIGHT_RADIUS));
        }
        // Followed lights use the last ticked position, not the interpolated one used for drawing.
        for (Followed f : FOLLOWED.values()) {
            float b = fade(f, nowMs);
            if (b > 0) out.add(new MuzzleLights.Light(f.pos().x, f.pos().y, f.pos().z, LIGHT * b, LIGHT_RADIUS));
        }
        return out;
    }

    private static float fade(Followed f, long nowMs) {
        // Linear fade over 120 ms after disappearing, e.g. 60 ms later gives 0.5.
        return f.gone() ? Math.max(0, 1 - (nowMs - f.atMs()) / 120f) : 1;
    }

    /** Camera-facing ribbon: orange bloom, then a white-hot core down the middle. */
    private static void draw(VertexConsumer vc, Matrix4f m, Vec3 tail, Vec3 head, Vec3 cam, float bright) {
        // Widths grow with the streak's distance from the camera (at its midpoint).
        float d = (float) cam.distanceTo(tail.add(head).scale(0.5));
        // At 100 blocks the glow is 0.4 and the core 0.12; below about 27.5 and 29 blocks the
        // fixed minimums apply.
        float glowW = Math.max(GLOW_W, d * GLOW_PER_BLOCK);
        float coreW = Math.max(CORE_W, d * CORE_PER_BLOCK);
        // Bloom goes first so the narrower core is laid over it.
        quad(vc, m, tail, head, cam, glowW, 1.0f, 0.353f, 0.118f, GLOW_ALPHA * bright);
        quad(vc, m, tail, head, cam, coreW, 1.0f, 0.941f, 0.847f, bright);
    }

    private static void quad(VertexConsumer vc, Matrix4f m, Vec3 a, Vec3 b, Vec3 cam,
                             float w, float r, float g, float bl, float alpha) {
        // Perpendicular to both the streak and the view line, so the ribbon's face turns toward
        // the camera.
        Vec3 side = b.subtract(a).cross(cam.subtract(a.add(b).scale(0.5)));
        if (side.lengthSqr() < 1e-10) return; // streak aimed (near-)straight at the camera
        side = side.normalize().scale(w);
        // Vertex order a+, b+, b−, a− walks the quad's outline.
        vc.addVertex(m, (float) (a.x + side.x), (float) (a.y + side.y), (float) (a.z + side.z)).setColor(r, g, bl, alpha);
        vc.addVertex(m, (float) (b.x + side.x), (float) (b.y + side.y), (float) (b.z + side.z)).setColor(r, g, bl, alpha);
        vc.addVertex(m, (float) (b.x - side.x), (float) (b.y - side.y), (float) (b.z - side.z)).setColor(r, g, bl, alpha);
        vc.addVertex(m, (float) (a.x - side.x), (float) (a.y - side.y), (float) (a.z - side.z)).setColor(r, g, bl, alpha);
    }

    private TracerStreaks() {}
}
