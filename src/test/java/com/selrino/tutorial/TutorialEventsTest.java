/*
 * Posts login and clone events on the NeoForge bus directly to drive the mod's tutorial handlers,
 * then counts the field manuals in the player's main inventory.
 */
package com.selrino.tutorial;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selrino.TestMod;
import com.selrino.registry.ModItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

/** The first login hands out the field manual, later logins and respawns do not. */
class TutorialEventsTest {

    /**
     * Sums stack counts, so two single manuals and one stack of two both give 2.
     */
    private static int manuals(Player player) {
        return player.getInventory().items.stream()
                .filter(s -> s.is(ModItems.FIELD_MANUAL.get())).mapToInt(ItemStack::getCount).sum();
    }

    @Test
    void firstLoginGivesTheManualOnce() {
        ServerPlayer player = TestMod.player(0, 70, 0);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        // The same player logs in twice, so a second grant would make the count 2.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        assertEquals(1, manuals(player));
    }

    @Test
    void theGrantSurvivesRespawn() {
        ServerPlayer dead = TestMod.player(0, 70, 0);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(dead));
        ServerPlayer respawned = TestMod.player(0, 70, 0);
        // With wasDeath true, the clone runs from the dead player to the respawned one. Posting
        // Clone copies no inventory, so a count of 0 shows the later login granted nothing.
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(respawned, dead, true));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(respawned));
        assertEquals(0, manuals(respawned));
    }
}
