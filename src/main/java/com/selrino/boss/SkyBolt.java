/*
 * Stateless static helpers for boss effects: one spawns a lightning bolt marked visual-only, the
 * other starts rain.
 */
package com.selrino.boss;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.phys.Vec3;

/**
 * Lightning for the bosses' shows. Every caller deals its own damage, so the bolt is only seen and
 * heard: it hurts nobody and sets nothing on fire.
 */
public final class SkyBolt {

    private SkyBolt() {}

    /** A visual-only lightning bolt at the point. */
    public static void strike(ServerLevel level, Vec3 at) {
        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
        // create returns null when the entity type is not enabled in the level; nothing is spawned
        // then.
        if (bolt == null) {
            return;
        }
        bolt.moveTo(at);
        bolt.setVisualOnly(true);
        level.addFreshEntity(bolt);
    }

    /** Rain for the given number of ticks, without thunder, starting now. */
    public static void storm(ServerLevel level, int ticks) {
        // Clear time 0, rain time of the given ticks, raining on, thundering off; for example, 600
        // ticks gives thirty seconds of rain.
        level.setWeatherParameters(0, ticks, true, false);
    }
}
