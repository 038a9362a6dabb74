/*
 * Loads the mod through TestMod, then checks the mod's deferred creative tabs. There are exactly
 * five and none is empty. No tab shows either CommandoBoss spawn egg. Every NetherLegion item
 * shows up in the vanilla spawn-egg tab.
 */
package com.selrino.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.TestMod;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.junit.jupiter.api.Test;

/** The five tabs fill, with the changes other parts of the mod make through the tab event. */
class ModCreativeTabTest {

    @Test
    void fiveTabsFillWithTheOtherPartsChanges() {
        // Must come first, because every DeferredHolder.get() below fails if its holder has not
        // been bound yet.
        TestMod.load();
        // Copied into a list so the count can be checked; a sixth tab registered on
        // ModCreativeTab.TABS would fail the size assertion.
        List<DeferredHolder<CreativeModeTab, ? extends CreativeModeTab>> tabs = List.copyOf(ModCreativeTab.TABS.getEntries());
        assertEquals(5, tabs.size());
        for (DeferredHolder<CreativeModeTab, ? extends CreativeModeTab> tab : tabs) {
            assertFalse(tab.get().getDisplayItems().isEmpty(), tab.getId() + " has items");
        }
        for (DeferredHolder<CreativeModeTab, ? extends CreativeModeTab> tab : tabs) {
            for (ItemStack stack : tab.get().getDisplayItems()) {
                // Both boss eggs must be absent from all five mod tabs, whatever the other parts
                // of the mod add through the tab event.
                assertFalse(stack.is(CommandoBoss.GIGA_STEVE_SPAWN_EGG.get()), "giga egg hidden in " + tab.getId());
                assertFalse(stack.is(CommandoBoss.HEROBRINE_STEVE_SPAWN_EGG.get()), "herobrine egg hidden");
            }
        }
        // The Nether Legion puts its eggs into the game's own spawn-egg tab.
        CreativeModeTab eggs = BuiltInRegistries.CREATIVE_MODE_TAB.get(CreativeModeTabs.SPAWN_EGGS);
        // Each entry of NetherLegion.ITEMS, not only its eggs, is expected in the vanilla tab, so
        // any other item added to that register would fail here.
        for (var egg : NetherLegion.ITEMS.getEntries()) {
            assertTrue(eggs.getDisplayItems().stream().anyMatch(s -> s.is(egg.get())), egg.getId() + " in spawn eggs");
        }
    }
}
