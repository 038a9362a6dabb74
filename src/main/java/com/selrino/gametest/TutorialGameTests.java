/*
 * Checks the first steps of the tutorial: the field manual is handed out only once per player, and
 * each named tutorial advancement is loaded on the server.
 */
package com.selrino.gametest;

import com.selrino.SelriNo;
import com.selrino.registry.ModItems;
import com.selrino.tutorial.TutorialEvents;

import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.ServerAdvancementManager;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The start of the play path: the field manual and the advancement tree.
 *
 * <p>The recipe assertions of the same path are in
 * {@code TutorialProgressionGameTests}.
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class TutorialGameTests {

    @GameTest(template = "platform")
    public static void fieldManualGivenExactlyOnce(GameTestHelper helper) {
        ServerPlayer player = TestPlayers.survival(helper);
        // Dropping the flag key makes the first giveManualOnce call see a player that has never
        // received the manual.
        player.getPersistentData().remove("selrino:field_manual_given");

        // giveManualOnce reports true only when it actually gave the manual, so the second call on
        // the same player must report false.
        helper.assertTrue(TutorialEvents.giveManualOnce(player),
                "first join gives the manual");
        helper.assertFalse(TutorialEvents.giveManualOnce(player),
                "second join does not");

        // Stack counts are summed over every inventory slot, so two manuals fail the check whether
        // they share one stack or sit in separate slots.
        int manuals = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).is(ModItems.FIELD_MANUAL.get())) {
                manuals += player.getInventory().getItem(i).getCount();
            }
        }
        helper.assertValueEqual(manuals, 1, "exactly one manual");

        TestPlayers.remove(helper, player);
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void advancementTreeLoaded(GameTestHelper helper) {
        ServerAdvancementManager manager = helper.getLevel().getServer().getAdvancements();
        // Each name is looked up as selrino:tutorial/<name>; manager.get returns null for an
        // advancement that did not load, and the loop stops at the first missing one.
        for (String name : List.of("root", "brass", "press", "cartridges", "magazine",
                "works", "special", "fired", "tumbler", "loader", "upgrade",
                "first_enemy", "warlord", "colossus")) {
            helper.assertTrue(manager.get(SelriNo.id("tutorial/" + name)) != null,
                    "advancement tutorial/" + name);
        }
        helper.succeed();
    }
}
