// Stand-in for Minecraft's PlayerAdvancements: one player's progress on each advancement (kept in memory only).
package net.minecraft.server;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;

import java.util.LinkedHashMap;
import java.util.Map;

public class PlayerAdvancements {
    private final Map<AdvancementHolder, AdvancementProgress> progress = new LinkedHashMap<>();

    /** Stand-in only: the game's constructor also takes the data fixer, player list, manager, save file and player. */
    public PlayerAdvancements() {
    }

    public AdvancementProgress getOrStartProgress(AdvancementHolder advancement) {
        return progress.computeIfAbsent(advancement, a -> {
            AdvancementProgress p = new AdvancementProgress();
            p.update(a.value().requirements());
            return p;
        });
    }

    /** Grants one criterion; true when it was not granted before. */
    public boolean award(AdvancementHolder advancement, String criterionKey) {
        // Unlike the game, completing an advancement here grants no rewards and sends no
        // announcement. Only the stored progress changes.
        return getOrStartProgress(advancement).grantProgress(criterionKey);
    }
}
