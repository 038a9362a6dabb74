/*
 * Checks the HUD ammo count's time-based animation. display climbs toward a higher real count for
 * a gun key over at most 350 ms and drops straight to a lower one. step gives the shown value
 * after a given number of milliseconds.
 */
package com.selrino.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The HUD ammo readout counts up toward a higher count and snaps down to a lower one. */
class AmmoCountAnimatorTest {

    @Test
    void countUpStepsTowardTheNewCount() throws InterruptedException {
        // The first call at 0 sets where this key's count-up starts.
        assertEquals(0, AmmoCountAnimator.display("selrino:test_gun", 0));
        int first = AmmoCountAnimator.display("selrino:test_gun", 30);
        assertTrue(first < 30, "the reload does not show the full count at once: " + first);
        // 400 ms is past the 350 ms a count-up may take.
        Thread.sleep(400);
        assertEquals(30, AmmoCountAnimator.display("selrino:test_gun", 30), "a count-up ends within 350 ms");
        assertEquals(12, AmmoCountAnimator.display("selrino:test_gun", 12), "firing snaps down");
    }

    @Test
    void smallCountsClimbAtTheFloorRate() {
        // 5 rounds at real/350 per ms would take 350 ms; the floor of 0.025 per ms makes it 200 ms.
        assertEquals(2.5f, AmmoCountAnimator.step(0f, 5, 100), 1e-4f);
        // 30 rounds climb at 30/350 per ms, which is above the floor, so 175 ms gives 30 × 175 /
        // 350 = 15.
        assertEquals(15f, AmmoCountAnimator.step(0f, 30, 175), 1e-4f);
    }
}
