/*
 * Generates a faction camp as one piece. It turns the site id from the structure json into a
 * FactionSite, then finds a floor. Surface sites need a flat enough area around the chunk middle,
 * and the nether site uses a top-down column search. The template's size (or the placeholder size)
 * centers the piece on that floor, and a seed derived from the world seed and chunk lets the piece
 * repeat the same randomness. Any lookup or terrain failure returns an empty result, so no camp is
 * placed in that chunk.
 */
package com.selrino.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.selrino.SelriNo;
import com.selrino.registry.FactionSites;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * Structure type for a faction site: finds ground for the camp and places a
 * single piece built from the site's template.
 */
public class FactionSiteStructure extends Structure {

    /**
     * Decodes the usual structure settings plus two plain strings; they are not checked at load
     * and are resolved against FactionSite only in findGenerationPoint.
     */
    public static final MapCodec<FactionSiteStructure> CODEC =
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                    settingsCodec(instance),
                    Codec.STRING.fieldOf("site").forGetter(s -> s.siteId),
                    Codec.STRING.fieldOf("faction").forGetter(s -> s.factionId)
            ).apply(instance, FactionSiteStructure::new));

    /** Surface samples may not differ by more than this much. */
    private static final int MAX_SLOPE = 10;
    /** Nether: highest and lowest floor heights searched. */
    private static final int NETHER_SEARCH_TOP = 100;
    private static final int NETHER_SEARCH_BOTTOM = 32;

    private final String siteId;
    private final String factionId;

    public FactionSiteStructure(StructureSettings settings, String siteId, String factionId) {
        super(settings);
        this.siteId = siteId;
        this.factionId = factionId;
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        FactionSite site = FactionSite.byId(siteId);
        if (site == null) {
            SelriNo.LOGGER.warn("Unknown faction site '{}' in structure json", siteId);
            return Optional.empty();
        }
        // A faction mismatch only warns; generation continues with the site's own template, whose
        // path uses the site's faction id, not the json's.
        if (!site.factionId().equals(factionId)) {
            SelriNo.LOGGER.warn("Faction site '{}' names faction '{}' instead of '{}'",
                    siteId, factionId, site.factionId());
        }

        Optional<BlockPos> ground = site.nether() ? netherGround(context) : surfaceGround(context);
        if (ground.isEmpty()) {
            return Optional.empty();
        }
        BlockPos pos = ground.get();

        // Missing or empty templates fall back to the placeholder size.
        Vec3i size = context.structureTemplateManager().get(site.templateId())
                .filter(template -> template.getSize().getX() >= 1
                        && template.getSize().getY() >= 1
                        && template.getSize().getZ() >= 1)
                .map(template -> template.getSize())
                .orElse(FactionSitePiece.PLACEHOLDER_SIZE);
        // Centers the footprint on the floor point horizontally; integer division truncates, so a
        // 9-wide, 15-deep template gives an offset of (-4, 0, -7).
        BlockPos origin = pos.offset(-size.getX() / 2, 0, -size.getZ() / 2);
        long chunkKey = context.chunkPos().toLong();
        // Multiplication binds before XOR, so this is seed ^ (chunkKey * 31) cut to its low 32
        // bits; the same world seed and chunk always give the same piece seed.
        int rngSeed = (int) (context.seed() ^ chunkKey * 31L);

        return Optional.of(new GenerationStub(pos,
                builder -> builder.addPiece(new FactionSitePiece(site, origin, size, rngSeed))));
    }

    /**
     * Samples the surface at the chunk middle and four corners 12 blocks out;
     * the site is rejected when the heights differ by more than MAX_SLOPE.
     */
    private Optional<BlockPos> surfaceGround(GenerationContext context) {
        int x = context.chunkPos().getMiddleBlockX();
        int z = context.chunkPos().getMiddleBlockZ();
        Heightmap.Types type = Heightmap.Types.MOTION_BLOCKING_NO_LEAVES;
        int[] heights = new int[5];
        int[][] samples = {{0, 0}, {-12, -12}, {12, -12}, {-12, 12}, {12, 12}};
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (int i = 0; i < samples.length; i++) {
            heights[i] = context.chunkGenerator().getFirstOccupiedHeight(
                    x + samples[i][0], z + samples[i][1], type,
                    context.heightAccessor(), context.randomState());
            min = Math.min(min, heights[i]);
            max = Math.max(max, heights[i]);
        }
        // Example: heights 64, 66, 70, 73 and 68 span 9 and pass; if one were 75, the span of 11
        // would reject the chunk.
        if (max - min > MAX_SLOPE) {
            return Optional.empty();
        }
        // Stand on the highest sample.
        return Optional.of(new BlockPos(x, max, z));
    }

    /** Top-down search for a solid, dry floor with two air blocks above it. */
    private Optional<BlockPos> netherGround(GenerationContext context) {
        int x = context.chunkPos().getMiddleBlockX();
        int z = context.chunkPos().getMiddleBlockZ();
        NoiseColumn column = context.chunkGenerator().getBaseColumn(
                x, z, context.heightAccessor(), context.randomState());
        // Keeps the search at least 8 below the build limit so the reads at y+1 and y+2 stay
        // inside the column; with a build height of 256 the search starts at 100.
        int top = Math.min(NETHER_SEARCH_TOP, context.heightAccessor().getMaxBuildHeight() - 8);
        // The bottom bound is exclusive, so the lowest floor tried is 33; the first match from the
        // top wins, and the returned y is the floor block itself, not the air above it.
        for (int y = top; y > NETHER_SEARCH_BOTTOM; y--) {
            BlockState below = column.getBlock(y);
            if (!below.isAir() && below.getFluidState().isEmpty()
                    && column.getBlock(y + 1).isAir()
                    && column.getBlock(y + 2).isAir()) {
                return Optional.of(new BlockPos(x, y, z));
            }
        }
        return Optional.empty();
    }

    @Override
    public StructureType<?> type() {
        // Resolves the holder registered in FactionSites at call time, so that registry must
        // already be populated.
        return FactionSites.FACTION_SITE_TYPE.get();
    }
}
