package com.selrino.client.henry;

import com.selrino.SelriNo;
import com.selrino.boss.henry.HenryVoice;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Plays Henry's voice lines on the client and tracks the current line for
 * subtitles.
 */
public final class HenryVoiceClient {
    /** Only one line plays at a time: a new line replaces whatever is playing. */
    @Nullable
    private static SoundInstance playing;
    @Nullable
    private static HenryVoice.Line line;
    /**
     * Game-time tick at which the current line began; alpha() measures from it.
     */
    private static long start;

    public static void play(HenryVoice.Payload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        if (playing != null) {
            // Stop this instance only, not every sound with the same id.
            mc.getSoundManager().stop(playing);
        }
        line = HenryVoice.Line.byId(payload.line());
        start = mc.level.getGameTime();
        // No attenuation and relative at (0, 0, 0): the line plays at full volume wherever the
        // listener is.
        playing = new SimpleSoundInstance(SelriNo.id("henry.voice." + line.id()),
                SoundSource.VOICE, 1f, 1f, SoundInstance.createUnseededRandom(),
                false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true);
        mc.getSoundManager().play(playing);
    }

    /** The subtitle for the current line; null outside the line's window. */
    @Nullable
    public static Component subtitle() {
        // Uses partial 0, so the subtitle is null at the exact endpoints t = 0 and t = ticks,
        // where alpha is 0.
        return alpha(0f) > 0f && line != null
                ? Component.translatable("voice.selrino.henry." + line.id())
                : null;
    }

    /** Fade envelope: 5 ticks in, 10 out. */
    public static float alpha(float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (line == null || mc.level == null) {
            return 0f;
        }
        float t = mc.level.getGameTime() - start + partial;
        // The line's window is [0, ticks] game ticks after start.
        if (t < 0 || t > line.ticks) {
            return 0f;
        }
        // For ticks = 60: t = 2.5 gives 0.5, t = 30 gives 1, t = 55 gives 0.5.
        return Mth.clamp(Math.min(t / 5f, (line.ticks - t) / 10f), 0f, 1f);
    }

    /** Forgets the current line, e.g. on logout. */
    static void reset() {
        line = null;
        playing = null;
    }

    private HenryVoiceClient() {
    }
}
