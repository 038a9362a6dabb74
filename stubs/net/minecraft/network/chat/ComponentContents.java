// Stand-in for Minecraft's ComponentContents: the own content of a component (literal, translatable, ...).
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The plain text of this content alone (the stand-in's replacement for the real visitor). */
    String getPlainText();
}
