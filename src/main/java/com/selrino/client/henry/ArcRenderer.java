/*
 * Client-side store and renderer for short-lived lightning arcs and expanding shockwave rings. add
 * and addWave append entries stamped with the current tick counter and a random seed. onTick
 * advances that counter, expires arcs by a per-style lifetime and waves once they pass their
 * maximum radius, and spawns spark and block-debris particles along each live wave front. onRender
 * draws every entry into the lightning render type through draw, drawRing (style 5) or drawWave,
 * which all build their strips from quad. Jitter is re-seeded from the stored seed plus age/2, so
 * each shape holds for two ticks and then changes.
 */
package com.selrino.client.henry;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.selrino.boss.henry.ArcEffects;
import com.selrino.boss.henry.HenryFx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/** 客户端闪电弧渲染：jittered 多段线，ADDITIVE 堆亮。 */
@EventBusSubscriber(modid = "selrino", value = Dist.CLIENT)
public final class ArcRenderer {
  /**
   * from and to are the endpoints (for style 5, the ring centre and a point on its rim); style
   * picks lifetime, colour, width and shape; seed fixes the jitter; born is the tick counter at
   * creation.
   */
  private record Arc(Vec3 from, Vec3 to, int style, long seed, int born) {}

  /** 渲染侧冲击波：半径从 1.5 起按速度线性扩张。 */
  private record Wave(HenryFx.Wave w, long seed, int born) {
    /**
     * Example: speed 0.8 at age 5 gives 1.5 + 4.0 = 5.5. While a wave is still in its delay, age
     * is negative and the radius comes out below 1.5.
     */
    float radius(float age) {
      return 1.5F + w.speed() * age;
    }
  }

  /**
   * Both lists are bounded by the add methods, at 256 arcs and 32 waves, by dropping the oldest
   * entry first.
   */
  private static final List<Arc> ARCS = new ArrayList<>();
  private static final List<Wave> WAVES = new ArrayList<>();
  private static final RandomSource SEEDS = RandomSource.create();
  /**
   * Never reset; ages are always computed as ticks minus born, so only differences matter.
   */
  private static int ticks;

  private ArcRenderer() {}

  public static void add(ArcEffects.Payload p) {
    // When the list is full the oldest arc at index 0 is evicted, so adding never grows it past
    // 256.
    if (ARCS.size() >= 256) ARCS.remove(0);
    ARCS.add(new Arc(p.from(), p.to(), p.style(), SEEDS.nextLong(), ticks));
  }

  public static void addWave(HenryFx.Wave w) {
    if (WAVES.size() >= 32) WAVES.remove(0);
    WAVES.add(new Wave(w, SEEDS.nextLong(), ticks));
  }

  /**
   * Lifetime in ticks per style; style 1 and any unlisted style use 8. An arc is removed once
   * ticks - born exceeds this value, so a style 0 arc is kept for ages 0 through 6.
   */
  private static int life(int style) {
    return switch (style) {
      case 0 -> 6;
      case 2 -> 7;
      case 3 -> 10;
      case 4 -> 8;
      case 5 -> 6;
      case 6 -> 5;
      case 7 -> 9;
      default -> 8;
    };
  }

  @SubscribeEvent
  public static void onTick(ClientTickEvent.Post event) {
    ticks++;
    // 按样式寿命清理。
    ARCS.removeIf(a -> ticks - a.born() > life(a.style()));
    // Arcs are expired before this check, but with no level loaded both lists are emptied, so
    // nothing carries over into the next world.
    ClientLevel level = Minecraft.getInstance().level;
    if (level == null) {
      ARCS.clear();
      WAVES.clear();
      return;
    }
    // The radius is taken at age minus delay, so a wave still waiting out its delay has a small
    // radius and is kept.
    WAVES.removeIf(w -> w.radius(ticks - w.born() - w.w().delay()) > w.w().max());
    // 冲击波前沿：一圈火花，部分点带起脚下方块碎屑。
    for (Wave w : WAVES) {
      float age = ticks - w.born() - w.w().delay();
      // Waves still inside their delay spawn no particles.
      if (age < 0) continue;
      float r = w.radius(age);
      RandomSource rnd = level.random;
      // Each tick places 14 sparks at random angles on the current circle, each pushed outward at
      // 0.15 and up at 0.12. Every third one (i = 0, 3, 6, 9, 12, so five per wave) also samples
      // the block half a unit below wave height and, unless it is air, throws up debris of that
      // block.
      for (int i = 0; i < 14; i++) {
        double a = rnd.nextDouble() * Math.PI * 2;
        double x = w.w().x() + Math.cos(a) * r;
        double z = w.w().z() + Math.sin(a) * r;
        double y = w.w().y();
        level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                x, y + 0.15, z, Math.cos(a) * 0.15, 0.12, Math.sin(a) * 0.15);
        if (i % 3 == 0) {
          BlockState st = level.getBlockState(BlockPos.containing(x, y - 0.5, z));
          if (!st.isAir()) {
            level.addParticle(new BlockParticleOption(
                    ParticleTypes.BLOCK, st), x, y + 0.1, z, 0.0, 0.25, 0.0);
          }
        }
      }
    }
  }

  @SubscribeEvent
  public static void onRender(RenderLevelStageEvent event) {
    // Drawing happens only at the after-particles stage and is skipped outright when there is
    // nothing to draw.
    if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
        || (ARCS.isEmpty() && WAVES.isEmpty())) return;
    Vec3 cam = event.getCamera().getPosition();
    PoseStack pose = event.getPoseStack();
    pose.pushPose();
    // Shifting by the negative camera position lets the world-space points below be passed
    // straight to the vertex consumer.
    pose.translate(-cam.x, -cam.y, -cam.z);
    Matrix4f m = pose.last().pose();
    MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
    VertexConsumer vc = buffers.getBuffer(RenderType.lightning());
    float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
    for (Arc a : ARCS) {
      if (a.style() == 5) drawRing(vc, m, a, cam, partial);
      else draw(vc, m, a, cam, partial);
    }
    for (Wave w : WAVES) drawWave(vc, m, w, cam, partial);
    // The lightning batch is flushed before the pose is popped, so the vertices are submitted
    // while this matrix is still in effect.
    buffers.endBatch(RenderType.lightning());
    pose.popPose();
  }

  private static void draw(VertexConsumer vc, Matrix4f m, Arc a, Vec3 cam, float partial) {
    // Fade falls linearly from 1 to 0 over life + 1 ticks. Example: style 0 (life 6) at age 3.5
    // gives 1 - 3.5/7 = 0.5.
    float age = (ticks - a.born()) + partial;
    float fade = Math.max(0f, 1f - age / (life(a.style()) + 1f));
    Vec3 d = a.to().subtract(a.from());
    double len = d.length();
    // Arcs shorter than 0.05 are skipped, so a near-zero direction is never normalised.
    if (len < 0.05) return;
    // 直线样式只画一段发光线，其余样式分段 jitter。
    boolean straight = a.style() == 2 || a.style() == 4 || a.style() == 6;
    // Jittered arcs use three segments per block, clamped to 4..40. Example: length 5 gives 15,
    // length 1 gives 4 and length 20 gives 40.
    int n = straight ? 1 : (int) Math.max(4, Math.min(40, len * 3));
    RandomSource r = RandomSource.create(a.seed() + (long)(age / 2f)); // 每 2tick 抖一次形
    // The helper axis switches to X when the arc is nearly vertical, so the cross products below
    // do not collapse to zero.
    Vec3 up = Math.abs(d.normalize().y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
    Vec3 s1 = d.cross(up).normalize();
    Vec3 s2 = d.cross(s1).normalize();
    // Example: length 4 gives 0.12 * 2 = 0.24; the 0.6 cap is reached at length 25.
    double amp = straight ? 0.0 : Math.min(0.6, 0.12 * Math.sqrt(len)); // 距离自适应抖动幅度
    Vec3[] pts = new Vec3[n + 1];
    for (int i = 0; i <= n; i++) {
      double t = (double) i / n;
      double taper = Math.sin(Math.PI * t); // 两端钉死，中段最抖
      pts[i] = a.from().add(d.scale(t))
          .add(s1.scale((r.nextDouble() - 0.5) * 2 * amp * taper))
          .add(s2.scale((r.nextDouble() - 0.5) * 2 * amp * taper));
    }
    // 颜色/宽度随样式。
    float[] glow = switch (a.style()) {
      case 0 -> new float[]{0.55f, 0.6f, 1f};
      case 2 -> new float[]{0.7f, 0.95f, 1f};    // 亮青
      case 3 -> new float[]{0.8f, 0.4f, 1f};     // 紫
      case 4 -> new float[]{0.75f, 0.95f, 1f};
      case 6 -> new float[]{0.45f, 0.95f, 1f};   // 青蓝
      case 7 -> new float[]{0.6f, 0.75f, 1f};
      default -> new float[]{0.35f, 0.85f, 1f};  // 冰蓝
    };
    // Widths are half-widths, because quad offsets both edges by the width, so a strip is twice as
    // wide as the value.
    float glowW = switch (a.style()) {
      case 2 -> 0.28f;
      case 4 -> 0.9f;
      case 6 -> 0.55f;
      case 7 -> 0.45f;
      default -> 0.13f;
    };
    float coreW = switch (a.style()) {
      case 2 -> 0.09f;
      case 4 -> 0.28f;
      case 6 -> 0.17f;
      case 7 -> 0.12f;
      default -> 0.035f;
    };
    // Each segment is drawn twice, first a wide tinted glow and then a narrow white core over it,
    // and additive blending makes the overlap brightest.
    for (int i = 0; i < n; i++) {
      quad(vc, m, pts[i], pts[i + 1], cam, glowW, glow[0], glow[1], glow[2], 0.45f * fade);
      quad(vc, m, pts[i], pts[i + 1], cam, coreW, 1f, 1f, 1f, 0.9f * fade);
    }
    // 样式 7 额外从主干分出 3 根枝杈。
    if (a.style() == 7) branches(vc, m, pts, r, cam, fade);
  }

  /** 树枝：从主干随机点分岔几根垂坠细线，长度随机。 */
  private static void branches(VertexConsumer vc, Matrix4f m,
                               Vec3[] pts, RandomSource r, Vec3 cam, float fade) {
    // n is the main-arc segment count. Style 7 is never straight, so n is at least 4.
    int n = pts.length - 1;
    for (int b = 0; b < 3; b++) {
      // Start points fall between index 2 and index 2 + max(1, n - 6) - 1. For n = 15 that is
      // 2..10, and for n = 4 it is always index 2. The same random source continues from the main
      // arc, so branches also hold still for two ticks.
      int from = 2 + r.nextInt(Math.max(1, n - 6));
      Vec3 p = pts[from];
      // 分支朝斜下外侧
      double a = r.nextDouble() * Math.PI * 2;
      double len = 3.0 + r.nextDouble() * 5.0;
      // Downward is weighted 1 against 0.7 sideways, so branches droop outward in a random
      // heading.
      Vec3 dir = new Vec3(Math.cos(a) * 0.7, -1.0, Math.sin(a) * 0.7).normalize();
      int steps = 5;
      for (int s = 0; s < steps; s++) {
        Vec3 q = p.add(dir.scale(len / steps))
                .add((r.nextDouble() - 0.5) * 0.5, (r.nextDouble() - 0.5) * 0.3, (r.nextDouble() - 0.5) * 0.5);
        // Widths taper over the five steps from full down to 0.2 at the last step.
        float k = 1f - (float) s / steps;
        quad(vc, m, p, q, cam, 0.16f * k, 0.6f, 0.75f, 1f, 0.35f * fade);
        quad(vc, m, p, q, cam, 0.045f * k, 1f, 1f, 1f, 0.8f * fade);
        p = q;
      }
    }
  }

  /** 电环：以 from 为圆心、from→to 为法向与半径的一圈 jitter 闪电。 */
  private static void drawRing(VertexConsumer vc, Matrix4f m,
                               Arc a, Vec3 cam, float partial) {
    // Same fade rule as draw, so a style 5 ring (life 6) is gone after seven ticks.
    float age = (ticks - a.born()) + partial;
    float fade = Math.max(0f, 1f - age / (life(a.style()) + 1f));
    Vec3 axis = a.to().subtract(a.from());
    double radius = axis.length();
    // A zero-radius ring is skipped for the same reason as a zero-length arc.
    if (radius < 0.05) return;
    Vec3 n = axis.normalize();
    Vec3 u = n.cross(Math.abs(n.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
    Vec3 v = n.cross(u).normalize();
    RandomSource r = RandomSource.create(a.seed() + (long)(age / 2f));
    int segments = 20;
    Vec3[] pts = new Vec3[segments + 1];
    for (int i = 0; i <= segments; i++) {
      double t = (i * Math.PI * 2) / segments;
      // Each rim point is moved radially by up to ±6 percent of the radius.
      double k = radius * (1 + (i == segments ? 0 : (r.nextDouble() - 0.5) * 0.12)); // 环上 jitter
      pts[i] = a.from().add(u.scale(Math.cos(t) * k)).add(v.scale(Math.sin(t) * k));
    }
    // The final point is replaced by the first, so the ring closes without a gap.
    pts[segments] = pts[0]; // 闭环
    for (int i = 0; i < segments; i++) {
      quad(vc, m, pts[i], pts[i + 1], cam, 0.13f, 1f, 0.55f, 0.15f, 0.6f * fade); // 炽橙发光
      quad(vc, m, pts[i], pts[i + 1], cam, 0.045f, 1f, 0.9f, 0.7f, 0.95f * fade);  // 白热内核
    }
  }

  private static void drawWave(VertexConsumer vc, Matrix4f m,
                               Wave w, Vec3 cam, float partial) {
    // Age excludes the delay, so nothing is drawn until the delay has elapsed.
    float age = (ticks - w.born() - w.w().delay()) + partial;
    if (age < 0) return;
    float max = w.w().max();
    // The trailing ring sits 0.9 inside the main one. Either ring is skipped at radius 0.3 or
    // less, or beyond max.
    for (int ring = 0; ring < 2; ring++) { // 主环 + 拖尾薄环
      float r = w.radius(age) - ring * 0.9f;
      if (r <= 0.3f || r > max) continue;
      // 越宽越淡，拖尾环更淡
      float fade = (1f - 0.7f * r / max) * (ring == 0 ? 1f : 0.45f);
      // 段数随半径增长，轻微径向 jitter 让它不是完美圆环
      int segments = (int) Math.max(24, Math.min(120, r * 5));
      // Offsetting the seed per ring keeps the two rings' jitter different. Fade example: at half
      // of max, 1 - 0.35 = 0.65 for the main ring and 0.29 for the trail.
      RandomSource rnd = RandomSource.create(w.seed() + ring * 7919L + (long)(age / 2f));
      Vec3[] pts = new Vec3[segments + 1];
      for (int i = 0; i < segments; i++) {
        double t = (i * Math.PI * 2) / segments;
        double k = r + (rnd.nextDouble() - 0.5) * 0.5; // 径向 jitter ±0.25
        // Points are lifted 0.1 to 0.55 above the wave height, so the ring ripples vertically as
        // well.
        pts[i] = new Vec3(w.w().x() + Math.cos(t) * k, w.w().y() + 0.1 + rnd.nextDouble() * 0.45,
            w.w().z() + Math.sin(t) * k);
      }
      pts[segments] = pts[0];
      for (int i = 0; i < segments; i++) {
        quad(vc, m, pts[i], pts[i + 1], cam, 0.24f, 0.35f, 0.85f, 1f, 0.5f * fade);  // 冰蓝发光
        quad(vc, m, pts[i], pts[i + 1], cam, 0.07f, 1f, 1f, 1f, 0.95f * fade);       // 白热内核
      }
    }
  }

  /** 两点间一条面向相机的发光矩形片（闪电带，非细线）。 */
  private static void quad(VertexConsumer vc, Matrix4f m,
                           Vec3 a, Vec3 b, Vec3 cam, float w, float r, float g, float bl, float alpha) {
    // side is perpendicular to both the segment and the line to the camera, so the strip faces the
    // viewer. It is skipped when the segment has zero length or points straight at the camera.
    Vec3 dir = b.subtract(a);
    Vec3 toCam = cam.subtract(a.add(b).scale(0.5));
    Vec3 side = dir.cross(toCam);
    if (side.lengthSqr() < 1e-8) return;
    side = side.normalize().scale(w);
    // Corners run a+side, b+side, b-side, a-side, giving one quad of total width 2w.
    vc.addVertex(m, (float)(a.x + side.x), (float)(a.y + side.y), (float)(a.z + side.z)).setColor(r, g, bl, alpha);
    vc.addVertex(m, (float)(b.x + side.x), (float)(b.y + side.y), (float)(b.z + side.z)).setColor(r, g, bl, alpha);
    vc.addVertex(m, (float)(b.x - side.x), (float)(b.y - side.y), (float)(b.z - side.z)).setColor(r, g, bl, alpha);
    vc.addVertex(m, (float)(a.x - side.x), (float)(a.y - side.y), (float)(a.z - side.z)).setColor(r, g, bl, alpha);
  }
}
