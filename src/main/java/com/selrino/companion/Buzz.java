package com.selrino.companion;

import java.util.function.Consumer;

import net.minecraft.world.entity.Mob;

/** Starts a drone's engine sound. */
public final class Buzz {

    /** Set by the client to play the sound; a no-op elsewhere. */
    public static Consumer<Mob> starter = mob -> {};

    public static void start(Mob mob) {
        // Does nothing until the client replaces starter.
        starter.accept(mob);
    }

    private Buzz() {
    }
}
