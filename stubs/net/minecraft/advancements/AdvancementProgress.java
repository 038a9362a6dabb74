// Stand-in for Minecraft's AdvancementProgress: which criteria of an advancement one player has met.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AdvancementProgress {
    /**
     * Each criterion is held only as met or unmet; Minecraft's progress also records when each
     * criterion was obtained.
     */
    private final Map<String, Boolean> criteria = new LinkedHashMap<>();
    private AdvancementRequirements requirements = AdvancementRequirements.EMPTY;

    public void update(AdvancementRequirements requirements) {
        Set<String> names = requirements.names();
        criteria.keySet().removeIf(name -> !names.contains(name));
        for (String name : names) {
            criteria.putIfAbsent(name, false);
        }
        this.requirements = requirements;
    }

    public boolean isDone() {
        return requirements.test(name -> criteria.getOrDefault(name, false));
    }

    public boolean grantProgress(String criterionName) {
        Boolean done = criteria.get(criterionName);
        if (done != null && !done) {
            criteria.put(criterionName, true);
            return true;
        }
        return false;
    }

    public Iterable<String> getRemainingCriteria() {
        List<String> remaining = new ArrayList<>();
        criteria.forEach((name, done) -> {
            if (!done) {
                remaining.add(name);
            }
        });
        return remaining;
    }
}
