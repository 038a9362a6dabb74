// Stand-in for Minecraft's WorldDimensions: the dimensions a new world is made with.
package net.minecraft.world.level.levelgen;

import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.dimension.LevelStem;

public record WorldDimensions(Map<ResourceKey<LevelStem>, LevelStem> dimensions) {
}
