// Stand-in for Minecraft's GameRenderer: holds the main camera and the current post effect; renders nothing.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

public class GameRenderer implements AutoCloseable {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private PostChain postEffect;
    private float darkenWorldAmount;
    private float darkenWorldAmountO;

    /** The stand-in's constructor: a renderer with a fresh camera. */
    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    public PostChain currentEffect() {
        return postEffect;
    }

    public float getDarkenWorldAmount(float partialTicks) {
        return darkenWorldAmountO + (darkenWorldAmount - darkenWorldAmountO) * partialTicks;
    }

    @Override
    public void close() {
    }
}
