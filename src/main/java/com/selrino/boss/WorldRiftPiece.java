package com.selrino.boss;

import com.selrino.registry.CommandoBoss;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * The Rift Gate crater: a structure piece built around a spawning boss and
 * post-processed directly into the already generated chunks it covers.
 *
 * {@link #y0} is a fixed world-space y, the flat platform level, taken from
 * the measured ground at the impact point. Towards the rim the surface blends
 * back to each column's original terrain height, and a {@link WorldRift}
 * entity is placed one block above the platform center.
 */
public class WorldRiftPiece extends StructurePiece {
    /** Horizontal radius of the crater. */
    public static final int RADIUS = 13;
    /** Distance from the center that counts as the flattened pad. */
    public static final int FLAT = 6;
    /** Depth reserved below the platform level. */
    public static final int DEEPEST = 4;

    private final int cx;
    private final int cz;
    /** The single flat level the platform sits at (floor of the dais):
     * world-space y, the measured ground at impact. */
    private final int y0;
    /** Drives the (pure) pseudorandom dressing, so regeneration is stable. */
    private final int seed;
    private final GroundZeroTrigger.Boss boss;
    static final double WALKABLE = 4.5;
    static final double SHALLOW = 7.0;

    public WorldRiftPiece(int cx, int cz, int y0, int seed, GroundZeroTrigger.Boss boss) {
        // The box reaches one block past RADIUS on each side, DEEPEST + 2 below y0 and 14 above
        // it. The air clearing stops at y0 + 14, and the highest debris block is at y0 + 10, so
        // both stay inside it.
        super(CommandoBoss.WORLD_RIFT_PIECE.get(), 0, new BoundingBox(
                cx - RADIUS - 1, y0 - DEEPEST - 2,
                cz - RADIUS - 1, cx + RADIUS + 1, y0 + 14,
                cz + RADIUS + 1));
        this.cx = cx;
        this.cz = cz;
        this.y0 = y0;
        this.seed = seed;
        this.boss = boss;
    }

    /**
     * Loads a saved piece. The keys read here must match the ones addAdditionalSaveData writes.
     */
    public WorldRiftPiece(CompoundTag tag) {
        super(CommandoBoss.WORLD_RIFT_PIECE.get(), tag);
        this.cx = tag.getInt("cx");
        this.cz = tag.getInt("cz");
        this.y0 = tag.getInt("y0");
        this.seed = tag.getInt("seed");
        // A missing or unrecognised boss id loads as RANDOM.
        this.boss = GroundZeroTrigger.Boss.byId(tag.getString("boss")).orElse(GroundZeroTrigger.Boss.RANDOM);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext ctx, CompoundTag tag) {
        tag.putInt("cx", cx);
        tag.putInt("cz", cz);
        tag.putInt("y0", y0);
        tag.putInt("seed", seed);
        tag.putString("boss", boss.id());
    }

    /** The boss's spot: one block above the platform center. */
    public BlockPos riftBase() {
        return new BlockPos(cx, y0 + 1, cz);
    }

    /**
     * The platform level for an impact whose measured top solid block is
     * {@code topMotionBlockingNoLeaves}. Clamped so the space reserved below
     * the platform stays above the bottom of the world.
     */
    public static int groundLevel(int topMotionBlockingNoLeaves, int minBuildHeight) {
        // The box bottom is y0 - DEEPEST - 2, so this floor keeps it at or above minBuildHeight.
        // For example, with a minimum of -64, y0 is at least -58 and the box bottom is -64.
        return Math.max(topMotionBlockingNoLeaves, minBuildHeight + 2 + DEEPEST);
    }

    /**
     * Survey the ground at {@code (x, z)} and slam the gate into it: builds
     * the piece there and post-processes it across the chunks its footprint
     * touches. Returns the piece; its {@link #riftBase()} is where the boss
     * stands.
     */
    public static WorldRiftPiece buildAt(ServerLevel level, int x, int z, GroundZeroTrigger.Boss boss) {
        // Loads the impact chunk first so that the heightmap read below sees generated terrain.
        level.getChunk(x >> 4, z >> 4);
        // The heightmap gives the y above the top block, so subtracting 1 gives the top block
        // itself.
        int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        // The platform sits at the top solid block of the impact column.
        int y0 = groundLevel(surface, level.getMinBuildHeight());
        // The seed is saved with the piece, so a reloaded piece dresses itself the same way.
        WorldRiftPiece rift = new WorldRiftPiece(x, z, y0, level.getRandom().nextInt(), boss);
        BoundingBox box = rift.getBoundingBox();
        // The >> 4 shift floors toward negative infinity, so chunk indices stay correct for
        // negative coordinates.
        for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++) {
            for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++) {
                ChunkPos pos = new ChunkPos(cx, cz);
                level.getChunk(cx, cz);
                // The box spans the full build height (the max is exclusive, hence the -1), so
                // each pass is clipped only to its own chunk's columns. The columns of different
                // passes never overlap.
                BoundingBox chunkBox = new BoundingBox(pos.getMinBlockX(), level.getMinBuildHeight(),
                        pos.getMinBlockZ(), pos.getMaxBlockX(), level.getMaxBuildHeight() - 1, pos.getMaxBlockZ());
                rift.postProcess(level, level.structureManager(), level.getChunkSource().getGenerator(),
                        level.getRandom(), chunkBox, pos, rift.riftBase());
            }
        }
        return rift;
    }

    // =========================================================================
    //  Pure, position-stable randomness
    //
    //  Every dressing decision is a deterministic hash of (seed, x, y, z), so
    //  the structure reads the same no matter which chunk is processed first.
    // =========================================================================

    private int hash(int x, int y, int z) {
        // Int overflow wraps in Java, and the mixing depends on it.
        int h = x * 374761393 + y * 668265263 + z * 982451653 + seed * 1274126177;
        h = (h ^ h >>> 13) * 1274126177;
        // Clearing the sign bit keeps every % result below non-negative.
        return (h ^ h >>> 16) & 0x7FFFFFFF;
    }

    /** Deterministic 0..1 value for a position or tag triple. */
    private double roll(int x, int y, int z) {
        // The result lies in 0.0..0.9999 and never reaches 1.0. The y argument is a tag (4, 5, 6,
        // 8, 9...) so that different decisions for the same column draw independent values.
        return (hash(x, y, z) % 10000) / 10000.0;
    }

    private void set(WorldGenLevel level, BoundingBox box, int x, int y, int z, BlockState state) {
        BlockPos pos = new BlockPos(x, y, z);
        if (box.isInside(pos)) {
            // UPDATE_CLIENTS sends the change to clients without triggering neighbour updates.
            level.setBlock(pos, state, Block.UPDATE_CLIENTS);
        }
    }

    private BlockState scorched(int x, int z) {
        // Odds are 32% blackstone, 20% basalt, 16% deepslate, 12% tuff, 12% obsidian and 8% crying
        // obsidian.
        double r = roll(x, 5, z);
        if (r < 0.32) return Blocks.BLACKSTONE.defaultBlockState();
        if (r < 0.52) return Blocks.BASALT.defaultBlockState();
        if (r < 0.68) return Blocks.COBBLED_DEEPSLATE.defaultBlockState();
        if (r < 0.80) return Blocks.TUFF.defaultBlockState();
        if (r < 0.92) return Blocks.OBSIDIAN.defaultBlockState();
        return Blocks.CRYING_OBSIDIAN.defaultBlockState();
    }

    // The fracture web: rays leaving the crater at stable, jittered angles.
    private int rays() {
        // This depends only on the seed, so every call returns the same count.
        return 6 + hash(1, 2, 3) % 3; // 6-8 fractures
    }

    private double rayAngle(int k) {
        // Rays are spread evenly, each jittered by up to ±0.3 radians.
        return 2 * Math.PI * k / rays() + (roll(k, 61, 7) - 0.5) * 0.6;
    }

    private double rayLength(int k) {
        // Rays are 8 to 12.5 blocks long.
        return 8.0 + roll(k, 62, 9) * 4.5;
    }

    /**
     * Fracture depth at this column (0 = untouched). Each ray wobbles as a
     * function of distance from the center, so its line never jumps between
     * neighbouring columns. Close to the center a ray only marks the surface
     * (-1), in the next band it is one block deep, and further out it deepens
     * to at most 3 and pinches out again toward its tip.
     */
    private int crackDepth(int x, int z) {
        double dx = x - cx, dz = z - cz;
        double d = Math.sqrt(dx * dx + dz * dz);
        if (d < 2.2 || d > RADIUS) return 0;
        double a = Math.atan2(dz, dx);
        for (int k = 0; k < rays(); k++) {
            double len = rayLength(k);
            // Past this ray's tip, the next ray is tried instead.
            if (d > len) continue;
            // A wobble, distance-referenced so it blends as d changes (no jumps).
            double wob = Math.sin(d * 1.3 + k * 2.1) * 0.55
                       + (roll((int) Math.floor(d), 63, k) - 0.5) * 0.5;
            // Dividing by d turns a sideways offset in blocks into an angle.
            double center = rayAngle(k) + wob / Math.max(d, 1.0);
            // The difference is wrapped through degrees into -180..180, so angles on either side
            // of the ±π seam still compare as close. Multiplying da by d then gives roughly the
            // distance in blocks from the ray line.
            double da = Math.abs(net.minecraft.util.Mth.wrapDegrees(
                    (a - center) * net.minecraft.util.Mth.RAD_TO_DEG)) * net.minecraft.util.Mth.DEG_TO_RAD;
            double width = d < FLAT - 1 ? 1.0 : 0.62;
            if (da * d > width) continue;
            // The first ray that matches wins.
            if (d < WALKABLE) return -1; // surface marker: stamp crying obsidian
            if (d < SHALLOW) return 1;
            // t runs from 0 at d = 7 to 1 at the tip. For example, with len 11 and d 9, t is 0.5,
            // the sine is 1 and the depth is 3.
            double t = net.minecraft.util.Mth.clamp((d - SHALLOW) / Math.max(1.0, len - SHALLOW), 0.0, 1.0);
            return 1 + (int) Math.round(2.0 * Math.sin(Math.PI * t)); // 1..3 deep
        }
        return 0;
    }

    // =========================================================================
    //  Generation
    //
    //  One pass per chunk the footprint touches; every write is clipped to the
    //  given box.
    // =========================================================================

    @Override
    public void postProcess(WorldGenLevel level, net.minecraft.world.level.StructureManager structureManager,
                            net.minecraft.world.level.chunk.ChunkGenerator generator, RandomSource random,
                            BoundingBox box, ChunkPos chunkPos, BlockPos pivot) {
        // A ServerLevel here means the chunks are already generated. Any other WorldGenLevel reads
        // the worldgen-stage heightmap.
        Heightmap.Types heightmap = level instanceof ServerLevel
                ? Heightmap.Types.MOTION_BLOCKING_NO_LEAVES
                : Heightmap.Types.WORLD_SURFACE_WG;

        // Columns of the crater that fall inside this box.
        int bx0 = Math.max(box.minX(), cx - RADIUS);
        int bx1 = Math.min(box.maxX(), cx + RADIUS);
        int bz0 = Math.max(box.minZ(), cz - RADIUS);
        int bz1 = Math.min(box.maxZ(), cz + RADIUS);
        // This is empty when the box misses the crater's square entirely.
        if (bx0 <= bx1 && bz0 <= bz1) {
            // The top solid ground block per column, sampled before any edits.
            int[][] ground = new int[bx1 - bx0 + 1][bz1 - bz0 + 1];
            for (int x = bx0; x <= bx1; x++) {
                for (int z = bz0; z <= bz1; z++) {
                    ground[x - bx0][z - bz0] = level.getHeight(heightmap, x, z) - 1;
                }
            }

            for (int x = bx0; x <= bx1; x++) {
                for (int z = bz0; z <= bz1; z++) {
                    double d = Math.sqrt((double) (x - cx) * (x - cx) + (double) (z - cz) * (z - cz));
                    // Skips the corners of the square that lie outside the circle.
                    if (d > RADIUS) continue;
                    int g = ground[x - bx0][z - bz0];
                    // Flat at y0 out to FLAT, then a smoothstep over 7 blocks back to the
                    // column's original ground height at the rim.
                    double s = d <= FLAT ? 0.0 : smooth((d - FLAT) / 7.0);
                    // For example, with y0 = 70, g = 76 and d = 9.5: t is 0.5, s is 0.5 and top is
                    // 73. Since FLAT + 7 equals RADIUS, the rim meets the original ground exactly.
                    // The scorch chance below is 1.05 - d/13, so it is certain at the center and
                    // 5% at the rim.
                    int top = (int) Math.round(y0 + (g - y0) * s);

                    // Clear everything above the new surface, up to the old ground plus one.
                    for (int y = top + 1; y <= Math.max(g, top) + 1 && y <= y0 + 12 + 2; y++) {
                        set(level, box, x, y, z, Blocks.AIR.defaultBlockState());
                    }
                    // Fill between the original ground and a raised surface.
                    for (int y = g + 1; y <= top; y++) {
                        set(level, box, x, y, z, Blocks.BLACKSTONE.defaultBlockState());
                    }

                    // Scorched top layer: heavier near the gate, tapering to the edge.
                    if (roll(x, 4, z) < 1.05 - d / RADIUS) {
                        set(level, box, x, top, z, scorched(x, z));
                    }

                    // A crack overrides the scorched block. For a depth of 3 at top 70, blocks 70
                    // to 68 become air, the floor goes at 67 and obsidian at 66. At the platform
                    // level the deepest write is y0 - 4, which is the DEEPEST reserve.
                    int depth = crackDepth(x, z);
                    if (depth < 0) {
                        set(level, box, x, top, z, Blocks.CRYING_OBSIDIAN.defaultBlockState());
                    } else if (depth > 0) {
                        // Cut the fracture into the surface and rubble its floor.
                        for (int y = top; y > top - depth; y--) {
                            set(level, box, x, y, z, Blocks.AIR.defaultBlockState());
                        }
                        double r = roll(x, 6, z);
                        // The crack floor is 60% crying obsidian, 25% magma and 15% obsidian.
                        BlockState floor = r < 0.60 ? Blocks.CRYING_OBSIDIAN.defaultBlockState()
                                : r < 0.85 ? Blocks.MAGMA_BLOCK.defaultBlockState()
                                : Blocks.OBSIDIAN.defaultBlockState();
                        set(level, box, x, top - depth, z, floor);
                        set(level, box, x, top - depth - 1, z, Blocks.OBSIDIAN.defaultBlockState());
                    } else if (d > 3.0 && d < 11.0 && roll(x, 8, z) < 0.035) {
                        set(level, box, x, top + 1, z,
                                Blocks.AMETHYST_CLUSTER.defaultBlockState().setValue(
                                        net.minecraft.world.level.block.AmethystClusterBlock.FACING, Direction.UP));
                    }
                }
            }
        }

        // These run after the terrain pass, so the pad overwrites any cracks or scorch within
        // about 2.8 blocks of the center.
        dais(level, box);
        debris(level, box);

        // Two invisible light sources above the center.
        set(level, box, cx, y0 + 2, cz, Blocks.LIGHT.defaultBlockState()
                .setValue(net.minecraft.world.level.block.LightBlock.LEVEL, 15));
        set(level, box, cx, y0 + 5, cz, Blocks.LIGHT.defaultBlockState()
                .setValue(net.minecraft.world.level.block.LightBlock.LEVEL, 13));

        // The boss. Only from the box holding its block, so it is spawned once.
        BlockPos base = riftBase();
        // Only one chunk box holds the base, so the entity is added once per build.
        if (box.isInside(base) && level.getLevel() != null) {
            WorldRift rift = new WorldRift(CommandoBoss.WORLD_RIFT.get(), level.getLevel());
            // The entity is centered on the block, with zero yaw and pitch.
            rift.moveTo(base.getX() + 0.5, base.getY(), base.getZ() + 0.5, 0.0f, 0.0f);
            rift.setBoss(boss);
            level.addFreshEntity(rift);
        }
    }

    /** The altar pad the boss stands on: a 5x5 platform without corners and a crying obsidian core. */
    private void dais(WorldGenLevel level, BoundingBox box) {
        int halfsize = 2;
        for (int ox = -halfsize; ox <= halfsize; ox++) {
            for (int oz = -halfsize; oz <= halfsize; oz++) {
                int x = cx + ox, z = cz + oz;
                boolean corner = Math.abs(ox) == halfsize && Math.abs(oz) == halfsize;
                // The four corners are dropped, leaving 21 columns.
                if (corner && Math.abs(ox) + Math.abs(oz) > halfsize) continue; // soft 5x5 corners
                BlockState floor = ox == 0 && oz == 0
                        ? Blocks.CRYING_OBSIDIAN.defaultBlockState()
                        : Math.abs(ox) <= 1 && Math.abs(oz) <= 1
                        ? Blocks.OBSIDIAN.defaultBlockState()
                        : (roll(x, 9, z) < 0.5
                        ? Blocks.POLISHED_BLACKSTONE.defaultBlockState()
                        : Blocks.OBSIDIAN.defaultBlockState());
                set(level, box, x, y0, z, floor);
                // Obsidian layer under the pad.
                set(level, box, x, y0 - 1, z, Blocks.OBSIDIAN.defaultBlockState());
                // Clear the space above the 3x3 core so the boss has headroom.
                for (int y = y0 + 1; y <= y0 + 7; y++) {
                    // The headroom air also covers y0 + 2 and y0 + 5. The lights are placed after
                    // dais for this reason, and swapping that order would erase them.
                    if (Math.abs(ox) <= 1 && Math.abs(oz) <= 1) {
                        set(level, box, x, y, z, Blocks.AIR.defaultBlockState());
                    }
                }
            }
        }
    }

    /** Fused rubble floating above the field like something stopped mid-fall. */
    private void debris(WorldGenLevel level, BoundingBox box) {
        // This depends only on the seed, giving 7 to 10 hunks.
        int n = 7 + hash(4, 5, 6) % 4; // 7-10 hunks
        for (int i = 0; i < n; i++) {
            double ang = 2 * Math.PI * i / n + roll(i, 71, 3) * 0.7;
            // Hunks sit 5.5 to 11 blocks out and are lifted 5 to 9 blocks above the platform.
            double rad = 5.5 + roll(i, 72, 3) * 5.5;
            int x = cx + (int) Math.round(Math.cos(ang) * rad);
            int z = cz + (int) Math.round(Math.sin(ang) * rad);
            int lift = 5 + (int) (roll(i, 73, 3) * 5);
            int yBase = y0 + lift;
            // Each hunk is a small lump of 1 to 4 fused blocks.
            int size = 1 + hash(i, 74, 3) % 4;
            // Block index 0 is the base. Indices 1, 2 and 3 add a neighbour at +x, +y and +z.
            for (int part = 0; part < size; part++) {
                int bx = x + (part == 1 ? 1 : 0);
                int by = yBase + (part == 2 ? 1 : 0);
                int bz = z + (part == 3 ? 1 : 0);
                // The material is rolled from the block's own position.
                double r = roll(bx, by, bz);
                BlockState lump = r < 0.35 ? Blocks.OBSIDIAN.defaultBlockState()
                        : r < 0.60 ? Blocks.CRYING_OBSIDIAN.defaultBlockState()
                        : r < 0.85 ? Blocks.BLACKSTONE.defaultBlockState()
                        : Blocks.AMETHYST_BLOCK.defaultBlockState();
                set(level, box, bx, by, bz, lump);
            }
        }
    }

    private static double smooth(double t) {
        t = net.minecraft.util.Mth.clamp(t, 0.0, 1.0);
        // This is the smoothstep 3t² - 2t³. It gives 0 at 0, 0.5 at 0.5 and 1 at 1, with zero
        // slope at both ends.
        return t * t * (3.0 - 2.0 * t);
    }
}
