// Stand-in for Minecraft's StructureManager: the structure starts a level's chunks hold and refer to (none are generated here).
package net.minecraft.world.level;

import java.util.ArrayList;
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
        // As in the game: the chunk's references name the chunks whose starts reach it.
        List<StructureStart> starts = new ArrayList<>();
        level.getChunk(chunkPos.x, chunkPos.z).getAllReferences().forEach((structure, refs) -> {
            if (predicate.test(structure)) {
                for (long ref : refs) {
                    StructureStart start = level.getChunk(ChunkPos.getX(ref), ChunkPos.getZ(ref))
                            .getStartForStructure(structure);
                    // Any non-null start is kept here, whereas Minecraft's StructureManager also
                    // skips starts that are not valid.
                    if (start != null) {
                        starts.add(start);
                    }
                }
            }
        });
        return List.copyOf(starts);
    }
}
