// Stand-in for Minecraft's Music: a music track choice (sound, delays, whether it cuts the current track).
package net.minecraft.sounds;

import net.minecraft.core.Holder;

public class Music {
    private final Holder<SoundEvent> event;
    /**
     * minDelay and maxDelay are stored but, unlike the game's Music, have no getters here.
     */
    private final int minDelay;
    private final int maxDelay;
    private final boolean replaceCurrentMusic;

    public Music(Holder<SoundEvent> event, int minDelay, int maxDelay, boolean replaceCurrentMusic) {
        this.event = event;
        this.minDelay = minDelay;
        this.maxDelay = maxDelay;
        this.replaceCurrentMusic = replaceCurrentMusic;
    }

    public Holder<SoundEvent> getEvent() {
        return event;
    }

    public boolean replaceCurrentMusic() {
        return replaceCurrentMusic;
    }
}
