// Stand-in for Minecraft's ToastComponent: the toasts waiting to show, really queued and cleared.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;

public class ToastComponent {
    private final Minecraft minecraft;
    private final Deque<Object> queued = new ArrayDeque<>();

    public ToastComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void clear() {
        queued.clear();
    }
}
