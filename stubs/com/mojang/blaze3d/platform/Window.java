// Stand-in for Blaze3D's Window: the game window's size and GUI scale (no real window is opened).
package com.mojang.blaze3d.platform;

public final class Window implements AutoCloseable {
    private final long window;
    private int width;
    private int height;
    private int framebufferWidth;
    private int framebufferHeight;
    private int guiScaledWidth;
    private int guiScaledHeight;
    private double guiScale = 1.0;
    private int framerateLimit = 120;
    private int refreshRate = 60;

    /** The stand-in's constructor: a window of the given size with no native handle. */
    public Window(int width, int height) {
        this.window = 0L;
        this.width = width;
        this.height = height;
        this.framebufferWidth = width;
        this.framebufferHeight = height;
        setGuiScale(1.0);
    }

    public int calculateScale(int guiScale, boolean forceUnicode) {
        int scale = 1;
        while (scale != guiScale && scale < framebufferWidth && scale < framebufferHeight
                && framebufferWidth / (scale + 1) >= 320 && framebufferHeight / (scale + 1) >= 240) {
            scale++;
        }
        if (forceUnicode && scale % 2 != 0) {
            scale++;
        }
        return scale;
    }

    public void setGuiScale(double scale) {
        guiScale = scale;
        int w = (int) (framebufferWidth / scale);
        guiScaledWidth = framebufferWidth / scale > w ? w + 1 : w;
        int h = (int) (framebufferHeight / scale);
        guiScaledHeight = framebufferHeight / scale > h ? h + 1 : h;
    }

    /**
     * Always null here, as no monitor exists; Blaze3D returns the monitor the window overlaps
     * most, and null only when none is found.
     */
    public Monitor findBestMonitor() {
        return null;
    }

    public int getRefreshRate() {
        return refreshRate;
    }

    public int getFramerateLimit() {
        return framerateLimit;
    }

    public long getWindow() {
        return window;
    }

    public int getWidth() {
        return framebufferWidth;
    }

    public int getHeight() {
        return framebufferHeight;
    }

    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }

    public double getGuiScale() {
        return guiScale;
    }

    /**
     * Does nothing here; Blaze3D destroys the native window and frees its callbacks.
     */
    @Override
    public void close() {
    }
}
