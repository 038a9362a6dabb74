package com.selrino.mob.ai;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;

/**
 * Mobs that use {@link TakeCoverGoal}.
 */
public interface TakesCover {

    /** Whether this mob should run for cover at all right now. */
    boolean wantsCover();

    /** Whether to keep hiding after the wait time has run out. */
    boolean mustStayInCover();

    /**
     * Set true in TakeCoverGoal.start() and false in stop(). It covers both running and hiding.
     */
    void setInCover(boolean inCover);

    /** Called when the mob commits to running for cover. */
    void coverStarted();

    /**
     * Who is shooting at this mob. An empty list means only the current target
     * is considered.
     */
    default List<LivingEntity> coverThreats() {
        return List.of();
    }
}
