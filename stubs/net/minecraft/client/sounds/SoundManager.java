// Stand-in for Minecraft's SoundManager: keeps the sounds playing (nothing is heard), so what was played can be looked up.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Options;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();
    private final Options options;

    public SoundManager(Options options) {
        this.options = options;
    }

    public void play(SoundInstance sound) {
        // Sounds stay active until stop is called; none finish by themselves here.
        playing.add(sound);
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
    }

    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound);
    }
}
