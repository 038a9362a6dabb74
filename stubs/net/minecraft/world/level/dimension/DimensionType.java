// Stand-in for Minecraft's DimensionType: a dimension's fixed properties (only the vertical range and sky here).
package net.minecraft.world.level.dimension;

import java.util.OptionalLong;

/**
 * Lacks the game's infiniburn, effects, ambient light and monster settings components.
 */
public record DimensionType(OptionalLong fixedTime, boolean hasSkyLight, boolean hasCeiling, boolean ultraWarm, boolean natural,
                            double coordinateScale, boolean bedWorks, boolean respawnAnchorWorks, int minY, int height,
                            int logicalHeight) {
}
