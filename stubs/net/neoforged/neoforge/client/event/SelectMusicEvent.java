// Stand-in for NeoForge's SelectMusicEvent: posted when the client picks the background music.
package net.neoforged.neoforge.client.event;

import net.minecraft.sounds.Music;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import org.jetbrains.annotations.Nullable;

public class SelectMusicEvent extends Event implements ICancellableEvent {
    @Nullable
    private final Music originalMusic;
    @Nullable
    private Music music;

    public SelectMusicEvent(@Nullable Music music) {
        this.originalMusic = music;
        this.music = music;
    }

    /**
     * NeoForge's event also has getOriginalMusic and setMusic, which are absent here.
     */
    @Nullable
    public Music getMusic() {
        return music;
    }

    /** Sets the music and cancels the event so no later listener changes it. */
    public void overrideMusic(@Nullable Music newMusic) {
        this.music = newMusic;
        this.setCanceled(true);
    }
}
