// Stand-in for Minecraft's Unit: the single "present" value of marker components.
package net.minecraft.util;

import com.mojang.serialization.Codec;

public enum Unit {
    INSTANCE;

    public static final Codec<Unit> CODEC = Codec.unit(INSTANCE);
}
