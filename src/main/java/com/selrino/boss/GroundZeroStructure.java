/*
 * Chooses where the Ground Zero structure generates. findGenerationPoint samples the surface at
 * the chunk's middle column and turns that height into a floor level with
 * GroundZeroPiece.groundLevel. It then registers a single piece built from that position and a
 * seed drawn from the generation random.
 */
package com.selrino.boss;

import com.mojang.serialization.MapCodec;
import com.selrino.registry.CommandoBoss;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * Structure type for Ground Zero: one crater piece centred on the chunk middle, its floor set from
 * the surface there. The trigger finds the boss spawn through this start's first piece.
 */
public class GroundZeroStructure extends Structure {

    public static final MapCodec<GroundZeroStructure> CODEC = simpleCodec(GroundZeroStructure::new);

    public GroundZeroStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        int cx = context.chunkPos().getMiddleBlockX();
        int cz = context.chunkPos().getMiddleBlockZ();
        // MOTION_BLOCKING_NO_LEAVES skips leaves, so the floor follows the ground under trees, not
        // the canopy.
        int surface = context.chunkGenerator().getFirstOccupiedHeight(cx, cz,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, context.heightAccessor(), context.randomState());
        int y0 = GroundZeroPiece.groundLevel(surface, context.heightAccessor().getMinBuildHeight());
        // The seed comes from the structure's generation random, so the piece's randomness is
        // fixed by the world's generation.
        int seed = context.random().nextInt();
        // Always returns a stub, so the structure is never skipped here because of terrain.
        return Optional.of(new GenerationStub(new BlockPos(cx, y0, cz),
                builder -> builder.addPiece(new GroundZeroPiece(cx, cz, y0, seed))));
    }

    @Override
    public StructureType<?> type() {
        return CommandoBoss.GROUND_ZERO_TYPE.get();
    }
}
