package com.selrino.client.bossfight;

import com.selrino.boss.fight.FightNet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/** Full-screen white flash that decays over its duration; a weaker flash never overrides a
 *  stronger one that is still running. */
@EventBusSubscriber(modid = "selrino", value = Dist.CLIENT)
public final class FlashOverlay
{
    private static float strength;
    /**
     * Starting at 1 keeps the division in remaining() from being by zero.
     */
    private static int ticks = 1;
    /**
     * A start far in the past makes remaining() return 0 until the first flash arrives.
     */
    private static long start = -1_000_000_000L;

    public static void accept(FightNet.FlashPacket packet)
    {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        long now = mc.level.getGameTime();
        // An equal-strength flash restarts the current one; only a weaker one is ignored.
        if (packet.strength() < remaining(now - start)) return; // a stronger flash is running
        strength = Math.min(1.0F, packet.strength());
        // Durations under 1 tick are raised to 1 so the fade math never divides by zero.
        ticks = Math.max(1, packet.ticks());
        start = now;
        // Bell and pling, pitched higher for stronger flashes.
        mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_BELL.value(), 2.0F, 0.25F + 0.60F * strength));
        mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_PLING.value(), 2.0F, 0.15F + 0.40F * strength));
    }

    /** Takes the ticks since the start, so the float stays small however long the world has run. */
    static float remaining(float elapsed)
    {
        float k = elapsed / ticks;
        if (k < 0.0F || k >= 1.0F) return 0.0F;
        // Hold full for the first quarter, then fade out linearly.
        float hold = 0.25F;
        // With 20 ticks and 10 elapsed, k is 0.5, giving strength × (1 - 0.25/0.75), which is two
        // thirds.
        return k < hold ? strength : strength * (1.0F - (k - hold) / (1.0F - hold));
    }

    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Post event)
    {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        float a = remaining((mc.level.getGameTime() - start) + event.getPartialTick().getGameTimeDeltaPartialTick(false));
        if (a <= 0.01F) return;
        // Capped at 0.97 so the screen never goes fully opaque.
        int alpha = Math.round(255.0F * Math.min(0.97F, a));
        event.getGuiGraphics().fill(0, 0, event.getGuiGraphics().guiWidth(), event.getGuiGraphics().guiHeight(), alpha << 24 | 0xFFFFFF);
    }

    private FlashOverlay() {}
}
