// Stand-in for Blaze3D's VideoMode: a monitor's resolution and refresh rate.
package com.mojang.blaze3d.platform;

public final class VideoMode {
    private final int width;
    private final int height;
    private final int refreshRate;

    /**
     * Drops the colour bit depths; Blaze3D keeps them.
     */
    public VideoMode(int width, int height, int redBits, int greenBits, int blueBits, int refreshRate) {
        this.width = width;
        this.height = height;
        this.refreshRate = refreshRate;
    }

    public int getRefreshRate() {
        return refreshRate;
    }
}
