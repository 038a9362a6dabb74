// Stand-in for Minecraft's StructureManager: the structure starts a level knows of (none are generated here).
package net.minecraft.world.level;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    private final LevelAccessor level;

    /** Stand-in constructor: the level whose structures this manages. */
    public StructureManager(LevelAccessor level) {
        this.level = level;
    }

    public List<StructureStart> startsForStructure(ChunkPos chunkPos, Predicate<Structure> predicate) {
        return List.of();
    }
}
