/*
 * Loads each entity model by name through BlockyModelLoader and checks the bone chain returned for
 * a gun mount.
 */
package com.selrino.client.mob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The blank entity models the client registers for every session read and bake from their bone tables. */
class BlockyModelLoaderTest {

    @Test
    void everyUnconditionallyRegisteredModelLoadsAndAGunMountChainRunsRootFirst() {
        // A null load fails the test and names the model.
        for (String name : List.of("miner_zombie", "soldier_zombie", "frozen_zombie", "brute_zombie", "war_hound",
                "sentry_turret", "scout_drone", "combat_walker", "iron_colossus", "turret_head",
                "player_drone", "player_turret", "fpv_drone", "kamikaze_drone")) {
            assertNotNull(BlockyModelLoader.load(name), name);
        }
        // A chain lists bones from the model root down to the named bone and ends with that bone
        // itself.
        assertEquals(List.of("base", "head", "gun_mount"), BlockyModelLoader.chain("sentry_turret", "gun_mount"));
        assertEquals(List.of("pelvis", "torso", "gun_arm", "gun_mount"), BlockyModelLoader.chain("combat_walker", "gun_mount"));
    }
}
