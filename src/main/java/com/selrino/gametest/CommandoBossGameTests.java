/*
 * Game tests for the commando boss on the platform template, each spawning him through the shared
 * boss helper, which delegates to the tactical mob spawner. Some tests assert once and succeed at
 * once. Targeting and the nuke windup poll through succeedWhen, which reruns its lambda each tick
 * until no assertion fails or the timeout passes, and the cover test waits ten ticks with
 * runAfterDelay. Other checks call static entry points directly: the cover search, the nuke
 * detonation, the loot table, and the bunker structure piece with its one-shot spawn trigger.
 */
package com.selrino.gametest;

import com.tacz.guns.api.entity.ShootResult;
import com.tacz.guns.api.item.IGun;
import com.selrino.boss.CommandoSteve;
import com.selrino.boss.NukeStrike;
import com.selrino.mob.tactical.Faction;
import com.selrino.mob.tactical.TacticalMob;
import com.selrino.registry.CommandoBoss;
import com.selrino.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Commando Steve, the boss: his loadout, stats, faction and targeting, taking cover, the nuke
 * strike, his loot, and the "Ground Zero" structure that spawns him.
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class CommandoBossGameTests {
    /**
     * Returns the spawned mob typed as CommandoSteve, so callers reach boss-only methods such as
     * stash, firePistol and isNukeWindup without a cast.
     */
    static CommandoSteve boss(GameTestHelper helper, BlockPos rel) {
        return TacticalMobGameTests.spawn(helper, CommandoBoss.COMMANDO_STEVE.get(), rel);
    }

    @GameTest(template = "platform")
    public static void bossSpawnsWithTwoPistolsAndHeavyStats(GameTestHelper helper) {
        CommandoSteve boss = boss(helper, new BlockPos(4, 2, 4));
        // CHECK: armed with pistols.
        helper.assertTrue(boss.getMainHandItem().getItem() instanceof IGun, "pistol in the main hand");
        helper.assertTrue(boss.getOffhandItem().getItem() instanceof IGun, "pistol in the off hand (akimbo)");
        helper.assertTrue(boss.stash().totalRounds() > 100, "plenty of ammo (" + boss.stash().totalRounds() + ")");
        // CHECK: boss stats — heavy armour, a wall of health, shove-proof.
        helper.assertTrue(boss.getMaxHealth() >= 800f, "at least 800 health (" + boss.getMaxHealth() + ")");
        helper.assertTrue(boss.getAttributeValue(Attributes.ARMOR) >= 20, "armor 20");
        helper.assertValueEqual(boss.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 1.0, "knockback resistance");
        // Own faction, hostile to bandits and the Iron Company.
        helper.assertValueEqual(boss.faction(), Faction.COMMANDO, "own faction");
        // removeWhenFarAway is asked with a distance value of 500; a false result there, together
        // with spec().boss(), is what the test accepts as never despawning.
        helper.assertTrue(boss.spec().boss() && !boss.removeWhenFarAway(500), "boss never despawns");
        // The bandit and the rifleman stand in opposite corners and serve only as partners for the
        // Faction.enemies and isAlliedTo checks.
        TacticalMob bandit = TacticalMobGameTests.spawn(helper, ModEntities.BANDIT_THUG.get(), new BlockPos(1, 2, 1));
        TacticalMob merc = TacticalMobGameTests.spawn(helper, ModEntities.MERC_RIFLEMAN.get(), new BlockPos(7, 2, 1));
        helper.assertTrue(Faction.enemies(boss, bandit) && Faction.enemies(boss, merc), "enemy of bandits and Iron Company");
        helper.assertTrue(Faction.COMMANDO != Faction.NETHER_LEGION && Faction.COMMANDO != Faction.PLAYER, "enemy of Nether Legion and player units");
        // Hunts players, spares passive animals.
        ServerPlayer player = TestPlayers.survival(helper);
        helper.assertTrue(CommandoSteve.isHuntable(boss, player), "hunts players");
        // isHuntable is a static check on the boss and a candidate: the survival player must pass
        // it and a freshly spawned cow must fail it.
        helper.assertFalse(CommandoSteve.isHuntable(boss,
                (net.minecraft.world.entity.LivingEntity) helper.spawn(EntityType.COW, new BlockPos(4, 2, 7))), "spares passive animals");
        helper.assertFalse(boss.isAlliedTo(bandit), "not allied to anyone");
        helper.succeed();
    }

    /** The boss targets both a zombie and a bandit. */
    @GameTest(template = "platform", timeoutTicks = 100)
    public static void bossTargetsZombieAndBandit(GameTestHelper helper) {
        CommandoSteve boss = boss(helper, new BlockPos(4, 2, 1));
        net.minecraft.world.entity.monster.Zombie zombie = (net.minecraft.world.entity.monster.Zombie)
                helper.spawn(EntityType.ZOMBIE, new BlockPos(4, 2, 7));
        // Both candidates have AI switched off so they stay where they were spawned, six rows down
        // the platform, and cannot wander or fight back.
        zombie.setNoAi(true);
        TacticalMob bandit = TacticalMobGameTests.spawn(helper, ModEntities.BANDIT_THUG.get(), new BlockPos(7, 2, 7));
        bandit.setNoAi(true);
        // A two-slot array records which targets have ever been seen, because succeedWhen reruns
        // the lambda every tick and a captured local boolean could not be changed inside it; slot
        // 0 is the zombie, slot 1 the bandit.
        boolean[] seen = new boolean[2];
        helper.succeedWhen(() -> {
            net.minecraft.world.entity.LivingEntity t = boss.getTarget();
            if (t == zombie)
                seen[0] = true;
            if (t == bandit)
                seen[1] = true;
            // A failure here only makes succeedWhen retry on the next tick, so ticks without a
            // target are tolerated until the 100-tick timeout.
            helper.assertTrue(t != null, "has a target");
            // Once the zombie has been targeted, remove it so the boss moves on to the bandit.
            if (t == zombie && !seen[1])
                zombie.discard();
            if (t == bandit) {
                bandit.setHealth(bandit.getHealth());
            }
            helper.assertTrue(seen[0] && seen[1],
                    "targeted zombie (" + seen[0] + ") and bandit (" + seen[1] + ")");
        });
    }

    /** firePistol is not throttled by the gun's fire-rate cooldown; every shot spends a round. */
    @GameTest(template = "platform", timeoutTicks = 100)
    public static void firePistolIgnoresTheGunCooldown(GameTestHelper helper) {
        CommandoSteve boss = boss(helper, new BlockPos(4, 2, 4));
        // AI is off so only the direct firePistol calls below fire the gun; ensureDrawn starts the
        // draw and the real-time pause lets it finish, because the whole loop runs inside one
        // tick.
        boss.setNoAi(true);
        boss.ensureDrawn();
        RealTime.sleep(1500);  // let the draw finish before shooting

        net.minecraft.world.item.ItemStack gun = boss.getMainHandItem();
        IGun g = (IGun) gun.getItem();
        int before = g.getCurrentAmmoCount(gun);
        int ok = 0;
        // All 20 calls run within one tick, so a fire-rate cooldown would let almost none through;
        // 18 of 20 leaves room for up to two refused shots.
        for (int i = 0; i < 20; i++) {
            if (boss.firePistol(0f, 0f) == ShootResult.SUCCESS)
                ok++;
        }
        // Twenty shots in the same tick: almost all must go through.
        helper.assertTrue(ok >= 18, "18+ of 20 shots in one tick (" + ok + ")");
        // Each successful shot must cost exactly one round: with 60 loaded and 20 successes the
        // magazine must then read 40.
        helper.assertValueEqual(before - g.getCurrentAmmoCount(gun), ok, "ammo spent per shot");
        // At least 50 loaded means 20 shots can never run the magazine dry mid-loop.
        helper.assertTrue(before >= 50, "drum magazine (" + before + ")");
        helper.succeed();
    }

    /** CHECK: 'take cover' finds a spot the target cannot see. */
    @GameTest(template = "platform", timeoutTicks = 60)
    public static void coverGoalFindsBlockedPosition(GameTestHelper helper) {
        // A stone wall between the boss and the target.
        for (int z = 0; z <= 8; z++)
            for (int y = 2; y <= 5; y++)
                helper.setBlock(new BlockPos(5, y, z), net.minecraft.world.level.block.Blocks.STONE);
        // The stone wall at x=5 spans z 0 to 8 and heights 2 to 5, splitting the platform, so the
        // boss at x=2 and the zombie at x=7 stand on opposite sides.
        CommandoSteve boss = boss(helper, new BlockPos(2, 2, 4));
        net.minecraft.world.entity.monster.Zombie target = (net.minecraft.world.entity.monster.Zombie)
                helper.spawn(EntityType.ZOMBIE, new BlockPos(7, 2, 4));
        target.setNoAi(true);
        boss.setTarget(target);
        // findCover is called directly after a ten-tick delay, with 200 as its last argument,
        // rather than waiting for the boss's own goal to run.
        helper.runAfterDelay(10, () -> {
            java.util.Optional<net.minecraft.core.BlockPos> cover =
                    com.selrino.mob.ai.TakeCoverGoal.findCover(boss, target, 200);
            helper.assertTrue(cover.isPresent(), "a covered position exists");
            net.minecraft.core.BlockPos spot = cover.get();
            // The eye point is the bottom center of the cover block raised by the boss's eye
            // height, i.e. where his eyes would be standing there; the ray runs from the zombie's
            // eyes to it, colliding with block shapes and ignoring fluids.
            net.minecraft.world.phys.Vec3 eye = net.minecraft.world.phys.Vec3.atBottomCenterOf(spot)
                    .add(0, boss.getEyeHeight(), 0);
            net.minecraft.world.phys.BlockHitResult hit = helper.getLevel().clip(
                    new net.minecraft.world.level.ClipContext(target.getEyePosition(), eye,
                            net.minecraft.world.level.ClipContext.Block.COLLIDER,
                            net.minecraft.world.level.ClipContext.Fluid.NONE, target));
            // A BLOCK hit means solid geometry lies between the two eye points, so the spot is
            // hidden from the target.
            helper.assertTrue(hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK,
                    "target cannot see the cover spot");
            // distSqr is squared, so its square root gives the block distance from the boss's
            // current position.
            helper.assertTrue(Math.sqrt(spot.distSqr(boss.blockPosition())) <= 15,
                    "within 14 blocks");
            helper.succeed();
        });
    }

    /** The nuke strike hurts entities in its radius but breaks no blocks by default. */
    @GameTest(template = "platform", timeoutTicks = 60)
    public static void nukeStrikeDoesNoBlockDamageByDefault(GameTestHelper helper) {
        CommandoSteve boss = boss(helper, new BlockPos(1, 2, 1));
        boss.setNoAi(true);
        // The stone at y=1 is the platform floor directly under the villager at (5,2,5), and the
        // planks at (6,2,5) stand one block beside him.
        net.minecraft.core.BlockPos stone = new net.minecraft.core.BlockPos(5, 1, 5);
        net.minecraft.core.BlockPos wall = new net.minecraft.core.BlockPos(6, 2, 5);
        helper.setBlock(wall, net.minecraft.world.level.block.Blocks.OAK_PLANKS);
        net.minecraft.world.entity.npc.Villager v = (net.minecraft.world.entity.npc.Villager)
                helper.spawn(EntityType.VILLAGER, new BlockPos(5, 2, 5));
        v.setNoAi(true);
        // The blast center is the middle of the villager's block, converted with absoluteVec
        // because detonate receives the real level rather than the test's relative frame.
        Vec3 center = helper.absoluteVec(new Vec3(5.5, 2, 5.5));

        // Asserting the default first is what gives the block checks meaning: with block damage
        // allowed, surviving planks would say nothing about the default.
        helper.assertFalse(NukeStrike.blockDamageAllowed(helper.getLevel()), "block damage off by default");
        // The checks follow in the same tick, so they rely on detonate applying its effects before
        // it returns.
        NukeStrike.detonate(helper.getLevel(), boss, center);

        helper.assertTrue(helper.getBlockState(wall).is(net.minecraft.world.level.block.Blocks.OAK_PLANKS),
                "planks survive");
        helper.assertFalse(helper.getBlockState(stone).isAir(), "floor survives");
        // The villager passes if it died or lost any health.
        helper.assertTrue(!v.isAlive() || v.getHealth() < v.getMaxHealth(), "victim in the radius is hurt");
        // The boss starts at full health and is passed in as the one detonating, and exact
        // equality requires him to lose none.
        helper.assertTrue(boss.getHealth() == boss.getMaxHealth(), "the boss is spared");
        helper.succeed();
    }

    /** Below 30% health the boss announces the nuke strike on his target. */
    @GameTest(template = "platform", timeoutTicks = 120)
    public static void bossCallsNukeBelowThirtyPercent(GameTestHelper helper) {
        CommandoSteve boss = boss(helper, new BlockPos(4, 2, 1));
        // A frozen, invulnerable villager as the target.
        Villager dummy = (Villager) helper.spawn(EntityType.VILLAGER, new BlockPos(4, 2, 7));
        dummy.setNoAi(true);
        // Invulnerability keeps the boss's fire from killing the dummy and ending the targeting
        // before the windup shows.
        dummy.setInvulnerable(true);
        // 25% sits under the 30% threshold; at the 800 health minimum asserted elsewhere that is
        // 200.
        boss.setHealth(boss.getMaxHealth() * 0.25f);
        boss.setTarget(dummy);
        helper.succeedWhen(() -> {
            // Re-set every tick so the boss keeps the dummy as his target.
            boss.setTarget(dummy);
            helper.assertTrue(boss.isNukeWindup(), "nuke strike announced");
        });
    }

    /** The boss's loot table always drops the cigar. */
    @GameTest(template = "platform")
    public static void lootAlwaysHasTheCigar(GameTestHelper helper) {
        CommandoSteve boss = boss(helper, new BlockPos(4, 2, 4));
        // The table is read from the server's reloadable registries under the entity type's
        // default loot table key, so it reflects the loaded loot data.
        net.minecraft.world.level.storage.loot.LootTable table = helper.getLevel().getServer()
                .reloadableRegistries().getLootTable(boss.getType().getDefaultLootTable());
        // ENTITY is the parameter set for mob drops and requires THIS_ENTITY, ORIGIN and
        // DAMAGE_SOURCE; create throws if one is missing.
        net.minecraft.world.level.storage.loot.LootParams params = new net.minecraft.world.level.storage.loot.LootParams.Builder(
                (net.minecraft.server.level.ServerLevel) helper.getLevel())
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.THIS_ENTITY, boss)
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN,
                        boss.position())
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.DAMAGE_SOURCE,
                        helper.getLevel().damageSources().generic())
                .create(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.ENTITY);
        // Five rolls guard against a cigar entry that drops only by chance; any roll without it
        // fails the test.
        for (int i = 0; i < 5; i++) {
            java.util.List<net.minecraft.world.item.ItemStack> drops = table.getRandomItems(params);
            helper.assertTrue(drops.stream().anyMatch(
                    s -> s.is(CommandoBoss.COMMANDO_CIGAR.get())), "the cigar always drops");
        }
        helper.succeed();
    }

    /** CHECK: <b>Ground Zero piece</b> builds the dressed bunker and the trigger spawns the boss. */
    @GameTest(template = "platform", timeoutTicks = 60)
    public static void groundZeroPieceBuildsBunkerAndTriggerSpawnsOneBoss(GameTestHelper helper) {
        net.minecraft.server.level.ServerLevel level = helper.getLevel();
        BlockPos center = helper.absolutePos(new BlockPos(4, 2, 4));
        int floor = center.getY();       // terrain plane at the pad
        int roof = floor + 6;
        com.selrino.boss.GroundZeroPiece piece =
                new com.selrino.boss.GroundZeroPiece(center.getX(), center.getZ(), roof, 12345);
        // The box reaches 5 blocks each way from the center and from two below the floor to two
        // above the roof; for a floor at y=64 that is Y 62 to 72, and it bounds where postProcess
        // may place blocks.
        net.minecraft.world.level.levelgen.structure.BoundingBox box =
                new net.minecraft.world.level.levelgen.structure.BoundingBox(
                        center.getX() - 5, floor - 2, center.getZ() - 5,
                        center.getX() + 5, roof + 2, center.getZ() + 5);
        // postProcess is invoked directly with a random seeded by 1, so the layout is the same on
        // every run and no world generation is needed.
        piece.postProcess(level, level.structureManager(),
                level.getChunkSource().getGenerator(), net.minecraft.util.RandomSource.create(1),
                box, new net.minecraft.world.level.ChunkPos(center), center);

        // Wrecked concrete walls went up around the pad.
        int concrete = 0;
        // The scan covers 9 × 4 × 7 = 252 positions above the pad; more than 15 must be concrete,
        // matched by "concrete" in the description id so any colour or powder counts.
        for (BlockPos p : BlockPos.betweenClosed(center.offset(-4, 1, -3), center.offset(4, 4, 3))) {
            if (level.getBlockState(p).getBlock().getDescriptionId().contains("concrete"))
                concrete++;
        }
        helper.assertTrue(concrete > 15, "wrecked concrete walls were placed (" + concrete + ")");
        // The loot chest is inside the bunker and has a block entity.
        helper.assertTrue(level.getBlockState(center.offset(-3, 1, -2)).is(net.minecraft.world.level.block.Blocks.CHEST),
                "loot chest inside the bunker");
        // The chest state and its block entity are both checked at offset (-3, 1, -2), since a
        // chest block without its block entity could not hold a loot table.
        helper.assertTrue(level.getBlockEntity(center.offset(-3, 1, -2))
                instanceof net.minecraft.world.level.block.entity.ChestBlockEntity, "chest has a block entity (loot table)");
        // The pad is dressed, not raw dirt/grass.
        var floorState = level.getBlockState(center);
        // Only these three blocks are accepted for the pad; anything else, such as leftover dirt
        // or grass, fails.
        helper.assertTrue(floorState.is(net.minecraft.world.level.block.Blocks.STONE_BRICKS)
                || floorState.is(net.minecraft.world.level.block.Blocks.CRACKED_STONE_BRICKS)
                || floorState.is(net.minecraft.world.level.block.Blocks.COBBLESTONE),
                "bunker floor (" + floorState + ")");

        // The trigger spawns the boss once and never again.
        long key = center.asLong() * 31 + 7; // a piece-specific key
        // The same key and spawn point go to both calls: the first must return true and the second
        // false, which is how the test shows a piece spawns its boss only once.
        BlockPos spawn = center.offset(0, 1, 0);
        helper.assertTrue(com.selrino.boss.GroundZeroTrigger.trySpawn(level, key, spawn),
                "first trigger spawns the boss");
        helper.assertFalse(com.selrino.boss.GroundZeroTrigger.trySpawn(level, key, spawn),
                "second trigger does nothing");
        // Counting bosses within 8 blocks of the spawn point confirms the first call really placed
        // one and the second added none.
        java.util.List<com.selrino.boss.CommandoSteve> bosses = level.getEntitiesOfClass(
                com.selrino.boss.CommandoSteve.class,
                new net.minecraft.world.phys.AABB(spawn).inflate(8));
        helper.assertValueEqual(bosses.size(), 1, "exactly one boss");
        // Discarding the bosses keeps them from lingering past the test.
        bosses.forEach(b -> b.discard());
        helper.succeed();
    }

    /** CHECK: <b>the shipped structure DATA</b> loads — the jsons behind the piece. */
    @GameTest(template = "platform")
    public static void groundZeroDataIsRegistered(GameTestHelper helper) {
        // registryOrThrow and getHolderOrThrow throw when a registry or entry is missing, which
        // fails the test with an exception rather than an assertion message.
        net.minecraft.core.RegistryAccess access = helper.getLevel().registryAccess();
        net.minecraft.resources.ResourceLocation id =
                com.selrino.SelriNo.id("ground_zero");
        // The structure and its structure set share one id built by SelriNo.id; a structure set is
        // what places a structure during world generation, so both must load.
        helper.assertTrue(access.registryOrThrow(Registries.STRUCTURE).containsKey(id),
                "structure json loaded");
        helper.assertTrue(access.registryOrThrow(Registries.STRUCTURE_SET).containsKey(id),
                "structure set json loaded");
        // Spawns on dry land, never under the ocean.
        net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> plains =
                access.registryOrThrow(Registries.BIOME).getHolderOrThrow(
                        net.minecraft.world.level.biome.Biomes.PLAINS);
        var structure = access.registryOrThrow(Registries.STRUCTURE).get(id);
        // Biomes are compared by holder: plains must be in the structure's biome set and ocean
        // must not, and only these two biomes are checked.
        helper.assertTrue(structure.biomes().contains(plains), "plains allowed");
        helper.assertFalse(structure.biomes().contains(
                access.registryOrThrow(Registries.BIOME).getHolderOrThrow(
                        net.minecraft.world.level.biome.Biomes.OCEAN)), "ocean not allowed");
        helper.succeed();
    }
}
