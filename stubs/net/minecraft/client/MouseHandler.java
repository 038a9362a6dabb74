// Stand-in for Minecraft's MouseHandler: the mouse position and grab state (the mod sets these fields by reflection).
package net.minecraft.client;

/**
 * Fields only; Minecraft's class also handles the mouse input callbacks.
 */
public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private double accumulatedDX;
    private double accumulatedDY;
    private boolean mouseGrabbed;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }
}
