// Stand-in for Minecraft's LerpingBossEvent: a boss bar on the client, its progress set at once.
package net.minecraft.client.gui.components;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class LerpingBossEvent extends BossEvent {
    protected float targetPercent;
    protected long setTime;

    public LerpingBossEvent(UUID id, Component name, float progress, BossEvent.BossBarColor color,
            BossEvent.BossBarOverlay overlay, boolean darkenScreen, boolean bossMusic, boolean worldFog) {
        super(id, name, color, overlay);
        this.targetPercent = progress;
        this.progress = progress;
        // bossMusic and worldFog are ignored, unlike Minecraft, which stores both on the event.
        setDarkenScreen(darkenScreen);
    }

    @Override
    public void setProgress(float progress) {
        this.progress = progress;
        this.targetPercent = progress;
    }

    @Override
    public float getProgress() {
        return progress;
    }
}
