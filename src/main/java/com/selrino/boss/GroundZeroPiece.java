package com.selrino.boss;

import com.selrino.SelriNo;
import com.selrino.registry.CommandoBoss;

import java.util.function.IntBinaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Ground Zero: a blast crater with a ruined bunker in the middle, loot chests,
 * the boss spawn on the bunker floor, a broken sandbag ring and a ring of wire
 * posts near the rim. Placement happens in {@link #postProcess}, chunk by
 * chunk; each call only places the blocks inside its own chunk box.
 */
public class GroundZeroPiece extends StructurePiece {
	/** Crater radius: flat floor out to 8, slope up to 14, rim crest at 17,
	 *  blended into the natural terrain out to 20. */
	public static final int CRATER = 20;
	/** Deepest point below the placed ground level. */
	public static final int DEPTH = 6;
	/** Radius of the perfectly flat bunker floor. */
	public static final int FLAT = 8;
	/** Radius at which the raised rim begins. */
	public static final int RIM_START = 14;

	public static final ResourceKey<LootTable> LOOT = ResourceKey.create(
			Registries.LOOT_TABLE, SelriNo.id("chests/ground_zero"));

	private final int cx, cz, y0;
	private final int seed;

	public GroundZeroPiece(int cx, int cz, int y0, int seed) {
		// The box reaches 2 blocks past the crater on each side, and from 2 below the floor up to
		// y0 + 12, which is also the cap on how high the ground pass clears air.
		super(CommandoBoss.GROUND_ZERO_PIECE.get(), 0,
				new BoundingBox(cx - CRATER - 2, y0 - DEPTH - 2, cz - CRATER - 2,
						cx + CRATER + 2, y0 + 12, cz + CRATER + 2));
		this.cx = cx;
		this.cz = cz;
		this.y0 = y0;
		this.seed = seed;
	}

	public GroundZeroPiece(CompoundTag tag) {
		super(CommandoBoss.GROUND_ZERO_PIECE.get(), tag);
		this.cx = tag.getInt("cx");
		this.cz = tag.getInt("cz");
		this.y0 = tag.getInt("y0");
		this.seed = tag.getInt("seed");
	}

	@Override
	protected void addAdditionalSaveData(StructurePieceSerializationContext ctx, CompoundTag tag) {
		tag.putInt("cx", cx);
		tag.putInt("cz", cz);
		tag.putInt("y0", y0);
		tag.putInt("seed", seed);
	}

	/**
	 * Builds the structure's single piece at (x, z): picks the ground level
	 * and places everything immediately, chunk by chunk.
	 */
	public static GroundZeroPiece buildAt(ServerLevel level, int x, int z) {
		level.getChunk(x >> 4, z >> 4); // load the center chunk before reading its heightmap
		// The heightmap gives the first free y, so minus 1 is the top solid block. For example,
		// with a bottom of -64, y0 is at least -57, which puts the floor at -63.
		int y0 = groundLevel(level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1,
				level.getMinBuildHeight());
		GroundZeroPiece piece = new GroundZeroPiece(x, z, y0, level.random.nextInt());
		BoundingBox box = piece.getBoundingBox();
		// Each chunk the box touches is visited with a full-height box. Because every write is
		// clipped to that box, each block is placed by exactly one call.
		for (int ccx = box.minX() >> 4; ccx <= box.maxX() >> 4; ccx++) {
			for (int ccz = box.minZ() >> 4; ccz <= box.maxZ() >> 4; ccz++) {
				ChunkPos chunk = new ChunkPos(ccx, ccz);
				level.getChunk(ccx, ccz);
				BoundingBox chunkBox = new BoundingBox(chunk.getMinBlockX(), level.getMinBuildHeight(),
						chunk.getMinBlockZ(), chunk.getMaxBlockX(), level.getMaxBuildHeight() - 1,
						chunk.getMaxBlockZ());
				piece.postProcess(level, level.structureManager(), level.getChunkSource().getGenerator(),
						level.random, chunkBox, chunk, piece.bossSpawn());
			}
		}
		return piece;
	}

	/** The ground level for a given surface, kept high enough that the crater
	 *  floor stays above the bottom of the world. */
	public static int groundLevel(int surface, int minBuildHeight) {
		// The floor lands at least one block above the bottom of the world.
		return Math.max(surface, minBuildHeight + 1 + DEPTH);
	}

	public int floorY() {
		return y0 - DEPTH;
	}

	public BlockPos bossSpawn() {
		// The spawn is one block above the floor, 6 blocks toward +z. That is past the door side
		// of the bunker (which ends at dz = 3), inside the flat floor and inside the sandbag gap.
		return new BlockPos(cx, floorY() + 1, cz + 6);
	}

	/**
	 * Worked points: d = 11 gives y0 - 3. At d = 14 both sides meet at y0. At d = 17 the crater is
	 * y0 + 2 and blend is 0.5, halfway to terrain. At d = 20 blend is 0, so the edge matches the
	 * natural ground exactly.
	 */
	private int target(double d, int terrain) {
		double crater;
		double blend = 1.0;
		if (d <= FLAT) {
			crater = y0 - DEPTH;
		} else if (d <= RIM_START) {
			double t = (d - FLAT) / (RIM_START - FLAT);
			// Smoothstep has zero slope at both ends, so the floor and rim join without a visible
			// kink.
			t = t * t * (3 - 2 * t);
			crater = y0 - DEPTH * (1 - t);
		} else {
			double t = (d - RIM_START) / (CRATER - RIM_START);
			crater = y0 + 2 * Math.sin(Math.PI * t);
			blend = 1 - t * t * (3 - 2 * t);
		}
		return (int) Math.round(terrain + (crater - terrain) * blend);
	}

	/** Deterministic, seed-stable per-block hash in [0, 2^31). */
	private int hash(int x, int y, int z) {
		// Overflow wraps on purpose. The same column must give the same result in every chunk call
		// and after reload, so the only inputs are coordinates and the saved seed.
		int h = x * 374761393 + y * 668265263 + z * 982451653 + seed * 1274126177;
		h = (h ^ (h >>> 13)) * 1274126177;
		return (h ^ (h >>> 16)) & 0x7fffffff;
	}

	private double roll(int x, int y, int z) {
		// The result lies in [0, 1) in steps of 0.0001. Callers pass a fixed y as a salt, so each
		// feature rolls independently for the same column.
		return (hash(x, y, z) % 10000) / 10000.0;
	}

	private void set(WorldGenLevel level, BoundingBox chunkBox, int x, int y, int z, BlockState state) {
		BlockPos pos = new BlockPos(x, y, z);
		if (chunkBox.isInside(pos)) {
			// UPDATE_CLIENTS sends the change to clients without neighbour updates.
			level.setBlock(pos, state, Block.UPDATE_CLIENTS);
		}
	}

	private BlockState scorched(int x, int z) {
		double r = roll(x, 7, z);
		if (r < 0.30) return Blocks.COARSE_DIRT.defaultBlockState();
		if (r < 0.50) return Blocks.GRAVEL.defaultBlockState();
		if (r < 0.68) return Blocks.BLACKSTONE.defaultBlockState();
		if (r < 0.80) return Blocks.COBBLED_DEEPSLATE.defaultBlockState();
		if (r < 0.88) return Blocks.SOUL_SAND.defaultBlockState();
		if (r < 0.92) return Blocks.MAGMA_BLOCK.defaultBlockState();
		return Blocks.BASALT.defaultBlockState();
	}

	@Override
	public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
							RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
		// If this chunk does not overlap the crater square, x0 > x1 and nothing runs. The
		// Math.max(0, ...) below keeps the array size non-negative in that case.
		int x0 = Math.max(chunkBox.minX(), cx - CRATER);
		int x1 = Math.min(chunkBox.maxX(), cx + CRATER);
		int z0 = Math.max(chunkBox.minZ(), cz - CRATER);
		int z1 = Math.min(chunkBox.maxZ(), cz + CRATER);
		int floor = floorY();
		// A live level has up-to-date heightmaps; during world generation use the
		// worldgen surface instead. This chunk's columns are sampled once and
		// reused; columns outside it are queried directly.
		Heightmap.Types surface = level instanceof ServerLevel ? Heightmap.Types.MOTION_BLOCKING_NO_LEAVES
				: Heightmap.Types.WORLD_SURFACE_WG;
		int[][] ground = new int[Math.max(0, x1 - x0 + 1)][Math.max(0, z1 - z0 + 1)];
		for (int x = x0; x <= x1; x++) {
			for (int z = z0; z <= z1; z++) {
				ground[x - x0][z - z0] = level.getHeight(surface, x, z) - 1;
			}
		}
		java.util.function.IntBinaryOperator terrainAt = (tx, tz) -> {
			if (tx >= x0 && tx <= x1 && tz >= z0 && tz <= z1) {
				return ground[tx - x0][tz - z0];
			}
			return level.getHeight(surface, tx, tz) - 1;
		};
		for (int x = x0; x <= x1; x++) {
			for (int z = z0; z <= z1; z++) {
				double d = Math.sqrt((double) (x - cx) * (x - cx) + (double) (z - cz) * (z - cz));
				// This skips the corners of the square.
				if (d > CRATER) continue;
				int terrain = ground[x - x0][z - z0];
				int top = target(d, terrain);

				// clear everything above the target height, and fill with
				// coarse dirt wherever the ground stands below it
				for (int y = top + 1; y <= Math.max(terrain, top) + 1 && y <= y0 + 12; y++) {
					set(level, chunkBox, x, y, z, Blocks.AIR.defaultBlockState());
				}
				if (top > terrain) {
					for (int y = terrain + 1; y < top; y++) {
						set(level, chunkBox, x, y, z, Blocks.COARSE_DIRT.defaultBlockState());
					}
				}

				// ground skin: full scorched coat out to radius 18, patchy
				// beyond it
				if (d <= 18 || roll(x, 3, z) < 0.5) {
					set(level, chunkBox, x, top, z, scorched(x, z));
					for (int y = top - 1; y >= top - 2; y--) {
						set(level, chunkBox, x, y, z, Blocks.COARSE_DIRT.defaultBlockState());
					}
				}

				// sparse burning netherrack across the slope
				if (d > FLAT && d < 17 && roll(x, 11, z) < 0.012) {
					set(level, chunkBox, x, top, z, Blocks.NETHERRACK.defaultBlockState());
					set(level, chunkBox, x, top + 1, z, Blocks.FIRE.defaultBlockState());
				}

				// rubble: stray concrete and cobblestone blocks on the inner slope
				if (d > FLAT && d < RIM_START && roll(x, 13, z) < 0.015) {
					set(level, chunkBox, x, top + 1, z,
							(roll(x, 14, z) < 0.5 ? Blocks.GRAY_CONCRETE : Blocks.COBBLESTONE).defaultBlockState());
				}
			}
		}

		// These run after the ground pass so they overwrite the shaped surface. The bunker floor
		// equals the crater's flat bottom.
		bunker(level, chunkBox, floor);
		sandbagsAndWire(level, chunkBox, floor, terrainAt);
	}

	private BlockState wallBlock(int x, int y, int z) {
		double r = roll(x, y, z + 99);
		if (r < 0.50) return Blocks.GRAY_CONCRETE.defaultBlockState();
		if (r < 0.70) return Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState();
		if (r < 0.85) return Blocks.CRACKED_STONE_BRICKS.defaultBlockState();
		return Blocks.BLACK_CONCRETE.defaultBlockState();
	}

	private void bunker(WorldGenLevel level, BoundingBox chunkBox, int floor) {
		int hx = 4, hz = 3; // half-width along x / half-depth along z -> a 9x7 box
		for (int dx = -hx; dx <= hx; dx++) {
			for (int dz = -hz; dz <= hz; dz++) {
				int x = cx + dx, z = cz + dz;
				// floor
				set(level, chunkBox, x, floor,
						z, (roll(x, 21, z) < 0.3 ? Blocks.CRACKED_STONE_BRICKS : Blocks.STONE_BRICKS).defaultBlockState());
				// The outer ring of columns is the wall; everything inside it is cleared to air.
				boolean wall = Math.abs(dx) == hx || Math.abs(dz) == hz;
				for (int h = 1; h <= 4; h++) {
					int y = floor + h;
					if (!wall) {
						set(level, chunkBox, x, y, z, Blocks.AIR.defaultBlockState());
						continue;
					}
					// front: 3-wide door in the middle
					boolean door = dz == hz && Math.abs(dx) <= 1 && h <= 2;
					// side windows: barred panes at mid-height
					boolean window = Math.abs(dx) == hx && Math.abs(dz) == 1 && h == 2;
					if (door) {
						set(level, chunkBox, x, y, z, Blocks.AIR.defaultBlockState());
					} else if (window) {
						set(level, chunkBox, x, y, z, Blocks.IRON_BARS.defaultBlockState()
								.setValue(IronBarsBlock.EAST, true).setValue(IronBarsBlock.WEST, true));
					} else if (roll(x, y, z) >= 0.08 + 0.17 * (h - 1)) {
						set(level, chunkBox, x, y, z, wallBlock(x, y, z));
					} // else: shot open, more often the higher up
				}
				// roof: mostly intact at the back, mostly gone at the front
				double roof = dz <= 0 ? 0.80 : 0.30;
				// Both checks reuse the same roll. The else branch therefore covers the band
				// [roof, roof + 0.15), where the missing roof has left a rubble block on the
				// floor.
				if (roll(x, floor + 5, z) < roof) {
					set(level, chunkBox, x, floor + 5, z, Blocks.BLACK_CONCRETE.defaultBlockState());
				} else if (!wall && roll(x, floor + 5, z) < roof + 0.15) {
					set(level, chunkBox, x, floor, z, Blocks.COBBLESTONE.defaultBlockState());
				}
			}
		}

		// furnishing: two loot chests, an anvil, a barrel and a cartography table
		chest(level, chunkBox, cx - 3, floor + 1, cz - 2, Direction.SOUTH);
		// Furnishing comes after the loop, which clears the interior to air. Both chests sit in
		// the back row, inside the 7x5 interior.
		chest(level, chunkBox, cx + 3, floor + 1, cz - 2, Direction.SOUTH);
		set(level, chunkBox, cx, floor + 1, cz - 2, Blocks.ANVIL.defaultBlockState());
		set(level, chunkBox, cx - 1, floor + 1, cz + 1, Blocks.BARREL.defaultBlockState());
		set(level, chunkBox, cx + 2, floor + 1, cz + 1, Blocks.CARTOGRAPHY_TABLE.defaultBlockState());
	}

	/** Places a chest carrying the bunker loot table, seeded by its position. */
	private void chest(WorldGenLevel level, BoundingBox chunkBox, int x, int y, int z, Direction facing) {
		BlockPos pos = new BlockPos(x, y, z);
		// Only the chunk that owns the position places the chest and sets its loot table.
		if (!chunkBox.isInside(pos)) return;
		level.setBlock(pos, Blocks.CHEST.defaultBlockState()
				.setValue(ChestBlock.FACING, facing), Block.UPDATE_CLIENTS);
		// The loot seed comes from the position hash, so the chest contents follow the structure
		// seed.
		RandomizableContainer.setBlockEntityLootTable(level, RandomSource.create(hash(x, y, z)), pos, LOOT);
	}

	private void sandbagsAndWire(WorldGenLevel level, BoundingBox chunkBox, int floor,
							   java.util.function.IntBinaryOperator terrainAt) {
		// sandbag wall: a broken ring of smooth sandstone at radius 8.5
		// around the bunker
		for (int i = 0; i < 90; i++) {
			// The circle is about 53 blocks around, so several angles round to the same block.
			// Because the rolls depend only on x and z, the repeats write the same state.
			double ang = 2 * Math.PI * i / 90;
			int x = cx + (int) Math.round(Math.cos(ang) * 8.5);
			int z = cz + (int) Math.round(Math.sin(ang) * 8.5);
			double d = Math.sqrt((double) (x - cx) * (x - cx) + (double) (z - cz) * (z - cz));
			// Angles 0.9 to 2.2 rad surround pi/2, the +z direction, which is where the door is.
			if (ang > 0.9 && ang < 2.2) continue; // the gap facing the door
			if (roll(x, 31, z) < 0.25) continue;  // blast damage, biting off ~a quarter
			// With d of about 8.5, blend is 1, so the terrain argument has no effect. The crater
			// height of about y0 - 5.88 rounds to the floor.
			int top = target(d, floor);
			set(level, chunkBox, x, top + 1, z, Blocks.SMOOTH_SANDSTONE.defaultBlockState());
			if (roll(x, 32, z) < 0.6) {
				set(level, chunkBox, x, top + 2, z, Blocks.SANDSTONE_SLAB.defaultBlockState());
			}
		}

		// wire: iron bar posts topped with cobwebs in a broken ring at
		// radius 16.5
		for (int i = 0; i < 64; i++) {
			double ang = 2 * Math.PI * i / 64;
			int x = cx + (int) Math.round(Math.cos(ang) * 16.5);
			int z = cz + (int) Math.round(Math.sin(ang) * 16.5);
			if (roll(x, 41, z) < 0.35) continue; // gaps
			// Only x and z are tested, since the chunk box spans the full height. This keeps the
			// terrain lookup on columns this call can write.
			if (!chunkBox.isInside(new BlockPos(x, y0, z))) continue;
			// The heights were sampled before any block changed. The post therefore sits on the
			// same computed surface as the ground pass.
			int terrain = terrainAt.applyAsInt(x, z);
			double d = Math.sqrt((double) (x - cx) * (x - cx) + (double) (z - cz) * (z - cz));
			// At d of about 16.5, the rim height is about y0 + 1.93 with blend about 0.62, so the
			// terrain does matter here.
			int top = target(d, terrain);
			set(level, chunkBox, x, top + 1, z, Blocks.IRON_BARS.defaultBlockState());
			set(level, chunkBox, x, top + 2, z, Blocks.COBWEB.defaultBlockState());
		}
	}
}
