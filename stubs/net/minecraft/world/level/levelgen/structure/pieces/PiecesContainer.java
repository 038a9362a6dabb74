// Stand-in for Minecraft's PiecesContainer: the pieces of one structure start.
package net.minecraft.world.level.levelgen.structure.pieces;

import java.util.List;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

public record PiecesContainer(List<StructurePiece> pieces) {
    public PiecesContainer(List<StructurePiece> pieces) {
        this.pieces = List.copyOf(pieces);
    }

    public BoundingBox calculateBoundingBox() {
        BoundingBox box = null;
        for (StructurePiece piece : pieces) {
            box = box == null ? piece.getBoundingBox().moved(0, 0, 0) : box.encapsulate(piece.getBoundingBox());
        }
        if (box == null) {
            throw new IllegalStateException("Unable to calculate boundingbox without pieces");
        }
        return box;
    }

    public boolean isEmpty() {
        return pieces.isEmpty();
    }
}
