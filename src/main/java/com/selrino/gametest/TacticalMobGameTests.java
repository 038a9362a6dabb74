/*
 * Game tests that spawn each tactical enemy and boss type into a running server world and check
 * equipment, natural spawn rules in light and under cover, faction targeting, role abilities,
 * stats, despawning and loot tables. Most mobs are placed through the shared spawn helper so their
 * spawn-time setup runs. Dummy villagers serve as fixed targets. Tests that wait on AI use
 * succeedWhen, which rechecks the assertions each tick until they pass or the timeout expires; the
 * rest assert at once or after a fixed delay. Positions are relative to the template and go
 * through absolutePos wherever level methods need world coordinates.
 */
package com.selrino.gametest;

import com.tacz.guns.api.item.IGun;
import com.selrino.boss.CommandoSteve;
import com.selrino.mob.GunnerMob;
import com.selrino.mob.tactical.BanditMobs;
import com.selrino.mob.tactical.MachineMobs;
import com.selrino.mob.tactical.SupportMobs;
import com.selrino.mob.tactical.TacticalMob;
import com.selrino.registry.ModEntities;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.registries.DeferredHolder;

/** Live-world checks for every tactical enemy and boss. */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class TacticalMobGameTests {

    /**
     * Places the entity, then calls finalizeSpawn with the SPAWN_EGG reason and null group data,
     * so the mob runs the same spawn-time setup as a mob placed from an egg. A CommandoSteve also
     * has skipEntrance called before it is returned.
     */
    static <T extends Mob> T spawn(GameTestHelper helper, EntityType<T> type, BlockPos pos) {
        T mob = helper.spawn(type, pos);
        mob.finalizeSpawn(helper.getLevel(), helper.getLevel().getCurrentDifficultyAt(mob.blockPosition()),
                MobSpawnType.SPAWN_EGG, null);
        if (mob instanceof CommandoSteve steve) {
            steve.skipEntrance();
        }
        return mob;
    }

    /** A still, invulnerable target so combat tests are deterministic. */
    static Villager dummy(GameTestHelper helper, BlockPos pos) {
        // No AI keeps the villager on its block so distances in combat tests stay fixed, and
        // invulnerability keeps it alive for the whole test.
        Villager v = helper.spawn(EntityType.VILLAGER, pos);
        v.setNoAi(true);
        v.setInvulnerable(true);
        return v;
    }

    // Every tactical type (at least sixteen) spawns as its own class, not a
    // vanilla reskin; gunners carry a TacZ gun, ammo and a loadout.
    @GameTest(template = "platform")
    public static void sixteenDistinctTypesSpawnEquipped(GameTestHelper helper) {
        // Collects the runtime class of every spawned mob that is neither a TacticalMob nor a
        // WarHound; any entry fails the final check.
        Set<Class<?>> unexpected = new HashSet<>();
        int count = 0;
        // Every type spawns on the same block, and the discard at the end of the loop body removes
        // it before the next type arrives.
        for (DeferredHolder<EntityType<?>, ? extends EntityType<? extends Mob>> holder : ModEntities.tactical()) {
            Mob mob = spawn(helper, holder.get(), new BlockPos(4, 2, 4));
            count++;
            // WarHound is accepted alongside TacticalMob, so it passes the class check without
            // being a TacticalMob instance.
            if (!(mob instanceof TacticalMob) && !(mob instanceof BanditMobs.WarHound)) {
                unexpected.add(mob.getClass());
            }
            if (mob instanceof GunnerMob gunner) {
                helper.assertTrue(mob.getMainHandItem().getItem() instanceof IGun,
                        holder.getId() + " holds a TacZ gun");
                helper.assertTrue(gunner.stash().totalRounds() > 0,
                        holder.getId() + " carries ammo");
                helper.assertTrue(gunner.loadout().isPresent(), holder.getId() + " has a loadout");
            } else {
                // Every mob that is not a GunnerMob must have an empty main hand, although the
                // message mentions only the hound.
                helper.assertTrue(mob.getMainHandItem().isEmpty(), "hound is unarmed");
            }
            mob.discard();
        }
        // Both conditions must hold: for example, 15 registered types fail even if all of them
        // spawned, and 18 types pass only if all 18 were iterated.
        helper.assertTrue(count >= 16 && count == ModEntities.tactical().size(),
                "all enemy types incl. the sixteen base ones (" + count + ")");
        helper.assertTrue(unexpected.isEmpty(), "no vanilla reskins: " + unexpected);
        helper.succeed();
    }

    /**
     * With timeoutTicks 100, the succeedWhen check below is retried each tick for up to 100 ticks.
     */
    @GameTest(template = "platform", timeoutTicks = 100)
    public static void tacticalMobsMaySpawnInLight(GameTestHelper helper) {
        BlockPos rel = new BlockPos(4, 2, 4);
        // Glowstone on the neighbouring block raises block light at the test spot.
        helper.setBlock(rel.east(), Blocks.GLOWSTONE);
        // Level methods such as getMaxLocalRawBrightness and moveTo take world coordinates, so the
        // relative spot is converted once here.
        BlockPos abs = helper.absolutePos(rel);
        ServerLevel level = helper.getLevel();

        helper.succeedWhen(() -> {
            // Checked first, so if lighting has not settled yet the failure reports the brightness
            // instead of a misleading spawn refusal.
            helper.assertTrue(level.getMaxLocalRawBrightness(abs) >= 14,
                    "spot is lit (" + level.getMaxLocalRawBrightness(abs) + ")");

            // Control first: a zombie refuses this spot, so the test measures
            // light and nothing else.
            Zombie zombie = EntityType.ZOMBIE.create(level);
            // Centres the zombie on the block, because checkSpawnRules reads the mob's own
            // position.
            zombie.moveTo(abs.getX() + 0.5, abs.getY(), abs.getZ() + 0.5, 0, 0);
            helper.assertFalse(zombie.checkSpawnRules(level, MobSpawnType.NATURAL),
                    "control: zombies refuse light");

            StringBuilder refused = new StringBuilder();
            for (DeferredHolder<EntityType<?>, ? extends EntityType<? extends Mob>> holder : ModEntities.tactical()) {
                // create only builds the entity without adding it to the level, so these test
                // instances need no cleanup.
                Mob mob = holder.get().create(level);
                mob.moveTo(abs.getX() + 0.5, abs.getY(), abs.getZ() + 0.5, 0, 0);
                if (!mob.checkSpawnRules(level, MobSpawnType.NATURAL)) {
                    // Refusing types are gathered by path rather than failing on the first one, so
                    // a single failure message lists them all.
                    refused.append(holder.getId().getPath()).append(' ');
                }
            }
            helper.assertTrue(refused.isEmpty(), "refused in light: " + refused);
        });
    }

    // Natural spawning is allowed under open sky and under a leaf canopy,
    // but not beneath a solid stone roof.
    @GameTest(template = "platform", timeoutTicks = 100, skyAccess = true)
    public static void tacticalSpawnsUnderLeavesButNotUnderground(GameTestHelper helper) {
        // Three spots in separate corners of the platform, each two blocks from the edges, so the
        // canopy and the roof cover only their own spot.
        BlockPos open = new BlockPos(2, 2, 2);
        BlockPos leaves = new BlockPos(6, 2, 2);
        BlockPos roofed = new BlockPos(2, 2, 6);
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++) {
                // Each cover is a 3x3 layer three blocks above its spot. Persistent leaves stay in
                // place even though no logs are nearby.
                helper.setBlock(leaves.offset(dx, 3, dz),
                        Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true));
                helper.setBlock(roofed.offset(dx, 3, dz), Blocks.STONE);
            }

        ServerLevel level = helper.getLevel();
        EntityType<TacticalMob> type = ModEntities.MERC_RIFLEMAN.get();
        helper.succeedWhen(() -> {
            // Confirms the canopy really hides the sky, so a pass under leaves shows the rule
            // accepts more than direct sky access.
            helper.assertFalse(level.canSeeSky(helper.absolutePos(leaves)),
                    "precondition: leaves block direct sky");
            helper.assertTrue(naturalRule(helper, type, open), "open sky");
            helper.assertTrue(naturalRule(helper, type, leaves), "under a leaf canopy");
            helper.assertFalse(naturalRule(helper, type, roofed), "under a stone roof");
        });
    }

    /**
     * Evaluates the spawn placement rule registered for the type, not a mob instance, at the
     * converted absolute position using the level's random source.
     */
    static boolean naturalRule(GameTestHelper helper, EntityType<?> type, BlockPos rel) {
        return SpawnPlacements.checkSpawnRules(type, helper.getLevel(), MobSpawnType.NATURAL,
                helper.absolutePos(rel), helper.getLevel().getRandom());
    }

    // Bandits and mercenaries are not allied, so they should engage each other.
    @GameTest(template = "platform", timeoutTicks = 120)
    public static void factionsTargetEachOther(GameTestHelper helper) {
        // Placed at opposite corners, so any targeting has to come from their own AI.
        TacticalMob bandit = spawn(helper, ModEntities.BANDIT_GUNNER.get(), new BlockPos(1, 2, 1));
        TacticalMob merc = spawn(helper, ModEntities.MERC_RIFLEMAN.get(), new BlockPos(7, 2, 7));
        helper.assertFalse(bandit.isAlliedTo(merc), "bandits and mercenaries are enemies");
        // Either side acquiring the other as its target is enough to pass.
        helper.succeedWhen(() -> helper.assertTrue(
                bandit.getTarget() == merc || merc.getTarget() == bandit, "they engage each other"));
    }

    @GameTest(template = "platform")
    public static void riotShieldBlocksFrontalDamage(GameTestHelper helper) {
        SupportMobs.Riot front = spawn(helper, ModEntities.MERC_RIOT.get(), new BlockPos(2, 2, 2));
        SupportMobs.Riot back = spawn(helper, ModEntities.MERC_RIOT.get(), new BlockPos(6, 2, 2));
        // Both riot mobs get no AI and yaw 0 so their facing cannot change; the body rotation is
        // set as well because it is stored separately from yaw.
        for (Mob riot : new Mob[] { front, back }) {
            riot.setNoAi(true);
            riot.setYRot(0);
            riot.yBodyRot = 0;
        }
        // One attacker in front of the first riot mob, one behind the second.
        var attackerFront = helper.spawn(EntityType.ZOMBIE, new BlockPos(2, 2, 4));
        // With yaw 0 facing +Z, the zombie at z 4 stands in front of the riot mob at z 2, and this
        // one at z 0 stands behind the riot mob at z 6.
        var attackerBack = helper.spawn(EntityType.ZOMBIE, new BlockPos(6, 2, 0));
        attackerFront.setNoAi(true);
        attackerBack.setNoAi(true);

        // Health is read before the hits so each loss can be compared directly.
        float h0 = front.getHealth(), h1 = back.getHealth();
        front.hurt(helper.getLevel().damageSources().mobAttack(attackerFront), 10.0F);
        back.hurt(helper.getLevel().damageSources().mobAttack(attackerBack), 10.0F);
        float lostFront = h0 - front.getHealth(), lostBack = h1 - back.getHealth();
        helper.assertTrue(lostBack > 0, "hit from behind hurts");
        // The frontal loss must stay under 40% of the rear loss; for example, if the rear hit
        // costs 10 health, the frontal hit must cost less than 4.
        helper.assertTrue(lostFront < lostBack * 0.4F,
                "shield absorbs frontal hit (" + lostFront + " vs " + lostBack + ")");
        helper.succeed();
    }

    @GameTest(template = "platform", timeoutTicks = 300)
    public static void medicHealsWoundedAlly(GameTestHelper helper) {
        // The medic keeps its AI, while the patient is frozen at 8 health and must reach 12,
        // meaning at least 4 health healed within 300 ticks.
        spawn(helper, ModEntities.MERC_MEDIC.get(), new BlockPos(1, 2, 1));
        TacticalMob patient = spawn(helper, ModEntities.MERC_RIFLEMAN.get(), new BlockPos(5, 2, 5));
        patient.setNoAi(true);
        patient.setHealth(8.0F);
        helper.succeedWhen(() -> helper
                .assertTrue(patient.getHealth() >= 12.0F, "patient healed (" + patient.getHealth() + ")"));
    }

    @GameTest(template = "platform", timeoutTicks = 120)
    public static void commanderDeploysTurretAndRallies(GameTestHelper helper) {
        TacticalMob commander = spawn(helper, ModEntities.MERC_COMMANDER.get(), new BlockPos(4, 2, 2));
        // The target is set directly, so the test does not depend on the commander finding one.
        commander.setTarget(dummy(helper, new BlockPos(4, 2, 7)));

        helper.succeedWhen(() -> {
            // The search box is rebuilt on every check, so it follows the commander if it moves.
            var area = commander.getBoundingBox().inflate(12.0);
            helper.assertTrue(!helper.getLevel()
                    .getEntitiesOfClass(MachineMobs.Turret.class, area).isEmpty(),
                    "sentry turret deployed");
            // Passes if any other TacticalMob within the box has both speed and strength at the
            // same moment.
            boolean rallied = helper.getLevel()
                    .getEntitiesOfClass(TacticalMob.class, area, m -> m != commander).stream()
                    .anyMatch(m -> m.hasEffect(MobEffects.MOVEMENT_SPEED)
                            && m.hasEffect(MobEffects.DAMAGE_BOOST));
            helper.assertTrue(rallied, "escort rallied (speed + strength)");
        });
    }

    @GameTest(template = "platform", timeoutTicks = 80)
    public static void droneHoversAndTurretStaysPut(GameTestHelper helper) {
        // Spawned in the air, above the floor.
        MachineMobs.Drone drone = spawn(helper, ModEntities.SCOUT_DRONE.get(), new BlockPos(2, 5, 2));
        MachineMobs.Turret turret = spawn(helper, ModEntities.SENTRY_TURRET.get(), new BlockPos(6, 2, 6));
        // The turret's starting position is recorded so its drift can be measured later.
        Vec3 turretStart = turret.position();
        turret.setTarget(dummy(helper, new BlockPos(6, 2, 1))); // give it something to track

        // The floor is the absolute y of relative layer 2, where the ground mobs spawn; the drone
        // starts three blocks higher and must stay more than 1.5 above the floor.
        double floor = helper.absoluteVec(new Vec3(0, 2, 0)).y;
        // A fixed 60-tick delay, inside the 80-tick timeout, gives gravity and pathing time to act
        // before the single check.
        helper.runAfterDelay(60L, () -> {
            helper.assertTrue(drone.getY() > floor + 1.5, "drone keeps flying (y=" + (drone.getY() - floor) + ")");
            helper.assertTrue(turret.position().distanceTo(turretStart) < 0.2,
                    "turret does not move");
            helper.assertFalse(turret.isPushable(), "turret cannot be pushed");
            helper.succeed();
        });
    }

    @GameTest(template = "platform_tall", timeoutTicks = 400)
    public static void colossusSwitchesToRockets(GameTestHelper helper) {
        MachineMobs.Colossus colossus = spawn(helper, ModEntities.IRON_COLOSSUS.get(),
                new BlockPos(1, 2, 1));
        // The gun id is read through the IGun interface from the held stack, and its path must be
        // "minigun".
        helper.assertTrue(colossus.getMainHandItem().getItem() instanceof IGun g
                && g.getGunId(colossus.getMainHandItem()).getPath().equals("minigun"),
                "starts with minigun");
        // Slot 2 of the stash must hold a non-empty stack, which this test treats as the rockets.
        helper.assertTrue(colossus.stash().getStackInSlot(2).getCount() > 0, "carries rockets");

        // Once it has a target, the colossus should swap to its rockets.
        colossus.setTarget(dummy(helper, new BlockPos(7, 2, 7)));
        helper.succeedWhen(() -> {
            var gun = colossus.getMainHandItem();
            helper.assertTrue(gun.getItem() instanceof IGun g && g.getGunId(gun).getPath().equals("rpg7"),
                    "switched to RPG");
            // action() must also report 1, the value this test expects while rockets are in use.
            helper.assertValueEqual(colossus.action(), 1, "rocket mode synced for the model");
        });
    }

    @GameTest(template = "platform", timeoutTicks = 60)
    public static void warlordCallsReinforcementsAtHalfHealth(GameTestHelper helper) {
        BanditMobs.Warlord warlord = spawn(helper, ModEntities.BANDIT_WARLORD.get(), new BlockPos(4, 2, 4));
        // AI is explicitly enabled so the warlord's own logic reacts to the health drop.
        warlord.setNoAi(false);
        var area = warlord.getBoundingBox().inflate(16.0);
        // Baseline count of allied mobs within 16 blocks, not counting the warlord itself.
        int before = helper.getLevel()
                .getEntitiesOfClass(Mob.class, area, m -> m != warlord && warlord.isAlliedTo(m)).size();

        // Sets health to 40% of maximum, below the half-health threshold; for example, a maximum
        // of 100 becomes 40.
        warlord.setHealth(warlord.getMaxHealth() * 0.4F);
        // Recounted after 5 ticks using the same box and filter, so only newly arrived allies
        // raise the count.
        helper.runAfterDelay(5L, () -> {
            int after = helper.getLevel()
                    .getEntitiesOfClass(Mob.class, area, m -> m != warlord && warlord.isAlliedTo(m)).size();
            helper.assertTrue(after > before, "reinforcements arrived (" + before + " -> " + after + ")");
            helper.assertTrue(warlord.hasEffect(MobEffects.MOVEMENT_SPEED), "warlord enraged");
            helper.succeed();
        });
    }

    @GameTest(template = "platform")
    public static void rolesHaveDistinctStatsBossesPersistAndLootExists(GameTestHelper helper) {
        BanditMobs.WarHound hound = spawn(helper, ModEntities.WAR_HOUND.get(), new BlockPos(2, 2, 2));
        MachineMobs.Walker walker = spawn(helper, ModEntities.COMBAT_WALKER.get(), new BlockPos(6, 2, 6));
        TacticalMob thug = spawn(helper, ModEntities.BANDIT_THUG.get(), new BlockPos(2, 2, 6));
        BanditMobs.Warlord warlord = spawn(helper, ModEntities.BANDIT_WARLORD.get(), new BlockPos(6, 2, 2));

        // The exact value 4.0 is required, not just a positive one.
        helper.assertValueEqual(hound.getAttributeValue(Attributes.ATTACK_DAMAGE), 4.0, "hound bites");
        helper.assertTrue(walker.getAttributeValue(Attributes.STEP_HEIGHT) > 1.0,
                "walker climbs steps");
        helper.assertTrue(walker.getAttributeValue(Attributes.ARMOR) > thug.getAttributeValue(Attributes.ARMOR),
                "walker is armored");
        helper.assertTrue(thug.removeWhenFarAway(200.0), "regular enemies despawn far away");
        helper.assertFalse(warlord.removeWhenFarAway(200.0), "bosses persist");

        // Every tactical type has a non-empty loot table.
        for (DeferredHolder<EntityType<?>, ? extends EntityType<? extends Mob>> holder : ModEntities.tactical()) {
            ResourceKey<LootTable> key = holder.get().getDefaultLootTable();
            // The table is looked up by its key in the server's reloadable registries and compared
            // by identity with the shared EMPTY table.
            LootTable table = helper.getLevel().getServer().reloadableRegistries().getLootTable(key);
            helper.assertTrue(table != LootTable.EMPTY, "loot table for " + holder.getId());
        }
        helper.succeed();
    }
}
