// Stand-in for NeoForge's CreativeModeTabRegistry: the creative tabs sorted by their before/after constraints.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;

public final class CreativeModeTabRegistry {
    /**
     * The registered tabs in an order that keeps every tab after its tabsBefore and before its tabsAfter; among
     * free choices the earlier-registered tab comes first.
     */
    public static List<CreativeModeTab> getSortedCreativeModeTabs() {
        // The order is rebuilt from the registry on every call, whereas NeoForge sorts the tabs
        // once when they are registered and keeps that list.
        List<CreativeModeTab> all = new ArrayList<>();
        BuiltInRegistries.CREATIVE_MODE_TAB.forEach(all::add);
        Map<CreativeModeTab, Integer> index = new HashMap<>();
        for (int i = 0; i < all.size(); i++) {
            index.put(all.get(i), i);
        }
        Map<CreativeModeTab, List<CreativeModeTab>> edges = new HashMap<>();
        Map<CreativeModeTab, Integer> incoming = new HashMap<>();
        all.forEach(tab -> incoming.put(tab, 0));
        for (CreativeModeTab tab : all) {
            for (ResourceLocation before : tab.tabsBefore) {
                CreativeModeTab other = BuiltInRegistries.CREATIVE_MODE_TAB.get(before);
                if (other != null && other != tab) {
                    edges.computeIfAbsent(other, t -> new ArrayList<>()).add(tab);
                    incoming.merge(tab, 1, Integer::sum);
                }
            }
            for (ResourceLocation after : tab.tabsAfter) {
                CreativeModeTab other = BuiltInRegistries.CREATIVE_MODE_TAB.get(after);
                if (other != null && other != tab) {
                    edges.computeIfAbsent(tab, t -> new ArrayList<>()).add(other);
                    incoming.merge(other, 1, Integer::sum);
                }
            }
        }
        PriorityQueue<CreativeModeTab> ready = new PriorityQueue<>((a, b) -> Integer.compare(index.get(a), index.get(b)));
        all.stream().filter(tab -> incoming.get(tab) == 0).forEach(ready::add);
        List<CreativeModeTab> sorted = new ArrayList<>();
        while (!ready.isEmpty()) {
            CreativeModeTab tab = ready.poll();
            sorted.add(tab);
            for (CreativeModeTab next : edges.getOrDefault(tab, List.of())) {
                if (incoming.merge(next, -1, Integer::sum) == 0) {
                    ready.add(next);
                }
            }
        }
        if (sorted.size() != all.size()) {
            throw new IllegalStateException("Creative mode tabs are ordered in a cycle");
        }
        return sorted;
    }

    private CreativeModeTabRegistry() {}
}
