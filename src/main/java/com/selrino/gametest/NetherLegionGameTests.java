/*
 * Game tests that check the nether legion units against their entity types, the faction rules, the
 * natural spawn rule, the biome spawn lists and the configured spawn chance. Each test builds its
 * scene on the platform template through helper calls and the shared spawn and naturalRule helpers
 * of TacticalMobGameTests. It then either asserts and calls succeed, or polls with succeedWhen
 * until its assertions pass or the timeout fails it. The test that changes
 * TmConfig.LEGION_SPAWN_CHANCE restores it in a finally block, so the shared config value does not
 * carry into other tests.
 */
package com.selrino.gametest;

import com.tacz.guns.api.item.IGun;
import com.selrino.ammo.AmmoVariant;
import com.selrino.config.TmConfig;
import com.selrino.mob.GunnerMob;
import com.selrino.mob.tactical.Faction;
import com.selrino.mob.tactical.LegionMobs;
import com.selrino.mob.tactical.TacticalMob;
import com.selrino.registry.ModEntities;
import com.selrino.registry.NetherLegion;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Nether legion game tests: fire immunity, faction relations, spawn rules and spawn weights.
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class NetherLegionGameTests {

    /** Stands in for a player-owned villager unit. */
    static final class PlayerSide extends Villager implements Faction.Member {
        /**
         * Uses the vanilla villager type, so only the faction() override makes it a player-side
         * member; the tests build it directly and never add it to the level.
         */
        PlayerSide(Level level) { super(net.minecraft.world.entity.EntityType.VILLAGER, level); }
        @Override public Faction faction() { return Faction.PLAYER; }
    }

    /** Every legion unit type spawns fire immune, in its faction, armed, with incendiary ammo and a loadout. */
    @GameTest(template = "platform")
    public static void legionUnitsSpawnArmedFireproofInTheirFaction(GameTestHelper helper) {
        // Checks the count first, so adding or removing a unit type fails here before the per-unit
        // loop runs over a different set.
        helper.assertValueEqual(NetherLegion.units().size(), 5, "five legion unit types");
        for (var unit : NetherLegion.units()) {
            String name = unit.getId().getPath();
            // The type-level flag is checked before spawning; the assertion below checks both the
            // type and the live entity.
            helper.assertTrue(unit.get().fireImmune(), name + " type is fire immune");
            // The result is cast to TacticalMob, and the casts further down assume every legion
            // unit is also a GunnerMob; a unit that is not would throw ClassCastException rather
            // than fail an assertion.
            TacticalMob mob = (TacticalMob) TacticalMobGameTests.spawn(helper, unit.get(), new BlockPos(4, 2, 4));
            helper.assertTrue(mob.getType().fireImmune() && mob.fireImmune(),
                    name + " entity is fire immune");
            helper.assertValueEqual(mob.faction(), Faction.NETHER_LEGION,
                    name + " faction");
            helper.assertValueEqual(mob.ammoVariant(), AmmoVariant.INCENDIARY,
                    name + " shoots incendiary rounds");
            helper.assertTrue(mob.getMainHandItem().getItem() instanceof IGun,
                    name + " holds a TacZ gun");
            helper.assertTrue(((GunnerMob) mob).stash().totalRounds() > 0,
                    name + " carries ammo");
            helper.assertTrue(((GunnerMob) mob).loadout().isPresent(),
                    name + " has a loadout");
            // Every unit is spawned at the same cell, so discarding each one keeps the next unit
            // from sharing the space with it.
            mob.discard();
        }
        helper.succeed();
    }

    /** A legion trooper standing in lava while burning takes no damage. */
    @GameTest(template = "platform", timeoutTicks = 60)
    public static void legionBurnsNotInLava(GameTestHelper helper) {
        TacticalMob trooper = TacticalMobGameTests.spawn(helper, NetherLegion.LEGION_TROOPER.get(), new BlockPos(4, 2, 4));
        // AI is off so the trooper stays inside the lava block instead of walking out of it.
        trooper.setNoAi(true);
        // Lava goes into the trooper's own cell after spawning, so the mob stands inside the
        // fluid.
        helper.setBlock(new BlockPos(4, 2, 4), Blocks.LAVA);
        // 100 ticks of fire outlast the 40-tick wait, so the mob is still burning when its health
        // is read.
        trooper.setRemainingFireTicks(100);
        float before = trooper.getHealth();
        // Using >= lets regeneration raise health without failing, while any drop below the
        // starting value fails.
        helper.runAfterDelay(40, () -> {
            helper.assertTrue(trooper.isAlive() && trooper.getHealth() >= before,
                    "no lava/fire damage (" + trooper.getHealth() + "/" + before + ")");
            helper.succeed();
        });
    }

    /** Legion units are allied with each other and enemies of bandits, the Iron Company and player units. */
    @GameTest(template = "platform")
    public static void legionIsEnemyOfBanditsIronCompanyAndPlayerUnits(GameTestHelper helper) {
        TacticalMob trooper = TacticalMobGameTests.spawn(helper, NetherLegion.LEGION_TROOPER.get(), new BlockPos(1, 2, 1));
        TacticalMob heavy  = TacticalMobGameTests.spawn(helper, NetherLegion.LEGION_HEAVY.get(), new BlockPos(2, 2, 1));
        TacticalMob bandit = TacticalMobGameTests.spawn(helper, ModEntities.BANDIT_GUNNER.get(), new BlockPos(7, 2, 7));
        TacticalMob merc   = TacticalMobGameTests.spawn(helper, ModEntities.MERC_RIFLEMAN.get(), new BlockPos(6, 2, 7));
        // Built directly and not spawned into the level; it only supplies the PLAYER faction for
        // the relation checks.
        PlayerSide ownUnit = new PlayerSide(helper.getLevel());

        // Both Faction.allied and the entity's isAlliedTo are asserted, so the faction table and
        // the vanilla alliance check must agree.
        helper.assertTrue(Faction.allied(trooper, heavy) && trooper.isAlliedTo(heavy),
                "legion units are allied with each other");
        helper.assertTrue(Faction.enemies(trooper, bandit) && !trooper.isAlliedTo(bandit),
                "enemy of the bandits");
        helper.assertTrue(Faction.enemies(trooper, merc) && !trooper.isAlliedTo(merc),
                "enemy of the Iron Company");
        // The relation is checked in both directions, since the test does not take enemies(a, b)
        // to be symmetric.
        helper.assertTrue(Faction.enemies(trooper, ownUnit) && Faction.enemies(ownUnit, trooper),
                "enemy of player-owned units");
        helper.assertTrue(Faction.enemies(bandit, heavy) && Faction.enemies(merc, heavy),
                "and they are enemies of the legion");
        helper.succeed();
    }

    /** With live AI, a legion trooper and a bandit target each other. */
    @GameTest(template = "platform", timeoutTicks = 200)
    public static void legionAndBanditsEngageEachOther(GameTestHelper helper) {
        // The two mobs start at opposite corners of the platform, so each must notice the other
        // from a distance.
        TacticalMob legion = TacticalMobGameTests.spawn(helper, NetherLegion.LEGION_TROOPER.get(), new BlockPos(1, 2, 1));
        TacticalMob bandit = TacticalMobGameTests.spawn(helper, ModEntities.BANDIT_GUNNER.get(), new BlockPos(7, 2, 7));

        // succeedWhen re-runs the check each tick until it passes or the 200-tick timeout fails
        // the test; either side targeting the other is enough.
        helper.succeedWhen(() -> helper.assertTrue(
                legion.getTarget() == bandit || bandit.getTarget() == legion,
                "they engage each other"));
    }

    /** The natural spawn rule accepts nether floors and rejects lava. */
    @GameTest(template = "platform", timeoutTicks = 60)
    public static void spawnRuleAcceptsNetherFloorAndRejectsLava(GameTestHelper helper) {
        // Netherrack floor, open or roofed: good.
        // Standing in lava or over a lava floor: no.
        BlockPos floor = new BlockPos(2, 2, 2);
        // This cell has netherrack below and lava in the spawn cell itself, so only the fluid at
        // the feet can reject it.
        BlockPos inLava = new BlockPos(6, 2, 2);
        // Here the floor block is lava and the spawn cell is left open.
        BlockPos overLava = new BlockPos(2, 2, 6);
        BlockPos roofed = new BlockPos(6, 2, 6);
        helper.setBlock(floor.below(), Blocks.NETHERRACK);
        helper.setBlock(inLava.below(), Blocks.NETHERRACK);
        helper.setBlock(inLava, Blocks.LAVA);
        helper.setBlock(overLava.below(), Blocks.LAVA);
        helper.setBlock(roofed.below(), Blocks.NETHERRACK);
        // A netherrack block three above the cell gives a solid ceiling while the spawn cell and
        // the block above it stay open.
        helper.setBlock(roofed.above(3), Blocks.NETHERRACK);

        helper.succeedWhen(() -> {
            var chance = TmConfig.LEGION_SPAWN_CHANCE;
            // The previous value is read inside the polled lambda, so every retry saves and
            // restores it.
            double before = chance.get();
            chance.set(1.0); // the config chance roll is not what this test checks
            // Failed assertions throw, and succeedWhen retries on the next tick; finally restores
            // the config on each such throw.
            try {
                for (var unit : NetherLegion.units()) {
                    String name = unit.getId().getPath();
                    helper.assertTrue(TacticalMobGameTests.naturalRule(helper, unit.get(), floor),
                            name + " spawns on a netherrack floor");
                    helper.assertTrue(TacticalMobGameTests.naturalRule(helper, unit.get(), roofed),
                            name + " spawns under a nether roof");
                    helper.assertFalse(TacticalMobGameTests.naturalRule(helper, unit.get(), inLava),
                            name + " refuses to spawn in lava");
                    helper.assertFalse(TacticalMobGameTests.naturalRule(helper, unit.get(), overLava),
                            name + " refuses a lava floor");
                }
            } finally {
                chance.set(before);
            }
        });
    }

    /** Every nether biome lists every legion unit as a monster spawn; plains lists none. */
    @GameTest(template = "platform")
    public static void netherBiomesListTheLegion(GameTestHelper helper) {
        // Biomes come from the test level's registry access, so the lists checked are the ones
        // that level uses.
        var biomes = helper.getLevel().registryAccess().registryOrThrow(Registries.BIOME);
        List<ResourceKey<Biome>> nether = List.of(Biomes.NETHER_WASTES, Biomes.CRIMSON_FOREST,
                Biomes.WARPED_FOREST, Biomes.BASALT_DELTAS, Biomes.SOUL_SAND_VALLEY);
        for (var key : nether) {
            // Only MONSTER entries are searched; a legion unit listed under another category would
            // fail this check.
            var spawns = biomes.getOrThrow(key).getMobSettings()
                    .getMobs(MobCategory.MONSTER).unwrap();
            for (var unit : NetherLegion.units()) {
                helper.assertTrue(spawns.stream().anyMatch(s -> s.type == unit.get()),
                        key.location() + " lists " + unit.getId().getPath());
            }
        }
        var plains = biomes.getOrThrow(Biomes.PLAINS).getMobSettings()
                .getMobs(MobCategory.MONSTER).unwrap();
        // The plains check is the inverse: no MONSTER entry there may match any legion type.
        helper.assertTrue(plains.stream().noneMatch(s ->
                NetherLegion.units().stream().anyMatch(u -> u.get() == s.type)),
                "the legion stays in the Nether");
        helper.succeed();
    }

    /** An officer brings exactly two escorts and rallies them once it has a target. */
    @GameTest(template = "platform", timeoutTicks = 120)
    public static void officerBringsSquadAndRallies(GameTestHelper helper) {
        // The escorts must already exist when the spawn helper returns, before any tick has run.
        LegionMobs.Officer officer = TacticalMobGameTests.spawn(helper, NetherLegion.LEGION_OFFICER.get(), new BlockPos(4, 2, 2));
        var area = helper.getBounds();
        // Escorts are counted as tactical mobs other than officers that the officer is allied
        // with; a count of 1 or 3 fails.
        helper.assertTrue(helper.getLevel().getEntitiesOfClass(TacticalMob.class, area,
                m -> m != officer && m.getType() != NetherLegion.LEGION_OFFICER.get()
                     && officer.isAlliedTo(m)).size() == 2,
                "squad of exactly 2 escorts (halved, was 3-4)");

        // The villager has no AI and is invulnerable, so it stays put and alive for the whole
        // wait.
        var target = (Villager) helper.spawn(EntityType.VILLAGER, new BlockPos(4, 2, 7));
        target.setNoAi(true);
        target.setInvulnerable(true);
        // Setting the target by hand gives the officer a target at once instead of waiting for its
        // own targeting.
        officer.setTarget(target);

        helper.succeedWhen(() -> {
            // One mob with both speed and strength is enough; the officer itself is excluded so
            // its own effects cannot pass the test.
            boolean rallied = helper.getLevel().getEntitiesOfClass(TacticalMob.class, area,
                    m -> m != officer).stream()
                    .anyMatch(m -> m.hasEffect(MobEffects.MOVEMENT_SPEED)
                                && m.hasEffect(MobEffects.DAMAGE_BOOST));
            helper.assertTrue(rallied, "escort rallied (speed + strength)");
        });
    }

    /** A summoned officer brings no escort. */
    @GameTest(template = "platform")
    public static void summonedOfficerBringsNoSecondSquad(GameTestHelper helper) {
        // helper.spawn is used instead of the shared spawn helper, and finalizeSpawn is called
        // here with MOB_SUMMONED, so the only spawn type the officer is finalized with is a
        // summoned one.
        LegionMobs.Officer officer = (LegionMobs.Officer)
                helper.spawn(NetherLegion.LEGION_OFFICER.get(), new BlockPos(4, 2, 4));
        officer.finalizeSpawn(helper.getLevel(),
                helper.getLevel().getCurrentDifficultyAt(officer.blockPosition()),
                MobSpawnType.MOB_SUMMONED, null);
        // Any other tactical mob in the bounds fails the test, not only allied ones.
        helper.assertTrue(helper.getLevel().getEntitiesOfClass(TacticalMob.class, helper.getBounds(),
                m -> m != officer).isEmpty(), "no escort for a summoned officer");
        helper.succeed();
    }

    /** The summed legion spawn weight in the nether wastes is positive and at most 8. */
    @GameTest(template = "platform")
    public static void legionSpawnWeightsAreHalved(GameTestHelper helper) {
        var biome = helper.getLevel().registryAccess()
                .registryOrThrow(Registries.BIOME).getHolderOrThrow(Biomes.NETHER_WASTES);
        int legion = 0;
        for (var e : biome.value().getMobSettings().getMobs(MobCategory.MONSTER).unwrap()) {
            var key = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(e.type);
            // Only entries in the selrino namespace whose path starts with "legion_" are
            // summed. For example, weights 2, 2, 1, 1, 1 give 7 and pass, while a total of 9
            // fails.
            if (key.getNamespace().equals("selrino") && key.getPath().startsWith("legion_")) {
                legion += e.getWeight().asInt();
            }
        }
        // Both bounds are inclusive of their side: a total of 8 passes and 0 fails, so at least
        // one legion entry must be present.
        helper.assertTrue(legion > 0 && legion <= 8,
                "legion spawn weight in nether wastes halved (" + legion + ", was 15)");
        helper.succeed();
    }

    /**
     * Natural spawn checks for the legion pass at the configured chance,
     * while spawner spawns always pass.
     */
    @GameTest(template = "platform")
    public static void legionNaturalSpawnPassesAboutHalfTheTime(GameTestHelper helper) {
        BlockPos ground = new BlockPos(2, 1, 2);
        // The floor sits at y=1 and the two cells above it are cleared, giving a netherrack floor
        // with two blocks of air.
        helper.setBlock(ground, Blocks.NETHERRACK);
        helper.setBlock(ground.above(), Blocks.AIR);
        helper.setBlock(ground.above(2), Blocks.AIR);
        // checkSpawn takes world coordinates, so the cell above the floor is converted with
        // absolutePos.
        BlockPos pos = helper.absolutePos(ground.above());

        // A fixed seed makes the rolls repeat from run to run, so the pass count does not drift
        // between runs for a given chance.
        net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.create(20261125L);
        int pass = 0;
        int n = 2000;
        for (int i = 0; i < n; i++) {
            if (NetherLegion.checkSpawn(NetherLegion.LEGION_TROOPER.get(),
                    helper.getLevel(), MobSpawnType.NATURAL, pos, random)) {
                pass++;
            }
        }
        // Spawners and eggs are authored spawns — never limited.
        int spawner = 0;
        // The same random continues into this loop; every one of the 200 SPAWNER checks must pass.
        for (int i = 0; i < 200; i++) {
            if (NetherLegion.checkSpawn(NetherLegion.LEGION_TROOPER.get(),
                    helper.getLevel(), MobSpawnType.SPAWNER, pos, random)) {
                spawner++;
            }
        }
        // The chance is read, not set, so this test runs against whatever the config holds at the
        // time.
        double c = TmConfig.LEGION_SPAWN_CHANCE.get();
        helper.assertTrue(java.lang.Math.abs(c - 0.35) < 1.0e-9 || c < 1.0,
                "configured chance below 1 (" + c + ")");
        // The pass rate must lie within 0.05 of the chance. With chance 0.35 that means 0.30 <
        // pass/2000 < 0.40, so 601 to 799 passes; a floor the spawn rule rejected would push the
        // rate below this band.
        helper.assertTrue(java.lang.Math.abs((double) pass / n - c) < 0.05,
                "natural spawn attempts pass at the configured chance ("
                        + pass + " of " + n + ", chance " + c + ")");
        helper.assertTrue(spawner == 200,
                "spawners and eggs are not limited (" + spawner + " of 200)");
        helper.succeed();
    }
}
