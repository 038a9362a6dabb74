package com.selrino.boss;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Drives the retarget cadence.
 *
 * <p>The goal never starts ({@code canUse()} always returns false), so registering it can't
 * change pathfinding on its own; it just counts calls and asks the bot to retarget on its interval.
 */
public class SteveTargetGoal extends Goal {

    private static final int CALLS = 5;

    private final CommandoSteve steve;
    private int calls;

    public SteveTargetGoal(
            CommandoSteve steve
    ) {
        this.steve = steve;
        setFlags(EnumSet.of(Goal.Flag.TARGET));
    }

    /** Asks the boss to retarget every {@code CALLS} calls and never runs. */
    @Override
    public boolean canUse() {
        // calls starts at 0, so the first call retargets at once, then every fifth call.
        if (--calls <= 0) {
            calls = CALLS;
            steve.retarget();
        }
        // Always false, so the goal never starts or takes the TARGET flag.
        return false;
    }
}
