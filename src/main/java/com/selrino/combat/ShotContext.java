package com.selrino.combat;

import com.selrino.ammo.AmmoVariant;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;

/**
 * Carries WHICH ammo a shot is using from the fire event (where the round is
 * picked) to the bullet's join callback (where the bullet gets modified).
 *
 * <p>Keyed by the shooter rather than a bullet id so it works for both players
 * and mobs. The context is dated to the current game tick, so a stale entry
 * can never be picked up by a later shot.
 */
public final class ShotContext {

    /** A single shot's assigned round, and the tick it was decided on. */
    private record Entry(AmmoVariant variant, long gameTime) {}

    /**
     * Weak keys let a removed shooter's entry go with it. The map is synchronized so concurrent
     * calls do not corrupt it.
     */
    private static final Map<LivingEntity, Entry> SHOTS =
            Collections.synchronizedMap(new WeakHashMap<>());

    public static void begin(LivingEntity shooter, AmmoVariant variant) {
        // One entry per shooter: a later call replaces the earlier one.
        SHOTS.put(shooter, new Entry(variant, shooter.level().getGameTime()));
    }

    public static AmmoVariant current(LivingEntity shooter) {
        Entry entry = SHOTS.get(shooter);
        // Entries are never removed; the tick check alone makes an old one read as STANDARD.
        if (entry == null || entry.gameTime() != shooter.level().getGameTime()) {
            return AmmoVariant.STANDARD;
        }
        return entry.variant();
    }

    private ShotContext() {
    }
}
