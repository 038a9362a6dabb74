// Stand-in for Minecraft's LayoutElement: an element with a position and a size.
package net.minecraft.client.gui.layouts;

public interface LayoutElement {
    void setX(int x);

    void setY(int y);

    int getX();

    int getY();

    int getWidth();

    int getHeight();

    default void setPosition(int x, int y) {
        setX(x);
        setY(y);
    }
}
