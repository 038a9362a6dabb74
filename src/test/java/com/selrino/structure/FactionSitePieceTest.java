/*
 * Builds one BANDIT_CAMP piece by hand at PLACEHOLDER_SIZE, runs its postProcess over a box around
 * the origin in the shared level, and then scans every block in that box. The scan counts non-air
 * blocks, requires that no structure block is left, and keeps the last loot container and lectern
 * book it finds. Guards are found afterwards as persistent bandit TacticalMobs near the box. They
 * are discarded in finally so they don't remain after the test.
 */
package com.selrino.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.SelriNo;
import com.selrino.TestMod;
import com.selrino.mob.tactical.Faction;
import com.selrino.mob.tactical.TacticalMob;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** A faction site without a template builds its placeholder camp and turns its markers into loot, lore and guards. */
class FactionSitePieceTest {

    @Test
    void banditCampBuildsItsPlaceholderWithLootChestLoreBookAndGuards() {
        ServerLevel level = TestMod.level();
        BlockPos origin = new BlockPos(1800, 64, 1200);
        FactionSitePiece piece = new FactionSitePiece(FactionSite.BANDIT_CAMP, origin, FactionSitePiece.PLACEHOLDER_SIZE, 424242);
        // The box reaches 2 blocks before the origin and 3 below it, and 14 past it on each axis.
        // It is both the bounds handed to postProcess and the region scanned.
        BoundingBox box = new BoundingBox(origin.getX() - 2, origin.getY() - 3, origin.getZ() - 2,
                origin.getX() + 14, origin.getY() + 14, origin.getZ() + 14);
        // The chunk pos is the origin's own chunk and the reference pos is the origin itself.
        piece.postProcess(level, level.structureManager(), level.getChunkSource().getGenerator(), RandomSource.create(7L),
                box, new ChunkPos(origin), origin);

        RandomizableContainer chest = null;
        WrittenBookContent book = null;
        int placed = 0;
        // betweenClosed includes both corners and reuses one mutable BlockPos, hence the
        // immutable() call in the failure message.
        for (BlockPos pos : BlockPos.betweenClosed(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ())) {
            if (!level.getBlockState(pos).isAir()) {
                placed++;
            }
            assertTrue(!level.getBlockState(pos).is(Blocks.STRUCTURE_BLOCK), "marker left at " + pos.immutable());
            // Only containers with a loot table set count, and the last one found wins.
            if (level.getBlockEntity(pos) instanceof RandomizableContainer c && c.getLootTable() != null) {
                chest = c;
            }
            if (level.getBlockEntity(pos) instanceof LecternBlockEntity lectern) {
                book = lectern.getBook().get(DataComponents.WRITTEN_BOOK_CONTENT);
            }
        }
        // Copied into a list so finally can discard the guards. The box is grown by 1 to take in
        // guards standing on its edge. Only persistent bandits count.
        List<TacticalMob> guards = new ArrayList<>(level.getEntitiesOfClass(TacticalMob.class,
                AABB.of(box).inflate(1), mob -> mob.faction() == Faction.BANDITS && mob.isPersistenceRequired()));
        try {
            // At least 70 non-air blocks shows the placeholder camp was built, rather than only
            // its markers.
            assertTrue(placed >= 70, placed + " blocks");
            assertNotNull(chest, "a loot chest");
            assertEquals(SelriNo.id("chests/bandit_stash"), chest.getLootTable().location());
            assertNotNull(book, "a lore book on a lectern");
            // The page count must match lore_crows's page keys, which ties the lectern's book to
            // that lore book.
            assertEquals(LoreBooks.get("lore_crows").pageKeys().size(), book.pages().size());
            assertTrue(guards.size() >= 3, "permanent bandits guard it: " + guards.size());
        } finally {
            guards.forEach(TacticalMob::discard);
        }
    }
}
