/*
 * Client-side screen shake that keeps a single active shake, described by strength, ticks left and
 * total ticks. add replaces it only when the new strength is at least the current decayed
 * strength. onTick counts the shake down and cancels it when no level is loaded. onAngles adds
 * sine-based offsets to yaw, pitch and roll, scaled by the remaining fraction and the player's
 * screen-effect scale.
 */
package com.selrino.client.henry;

import com.selrino.boss.henry.HenryFx;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/** 客户端震屏：取最强未衰减一项叠加衰减角度噪声。全部走渲染侧，不碰服务端。 */
@EventBusSubscriber(modid = "selrino", value = Dist.CLIENT)
public final class CameraShake {
  private static float strength;
  private static int left;
  private static int total;

  private CameraShake() {}

  public static void add(HenryFx.Shake s) {
    // Example: strength 1.0 with 10 of 20 ticks left decays to 0.5, so a new 0.4 shake is ignored
    // and a 0.6 shake replaces it. Strength is capped at 1.5, and duration is kept at a minimum of
    // 1 tick.
    float now = total > 0 ? strength * left / total : 0f;
    if (s.strength() < now) return; // 弱震不盖强震
    strength = Math.min(1.5f, s.strength());
    left = total = Math.max(1, s.ticks());
  }

  @SubscribeEvent
  public static void onTick(ClientTickEvent.Post event) {
    if (left > 0) left--;
    if (Minecraft.getInstance().level == null) left = 0; // 退出世界立刻止震
  }

  @SubscribeEvent
  public static void onAngles(ViewportEvent.ComputeCameraAngles event) {
    Minecraft mc = Minecraft.getInstance();
    if (left <= 0 || total <= 0 || mc.level == null) return;
    float scale = mc.options.screenEffectScale().get().floatValue();
    // A screen-effect setting of zero turns shaking off entirely.
    if (scale <= 0f) return;
    float partial = (float) event.getPartialTick();
    // Decay is linear and uses the partial tick for smoothness. Example: strength 1, 10 left of
    // 20, partial 0.5 gives 0.475. Each pair of sine weights sums to 1, so yaw and pitch swing at
    // most 2.2 * s degrees and roll at most 3 * s.
    float s = strength * Math.max(0f, (left - partial) / total) * scale;
    float t = mc.level.getGameTime() + partial;
    // 三轴不同频的正弦 = 伪噪声抖动；角度制，幅度单位是度。
    event.setYaw(event.getYaw() + s * 2.2f * (Mth.sin(t * 1.9f) * 0.6f + Mth.sin(t * 4.3f) * 0.4f));
    event.setPitch(event.getPitch() + s * 2.2f * (Mth.sin(t * 2.3f + 1.3f) * 0.6f + Mth.sin(t * 5.1f) * 0.4f));
    event.setRoll(event.getRoll() + s * 3.0f * Mth.sin(t * 2.7f + 0.7f));
  }
}
