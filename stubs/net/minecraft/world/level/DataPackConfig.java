// Stand-in for Minecraft's DataPackConfig: the enabled and disabled data packs of a world.
package net.minecraft.world.level;

import java.util.List;

/**
 * Unlike Minecraft's, this stub has no getters for the two pack lists.
 */
public class DataPackConfig {
    public static final DataPackConfig DEFAULT = new DataPackConfig(List.of("vanilla"), List.of());
    private final List<String> enabled;
    private final List<String> disabled;

    public DataPackConfig(List<String> enabled, List<String> disabled) {
        this.enabled = List.copyOf(enabled);
        this.disabled = List.copyOf(disabled);
    }

}
