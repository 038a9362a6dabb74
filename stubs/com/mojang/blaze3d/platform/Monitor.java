// Stand-in for Blaze3D's Monitor: a display and its current video mode.
package com.mojang.blaze3d.platform;

public final class Monitor {
    private final long monitor;
    private VideoMode currentMode;

    public Monitor(long monitor) {
        this.monitor = monitor;
        // A fixed 1920x1080 mode at 60 Hz; Blaze3D's Monitor reads its modes from GLFW.
        this.currentMode = new VideoMode(1920, 1080, 8, 8, 8, 60);
    }

    public VideoMode getCurrentMode() {
        return currentMode;
    }
}
