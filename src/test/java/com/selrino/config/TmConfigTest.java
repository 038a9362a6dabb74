/*
 * Checks the config specs' defaults. It also checks that readers such as DefenseConfig.capacity()
 * follow a changed value, fall back to their own literals while no config is attached, and return
 * to the defaults once one is attached again.
 */
package com.selrino.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.TestMod;
import com.selrino.ammo.AmmoVariant;
import com.selrino.defense.DefenseConfig;

import org.junit.jupiter.api.Test;

/** The specs load with their defaults; the readers fall back while the server config is unloaded. */
class TmConfigTest {

    @Test
    void specsLoadWithTheirDefaults() {
        TestMod.load();
        assertTrue(TmConfig.SERVER_SPEC.isLoaded());
        assertEquals(20_000, TmConfig.PRESS_ENERGY_CAPACITY.get());
        assertEquals(1200, TmConfig.CASING_LIFETIME_TICKS.get());
        assertEquals(30_000, DefenseConfig.capacity());
        // The client config is the client's own file: a dedicated server never loads it.
        assertEquals(TestMod.load().dist().isClient(), TmConfig.CLIENT_SPEC.isLoaded());
    }

    @Test
    void readersFollowTheConfigAndFallBackWhenItIsUnloaded() {
        TestMod.load();
        TmConfig.DEVICE_ENERGY_CAPACITY.set(12_000);
        // A value set on the device capacity spec is read straight back through
        // DefenseConfig.capacity().
        assertEquals(12_000, DefenseConfig.capacity());
        // As when the server stops: the values can no longer be read, the readers use their literals.
        TmConfig.SERVER_SPEC.acceptConfig(null);
        try {
            assertEquals(30_000, DefenseConfig.capacity());
            assertEquals(AmmoVariant.MATCH.defaultDamage(), TmConfig.variantStats(AmmoVariant.MATCH).damage());
        } finally {
            // Attaching a config again ends the unloaded state, and the earlier 12000 does not
            // come back.
            TmConfig.SERVER_SPEC.acceptConfig(() -> { });
        }
        assertEquals(30_000, DefenseConfig.capacity(), "a reload starts again from the defaults");
    }
}
