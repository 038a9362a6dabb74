package com.selrino.structure;

import com.selrino.SelriNo;
import com.selrino.registry.FactionSites;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.entity.StructureBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.StructureMode;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * The placed body of a faction site.
 *
 * <p>When the site's template exists and is non-empty, that structure is placed. Otherwise a
 * faction-specific placeholder stamp of {@link #PLACEHOLDER_SIZE} is laid down instead.
 *
 * <p>Either way the same {@link StructureMarkers} conventions apply: DATA-mode structure blocks carry
 * metadata such as {@code loot <table>}, {@code lore <id>} or {@code spawn <entity> <count>}, which
 * become loot chests, lore lecterns and spawned mobs. Each marker's parse result is passed to
 * {@link StructureMarkers#log}.
 */
public class FactionSitePiece extends StructurePiece {
    /** The footprint the placeholder stamp is built to fill. */
    public static final Vec3i PLACEHOLDER_SIZE = new Vec3i(11, 12, 11);

    /** How far below the origin the foundation looks for ground, and how far the bounding box reaches down. */
    private static final int FOUNDATION_DEPTH = 8;

    private final FactionSite site;
    private final BlockPos origin;
    private final Vec3i size;
    private final int seed;

    public FactionSitePiece(FactionSite site, BlockPos origin, Vec3i size, int seed) {
        // The box spans the footprint inclusively and reaches FOUNDATION_DEPTH below the origin
        // and four above the top. For example, origin (100, 64, 200) and size 11x12x11 give x
        // 100..110, y 56..80, z 200..210.
        super(FactionSites.FACTION_SITE_PIECE.get(), 0, new BoundingBox(
                origin.getX(), origin.getY() - FOUNDATION_DEPTH, origin.getZ(),
                origin.getX() + size.getX() - 1, origin.getY() + size.getY() + 4, origin.getZ() + size.getZ() - 1));
        this.site = site;
        this.origin = origin;
        this.size = size;
        this.seed = seed;
    }

    @SuppressWarnings("this-escape")
    public FactionSitePiece(CompoundTag tag) {
        super(FactionSites.FACTION_SITE_PIECE.get(), tag);
        // The tag keys must match the ones written in addAdditionalSaveData; a missing int key
        // reads as 0.
        FactionSite resolved = FactionSite.byId(tag.getString("site"));
        // An unknown site id falls back to the bandit camp.
        this.site = resolved == null ? FactionSite.BANDIT_CAMP : resolved;
        this.origin = new BlockPos(tag.getInt("ox"), tag.getInt("oy"), tag.getInt("oz"));
        this.size = new Vec3i(tag.getInt("sx"), tag.getInt("sy"), tag.getInt("sz"));
        this.seed = tag.getInt("seed");
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        // Every key written here is read back by the CompoundTag constructor, so a rename must
        // change both sides.
        tag.putString("site", site.siteId());
        tag.putInt("ox", origin.getX());
        tag.putInt("oy", origin.getY());
        tag.putInt("oz", origin.getZ());
        tag.putInt("sx", size.getX());
        tag.putInt("sy", size.getY());
        tag.putInt("sz", size.getZ());
        tag.putInt("seed", seed);
    }

    public FactionSite site() {
        return site;
    }

    public BlockPos origin() {
        return origin;
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {

        // postProcess runs once per chunk the piece touches, and each run repeats this lookup and
        // rebuilds the whole layout clipped to that chunk's box.
        Optional<StructureTemplate> template = level.getLevel().getStructureManager().get(site.templateId());

        List<MarkerView> markers;
        // A template with any zero dimension is treated as absent.
        if (template.isEmpty() || template.get().getSize().getX() < 1
                || template.get().getSize().getY() < 1 || template.get().getSize().getZ() < 1) {
            // No usable template for this site. Fill down to the terrain so the stamp
            // does not hang in the air on a slope, then build the stand-in.
            foundation(level, chunkBox);
            // The foundation is laid before the stamp, so the stamp's own blocks win where the two
            // meet.
            markers = buildPlaceholder(level, chunkBox);
        } else {
            markers = placeTemplate(level, template.get(), chunkBox, random);
        }

        // Markers are applied only after every block is down, so a chest, lectern or mob lands in
        // the finished build.
        applyMarkers(level, chunkBox, markers, random);
    }

    // ---------------------------------------------------------------------------------------------
    // A real NBT structure
    // ---------------------------------------------------------------------------------------------

    /**
     * Place the template and collect its DATA blocks as marker views.
     */
    private List<MarkerView> placeTemplate(WorldGenLevel level, StructureTemplate template, BoundingBox chunkBox,
                                           RandomSource random) {
        // The placement random is seeded from the piece seed, not the per-chunk random, so every
        // chunk sees the same placement choices.
        StructurePlaceSettings settings = new StructurePlaceSettings()
                .setIgnoreEntities(true)
                .setKnownShape(false)
                .setBoundingBox(chunkBox)
                .setRandom(RandomSource.create(seed));

        // Flag 2 sends the change to clients without neighbour updates; the chunk box in the
        // settings clips what is written.
        template.placeInWorld(level, origin, origin, settings, random, 2);

        List<MarkerView> markers = new ArrayList<>();
        // Using the same settings gives world positions, and it lists structure blocks in every
        // chunk; applyMarkers drops those outside the current one.
        List<StructureTemplate.StructureBlockInfo> found =
                template.filterBlocks(origin, settings, Blocks.STRUCTURE_BLOCK);
        for (StructureTemplate.StructureBlockInfo info : found) {
            if (!(info.nbt() != null && StructureMode.DATA.name()
                    .equals(info.nbt().getString("mode")))) {
                continue; // only DATA blocks carry markers
            }
            // Metadata is taken from the template data, not from a block entity in the world.
            markers.add(new MarkerView(info.pos(), info.nbt().getString("metadata")));
        }
        return markers;
    }

    /** A structure block's position and metadata, whichever way it got into the world. */
    private record MarkerView(BlockPos pos, String metadata) {
    }

    // ---------------------------------------------------------------------------------------------
    // The placeholder: a faction-specific stand-in for when no template exists
    // ---------------------------------------------------------------------------------------------

    /**
     * Fill down from the bottom of the footprint to the first solid-and-dry block, per column,
     * searching at most {@link #FOUNDATION_DEPTH} blocks down.
     */
    private void foundation(WorldGenLevel level, BoundingBox chunkBox) {
        for (int dx = 0; dx < size.getX(); dx++) {
            for (int dz = 0; dz < size.getZ(); dz++) {
                int wx = origin.getX() + dx;
                int wz = origin.getZ() + dz;
                // MIN_VALUE means no ground was found, and the column is then left unfilled.
                int ground = Integer.MIN_VALUE;
                // Searches origin.y - 1 down to origin.y - 8 inclusive. Water and waterlogged
                // blocks do not count as ground. With origin y 64 and ground at 60, blocks 61..63
                // are filled.
                for (int y = origin.getY() - 1; y >= origin.getY() - FOUNDATION_DEPTH; y--) {
                    BlockPos pos = new BlockPos(wx, y, wz);
                    // Never read outside the chunk being generated.
                    if (!chunkBox.isInside(pos)) {
                        break;
                    }
                    BlockState state = level.getBlockState(pos);
                    if (!state.isAir() && state.getFluidState().isEmpty()) {
                        ground = y;
                        break;
                    }
                }
                // The ground check stops this loop before it starts when no ground was found
                // within the chunk or the depth.
                for (int y = ground + 1; ground != Integer.MIN_VALUE && y < origin.getY(); y++) {
                    set(level, chunkBox, wx, y, wz, site.filler().defaultBlockState());
                }
            }
        }
    }

    /** setBlock routed through the chunk box, so a footprint spanning two chunks does not overwrite its neighbour. */
    private void set(WorldGenLevel level, BoundingBox chunkBox, int x, int y, int z, BlockState state) {
        BlockPos pos = new BlockPos(x, y, z);
        if (chunkBox.isInside(pos)) {
            // Flag 2, as elsewhere: client update without neighbour updates.
            level.setBlock(pos, state, 2);
        }
    }

    /**
     * Build the stand-in for {@link #site}: a log-walled camp, a stone-walled outpost with a
     * watch tower, or a nether-brick outpost.
     */
    private List<MarkerView> buildPlaceholder(WorldGenLevel level, BoundingBox chunkBox) {
        return switch (site) {
            case BANDIT_CAMP -> banditCamp(level, chunkBox);
            case IRON_COMPANY_OUTPOST -> ironCompanyOutpost(level, chunkBox);
            case LEGION_OUTPOST -> legionOutpost(level, chunkBox);
        };
    }

    /** Deterministic per-block jitter, so two generations of the same site look the same. */
    private double roll(int x, int y, int z) {
        // Depends only on world coordinates and the seed, not on the chunk random, so a block gets
        // the same roll whichever chunk places it. int overflow wraps by Java rules.
        int h = x * 374761393 + y * 668269 + z * 982451653 + seed * 1274126177;
        h = (h ^ (h >>> 13)) * 1274126177;
        h = h ^ (h >>> 16);
        // Clearing the sign bit keeps the modulo non-negative, so the result lies in [0, 0.9999]
        // in steps of 1/10000.
        return ((h & 0x7fffffff) % 10000) / 10000.0;
    }

    // Footprint is 11x11; these translate a local (dx, dz) to the world column, and the floor is the
    // origin row itself, so every layout can be read against its own plan.
    private int worldX(int dx, int dz) {
        // The result depends only on dx; the dz argument does not enter it.
        return origin.getX() + dx;
    }

    private int worldZ(int dz) {
        return origin.getZ() + dz;
    }

    // ---------------------------------------------------------------- bandit camp

    /**
     * An improvised camp: a stockade of logs, a wool tent, campfires, hay, a barrel and
     * crafting tables, and scattered planks.
     */
    private List<MarkerView> banditCamp(WorldGenLevel level, BoundingBox chunkBox) {
        // The floor is the origin row itself. Layout coordinates are local, 0..10 on each axis,
        // with later writes overwriting earlier ones.
        int floor = origin.getY();

        // Stockade of logs, two high, with a gap where the gate is.
        for (int i = 0; i <= 10; i++) {
            for (int h = 0; h <= 1; h++) {
                // Gate gap: local x 4..6 on the z = 10 wall. The rail above spans 3..7 so it rests
                // on the logs either side.
                if (!(i >= 4 && i <= 6)) {
                    set(level, chunkBox, worldX(i, 0), floor + h, worldZ(10), Blocks.OAK_LOG.defaultBlockState());
                }
                set(level, chunkBox, worldX(i, 0), floor + h, worldZ(0), Blocks.OAK_LOG.defaultBlockState());
                set(level, chunkBox, worldX(0, 0), floor + h, worldZ(i), Blocks.OAK_LOG.defaultBlockState());
                set(level, chunkBox, worldX(10, 0), floor + h, worldZ(i), Blocks.OAK_LOG.defaultBlockState());
            }
            // A top rail over the gate.
            if (i >= 3 && i <= 7) {
                set(level, chunkBox, worldX(i, 0), floor + 2, worldZ(10),
                        Blocks.OAK_LOG.defaultBlockState().setValue(net.minecraft.world.level.block.RotatedPillarBlock.AXIS, net.minecraft.core.Direction.Axis.X));
            }
            // The torch stands on the middle of the gate rail at floor + 3.
            if (i == 5) {
                set(level, chunkBox, worldX(i, 0), floor + 3, worldZ(10), Blocks.TORCH.defaultBlockState());
            }
            // Random gaps in the back wall.
            if (roll(worldX(i, 0), floor, worldZ(0)) < 0.18) {
                set(level, chunkBox, worldX(i, 0), floor + 1, worldZ(0), Blocks.AIR.defaultBlockState());
            }
        }

        // The tent: white wool walls under a red wool roof.
        for (int dx = 1; dx <= 3; dx++) {
            for (int dz = 1; dz <= 3; dz++) {
                // Only the edge ring gets walls, so (2, 2) stays hollow under the 3x3 roof.
                boolean wall = dx == 1 || dx == 3 || dz == 1 || dz == 3;
                if (wall) {
                    set(level, chunkBox, worldX(dx, 0), floor + 0, worldZ(dz), Blocks.WHITE_WOOL.defaultBlockState());
                    set(level, chunkBox, worldX(dx, 0), floor + 1, worldZ(dz), Blocks.WHITE_WOOL.defaultBlockState());
                }
                set(level, chunkBox, worldX(dx, 0), floor + 2, worldZ(dz), Blocks.RED_WOOL.defaultBlockState());
            }
        }
        set(level, chunkBox, worldX(2, 0), floor + 2, worldZ(2), Blocks.RED_WOOL.defaultBlockState());
        set(level, chunkBox, worldX(5, 0), floor - 1, worldZ(6), Blocks.COBBLESTONE.defaultBlockState());
        set(level, chunkBox, worldX(5, 0), floor, worldZ(6), Blocks.CAMPFIRE.defaultBlockState()
                .setValue(CampfireBlock.LIT, true));
        set(level, chunkBox, worldX(4, 0), floor, worldZ(6), Blocks.CAMPFIRE.defaultBlockState()
                .setValue(CampfireBlock.LIT, true));

        // Two bedrolls and a stash heap.
        set(level, chunkBox, worldX(3, 0), floor, worldZ(7), Blocks.HAY_BLOCK.defaultBlockState());
        set(level, chunkBox, worldX(7, 0), floor, worldZ(7), Blocks.HAY_BLOCK.defaultBlockState());
        set(level, chunkBox, worldX(8, 0), floor, worldZ(1), Blocks.BARREL.defaultBlockState());
        set(level, chunkBox, worldX(9, 0), floor, worldZ(1), Blocks.CRAFTING_TABLE.defaultBlockState());
        set(level, chunkBox, worldX(2, 0), floor, worldZ(9), Blocks.CRAFTING_TABLE.defaultBlockState());

        // Extra campfires along one row, chosen by the roll.
        for (int dx = 1; dx <= 3; dx++) {
            // Rolls at the same coordinates on every generation, so the chosen fires repeat.
            if (roll(worldX(dx, 0), floor, worldZ(5)) < 0.5) {
                set(level, chunkBox, worldX(dx, 0), floor, worldZ(5), Blocks.CAMPFIRE.defaultBlockState());
            }
        }

        // Planks scattered over the south half, chosen by the roll.
        for (int i = 0; i < 8; i++) {
            // For i = 0..7 this gives (1,5), (6,8), (2,6), (7,9), (3,7), (8,5), (4,8), (9,6), with
            // no repeats. Planks come last, so a roll can replace the hay at (3, 7) or a campfire
            // at (1, 5).
            int dx = 1 + ((i * 5) % 9);
            int dz = 5 + ((i * 3) % 5);
            if (roll(worldX(dx, 0), floor, worldZ(dz)) < 0.55) {
                set(level, chunkBox, worldX(dx, 0), floor, worldZ(dz), Blocks.OAK_PLANKS.defaultBlockState());
            }
        }

        List<MarkerView> markers = new ArrayList<>();
        // marker takes local x and z with a world y.
        markers.add(marker(level, chunkBox, 8, floor, 2, "loot selrino:chests/bandit_stash"));
        // This shares (2, 9) with the crafting table set above; the marker is written later and
        // takes the block.
        markers.add(marker(level, chunkBox, 2, floor, 9, "lore lore_crows"));
        markers.add(marker(level, chunkBox, 4, floor, 3, "spawn selrino:bandit_gunner 2"));
        markers.add(marker(level, chunkBox, 7, floor, 4, "spawn selrino:bandit_thug 1"));
        markers.add(marker(level, chunkBox, 5, floor, 9, "spawn selrino:war_hound 1"));
        return markers;
    }

    // ---------------------------------------------------------------- iron company outpost

    /**
     * A stone-walled outpost: four walls with gates in the north and south sides, a sandstone berm,
     * a watch tower in one corner, a flagpole, and some supplies.
     */
    private List<MarkerView> ironCompanyOutpost(WorldGenLevel level, BoundingBox chunkBox) {
        int floor = origin.getY();

        // Crenellations at even i give six per side, with corners shared between adjoining sides.
        for (int i = 0; i <= 10; i++) {
            for (int h = 0; h <= 1; h++) {
                // Gates at local 4..6 on both the north and south walls; the side walls run
                // unbroken.
                boolean gate = i >= 4 && i <= 6;
                if (!gate) {
                    // Mix plain, cracked and mossy stone bricks so the wall is not one material.
                    set(level, chunkBox, worldX(i, 0), floor + h, worldZ(10), wall(worldX(i, 0), floor + h, worldZ(10)));
                    set(level, chunkBox, worldX(i, 0), floor + h, worldZ(0), wall(worldX(i, 0), floor + h, worldZ(0)));
                }
                set(level, chunkBox, worldX(0, 0), floor + h, worldZ(i), wall(worldX(0, 0), floor + h, worldZ(i)));
                set(level, chunkBox, worldX(10, 0), floor + h, worldZ(i), wall(worldX(10, 0), floor + h, worldZ(i)));
            }
            // Crenellations on every other block along the top of the walls.
            if (i % 2 == 0) {
                set(level, chunkBox, worldX(i, 0), floor + 2, worldZ(0), Blocks.STONE_BRICKS.defaultBlockState());
                set(level, chunkBox, worldX(i, 0), floor + 2, worldZ(10), Blocks.STONE_BRICKS.defaultBlockState());
                set(level, chunkBox, worldX(0, 0), floor + 2, worldZ(i), Blocks.STONE_BRICKS.defaultBlockState());
                set(level, chunkBox, worldX(10, 0), floor + 2, worldZ(i), Blocks.STONE_BRICKS.defaultBlockState());
            }
        }

        // Sandbag berm inside the south gate.
        for (int i = 3; i <= 7; i++) {
            set(level, chunkBox, worldX(i, 0), floor, worldZ(8), Blocks.SMOOTH_SANDSTONE.defaultBlockState());
        }
        set(level, chunkBox, worldX(4, 0), floor + 1, worldZ(8), Blocks.SMOOTH_SANDSTONE.defaultBlockState());
        set(level, chunkBox, worldX(6, 0), floor + 1, worldZ(8), Blocks.SMOOTH_SANDSTONE.defaultBlockState());

        // The watch tower in the north-east corner.
        int tx0 = worldX(7, 0);
        // The tower occupies local x 7..9, z 1..3. Its corner pillars rise to floor + 5, the plank
        // platform then overwrites their tops, and a ring of bricks sits at floor + 6.
        int tz0 = worldZ(1);
        int tx1 = worldX(9, 0);
        int tz1 = worldZ(3);
        // The pillar at (tx0, tz1) is the block the east-facing ladder at (tx0 + 1, tz1) leans
        // against.
        for (int y = 0; y <= 5; y++) {
            for (int[] corner : new int[][]{{tx0, tz0}, {tx0, tz1}, {tx1, tz0}, {tx1, tz1}}) {
                set(level, chunkBox, corner[0], floor + y, corner[1], Blocks.STONE_BRICKS.defaultBlockState());
            }
        }
        for (int x = tx0; x <= tx1; x++) {
            for (int z = tz0; z <= tz1; z++) {
                set(level, chunkBox, x, floor + 5, z, Blocks.OAK_PLANKS.defaultBlockState());
            }
        }
        for (int x = tx0; x <= tx1; x++) {
            set(level, chunkBox, x, floor + 6, tz0, Blocks.STONE_BRICKS.defaultBlockState());
            set(level, chunkBox, x, floor + 6, tz1, Blocks.STONE_BRICKS.defaultBlockState());
        }
        for (int z = tz0; z <= tz1; z++) {
            set(level, chunkBox, tx0, floor + 6, z, Blocks.STONE_BRICKS.defaultBlockState());
            set(level, chunkBox, tx1, floor + 6, z, Blocks.STONE_BRICKS.defaultBlockState());
        }
        // A ladder up to the tower platform.
        for (int y = 1; y <= 4; y++) {
            set(level, chunkBox, tx0 + 1, floor + y, tz1, Blocks.LADDER.defaultBlockState()
                    .setValue(net.minecraft.world.level.block.LadderBlock.FACING, net.minecraft.core.Direction.EAST));
        }

        // The yard: a fence flagpole with a red wool flag, and supplies.
        for (int y = 0; y <= 3; y++) {
            set(level, chunkBox, worldX(5, 0), floor + y, worldZ(4), Blocks.OAK_FENCE.defaultBlockState());
        }
        set(level, chunkBox, worldX(5, 0), floor + 4, worldZ(4), Blocks.RED_WOOL.defaultBlockState());
        set(level, chunkBox, worldX(4, 0), floor + 4, worldZ(4), Blocks.RED_WOOL.defaultBlockState());
        set(level, chunkBox, worldX(3, 0), floor + 4, worldZ(4), Blocks.RED_WOOL.defaultBlockState());
        set(level, chunkBox, worldX(5, 0), floor + 3, worldZ(4), Blocks.RED_WOOL.defaultBlockState());
        set(level, chunkBox, worldX(8, 0), floor, worldZ(8), Blocks.ANVIL.defaultBlockState());
        set(level, chunkBox, worldX(2, 0), floor, worldZ(2), Blocks.BARREL.defaultBlockState());
        set(level, chunkBox, worldX(1, 0), floor, worldZ(3), Blocks.RED_BED.defaultBlockState());
        set(level, chunkBox, worldX(1, 0), floor, worldZ(4), Blocks.RED_BED.defaultBlockState());

        // Set after the fence, the red wool at (5, floor + 3) replaces the flagpole's top fence
        // post.
        List<MarkerView> markers = new ArrayList<>();
        // Loot sits beside the barrel at (2, 2); a spawn marker shares no cell with the berm or
        // the flagpole.
        markers.add(marker(level, chunkBox, 3, floor, 2, "loot selrino:chests/iron_company_cache"));
        markers.add(marker(level, chunkBox, 2, floor, 6, "lore lore_company"));
        markers.add(marker(level, chunkBox, 4, floor, 5, "spawn selrino:merc_rifleman 2"));
        markers.add(marker(level, chunkBox, 7, floor, 7, "spawn selrino:merc_grenadier 1"));
        return markers;
    }

    /** A wall is not one block: the block it wears wanders a little by position. */
    private BlockState wall(int x, int y, int z) {
        // The +99 shift makes this a separate draw from roll(x, y, z) at the same block.
        double r = roll(x, y, z + 99);
        // Splits roughly 60% plain, 25% cracked and 15% mossy.
        if (r < 0.6) {
            return Blocks.STONE_BRICKS.defaultBlockState();
        }
        if (r < 0.85) {
            return Blocks.CRACKED_STONE_BRICKS.defaultBlockState();
        }
        return Blocks.MOSSY_STONE_BRICKS.defaultBlockState();
    }

    // ---------------------------------------------------------------- legion outpost

    /**
     * A nether-brick outpost: blackstone-based walls with a gate in the south side, a nether-brick
     * roof ringed by fence posts, soul fire before the gate, a blackstone pillar, and supplies.
     */
    private List<MarkerView> legionOutpost(WorldGenLevel level, BoundingBox chunkBox) {
        // The soul fire before the gate stands on soul sand at floor - 1, which soul fire needs
        // beneath it. The hanging soul lantern at (5, 5) hangs from the roof laid earlier at floor
        // + 4.
        int floor = origin.getY();

        // Walls with a blackstone base course, and a nether-brick roof over the interior.
        for (int dx = 1; dx <= 9; dx++) {
            for (int dz = 1; dz <= 9; dz++) {
                // The wall ring sits at local 1 and 9, inside the 0..10 footprint; the south gate
                // is dx 4..6 on dz = 9.
                boolean edge = dx == 1 || dx == 9 || dz == 1 || dz == 9;
                boolean gate = dz == 9 && dx >= 4 && dx <= 6;
                if (edge && !gate) {
                    for (int y = 0; y <= 2; y++) {
                        set(level, chunkBox, worldX(dx, 0), floor + y, worldZ(dz),
                                y == 0 ? Blocks.BLACKSTONE.defaultBlockState() : Blocks.NETHER_BRICKS.defaultBlockState());
                    }
                }
                // The roof covers only 2..8, inside the ring, leaving floor + 3 open between wall
                // top and roof.
                if (dx >= 2 && dx <= 8 && dz >= 2 && dz <= 8) {
                    set(level, chunkBox, worldX(dx, 0), floor + 4, worldZ(dz), Blocks.NETHER_BRICKS.defaultBlockState());
                }
            }
        }
        // Fence posts on every other block around the rim.
        for (int dx = 1; dx <= 9; dx++) {
            // Even positions only, so the corners at 1 and 9 get no post.
            if (dx % 2 == 0) {
                set(level, chunkBox, worldX(dx, 0), floor + 5, worldZ(1), Blocks.NETHER_BRICK_FENCE.defaultBlockState());
                set(level, chunkBox, worldX(dx, 0), floor + 5, worldZ(9), Blocks.NETHER_BRICK_FENCE.defaultBlockState());
            }
        }
        for (int dz = 1; dz <= 9; dz++) {
            if (dz % 2 == 0) {
                set(level, chunkBox, worldX(1, 0), floor + 5, worldZ(dz), Blocks.NETHER_BRICK_FENCE.defaultBlockState());
                set(level, chunkBox, worldX(9, 0), floor + 5, worldZ(dz), Blocks.NETHER_BRICK_FENCE.defaultBlockState());
            }
        }

        // Soul fire before the gate.
        set(level, chunkBox, worldX(5, 0), floor - 1, worldZ(10), Blocks.SOUL_SAND.defaultBlockState());
        set(level, chunkBox, worldX(5, 0), floor, worldZ(10), Blocks.SOUL_FIRE.defaultBlockState());
        set(level, chunkBox, worldX(4, 0), floor, worldZ(10), Blocks.BLACKSTONE.defaultBlockState());
        set(level, chunkBox, worldX(6, 0), floor, worldZ(10), Blocks.BLACKSTONE.defaultBlockState());
        set(level, chunkBox, worldX(5, 0), floor + 3, worldZ(5), Blocks.SOUL_LANTERN.defaultBlockState()
                .setValue(net.minecraft.world.level.block.LanternBlock.HANGING, true));

        // A polished blackstone pillar.
        for (int y = 0; y <= 2; y++) {
            set(level, chunkBox, worldX(3, 0), floor + y, worldZ(3), Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
        }

        // Supplies, magma and patches of soul sand.
        set(level, chunkBox, worldX(2, 0), floor, worldZ(7), Blocks.BARREL.defaultBlockState());
        set(level, chunkBox, worldX(8, 0), floor, worldZ(3), Blocks.MAGMA_BLOCK.defaultBlockState());
        for (int dz = 2; dz <= 8; dz++) {
            // Soul sand is laid after the magma, so the roll at (8, 3) can replace it.
            if (roll(worldX(8, 0), floor, worldZ(dz)) < 0.35) {
                set(level, chunkBox, worldX(8, 0), floor, worldZ(dz), Blocks.SOUL_SAND.defaultBlockState());
            }
        }

        List<MarkerView> markers = new ArrayList<>();
        // Legion markers sit at floor + 1, one row higher than the other layouts'.
        markers.add(marker(level, chunkBox, 3, floor + 1, 7, "loot selrino:chests/legion_armory"));
        markers.add(marker(level, chunkBox, 7, floor + 1, 2, "lore lore_legion"));
        markers.add(marker(level, chunkBox, 4, floor + 1, 5, "spawn selrino:legion_trooper 2"));
        markers.add(marker(level, chunkBox, 6, floor + 1, 4, "spawn selrino:legion_officer 1"));
        return markers;
    }

    /** A DATA-mode structure block carrying {@code metadata}, as the artist would have drawn it. */
    private MarkerView marker(WorldGenLevel level, BoundingBox chunkBox, int dx, int y, int dz, String metadata) {
        // Positions outside this chunk are still returned, so applyMarkers sees the same list in
        // every chunk and handles each marker in the chunk that holds it.
        BlockPos pos = new BlockPos(worldX(dx, dz), y, worldZ(dz));
        if (chunkBox.isInside(pos)) {
            level.setBlock(pos, Blocks.STRUCTURE_BLOCK.defaultBlockState()
                    .setValue(net.minecraft.world.level.block.StructureBlock.MODE, StructureMode.DATA), 2);
            if (level.getBlockEntity(pos) instanceof StructureBlockEntity structure) {
                // applyMarkers reads metadata from the returned view, not from this block entity,
                // which it clears in the same pass.
                structure.setMetaData(metadata);
                structure.setChanged();
            }
        }
        return new MarkerView(pos, metadata);
    }

    // ---------------------------------------------------------------------------------------------
    // Markers -> spawns and loot, identical for placed templates and placeholders
    // ---------------------------------------------------------------------------------------------

    private void applyMarkers(WorldGenLevel level, BoundingBox chunkBox, List<MarkerView> markers,
                              RandomSource random) {
        for (MarkerView view : markers) {
            // A marker outside this chunk is handled by the postProcess run for the chunk that
            // contains it.
            if (!chunkBox.isInside(view.pos())) {
                continue;
            }
            StructureMarkers.Result result = StructureMarkers.parse(view.metadata());
            // Logged before the block is cleared, for every marker in this chunk, even one that
            // yields nothing.
            StructureMarkers.log(site.siteId() + " @" + view.pos().toShortString(), result);

            // The marker block has done its job; clear it.
            set(level, chunkBox, view.pos().getX(), view.pos().getY(), view.pos().getZ(), Blocks.AIR.defaultBlockState());

            for (StructureMarkers.Marker marker : result.markers()) {
                switch (marker.command()) {
                    // Several commands in one metadata share a cell; a later LOOT or LORE replaces
                    // the block of an earlier one.
                    case SPAWN, BOSS -> spawnMobs(level, view.pos(), marker, random);
                    case LOOT -> lootChest(level, view.pos(), marker, random);
                    case LORE -> loreLectern(level, view.pos(), marker);
                }
            }
        }
    }

    private void spawnMobs(WorldGenLevel level, BlockPos pos, StructureMarkers.Marker marker, RandomSource random) {
        var type = EntityType.byString(marker.argument()).orElse(null);
        if (type == null) {
            SelriNo.LOGGER.warn("Structure marker in {}: unknown entity '{}'", site.siteId(), marker.argument());
            return;
        }
        // Markers may only spawn monsters; the spawned mobs never despawn.
        if (type.getCategory() != net.minecraft.world.entity.MobCategory.MONSTER) {
            SelriNo.LOGGER.warn("Structure marker in {}: '{}' is not a monster", site.siteId(), marker.argument());
            return;
        }
        // A count of zero or below still spawns one mob.
        int count = Math.max(1, marker.count());
        for (int i = 0; i < count; i++) {
            Entity entity = type.create(level.getLevel());
            if (!(entity instanceof Mob mob)) {
                // This ends the whole pack, not just one iteration.
                return;
            }
            // Fan a pack out in a grid rather than stacking them in the marker's column.
            double ox = count == 1 ? 0 : ((i % 3) - 1) * 0.9;
            double oz = count == 1 ? 0 : ((i / 3) - (count - 1) / 6.0) * 0.9;
            // The mob stands in the marker's cell, which was cleared to air just before.
            mob.moveTo(pos.getX() + 0.5 + ox, pos.getY(), pos.getZ() + 0.5 + oz,
                    random.nextFloat() * 360.0F, 0.0F);
            // finalizeSpawn runs before the mob is added, so its equipment and data are set when
            // it enters the world.
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(pos),
                    net.minecraft.world.entity.MobSpawnType.STRUCTURE, null);
            mob.setPersistenceRequired();
            level.addFreshEntityWithPassengers(mob);
        }
    }

    /**
     * A world-gen chest wired to a loot table, the same mechanism vanilla dungeon chests use.
     */
    private void lootChest(WorldGenLevel level, BlockPos pos, StructureMarkers.Marker marker, RandomSource random) {
        // An unparsable id returns without a warning, leaving the cleared marker cell as air.
        ResourceLocation id = ResourceLocation.tryParse(marker.argument());
        if (id == null) {
            return;
        }
        ResourceKey<LootTable> table = ResourceKey.create(Registries.LOOT_TABLE, id);

        // The chest must exist before the loot table is attached, since the table goes on its
        // block entity.
        level.setBlock(pos, Blocks.CHEST.defaultBlockState().setValue(
                net.minecraft.world.level.block.ChestBlock.FACING, net.minecraft.core.Direction.SOUTH), 2);
        // The loot table and a seed are stored on the block entity; the loot is rolled when the chest is opened.
        RandomizableContainer.setBlockEntityLootTable(level, random, pos, table);
    }

    /**
     * A lore book on a lectern.
     */
    private void loreLectern(WorldGenLevel level, BlockPos pos, StructureMarkers.Marker marker) {
        LoreBooks.Book book = LoreBooks.get(marker.argument());
        // An unknown lore id leaves the marker cell as air.
        if (book == null) {
            SelriNo.LOGGER.warn("Structure marker in {}: unknown lore '{}'", site.siteId(), marker.argument());
            return;
        }
        // HAS_BOOK on the state and the book on the block entity are set together so the two
        // agree.
        level.setBlock(pos, Blocks.LECTERN.defaultBlockState()
                .setValue(net.minecraft.world.level.block.LecternBlock.HAS_BOOK, true), 2);
        if (level.getBlockEntity(pos) instanceof LecternBlockEntity lectern) {
            lectern.setBook(LoreBooks.stack(book));
        }
    }
}
