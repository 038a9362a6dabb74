/*
 * Uses the field manual once as a server player and once as the client player, and checks
 * Minecraft's current screen after each use. The server-side use must leave no screen; the
 * client-side use must open a FieldManualScreen. The screen is cleared before and after, so no
 * screen is left over into or out of this test.
 */
package com.selrino.tutorial;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.selrino.TestMod;
import com.selrino.client.FieldManualScreen;
import com.selrino.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** Using the field manual on the client opens the manual screen; on the server it does nothing. */
class FieldManualItemClientTest {

    @Test
    void usingTheManualOnTheClientOpensIt() {
        // Runs first so ModItems.FIELD_MANUAL is bound before get() is called on it.
        TestMod.load();
        Minecraft mc = Minecraft.getInstance();
        // Starts with no screen, so the null check after the server-side use can only pass if that
        // use opened nothing.
        mc.setScreen(null);
        var serverPlayer = TestMod.player(0, 70, 0);
        serverPlayer.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.FIELD_MANUAL.get()));
        serverPlayer.getMainHandItem().use(serverPlayer.level(), serverPlayer, InteractionHand.MAIN_HAND);
        assertNull(mc.screen, "the server side opens nothing");

        // The client-side call passes TestMod's client level and Minecraft's own player, so the
        // item sees a client-side level.
        var level = TestMod.clientLevel();
        mc.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.FIELD_MANUAL.get()));
        mc.player.getMainHandItem().use(level, mc.player, InteractionHand.MAIN_HAND);
        assertInstanceOf(FieldManualScreen.class, mc.screen);
        mc.setScreen(null);
    }
}
