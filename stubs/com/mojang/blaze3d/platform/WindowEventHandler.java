// Stand-in for Blaze3D's WindowEventHandler: what the window tells the game about focus and size.
package com.mojang.blaze3d.platform;

public interface WindowEventHandler {
    void setWindowActive(boolean focused);

    void resizeDisplay();
}
