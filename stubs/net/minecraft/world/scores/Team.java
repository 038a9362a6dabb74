// Stand-in for Minecraft's Team: a named scoreboard team.
package net.minecraft.world.scores;

import org.jetbrains.annotations.Nullable;

public abstract class Team {
    public boolean isAlliedTo(@Nullable Team other) {
        return other != null && this == other;
    }

    public abstract String getName();
}
