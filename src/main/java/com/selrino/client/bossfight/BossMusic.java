package com.selrino.client.bossfight;

import com.selrino.config.TmConfig;
import com.selrino.mob.tactical.BossBar;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.Music;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.SelectMusicEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Boss music while a boss bar is on screen. The override replaces the regular music while set;
 * once no bar has been seen for a while the track is stopped and normal music resumes.
 */
@EventBusSubscriber(modid = "selrino", value = Dist.CLIENT)
public final class BossMusic {
    // How many game ticks after the last seen bar the music stays active.
    static final int LINGER = 40;
    @Nullable private static BossBar.Style style;
    /**
     * Half of Long.MIN_VALUE keeps gameTime - seenAt from overflowing while still reading as long
     * past LINGER.
     */
    private static long seenAt = Long.MIN_VALUE / 2;
    @Nullable private static Music playing;

    /** Called when a boss bar of the given style is seen. */
    static void sawSteveBar(BossBar.Style s, long gameTime) {
        // The style switches only after more than 40 ticks without a bar.
        if (style == null || gameTime - seenAt > LINGER || gameTime < seenAt) {
            style = s; // a new style is only taken after a gap; within it the current one is kept
        }
        seenAt = gameTime;
    }

    /** The style's track, or null when the style carries none or the sound isn't registered. */
    @Nullable
    static Music music(BossBar.Style s) {
        String id = s.musicId();
        if (id == null) {
            return null;
        }
        return BuiltInRegistries.SOUND_EVENT
                .getHolder(ResourceLocation.withDefaultNamespace(id))
                .map(h -> new Music(h, 0, 0, true)) // replaces the current track
                .orElse(null);
    }

    @SubscribeEvent
    public static void onMusic(SelectMusicEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        // Music stays on until the client config has loaded.
        boolean enabled = !TmConfig.CLIENT_SPEC.isLoaded()
                || TmConfig.BOSS_MUSIC.get();
        long since = mc.level.getGameTime() - seenAt;
        boolean active = enabled && style != null
                && since >= 0 && since <= LINGER;
        if (active) {
            // Keep the current instance while it still plays the style's track.
            Music m = playing != null && style.musicId() != null
                    && playing.getEvent().is(ResourceLocation.withDefaultNamespace(style.musicId()))
                    ? playing : music(style);
            if (m != null) {
                playing = m;
                event.overrideMusic(m);
            }
        } else if (playing != null) {
            mc.getMusicManager().stopPlaying(playing);
            playing = null;
            // Cleared so the next bar starts with its own style.
            style = null;
        }
    }

    private BossMusic() {}
}
