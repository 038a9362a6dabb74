// Stand-in for NeoForge's BuildCreativeModeTabContentsEvent: posted per creative tab; entries can be added or removed.
package net.neoforged.neoforge.event;

import it.unimi.dsi.fastutil.objects.ObjectSortedSet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.common.util.InsertableLinkedOpenCustomHashSet;

public final class BuildCreativeModeTabContentsEvent extends Event implements IModBusEvent, CreativeModeTab.Output {
    /**
     * The tab and its display parameters are stored but never handed out here, unlike NeoForge,
     * whose event returns them through getTab and getParameters.
     */
    private final CreativeModeTab tab;
    private final ResourceKey<CreativeModeTab> tabKey;
    private final CreativeModeTab.ItemDisplayParameters parameters;
    private final InsertableLinkedOpenCustomHashSet<ItemStack> parentEntries;
    private final InsertableLinkedOpenCustomHashSet<ItemStack> searchEntries;

    public BuildCreativeModeTabContentsEvent(CreativeModeTab tab, ResourceKey<CreativeModeTab> tabKey, CreativeModeTab.ItemDisplayParameters parameters,
            InsertableLinkedOpenCustomHashSet<ItemStack> parentEntries, InsertableLinkedOpenCustomHashSet<ItemStack> searchEntries) {
        this.tab = tab;
        this.tabKey = tabKey;
        this.parameters = parameters;
        this.parentEntries = parentEntries;
        this.searchEntries = searchEntries;
    }

    public ResourceKey<CreativeModeTab> getTabKey() {
        return tabKey;
    }

    /** The entries shown in the tab itself (read-only view here). */
    public ObjectSortedSet<ItemStack> getParentEntries() {
        return it.unimi.dsi.fastutil.objects.ObjectSortedSets.unmodifiable(parentEntries);
    }

    /** The entries the search tab gets from this tab (read-only view here). */
    public ObjectSortedSet<ItemStack> getSearchEntries() {
        return it.unimi.dsi.fastutil.objects.ObjectSortedSets.unmodifiable(searchEntries);
    }

    /**
     * Entries can only be appended or removed in this stub; NeoForge also places new ones with
     * insertAfter, insertBefore and insertFirst.
     */
    @Override
    public void accept(ItemStack newEntry, CreativeModeTab.TabVisibility visibility) {
        if (newEntry.getCount() != 1) {
            throw new IllegalArgumentException("The stack count must be 1");
        }
        if (isParentTab(visibility)) {
            parentEntries.add(newEntry);
        }
        if (isSearchTab(visibility)) {
            searchEntries.add(newEntry);
        }
    }

    public void remove(ItemStack existingEntry, CreativeModeTab.TabVisibility visibility) {
        if (isParentTab(visibility)) {
            parentEntries.remove(existingEntry);
        }
        if (isSearchTab(visibility)) {
            searchEntries.remove(existingEntry);
        }
    }

    private static boolean isParentTab(CreativeModeTab.TabVisibility visibility) {
        return visibility == CreativeModeTab.TabVisibility.PARENT_TAB_ONLY || visibility == CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS;
    }

    private static boolean isSearchTab(CreativeModeTab.TabVisibility visibility) {
        return visibility == CreativeModeTab.TabVisibility.SEARCH_TAB_ONLY || visibility == CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS;
    }
}
