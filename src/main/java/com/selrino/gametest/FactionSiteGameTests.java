/*
 * Game tests for the faction sites. They check the structure-marker parser, build each site into
 * the `platform` template and inspect the result, roll the sites' loot tables for written books,
 * and check lore keys and registry entries. Each build test calls `build`, which snapshots every
 * block state in a fixed box, runs `FactionSitePiece.postProcess` and counts the changed
 * positions. The returned `Build` corners are then reused by the scanning helpers: block counts,
 * data markers, loot chest, faction mobs and lectern book. Language files are read as raw JSON
 * from the classpath, so translation checks compare keys only, not rendered text.
 */
package com.selrino.gametest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrino.SelriNo;
import com.selrino.mob.tactical.Faction;
import com.selrino.mob.tactical.TacticalMob;
import com.selrino.registry.FactionSites;
import com.selrino.structure.FactionSite;
import com.selrino.structure.FactionSitePiece;
import com.selrino.structure.LoreBooks;
import com.selrino.structure.StructureMarkers;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.Filterable;
import net.minecraft.util.RandomSource;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.entity.StructureBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.StructureMode;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Faction Sites: the marker parser, the three structures, their loot booklets and their
 * guard squads. The structures are built into the {@code platform} test template.
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class FactionSiteGameTests {

    /** The area checked around a built piece and how many of its blocks changed. */
    private record Build(BlockPos min, BlockPos max, int placed) {
    }

    /**
     * Four well-formed lines, one per command, must come back in input order with the argument and
     * count split out of each line.
     */
    @GameTest(template = "platform")
    public static void markerParserReadsCommandsAndCounts(GameTestHelper helper) {
        // Each line is command, argument, then an optional count. The closing quotes sit on the
        // last line, so the text block has no trailing newline.
        var result = StructureMarkers.parse("""
                spawn selrino:bandit_gunner 2
                boss selrino:bandit_warlord
                loot selrino:chests/bandit_stash
                lore lore_crows""");

        helper.assertTrue(result.errors().isEmpty(), "no parse errors: " + result.errors());
        helper.assertValueEqual(result.markers().size(), 4, "four markers");

        var spawn = result.markers().get(0);
        helper.assertValueEqual(spawn.command(), StructureMarkers.Command.SPAWN, "first command");
        helper.assertValueEqual(spawn.argument(), "selrino:bandit_gunner", "entity id");
        helper.assertValueEqual(spawn.count(), 2, "spawn count");

        var boss = result.markers().get(1);
        helper.assertValueEqual(boss.command(), StructureMarkers.Command.BOSS, "boss command");
        // A boss line carries no count, and the parser still reports a count of 1.
        helper.assertValueEqual(boss.count(), 1, "one boss without a count");

        helper.assertValueEqual(result.markers().get(2).command(), StructureMarkers.Command.LOOT, "loot command");
        helper.assertValueEqual(result.markers().get(2).argument(), "selrino:chests/bandit_stash", "loot table");

        helper.assertValueEqual(result.markers().get(3).command(), StructureMarkers.Command.LORE, "lore command");
        helper.assertValueEqual(result.markers().get(3).argument(), "lore_crows", "lore id");

        // Empty input must give no markers. Whitespace-only input is checked only for producing no
        // errors.
        helper.assertTrue(StructureMarkers.parse("").markers().isEmpty(), "empty metadata has no markers");
        helper.assertTrue(StructureMarkers.parse("   \n\t ").errors().isEmpty(), "blank metadata is no error");
        helper.succeed();
    }

    /**
     * Four broken lines (unknown command, zero count, missing argument, an id with a space,
     * capitals and punctuation) come before one valid spawn line.
     */
    @GameTest(template = "platform")
    public static void markerParserLogsNonsenseAndKeepsValidOnes(GameTestHelper helper) {
        var result = StructureMarkers.parse("""
                dance now
                spawn selrino:bandit_thug 0
                loot
                lore Bad Id!
                spawn selrino:war_hound 3""");

        // The valid line comes last, so this also proves that earlier bad lines do not stop the
        // parser from reading the rest.
        helper.assertValueEqual(result.markers().size(), 1, "only one valid marker: " + result.markers());
        helper.assertValueEqual(result.markers().get(0).argument(), "selrino:war_hound", "entity id");
        helper.assertValueEqual(result.markers().get(0).count(), 3, "count");
        // The check is "at least four" rather than exactly four, so a single bad line may yield
        // more than one error without failing the test.
        helper.assertTrue(result.errors().size() >= 4, "every broken line is reported: " + result.errors());
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void banditCampBuildsLootMobsAndClearsMarkers(GameTestHelper helper) {
        // The build runs first, so every later check reads the world after placement.
        var build = build(helper, FactionSite.BANDIT_CAMP);
        assertBlocksSupported(helper, build, FactionSite.BANDIT_CAMP);
        // The gate torch must sit ON the lintel.
        BlockPos gateTorch = helper.absolutePos(new BlockPos(4, 2, 4)).offset(0, 3, 5);
        helper.assertTrue(helper.getLevel().getBlockState(gateTorch).is(Blocks.TORCH), "torch above the gate");
        helper.assertTrue(helper.getLevel().getBlockState(gateTorch.below()).is(Blocks.OAK_LOG),
                "the gate torch stands on the lintel");
        // `placed` counts positions whose state differs from the snapshot, so camp blocks that
        // match what the platform already had there do not add to it.
        helper.assertTrue(build.placed() >= 70, "a whole camp was placed (" + build.placed() + " blocks)");
        helper.assertTrue(hasBlock(helper, build, Blocks.CAMPFIRE), "campfire");
        // A data-mode structure block still standing would mean a marker was left unprocessed.
        helper.assertValueEqual(countDataMarkers(helper, build), 0, "every data marker became air");

        BlockPos chest = findLootChest(helper, build);
        helper.assertTrue(chest != null, "a loot chest stands in the camp");
        // If no chest was found, the assertion above has already thrown, so this cast only runs on
        // a chest whose block entity passed the `RandomizableContainer` check.
        var container = (RandomizableContainer) helper.getLevel().getBlockEntity(chest);
        helper.assertValueEqual(container.getLootTable().location(), SelriNo.id("chests/bandit_stash"),
                "bandit loot table");

        // Only persistence-required mobs count, so guards that could despawn do not satisfy the
        // squad size.
        var bandits = permanent(mobsOf(helper, build, Faction.BANDITS));
        helper.assertTrue(bandits.size() >= 3, "the camp is guarded by permanent bandits (" + bandits.size() + ")");
        helper.assertTrue(lecternBook(helper, build) != null, "a lore lectern stands in the camp");
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void ironCompanyOutpostBuildsTowerFlagAndLoot(GameTestHelper helper) {
        var build = build(helper, FactionSite.IRON_COMPANY_OUTPOST);
        // The support check throws on the first floating block, before any of the content checks
        // below.
        assertBlocksSupported(helper, build, FactionSite.IRON_COMPANY_OUTPOST);
        helper.assertTrue(build.placed() >= 100, "the outpost was placed (" + build.placed() + " blocks)");
        helper.assertTrue(hasBlock(helper, build, Blocks.LADDER), "watchtower ladder");
        helper.assertTrue(hasBlock(helper, build, Blocks.RED_WOOL), "company flag");
        helper.assertValueEqual(countDataMarkers(helper, build), 0, "every data marker became air");

        BlockPos chest = findLootChest(helper, build);
        helper.assertTrue(chest != null, "a loot chest stands in the outpost");
        var container = (RandomizableContainer) helper.getLevel().getBlockEntity(chest);
        helper.assertValueEqual(container.getLootTable().location(), SelriNo.id("chests/iron_company_cache"),
                "company loot table");

        // The faction filter keeps mobs of other factions inside the box from counting toward the
        // three mercenaries.
        var mercs = permanent(mobsOf(helper, build, Faction.IRON_COMPANY));
        helper.assertTrue(mercs.size() >= 3, "permanent mercenaries guard the outpost (" + mercs.size() + ")");
        helper.assertTrue(lecternBook(helper, build) != null, "a lore lectern stands in the outpost");
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void legionOutpostBuildsSoulBunkerAndLoot(GameTestHelper helper) {
        var build = build(helper, FactionSite.LEGION_OUTPOST);
        // Each site gets the same checks: support, a minimum block count, signature blocks, no
        // data markers, the loot table id, at least three permanent mobs and a lectern book.
        assertBlocksSupported(helper, build, FactionSite.LEGION_OUTPOST);
        helper.assertTrue(build.placed() >= 100, "the bunker was placed (" + build.placed() + " blocks)");
        helper.assertTrue(hasBlock(helper, build, Blocks.SOUL_FIRE), "soul fire at the entrance");
        helper.assertTrue(hasBlock(helper, build, Blocks.NETHER_BRICKS), "nether brick walls");
        helper.assertValueEqual(countDataMarkers(helper, build), 0, "every data marker became air");

        BlockPos chest = findLootChest(helper, build);
        helper.assertTrue(chest != null, "a loot chest stands in the bunker");
        var container = (RandomizableContainer) helper.getLevel().getBlockEntity(chest);
        helper.assertValueEqual(container.getLootTable().location(), SelriNo.id("chests/legion_armory"),
                "legion loot table");

        var legion = permanent(mobsOf(helper, build, Faction.NETHER_LEGION));
        helper.assertTrue(legion.size() >= 3, "permanent legionnaires garrison the bunker (" + legion.size() + ")");
        helper.assertTrue(lecternBook(helper, build) != null, "a lore lectern stands in the bunker");
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void sitesExposeTheirTemplatePath(GameTestHelper helper) {
        // Template ids use the `selrino` namespace and a faction folder followed by the site id.
        helper.assertValueEqual(FactionSite.IRON_COMPANY_OUTPOST.templateId().toString(),
                "selrino:iron_company/iron_company_outpost", "iron company template path");
        helper.assertValueEqual(FactionSite.BANDIT_CAMP.templateId().toString(),
                "selrino:bandits/bandit_camp", "bandit template path");
        helper.assertValueEqual(FactionSite.LEGION_OUTPOST.templateId().toString(),
                "selrino:nether_legion/legion_outpost", "legion template path");
        helper.assertValueEqual(FactionSite.byId("bandit_camp"), FactionSite.BANDIT_CAMP, "lookup by site id");
        // `byId` returns null, not an exception, for an unknown id.
        helper.assertTrue(FactionSite.byId("unknown") == null, "unknown site id is null");
        for (FactionSite site : FactionSite.values()) {
            // For every site, the loot table key must point at the same location as the plain id.
            helper.assertValueEqual(site.lootTable().location(), site.lootTableId(), site.siteId() + " loot key");
        }
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void lootTablesCarryWrittenBooks(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        var en = lang("en_us");
        var de = lang("de_de");
        // The anchor block matches the one `build` uses, so loot is rolled at the same spot the
        // sites are built.
        Vec3 origin = Vec3.atCenterOf(helper.absolutePos(new BlockPos(4, 2, 4)));
        for (FactionSite site : FactionSite.values()) {
            // The table is looked up through the server's reloadable registries. The chest
            // parameter set is given only an origin.
            LootTable table = level.getServer().reloadableRegistries().getLootTable(site.lootTable());
            LootParams params = new LootParams.Builder(level)
                    .withParameter(LootContextParams.ORIGIN, origin)
                    .create(LootContextParamSets.CHEST);
            WrittenBookContent found = null;
            // roll the table repeatedly until a book shows up
            for (int roll = 0; roll < 80 && found == null; roll++) {
                for (ItemStack stack : table.getRandomItems(params)) {
                    WrittenBookContent content = stack.get(DataComponents.WRITTEN_BOOK_CONTENT);
                    if (content != null) {
                        found = content;
                    }
                }
            }
            // A null `found` makes this assertion throw, so the title and page reads below never
            // see null.
            helper.assertTrue(found != null, site.siteId() + " loot contains a written book");
            helper.assertTrue(!found.title().raw().isBlank(), site.siteId() + " book has a title");
            // Loot books must have 2 to 4 pages, which is stricter than the 1 to 4 pages allowed
            // for lore book definitions further down.
            helper.assertTrue(found.pages().size() >= 2 && found.pages().size() <= 4,
                    site.siteId() + " book has 2-4 pages (" + found.pages().size() + ")");
            for (Filterable<Component> page : found.pages()) {
                // `raw()` takes the unfiltered page text; each page must be a translatable
                // component whose key exists in both language files.
                assertTranslated(helper, page.raw(), en, de, site.siteId());
            }
        }

        // the five lore books exist and every page key is translated
        Set<String> expected = new TreeSet<>(Set.of(
                "lore_crows", "lore_company", "lore_legion", "lore_feud", "lore_legend"));
        // Both sets are `TreeSet`s, so the failure message lists ids in sorted order. Duplicate
        // ids in `BOOKS` collapse into one entry.
        Set<String> actual = new TreeSet<>();
        for (LoreBooks.Book book : LoreBooks.BOOKS) {
            actual.add(book.id());
            // Pages are checked as keys, not as rendered text, against the parsed language JSON.
            helper.assertTrue(!book.pageKeys().isEmpty() && book.pageKeys().size() <= 4,
                    book.id() + " has 1-4 pages");
            for (String key : book.pageKeys()) {
                helper.assertTrue(en.has(key), "en_us has " + key);
                helper.assertTrue(de.has(key), "de_de has " + key);
            }
        }
        helper.assertValueEqual(actual, expected, "the five lore books");
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void legendEndsWithTheRiddle(GameTestHelper helper) {
        // A null result stops the test at the assertion before the page list is read.
        var legend = LoreBooks.get("lore_legend");
        helper.assertTrue(legend != null, "the legend book exists");
        // Only the final page is examined, so the riddle must stay the last entry of the legend's
        // key list.
        String lastKey = legend.pageKeys().get(legend.pageKeys().size() - 1);
        var en = lang("en_us");
        var de = lang("de_de");
        String english = en.get(lastKey).getAsString();
        String german = de.get(lastKey).getAsString();
        // Each language must contain the shared name plus its own phrase for the eyes.
        helper.assertTrue(english.contains("Sigma-Steve") && english.contains("white eyes"),
                "English riddle: " + english);
        helper.assertTrue(german.contains("Sigma-Steve") && german.contains("weißen Augen"),
                "German riddle: " + german);
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void factionSitesAreRegisteredRarelyAndInTheirBiomes(GameTestHelper helper) {
        // The registries come from the running level, so they reflect the structures, sets and
        // biomes actually loaded from data.
        RegistryAccess access = helper.getLevel().registryAccess();
        Registry<Structure> structures = access.registryOrThrow(Registries.STRUCTURE);
        Registry<StructureSet> sets = access.registryOrThrow(Registries.STRUCTURE_SET);
        Registry<Biome> biomes = access.registryOrThrow(Registries.BIOME);

        for (FactionSite site : FactionSite.values()) {
            // The structure and its structure set are both expected under `selrino:<siteId>`.
            ResourceLocation id = SelriNo.id(site.siteId());
            var structure = structures.get(id);
            helper.assertTrue(structure != null, "structure " + id + " is loaded");
            helper.assertValueEqual(structure.type(), FactionSites.FACTION_SITE_TYPE.get(),
                    site.siteId() + " uses the faction_site type");
            var set = sets.get(id);
            helper.assertTrue(set != null, "structure set " + id + " is loaded");
            helper.assertTrue(set.placement() instanceof RandomSpreadStructurePlacement, "random spread placement");
            var placement = (RandomSpreadStructurePlacement) set.placement();
            // The values are in chunks: one candidate per 48 by 48 chunk region, and the offset is
            // kept so that sites stand at least 16 chunks apart.
            helper.assertValueEqual(placement.spacing(), 48, site.siteId() + " spacing");
            helper.assertValueEqual(placement.separation(), 16, site.siteId() + " separation");
        }

        // Biome membership is checked in both directions for two sites, while the bandit camp is
        // only checked for deserts.
        helper.assertTrue(structures.get(SelriNo.id("iron_company_outpost")).biomes()
                .contains(biomes.getHolderOrThrow(Biomes.FOREST)), "iron company in forests");
        helper.assertFalse(structures.get(SelriNo.id("iron_company_outpost")).biomes()
                .contains(biomes.getHolderOrThrow(Biomes.PLAINS)), "iron company not on plains");
        helper.assertTrue(structures.get(SelriNo.id("bandit_camp")).biomes()
                .contains(biomes.getHolderOrThrow(Biomes.DESERT)), "bandits in deserts");
        helper.assertTrue(structures.get(SelriNo.id("legion_outpost")).biomes()
                .contains(biomes.getHolderOrThrow(Biomes.NETHER_WASTES)), "legion in the nether");
        helper.assertFalse(structures.get(SelriNo.id("legion_outpost")).biomes()
                .contains(biomes.getHolderOrThrow(Biomes.PLAINS)), "legion not on the surface");
        helper.succeed();
    }

    // === helpers ============================================================================

    private static Build build(GameTestHelper helper, FactionSite site) {
        // `build` builds a site directly through its piece instead of letting world generation
        // place it, then measures the change inside a fixed box around the anchor.
        ServerLevel level = helper.getLevel();
        // The anchor is template-relative (4,2,4), made absolute, and its Y is used as the floor.
        BlockPos center = helper.absolutePos(new BlockPos(4, 2, 4));
        int floor = center.getY();
        // The piece origin is 5 blocks toward negative X and Z from the anchor, with a fixed seed
        // of 424242.
        BlockPos origin = new BlockPos(center.getX() - 5, floor, center.getZ() - 5);
        FactionSitePiece piece = new FactionSitePiece(site, origin, FactionSitePiece.PLACEHOLDER_SIZE, 424242);

        // The box spans the anchor ±6 in X and Z and from 3 below to 14 above the floor: 13×18×13
        // = 3042 positions.
        int buffer = 6;
        BoundingBox box = new BoundingBox(center.getX() - buffer, floor - 3, center.getZ() - buffer,
                center.getX() + buffer, floor + 14, center.getZ() + buffer);
        List<BlockPos> positions = new ArrayList<>();
        List<BlockState> before = new ArrayList<>();
        // `betweenClosed` hands out one mutable position, so each is copied with `immutable()`
        // before being stored.
        for (BlockPos pos : BlockPos.betweenClosed(box.minX(), box.minY(), box.minZ(),
                box.maxX(), box.maxY(), box.maxZ())) {
            positions.add(pos.immutable());
            before.add(level.getBlockState(pos));
        }
        // The snapshot must be taken before this call so changes can be counted; randomness uses
        // seed 7, and the anchor is passed as the chunk and pivot position.
        piece.postProcess(level, level.structureManager(), level.getChunkSource().getGenerator(),
                RandomSource.create(7L), box, new ChunkPos(center), center);

        int placed = 0;
        for (int i = 0; i < positions.size(); i++) {
            // Index i pairs each position with its state from before placement.
            if (!level.getBlockState(positions.get(i)).equals(before.get(i))) {
                placed++;
            }
        }
        // The returned corners are the box, not the piece's own bounds, so every helper scans the
        // same 3042 positions.
        return new Build(new BlockPos(box.minX(), box.minY(), box.minZ()),
                new BlockPos(box.maxX(), box.maxY(), box.maxZ()), placed);
    }

    private static boolean hasBlock(GameTestHelper helper, Build build, Block block) {
        // This scans the whole box even though only presence is needed.
        return countBlock(helper, build, block) > 0;
    }

    private static int countBlock(GameTestHelper helper, Build build, Block block) {
        int count = 0;
        for (BlockPos pos : BlockPos.betweenClosed(build.min(), build.max())) {
            if (helper.getLevel().getBlockState(pos).is(block)) {
                count++;
            }
        }
        return count;
    }

    /** Every non-air block in the area must be able to survive where it stands. */
    private static void assertBlocksSupported(GameTestHelper helper, Build build, FactionSite site) {
        // The assertion throws on the first failure, naming the site, state and copied position.
        for (BlockPos pos : BlockPos.betweenClosed(build.min(), build.max())) {
            BlockState state = helper.getLevel().getBlockState(pos);
            helper.assertTrue(state.isAir() || state.canSurvive(helper.getLevel(), pos),
                    site.siteId() + ": " + state + " at " + pos.immutable() + " has no support");
        }
    }

    /**
     * Only structure blocks in DATA mode count; structure blocks in other modes are ignored.
     */
    private static int countDataMarkers(GameTestHelper helper, Build build) {
        int count = 0;
        for (BlockPos pos : BlockPos.betweenClosed(build.min(), build.max())) {
            if (helper.getLevel().getBlockState(pos).is(Blocks.STRUCTURE_BLOCK)
                    && helper.getLevel().getBlockEntity(pos) instanceof StructureBlockEntity sb
                    && sb.getMode() == StructureMode.DATA) {
                count++;
            }
        }
        return count;
    }

    private static BlockPos findLootChest(GameTestHelper helper, Build build) {
        // The scan returns the first chest in iteration order that has a loot table set; it
        // returns null when no chest has one.
        for (BlockPos pos : BlockPos.betweenClosed(build.min(), build.max())) {
            if (helper.getLevel().getBlockState(pos).is(Blocks.CHEST)
                    && helper.getLevel().getBlockEntity(pos) instanceof RandomizableContainer container
                    && container.getLootTable() != null) {
                return pos;
            }
        }
        return null;
    }

    private static List<TacticalMob> mobsOf(GameTestHelper helper, Build build, Faction faction) {
        // The upper corner is pushed out by one so mobs standing in the last block row are inside
        // the area.
        var area = new AABB(
                Vec3.atLowerCornerOf(build.min()), Vec3.atLowerCornerOf(build.max()).add(1, 1, 1));
        // Dead mobs and mobs of other factions are excluded.
        return helper.getLevel().getEntitiesOfClass(TacticalMob.class, area,
                mob -> mob.isAlive() && mob.faction() == faction);
    }

    private static List<TacticalMob> permanent(List<TacticalMob> mobs) {
        // `isPersistenceRequired` keeps only mobs marked not to despawn.
        return mobs.stream().filter(Mob::isPersistenceRequired).toList();
    }

    private static WrittenBookContent lecternBook(
            GameTestHelper helper, Build build) {
        // A lectern with no book, or with a book that has no written content or no pages, is
        // skipped. The first match is returned, or null.
        for (BlockPos pos : BlockPos.betweenClosed(build.min(), build.max())) {
            if (helper.getLevel().getBlockEntity(pos) instanceof LecternBlockEntity lectern) {
                var book = lectern.getBook().get(DataComponents.WRITTEN_BOOK_CONTENT);
                if (book != null && !book.pages().isEmpty()) {
                    return book;
                }
            }
        }
        return null;
    }

    private static void assertTranslated(GameTestHelper helper, Component page,
            JsonObject en, JsonObject de, String where) {
        // The type is asserted before the cast below, so a plain-text page fails with a message
        // instead of a `ClassCastException`.
        helper.assertTrue(page.getContents() instanceof TranslatableContents,
                where + " page is translatable: " + page);
        String key = ((TranslatableContents) page.getContents()).getKey();
        helper.assertTrue(en.has(key), where + " page key in en_us: " + key);
        helper.assertTrue(de.has(key), where + " page key in de_de: " + key);
    }

    private static JsonObject lang(String name) {
        // Language files are read from the classpath as plain JSON, not through the game's
        // language manager.
        String path = "/assets/selrino/lang/" + name + ".json";
        try (InputStream in = FactionSiteGameTests.class.getResourceAsStream(path)) {
            // `getResourceAsStream` returns null for a missing resource; this turns that into a
            // named failure.
            if (in == null) {
                throw new IllegalStateException("missing language resource " + path);
            }
            // The whole file is read as UTF-8, so umlauts in the German file compare correctly.
            // The top level must be a JSON object.
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            // The checked exception is wrapped so callers in test methods need no `throws` clause.
            throw new UncheckedIOException(e);
        }
    }
}
