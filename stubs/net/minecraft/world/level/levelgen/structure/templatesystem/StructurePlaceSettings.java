// Stand-in for Minecraft's StructurePlaceSettings: how a template is placed (clipping box, entities, randomness).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import org.jetbrains.annotations.Nullable;

public class StructurePlaceSettings {
    private boolean ignoreEntities;
    @Nullable
    private BoundingBox boundingBox;
    private boolean knownShape;
    @Nullable
    private RandomSource random;

    public StructurePlaceSettings setIgnoreEntities(boolean ignoreEntities) {
        this.ignoreEntities = ignoreEntities;
        return this;
    }

    public StructurePlaceSettings setBoundingBox(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
        return this;
    }

    public StructurePlaceSettings setRandom(@Nullable RandomSource random) {
        this.random = random;
        return this;
    }

    public StructurePlaceSettings setKnownShape(boolean knownShape) {
        this.knownShape = knownShape;
        return this;
    }

    @Nullable
    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public RandomSource getRandom(@Nullable net.minecraft.core.BlockPos seedPos) {
        if (random != null) {
            return random;
        }
        // The seed here is the packed position, where Minecraft seeds from Mth.getSeed of the
        // position, so the same position gives a different sequence in this stub.
        return seedPos == null ? RandomSource.create() : RandomSource.create(seedPos.asLong());
    }
}
