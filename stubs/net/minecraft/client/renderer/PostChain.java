// Stand-in for Minecraft's PostChain: a named post-processing effect.
package net.minecraft.client.renderer;

public class PostChain implements AutoCloseable {
    private final String name;

    /** The stand-in's constructor: an effect known by name only. */
    public PostChain(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    @Override
    public void close() {
    }
}
