package com.selrino.client.bossfight;

import com.selrino.boss.fight.FightNet;
import com.selrino.config.TmConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Applies the server's {@link FightNet.ShakePacket}s as an additive, eased camera jitter.
 * One accumulator; the strongest overlapping shake wins. The whole effect can be turned off via
 * {@link TmConfig#BOSS_CAMERA_SHAKE}.
 */
@EventBusSubscriber(modid = "selrino", value = Dist.CLIENT)
public final class CameraShake {
    private static float strength;
    /**
     * Starts at 1 so remaining never divides by zero before the first packet.
     */
    private static int ticks = 1;
    private static float start = -1e9f; // game time the current shake began (-1e9 = never)

    /** The strongest live shake wins; a new one only replaces it when it is at least as strong
     * as what is still left. */
    public static void accept(FightNet.ShakePacket packet) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        float now = mc.level.getGameTime();
        // Compares against the eased remainder. Example: strength 0.8, 20 ticks, 5 ticks in gives
        // 0.45.
        if (packet.strength() >= remaining(now)) {
            strength = Math.min(1f, packet.strength());
            // At least one tick, which also keeps remaining from dividing by zero.
            ticks = Math.max(1, packet.ticks());
            start = now;
        }
    }

    /** Eased remaining strength in [0, strength]: starts hard, settles fast (k² ease). */
    static float remaining(float now) {
        float k = 1f - (now - start) / ticks; // 1 → 0 over the shake's lifetime
        // k above 1 means a time before the start; that also counts as no shake.
        return (k <= 0f || k > 1f) ? 0f : strength * k * k;
    }

    @SubscribeEvent
    public static void onCamera(ViewportEvent.ComputeCameraAngles event) {
        // Shake stays on until the client config has loaded.
        if (TmConfig.CLIENT_SPEC.isLoaded()
                && !TmConfig.BOSS_CAMERA_SHAKE.get()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        float now = mc.level.getGameTime() + (float) event.getPartialTick();
        float a = remaining(now);
        if (a <= 0f) {
            return;
        }
        // Summed sines of unrelated frequencies: irregular but deterministic.
        float t = now * 1.9f;
        // At full strength yaw moves up to 3.6°, pitch up to 2.7° and roll up to 1.6°.
        event.setYaw(event.getYaw() + a * 2.4f * (Mth.sin(t * 2.1f) + 0.5f * Mth.sin(t * 5.3f + 1f)));
        event.setPitch(event.getPitch() + a * 1.8f * (Mth.cos(t * 2.7f) + 0.5f * Mth.sin(t * 4.1f + 2f)));
        event.setRoll(event.getRoll() + a * 1.6f * Mth.sin(t * 3.3f + 0.5f));
    }

    private CameraShake() {
    }
}
