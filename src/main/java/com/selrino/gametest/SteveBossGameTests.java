/*
 * Exercises the boss mobs inside the game's test framework. Each test spawns a boss on a template
 * structure, often with its AI switched off or its goals removed. It then forces a state through
 * direct calls (setHealth then updatePhase, a volley start, hurt, transform) and asserts on the
 * result right away or from per-tick callbacks. Tick-driven tests sleep 20 ms per tick through
 * RealTime.sleep and keep what they observe in one-element arrays that their lambdas can change.
 * They conclude through runAfterDelay or succeedWhen before the timeout. The static helpers sigma,
 * discardSteves and schedulerOnly are shared by the tests for spawning, cleanup and stripping AI
 * goals.
 */
package com.selrino.gametest;

import com.selrino.boss.BossEffects;
import com.selrino.boss.CommandoSteve;
import com.selrino.boss.CommandoSteveEgg;
import com.selrino.boss.GigaSteve;
import com.selrino.boss.HerobrineSteve;
import com.selrino.boss.HerobrineTrigger;
import com.selrino.boss.NukeStrike;
import com.selrino.config.TmConfig;
import com.selrino.mob.ai.AimMath;
import com.selrino.mob.ai.GunChamber;
import com.selrino.registry.CommandoBoss;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Tests for the final boss: phases, the shockwave, the egg renaming trick and the Herobrine
 * transformation triggered by a nuke.
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class SteveBossGameTests {

    /** Spawns Sigma-Steve at a position relative to the test structure. */
    static CommandoSteve sigma(GameTestHelper helper, BlockPos relPos) {
        // relPos is relative to the test structure. TacticalMobGameTests.spawn returns the type of
        // the entity type passed in, so the result is already a CommandoSteve and needs no cast;
        // the same call yields a GigaSteve or HerobrineSteve elsewhere in this class.
        return TacticalMobGameTests.spawn(helper, CommandoBoss.COMMANDO_STEVE.get(), relPos);
    }

    /** Removes every Steve boss in and around the test area. */
    static void discardSteves(GameTestHelper helper) {
        // The bounds are widened by two blocks on every side, so bosses standing just past the
        // structure's edge are removed too. getEntitiesOfClass matches subclasses, so Giga and
        // Herobrine bodies created by the tests are caught as well, since both are used as
        // CommandoSteve here.
        for (CommandoSteve s : helper.getLevel()
                .getEntitiesOfClass(CommandoSteve.class, helper.getBounds().inflate(2D))) {
            s.discard();
        }
    }

    /**
     * Uses only assertions on constants and on a freshly spawned boss, so it passes or fails in
     * the first tick. The six action indices checked run consecutively from 4 to 9.
     */
    @GameTest(template = "platform")
    public static void interfaceStaysStableForTheClient(GameTestHelper helper) {
        // The registry id must never change: old worlds keep their boss id.
        helper.assertValueEqual(
                BuiltInRegistries.ENTITY_TYPE.getKey(CommandoBoss.COMMANDO_STEVE.get()).toString(),
                "selrino:commando_steve", "old worlds keep their boss id");
        // The action indices are synced to the client and keep their numbers.
        helper.assertValueEqual(CommandoSteve.ACTION_TAUNT, 4, "ACTION_TAUNT");
        helper.assertValueEqual(CommandoSteve.ACTION_SLAM, 5, "ACTION_SLAM");
        helper.assertValueEqual(CommandoSteve.ACTION_DASH, 6, "ACTION_DASH");
        helper.assertValueEqual(CommandoSteve.ACTION_SHADES, 7, "ACTION_SHADES");
        helper.assertValueEqual(CommandoSteve.ACTION_SPIN, 8, "ACTION_SPIN");
        helper.assertValueEqual(CommandoSteve.ACTION_STRIKE, 9, "ACTION_STRIKE");
        // The boss keeps its AI here, but phase() and shades() are read in the same tick it
        // spawns, before it has acted.
        CommandoSteve boss = sigma(helper, new BlockPos(4, 2, 4));
        helper.assertValueEqual(boss.phase(), 1, "starts in phase 1");
        helper.assertFalse(boss.shades(), "no shades in phase 1");
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void phasesAdvanceAndShieldTheTransition(GameTestHelper helper) {
        // Health thresholds: 0.59 of max health must give phase 2 and 0.29 must give phase 3.
        // updatePhase is called right after each setHealth, and the phase is asserted in the same
        // tick.
        CommandoSteve boss = sigma(helper, new BlockPos(4, 2, 4));
        // With no AI the boss cannot move or start actions between the steps, so only the forced
        // phase changes act on it.
        boss.setNoAi(true);
        ServerLevel level = helper.getLevel();
        boss.setHealth(boss.getMaxHealth() * 0.59F);
        boss.updatePhase();
        helper.assertValueEqual(boss.phase(), 2, "phase 2 below 60 %");
        helper.assertTrue(boss.shades(), "puts the shades on in phase 2");
        // Shielded during the transition.
        helper.assertFalse(boss.hurt(level.damageSources().generic(), 5.0F),
                "invulnerable during the transition");
        // The stone goes into the block directly under the boss, which stands at y 2 on the
        // platform, so the phase-3 shockwave starts right on top of a block it must leave intact.
        helper.setBlock(new BlockPos(4, 1, 4), Blocks.STONE);
        boss.setHealth(boss.getMaxHealth() * 0.29F);
        boss.updatePhase();
        helper.assertValueEqual(boss.phase(), 3, "phase 3 below 30 %");
        helper.assertTrue(boss.shades(), "shades stay on");
        // The phase shockwave breaks no blocks.
        helper.assertTrue(helper.getBlockState(new BlockPos(4, 1, 4)).is(Blocks.STONE),
                "transition wave breaks no blocks");
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void slamShockwavePushesMobsWithoutBlockDamage(GameTestHelper helper) {
        // The boss is spawned in the corner at (1, 2, 1), away from the zombie and the plank it is
        // tested against. It acts only as the wave's source entity.
        CommandoSteve boss = sigma(helper, new BlockPos(1, 2, 1));
        boss.setNoAi(true);
        ServerLevel level = helper.getLevel();
        // A block right next to the victim must survive the wave.
        helper.setBlock(new BlockPos(5, 2, 5), Blocks.OAK_PLANKS);
        Zombie victim = helper.spawn(EntityType.ZOMBIE, new BlockPos(5, 2, 4));
        victim.setNoAi(true);
        float before = victim.getHealth();
        // The wave is centered on the victim.
        net.minecraft.world.phys.Vec3 center = helper.absoluteVec(
                new net.minecraft.world.phys.Vec3(5.5D, 2.0D, 4.5D));
        // slamWave returns how many entities it caught. The three numeric arguments are passed
        // exactly as the boss would use them, and the assertions only check the outcome.
        int hit = BossEffects.slamWave(level, boss, center, 5.0D, 8.0F, 1.4D);
        helper.assertTrue(hit >= 1, "the victim is caught by the wave (" + hit + ")");
        helper.assertTrue(victim.getHealth() < before,
                "shockwave damage applied (" + before + " -> " + victim.getHealth() + ")");
        // The zombie has no AI, so any horizontal velocity it carries now can only come from the
        // wave. A push measured at or below 0.3 fails the test.
        helper.assertTrue(victim.getDeltaMovement().horizontalDistance() > 0.3D,
                "victim is pushed away (" + victim.getDeltaMovement().horizontalDistance() + ")");
        helper.assertTrue(helper.getBlockState(new BlockPos(5, 2, 5)).is(Blocks.OAK_PLANKS),
                "no block damage");
        helper.succeed();
    }

    // ---- egg renaming

    @GameTest(template = "platform")
    public static void renamedEggSpawnsGigaSteve(GameTestHelper helper) {
        // The plain egg stack carries no custom name.
        ItemStack plain = new ItemStack(CommandoBoss.COMMANDO_STEVE_SPAWN_EGG.get());
        // The boss's spawn egg must be the custom CommandoSteveEgg class, since only it knows how
        // to read the renamed stacks below.
        helper.assertTrue(plain.getItem() instanceof CommandoSteveEgg, "sigma uses the renaming egg");
        // Copies are named, so the plain stack keeps no custom name and still resolves to the
        // regular boss.
        ItemStack giga = plain.copy();
        giga.set(DataComponents.CUSTOM_NAME, Component.literal("Giga Chad"));
        ItemStack psycho = plain.copy();
        psycho.set(DataComponents.CUSTOM_NAME, Component.literal("PSYCHO"));
        // resolve maps a stack to an entity type by its custom name. With no name it gives Sigma,
        // and both "Giga Chad" and "PSYCHO" give GigaSteve.
        helper.assertTrue(CommandoSteveEgg.resolve(plain) == CommandoBoss.COMMANDO_STEVE.get(),
                "plain egg spawns Sigma-Steve");
        helper.assertTrue(CommandoSteveEgg.resolve(giga) == CommandoBoss.GIGA_STEVE.get(),
                "'Giga Chad' spawns GigaSteve");
        helper.assertTrue(CommandoSteveEgg.resolve(psycho) == CommandoBoss.GIGA_STEVE.get(),
                "'PSYCHO' spawns GigaSteve");
        // Asks the item itself through SpawnEggItem.getType, so code that queries the egg item
        // rather than calling resolve also receives the Giga type for the named stack.
        helper.assertTrue(((net.minecraft.world.item.SpawnEggItem) plain.getItem())
                        .getType(giga) == CommandoBoss.GIGA_STEVE.get(),
                "the item hands out the giga type");
        // And what actually spawns is the giga boss.
        Mob spawned = (Mob) CommandoSteveEgg.resolve(giga).spawn(helper.getLevel(),
                helper.absolutePos(new BlockPos(4, 2, 4)), MobSpawnType.SPAWN_EGG);
        helper.assertTrue(spawned instanceof GigaSteve,
                "the renamed egg really spawns GigaSteve (" + spawned + ")");
        // The two spawns use separate positions, (4, 2, 4) and (2, 2, 2), so both bosses can exist
        // at once before discardSteves removes them.
        Mob normal = (Mob) CommandoSteveEgg.resolve(plain).spawn(helper.getLevel(),
                helper.absolutePos(new BlockPos(2, 2, 2)), MobSpawnType.SPAWN_EGG);
        helper.assertTrue(normal instanceof CommandoSteve && !(normal instanceof GigaSteve),
                "the plain egg spawns the regular boss");
        discardSteves(helper);
        helper.succeed();
    }

    // ---- nuke transformation

    @GameTest(template = "platform", timeoutTicks = 100)
    public static void bigNukeTransformsSteveIntoHerobrine(GameTestHelper helper) {
        // Both explosions use ExplosionInteraction.NONE, so no blocks are broken and only entity
        // damage is involved. The boss has no AI, so it stays at the blast center.
        ServerLevel level = helper.getLevel();
        CommandoSteve boss = sigma(helper, new BlockPos(3, 2, 3));
        boss.setNoAi(true);
        Vec3 center = helper.absoluteVec(new Vec3(3.5D, 3.0D, 3.5D));
        // Small explosion: damages the boss but must NOT transform it.
        level.explode(null, center.x, center.y, center.z, 3.0F, Level.ExplosionInteraction.NONE);
        helper.assertValueEqual(level.getEntitiesOfClass(CommandoSteve.class,
                new AABB(center, center).inflate(12D)).size(), 1, "a small explosion leaves the boss alone");
        // Nuke strength: the boss is transformed.
        level.explode(null, center.x, center.y, center.z, 14.0F, Level.ExplosionInteraction.NONE);
        java.util.List<HerobrineSteve> heroes = level.getEntitiesOfClass(HerobrineSteve.class,
                new AABB(center, center).inflate(12D));
        helper.assertValueEqual(heroes.size(), 1, "the nuke transforms the boss");
        // Herobrine bodies also match CommandoSteve here, so the filter only flags a remaining
        // body that is not a Herobrine, meaning the old Sigma that should have been removed.
        helper.assertFalse(level.getEntitiesOfClass(CommandoSteve.class,
                new AABB(center, center).inflate(12D)).stream()
                .anyMatch(s -> !(s instanceof HerobrineSteve)), "the Sigma body is gone");
        HerobrineSteve hero = heroes.getFirst();
        // Exact float equality is used, so the new body must spawn with health equal to its max
        // and take none of the explosion damage.
        helper.assertTrue(hero.getHealth() == hero.getMaxHealth(), "Herobrine arrives at full health");
        helper.assertTrue(hero.shades(), "Herobrine always wears the shades");
        discardSteves(helper);
        helper.succeed();
    }

    /**
     * A boss transformed in the middle of a rocket volley must drop the volley and go back to
     * shooting as Herobrine-Steve.
     */
    @GameTest(template = "platform_tall", timeoutTicks = 400)
    public static void herobrineStartsShootingAfterTransformMidVolley(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // AI is off on the original boss so it cannot leave the volley state before the transform.
        // The dummy stands four blocks away along z.
        CommandoSteve boss = sigma(helper, new BlockPos(4, 2, 4));
        boss.setNoAi(true);
        net.minecraft.world.entity.npc.Villager dummy = helper.spawn(EntityType.VILLAGER,
                new BlockPos(4, 2, 8));
        dummy.setNoAi(true);
        // Invulnerable: the dummy must stay up for the whole test.
        dummy.setInvulnerable(true);
        boss.setTarget(dummy);
        // startRocketVolley must set both rocketsActive and the ROCKETS action, and the next
        // assertion checks this before anything else happens.
        boss.startRocketVolley();
        helper.assertTrue(boss.rocketsActive() && boss.action() == CommandoSteve.ACTION_ROCKETS,
                "the boss is mid volley");
        // transform returns the new Herobrine body, and the null check follows. The rocket state
        // must not carry over into the returned entity.
        HerobrineSteve hero = HerobrineTrigger.transform(boss);
        helper.assertTrue(hero != null, "the boss turned into Herobrine-Steve");
        helper.assertTrue(hero.getMainHandItem().getItem() instanceof com.tacz.guns.api.item.IGun,
                "Herobrine holds his pistol again (" + hero.getMainHandItem() + ")");
        helper.assertFalse(hero.rocketsActive(), "the inherited rocket volley is cancelled");
        helper.assertTrue(hero.action() != CommandoSteve.ACTION_ROCKETS,
                "no stale ROCKETS action right after the transform");
        // The target is still alive -> Herobrine must actually open fire again.
        hero.setTarget(dummy);
        // Slow every tick down to real time so the mob's timers can run.
        helper.onEachTick(() -> RealTime.sleep(20L));
        // Taken before any tick callback runs, so it is the baseline for both the per-tick watcher
        // and the final check.
        int stashBefore = hero.stash().totalRounds();
        // Records at any tick whether Herobrine spent stash rounds or hit the dummy.
        boolean[] seenShooting = new boolean[1];
        int[] rocketsTicks = new int[1];
        helper.onEachTick(() -> {
            int action = hero.action();
            if (seenShooting[0] && ++rocketsTicks[0] > 0 && action == CommandoSteve.ACTION_ROCKETS) {
                rocketsTicks[0] = 0;
            }
            // Any one of three signs marks firing: fewer stash rounds than at the start, a dead
            // dummy, or a dummy below full health. The flag stays set once seen.
            if (hero.stash().totalRounds() < stashBefore || !dummy.isAlive()
                    || dummy.getHealth() < dummy.getMaxHealth()) {
                seenShooting[0] = true;
            }
        });
        // After the delay Herobrine must have fired in some observable way.
        helper.runAfterDelay(200L, () -> {
            int stashAfter = hero.stash().totalRounds();
            net.minecraft.world.item.ItemStack gun = hero.getMainHandItem();
            boolean magazineChanged = gun.getItem() instanceof com.tacz.guns.api.item.IGun g
                    && g.getCurrentAmmoCount(gun) != 64;
            helper.assertTrue(stashAfter < stashBefore || magazineChanged || seenShooting[0]
                            || !dummy.isAlive()
                            || dummy.getHealth() < dummy.getMaxHealth(),
                    "Herobrine fires after the transform (stash " + stashBefore + " -> " + stashAfter
                        + ", action " + hero.action() + ")");
            // Must not be stuck on ROCKETS with no salvo actually running behind it.
            helper.assertFalse(hero.action() == CommandoSteve.ACTION_ROCKETS
                            && !hero.rocketsActive() && hero.minigunShotsLeft() <= 0,
                    "action is not stuck on ROCKETS without a running salvo (" + hero.action() + ")");
            helper.succeed();
        });
    }

    /**
     * Herobrine's minigun salvo must actually fire its rounds AND end on its own, with the
     * pistols back in his hands afterwards.
     */
    @GameTest(template = "platform_tall", timeoutTicks = 400)
    public static void herobrineMinigunSalvoActuallyFires(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        HerobrineSteve hero = TacticalMobGameTests.spawn(helper, CommandoBoss.HEROBRINE_STEVE.get(),
                new BlockPos(4, 2, 4));
        // With no AI the hero does nothing on its own, so the per-tick callback below is the only
        // thing that aims and advances the minigun.
        hero.setNoAi(true);
        net.minecraft.world.entity.npc.Villager dummy = helper.spawn(EntityType.VILLAGER,
                new BlockPos(4, 2, 9));
        dummy.setNoAi(true);
        // The dummy must survive, so the salvo cannot end because its target died.
        dummy.setInvulnerable(true);
        hero.setTarget(dummy);
        // The mob stash must hold enough minigun rounds; they are counted from slot 8 on.
        int minigunRounds = 0;
        // Sums every ammo stack from slot 8 onward whose ammo id equals the minigun's. For
        // example, stacks of 32 and 16 give 48, which meets the 40-round minimum; ammo of any
        // other id in those slots adds nothing.
        for (int i = 8;
                i < hero.stash().getSlots(); i++) {
            net.minecraft.world.item.ItemStack s = hero.stash().getStackInSlot(i);
            if (s.getItem() instanceof com.tacz.guns.api.item.IAmmo ammo
                    && HerobrineSteve.minigunAmmoId().equals(ammo.getAmmoId(s))) {
                minigunRounds += s.getCount();
            }
        }
        helper.assertTrue(minigunRounds >= 40, "minigun rounds in the mob stash (" + minigunRounds + ")");
        // Starting the salvo must put the MINIGUN gun in the main hand and report the action as
        // ROCKETS, the synced index the salvo shares with the rocket volley.
        hero.startMinigunVolley();
        helper.assertTrue(hero.getMainHandItem().getItem() instanceof com.tacz.guns.api.item.IGun g
                        && g.getGunId(hero.getMainHandItem()).equals(HerobrineSteve.MINIGUN),
                "the minigun is drawn (" + hero.getMainHandItem() + ")");
        helper.assertTrue(hero.minigunActive()
                        && hero.action() == CommandoSteve.ACTION_ROCKETS,
                "the salvo starts synced as ROCKETS");
        int[] firedTotal = new int[1];
        // Holds the previous tick's shots-left value, starting from the count right after
        // startMinigunVolley, so each tick can add the difference.
        int[] lastLeft = new int[] {hero.minigunShotsLeft()};
        // Aim and tick the minigun by hand in real time, counting the shots fired.
        helper.onEachTick(() -> {
            RealTime.sleep(20L);
            // AimMath.angles turns the eye position and a point at 60 % of the dummy's height into
            // the two angles that tickMinigun takes.
            float[] a = AimMath.angles(hero.getEyePosition(),
                    dummy.position().add(0, dummy.getBbHeight() * 0.6D, 0));
            hero.tickMinigun(a[0], a[1]);
            int left = hero.minigunShotsLeft();
            // Only decreases are counted. For example, 40 then 37 adds 3, while a rise in shots
            // left adds nothing and just resets the reference value.
            if (left < lastLeft[0]) {
                firedTotal[0] += lastLeft[0] - left;
            }
            lastLeft[0] = left;
        });
        // succeedWhen retries these checks every tick until all pass at once or the 400-tick
        // timeout fails the test, so the salvo has that long to end by itself.
        helper.succeedWhen(() -> {
            helper.assertTrue(!hero.minigunActive(),
                    "the salvo ends on its own instead of hanging (action " + hero.action() + ")");
            helper.assertTrue(firedTotal[0] > 0,
                    "it really fired (" + firedTotal[0] + " of 40 shots)");
            // Finished cleanly: pistols back in both hands, action not left on ROCKETS.
            helper.assertTrue(hero.getOffhandItem().getItem() instanceof com.tacz.guns.api.item.IGun,
                    "pistols are back in both hands");
            helper.assertTrue(hero.action() != CommandoSteve.ACTION_ROCKETS,
                    "action is cleared afterwards (" + hero.action() + ")");
        });
    }

    @GameTest(template = "platform", timeoutTicks = 100)
    public static void ownNukeAndRecognitionRules(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The boss is also the owner passed to detonate, which is what makes this the boss's own
        // nuke.
        CommandoSteve boss = sigma(helper, new BlockPos(4, 2, 4));
        boss.setNoAi(true);
        // The boss's own nuke never transforms him.
        NukeStrike.detonate(level, boss, helper.absoluteVec(new Vec3(4.5D, 2.0D, 4.5D)));
        // Checks a 16-block box around the boss, so a Herobrine spawned anywhere nearby would fail
        // the test.
        helper.assertValueEqual(level.getEntitiesOfClass(HerobrineSteve.class,
                boss.getBoundingBox().inflate(16D)).size(), 0, "own nuke never transforms");
        // Recognition: known nuke ids of other mods and plain explosion strength both count.
        net.minecraft.resources.ResourceLocation nc =
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("nuclearcraft", "nuke");
        net.minecraft.resources.ResourceLocation hbm =
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("hbm", "nuke_fatman");
        helper.assertTrue(HerobrineTrigger.isNuclear(nc, 0F), "nuclearcraft:nuke");
        helper.assertTrue(HerobrineTrigger.isNuclear(hbm, 0F), "hbm:nuke_fatman");
        helper.assertTrue(HerobrineTrigger.isNuclear(null, 14F), "big enough explosions count as nuclear");
        helper.assertFalse(HerobrineTrigger.isNuclear(null, 3F), "small explosions do not");
        helper.assertFalse(HerobrineTrigger.isNuclear(net.minecraft.resources.ResourceLocation
                        .withDefaultNamespace("tnt"), 3F),
                "minecraft:tnt is no nuke");
        // A gun bullet is never a nuke.
        helper.assertFalse(HerobrineTrigger.isNuclear(net.minecraft.resources.ResourceLocation
                        .fromNamespaceAndPath("tacz", "bullet"), 0F),
                "bullets are no nukes");
        helper.succeed();
    }

    // ---- giga steve

    @GameTest(template = "platform")
    public static void variantsHaveTheirStatsAndStaySecret(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The two variants are spawned apart, at (2, 2, 2) and (6, 2, 6), so the later area-based
        // discard catches both.
        GigaSteve giga = TacticalMobGameTests.spawn(helper, CommandoBoss.GIGA_STEVE.get(), new BlockPos(2, 2, 2));
        HerobrineSteve hero = TacticalMobGameTests.spawn(helper, CommandoBoss.HEROBRINE_STEVE.get(), new BlockPos(6, 2, 6));
        // max_health caps at 1024.0, even for mobs; the specs keep the higher values.
        helper.assertValueEqual(giga.getMaxHealth(), 1024.0F, "Giga health capped at the vanilla attribute limit");
        // TacticalSpecs.ALL is keyed by the string ids shown. Both spec healths exceed the 1024
        // attribute cap, and bossHealthAboveTheVanillaCapActsAsArmor checks that damage is scaled
        // against them.
        helper.assertTrue(com.selrino.mob.tactical.TacticalSpecs.ALL.get("giga_steve").health() == 1200.0,
                "Giga spec has 1200 health");
        helper.assertTrue(com.selrino.mob.tactical.TacticalSpecs.ALL.get("herobrine_steve").health() == 2000.0,
                "Herobrine spec has 2000 health");
        helper.assertValueEqual(hero.getMaxHealth(), 1024.0F, "Herobrine health capped at the vanilla attribute limit");
        // Giga is faster than Sigma.
        CommandoSteve normal = sigma(helper, new BlockPos(6, 2, 2));
        // The regular boss exists only for this speed comparison and is discarded right after it.
        helper.assertTrue(giga.getAttributeValue(Attributes.MOVEMENT_SPEED)
                > normal.getAttributeValue(Attributes.MOVEMENT_SPEED), "Giga is faster than Sigma");
        normal.discard();
        helper.assertTrue(giga.getBbHeight() > 2.0F, "Giga is taller (" + giga.getBbHeight() + ")");
        // Herobrine: armored and not pushed around by explosions.
        helper.assertTrue(hero.getAttributeValue(Attributes.ARMOR) >= 25D, "Herobrine is armored");
        helper.assertTrue(hero.getAttributeValue(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE) >= 1D, "Herobrine stands his ground in explosions");
        // Explosions hurt Herobrine, but only in part.
        float before = hero.getHealth();
        // An explosion source with no entity or attacker carries 100 damage. The assertion
        // requires the health loss to stay under 50.
        hero.hurt(level.damageSources().explosion(null, null), 100F);
        helper.assertTrue(hero.getHealth() > before - 50F, "only part of the explosion damage gets through (" + before + " -> " + hero.getHealth() + ")");
        // Both eggs are registered.
        helper.assertTrue(((net.neoforged.neoforge.common.DeferredSpawnEggItem) CommandoBoss.GIGA_STEVE_SPAWN_EGG.get())
                .getType(new ItemStack(CommandoBoss.GIGA_STEVE_SPAWN_EGG.get())) == CommandoBoss.GIGA_STEVE.get(), "giga egg registered");
        helper.assertTrue(((net.neoforged.neoforge.common.DeferredSpawnEggItem) CommandoBoss.HEROBRINE_STEVE_SPAWN_EGG.get())
                .getType(new ItemStack(CommandoBoss.HEROBRINE_STEVE_SPAWN_EGG.get())) == CommandoBoss.HEROBRINE_STEVE.get(), "herobrine egg registered");
        // Secret: in no creative tab.
        boolean gigaEgg = false;
        boolean heroEgg = false;
        // CreativeTabGameTests.tabs supplies the tabs to scan. The |= keeps a hit from any tab, so
        // one tab listing either egg fails the test.
        for (CreativeModeTab tab : CreativeTabGameTests.tabs(helper)) {
            gigaEgg |= tab.getDisplayItems().stream().anyMatch(s -> s.is(CommandoBoss.GIGA_STEVE_SPAWN_EGG.get()));
            heroEgg |= tab.getDisplayItems().stream().anyMatch(s -> s.is(CommandoBoss.HEROBRINE_STEVE_SPAWN_EGG.get()));
        }
        helper.assertFalse(gigaEgg || heroEgg, "the secret spawn eggs stay out of the creative tab");
        // Transform also works directly with GigaSteve.
        helper.assertTrue(HerobrineTrigger.transform(giga) instanceof HerobrineSteve,
                "transform works for the secret variant too");
        giga.discard();
        hero.discard();
        discardSteves(helper);
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void herobrineDropsPlentyAndAlwaysTheCigar(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        HerobrineSteve hero = TacticalMobGameTests.spawn(helper, CommandoBoss.HEROBRINE_STEVE.get(), new BlockPos(4, 2, 4));
        // The loot table is fetched through the server's reloadable registries under the entity
        // type's default loot table key.
        net.minecraft.world.level.storage.loot.LootTable table = level.getServer()
                .reloadableRegistries().getLootTable(hero.getType().getDefaultLootTable());
        // The ENTITY context set is used with this entity, its position and a generic damage
        // source, so loot conditions that read any of these can be evaluated.
        net.minecraft.world.level.storage.loot.LootParams params = new net.minecraft.world.level.storage.loot.LootParams.Builder(level)
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.THIS_ENTITY, hero)
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN, hero.position())
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.DAMAGE_SOURCE,
                        level.damageSources().generic())
                .create(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.ENTITY);
        // Every one of the five rolls must contain the cigar, and the rolls together must return
        // at least 20 stacks, an average of four per roll.
        final int rolls = 5;
        int withCigar = 0;
        int total = 0;
        for (int i = 0; i < rolls; i++) {
            it.unimi.dsi.fastutil.objects.ObjectArrayList<ItemStack> drops = table.getRandomItems(params);
            total += drops.size();
            if (drops.stream().anyMatch(s -> s.is(CommandoBoss.COMMANDO_CIGAR.get()))) {
                withCigar++;
            }
        }
        helper.assertValueEqual(withCigar, rolls, "the cigar always drops");
        helper.assertTrue(total >= rolls * 4, "plenty of loot (" + total + " stacks in " + rolls + " rolls)");
        helper.succeed();
    }

    // ---- boss health above the vanilla cap (max_health caps at 1024.0) ------------

    /**
     * {@code max_health} caps at 1024.0, so a boss whose spec health lies above the cap takes
     * damage scaled down as if he had his full spec health.
     */
    @GameTest(template = "platform_tall", batch = "steve_boss")
    public static void bossHealthAboveTheVanillaCapActsAsArmor(GameTestHelper helper) {
        // helper.spawn returns a general entity here, hence the casts to the concrete boss
        // classes.
        HerobrineSteve hero = (HerobrineSteve) helper.spawn(CommandoBoss.HEROBRINE_STEVE.get(),
                new BlockPos(2, 2, 2));
        GigaSteve giga = (GigaSteve) helper.spawn(CommandoBoss.GIGA_STEVE.get(), new BlockPos(6, 2, 6));
        float h0 = hero.getHealth();
        float g0 = giga.getHealth();
        // One generic hit of 100 each.
        hero.hurt(helper.getLevel().damageSources().generic(), 100.0F);
        giga.hurt(helper.getLevel().damageSources().generic(), 100.0F);
        float hLost = h0 - hero.getHealth();
        float gLost = g0 - giga.getHealth();
        // Herobrine: the loss is scaled by 1024 against his spec (2000).
        helper.assertTrue(Math.abs(hLost - 100.0F * 1024.0F / 2000.0F) < 2.0F,
                "Herobrine takes damage as if he had 2000 health (lost " + hLost + ")");
        // Giga: same proportion against his spec (1200).
        helper.assertTrue(Math.abs(gLost - 100.0F * 1024.0F / 1200.0F) < 2.0F,
                "Giga takes damage as if he had 1200 health (lost " + gLost + ")");
        discardSteves(helper);
        helper.succeed();
    }

    // ---- boss rocket fire discipline

    /** Steve is never hurt by his own rocket explosions, while foreign ones still hurt him. */
    @GameTest(template = "platform", batch = "steve_boss")
    public static void steveIsNotHurtByHisOwnRockets(GameTestHelper helper) {
        CommandoSteve boss = sigma(helper, new BlockPos(2, 2, 2));
        net.minecraft.world.entity.monster.Zombie zombie = helper.spawn(EntityType.ZOMBIE,
                new BlockPos(0, 2, 0));
        // Invulnerability is cleared explicitly so that the foreign explosion can show a health
        // drop.
        boss.setInvulnerable(false);
        float start = boss.getHealth();
        // The boss is passed as the explosion's leading entity arguments, which makes it his own
        // blast. The foreign blast then uses the zombie in the same places but still centers on
        // the boss.
        com.tacz.guns.util.ExplodeUtil.createExplosion(boss, boss, 20.0F, 3.0F, false, false,
                boss.position());
        // The own blast runs first, so its result becomes the baseline for the foreign blast.
        // Reversing the order would compare against already reduced health.
        float afterOwn = boss.getHealth();
        com.tacz.guns.util.ExplodeUtil.createExplosion(zombie, zombie, 20.0F, 3.0F, false, false,
                boss.position());
        float afterForeign = boss.getHealth();
        helper.assertTrue(afterOwn == start, "own rocket explosion does no damage ("
                + start + " -> " + afterOwn + ")");
        helper.assertTrue(afterForeign < afterOwn, "a foreign explosion still hurts ("
                + afterOwn + " -> " + afterForeign + ")");
        helper.succeed();
    }

    /** The target disappears mid-volley -> the salvo must wind down and clear its action. */
    @GameTest(template = "platform_tall", timeoutTicks = 300, batch = "steve_boss")
    public static void herobrineVolleyEndsWhenTheTargetIsGone(GameTestHelper helper) {
        // The hero keeps its AI here, so its own tick, not the test, has to notice the missing
        // target and end the salvo.
        HerobrineSteve hero = TacticalMobGameTests.spawn(helper, CommandoBoss.HEROBRINE_STEVE.get(),
                new BlockPos(4, 2, 4));
        net.minecraft.world.entity.npc.Villager dummy = helper.spawn(EntityType.VILLAGER,
                new BlockPos(4, 2, 9));
        dummy.setNoAi(true);
        hero.setTarget(dummy);
        hero.startMinigunVolley();
        helper.assertTrue(hero.minigunActive(), "the salvo runs");
        // The target is discarded without a death.
        dummy.discard();
        hero.setTarget(null);
        // The check runs 110 ticks in, inside the 300-tick timeout, and needs the salvo stopped,
        // the action changed and the minigun gone from the main hand.
        helper.runAfterDelay(110L, () -> {
            helper.assertFalse(hero.minigunActive(),
                    "salvo ended without a target (shots left " + hero.minigunShotsLeft() + ")");
            helper.assertTrue(hero.action() != CommandoSteve.ACTION_ROCKETS,
                    "action is no longer ROCKETS (" + hero.action() + ")");
            net.minecraft.world.item.Item item = hero.getMainHandItem().getItem();
            helper.assertFalse(item instanceof com.tacz.guns.api.item.IGun g
                            && g.getGunId(hero.getMainHandItem()).equals(HerobrineSteve.MINIGUN),
                    "pistols are back in hand (" + hero.getMainHandItem() + ")");
            helper.succeed();
        });
    }

    /**
     * Sigma must not stand around with an empty launcher: he has to reload it, hold a loaded
     * gun or switch weapons.
     */
    @GameTest(template = "platform", timeoutTicks = 200, batch = "steve_empty_launcher")
    public static void sigmaDoesNotStandWithAnEmptyLauncher(GameTestHelper helper) {
        CommandoSteve boss = sigma(helper, new BlockPos(4, 2, 4));
        net.minecraft.world.entity.npc.Villager dummy = helper.spawn(EntityType.VILLAGER,
                new BlockPos(4, 2, 9));
        dummy.setNoAi(true);
        dummy.setInvulnerable(true);
        // An open-bolt launcher with an empty magazine.
        net.minecraft.world.item.ItemStack launcher = com.tacz.guns.api.item.builder.GunItemBuilder.create()
                .setId(com.selrino.boss.CommandoSteve.launcherId())
                .setAmmoCount(0)
                .setAmmoInBarrel(true)
                .build();
        boss.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, launcher);
        boss.setTarget(dummy);
        // Catch a resolution at any tick: a loaded gun, a running reload or a weapon switch.
        String[] resolved = {null};
        helper.onEachTick(() -> {
            RealTime.sleep(20L);
            // The first resolution seen is kept, so a later state cannot overwrite the reason
            // reported.
            if (resolved[0] != null) {
                return;
            }
            net.minecraft.world.item.ItemStack gun = boss.getMainHandItem();
            if (GunChamber.roundsInGun(gun) > 0) {
                resolved[0] = "holds a loaded gun (" + gun + ")";
            } else if (boss.isReloadingNow()) {
                resolved[0] = "is reloading";
            } else if (gun.getItem() instanceof com.tacz.guns.api.item.IGun g
                    && !g.getGunId(gun).equals(com.selrino.boss.CommandoSteve.launcherId())) {
                resolved[0] = "switched weapons (" + gun + ")";
            }
        });
        // The check runs at tick 120 of the 200-tick timeout and reports rounds, reload state,
        // item and stash if nothing resolved.
        helper.runAfterDelay(120L, () -> {
            net.minecraft.world.item.ItemStack gun = boss.getMainHandItem();
            helper.assertTrue(resolved[0] != null,
                    "Sigma does not stand with an empty open-bolt launcher: rounds="
                            + GunChamber.roundsInGun(gun) + ", reloading=" + boss.isReloadingNow()
                            + ", item=" + gun + ", stash=" + boss.stash().totalRounds());
            helper.succeed();
        });
    }

    /** Sigma must finish reloading his pistol before a rocket volley may start. */
    @GameTest(template = "platform", timeoutTicks = 600)
    public static void sigmaFinishesReloadBeforeRocketVolley(GameTestHelper helper) {
        CommandoSteve boss = sigma(helper, new BlockPos(4, 2, 4));
        // Let the boss act for a while, then empty the pistol and drive the reload by hand.
        int[] ticks = {0};
        int[] stage = {0}; // 0 waiting, 1 pistol emptied, 2 reload observed
        helper.onEachTick(() -> {
            RealTime.sleep(20L);
            if (stage[0] == 0) {
                // The boss acts on its own for its first 180 ticks before the pistol is emptied,
                // leaving 420 of the 600 timeout ticks for the reload.
                if (++ticks[0] < 180) {
                    return;
                }
                net.minecraft.world.item.ItemStack pistol = boss.getMainHandItem();
                helper.assertTrue(pistol.getItem() instanceof com.tacz.guns.api.item.IGun,
                        "Sigma holds a pistol");
                com.tacz.guns.api.item.IGun gun = (com.tacz.guns.api.item.IGun) pistol.getItem();
                // Clearing both the magazine count and the barrel round leaves
                // GunChamber.roundsInGun at zero.
                gun.setCurrentAmmoCount(pistol, 0);
                gun.setBulletInBarrel(pistol, false);
                stage[0] = 1;
            }
            // On every tick that the pistol reloads, rocketsReady must be false, and the stage
            // moves to 2 the first time this is seen.
            if (boss.isReloadingNow()) {
                stage[0] = 2;
                helper.assertFalse(boss.rocketsReady(), "no rocket volley while the pistol reloads");
            } else if (stage[0] == 1) {
                // While the pistol is empty and not yet reloading, the test draws it and starts a
                // reload from the stash each tick until one runs.
                boss.ensureDrawn();
                boss.reloadFromStash();
            }
        });
        // Passes only after a reload was seen and has ended with rounds in the gun, and
        // rocketsReady must then be true.
        helper.succeedWhen(() -> {
            helper.assertTrue(stage[0] == 2, "the pistol started reloading");
            helper.assertFalse(boss.isReloadingNow(), "the reload finished");
            helper.assertTrue(GunChamber.roundsInGun(boss.getMainHandItem()) > 0,
                    "the pistol is loaded again");
            helper.assertTrue(boss.rocketsReady(), "the volley may start after the reload");
        });
    }

    // ---- Giga's spin and Sigma's slam

    /** Removes all goals, so only the boss's own combat logic acts. */
    private static void schedulerOnly(CommandoSteve boss) {
        // The boss keeps its AI flag, so its own tick logic still runs after both goal and target
        // selectors are emptied.
        boss.goalSelector.removeAllGoals(p -> true);
        boss.targetSelector.removeAllGoals(p -> true);
    }

    /**
     * Giga-Steve's phase-3 spin must start with a full magazine and no running reload, and
     * must fire through the whole turn.
     */
    @GameTest(template = "platform_tall", timeoutTicks = 900)
    public static void gigaSpinStartsFullAndFiresThroughTheWholeTurn(GameTestHelper helper) {
        GigaSteve giga = TacticalMobGameTests.spawn(helper, CommandoBoss.GIGA_STEVE.get(), new BlockPos(2, 2, 2));
        schedulerOnly(giga);
        // A quarter of max health is below the 30 % threshold, so updatePhase moves Giga to phase
        // 3.
        giga.setHealth(giga.getMaxHealth() * 0.25F);
        giga.updatePhase();
        helper.assertValueEqual(giga.phase(), 3, "Giga is in phase 3");
        // Worst case: an interrupted burst with 5 rounds left in the pistol and spare rounds
        // in the stash.
        net.minecraft.world.item.ItemStack pistol = giga.getMainHandItem();
        helper.assertTrue(pistol.getItem() instanceof com.tacz.guns.api.item.IGun,
                "Giga holds a pistol (" + pistol + ")");
        ((com.tacz.guns.api.item.IGun) pistol.getItem()).setCurrentAmmoCount(pistol, 4);
        ((com.tacz.guns.api.item.IGun) pistol.getItem()).setBulletInBarrel(pistol, true);
        // Four in the magazine plus the barrel round make five, which shows that
        // GunChamber.roundsInGun counts the chamber as well.
        helper.assertValueEqual(GunChamber.roundsInGun(pistol), 5, "five rounds left");
        helper.assertTrue(giga.stash().totalRounds() > 64,
                "spare rounds in the stash (" + giga.stash().totalRounds() + ")");
        // The target is a dummy from TacticalMobGameTests.dummy, and ensureDrawn puts the weapon
        // in hand before the spin can start.
        giga.setTarget(TacticalMobGameTests.dummy(helper, new BlockPos(5, 2, 5)));
        giga.ensureDrawn();
        // Record the spin tick by tick: the rounds at its start and the shots until it ends.
        int[] state = {0}; // 0 waiting, 1 spin running, 2 spin settled
        int[] startRounds = {-1};
        int[] shots = {0};
        int[] last = {GunChamber.roundsInGun(pistol)};
        boolean[] startReloading = {false};
        helper.onEachTick(() -> {
            RealTime.sleep(20L);
            int rounds = GunChamber.roundsInGun(giga.getMainHandItem());
            boolean spinning = giga.action() == CommandoSteve.ACTION_SPIN;
            if (state[0] == 0 && spinning) {
                state[0] = 1;
                startRounds[0] = rounds;
                startReloading[0] = giga.isReloadingNow();
            } else if (state[0] == 1) {
                // Shots are counted as drops between consecutive ticks. For example, 20 then 17
                // adds 3, while a rise from a reload adds nothing.
                if (rounds < last[0]) {
                    shots[0] += last[0] - rounds;
                }
                if (!spinning) {
                    state[0] = 2;
                }
            }
            last[0] = rounds;
            if (state[0] != 2) {
                return;
            }
            String seen = "spin started with " + startRounds[0] + " rounds (reloading="
                    + startReloading[0] + "), fired " + shots[0] + " shots in 40 ticks, now "
                    + rounds + " rounds";
            // The magazine count recorded on the spin's first tick must be at least 64, and no
            // reload may be running then. At least 30 shots must be counted while the spin lasts.
            helper.assertTrue(startRounds[0] >= 64 && !startReloading[0],
                    "the spin starts with a full magazine and no reload: " + seen);
            helper.assertTrue(shots[0] >= 30, "the spin fires through the whole turn: " + seen);
            helper.succeed();
        });
        // Fail with the observed state if no spin finished in time.
        helper.runAfterDelay(880L, () -> helper.fail("no spin finished: state=" + state[0]
                + ", action=" + giga.action() + ", rounds=" + GunChamber.roundsInGun(giga.getMainHandItem())
                + ", reloading=" + giga.isReloadingNow() + ", stash=" + giga.stash().totalRounds()));
    }

    /**
     * Sigma's slam is a real jump: it must leave the ground, land next to the target and
     * never hurt Sigma himself.
     */
    @GameTest(template = "platform", timeoutTicks = 900, skyAccess = true)
    public static void sigmaSlamLandsWithoutFallDamage(GameTestHelper helper) {
        CommandoSteve boss = sigma(helper, new BlockPos(1, 2, 1));
        schedulerOnly(boss);
        // 0.55 of max health lies below 60 % but above 30 %, which gives phase 2 and, with it, the
        // slam.
        boss.setHealth(boss.getMaxHealth() * 0.55F); // -> phase 2
        boss.updatePhase();
        helper.assertValueEqual(boss.phase(), 2, "Sigma is in phase 2");
        // The center of the dummy's block is the landing reference, and the landing must be within
        // 2.5 blocks of it.
        net.minecraft.world.phys.Vec3 dummyAt = helper.absoluteVec(new net.minecraft.world.phys.Vec3(4.5D, 2.0D, 4.5D));
        boss.setTarget(TacticalMobGameTests.dummy(helper, new BlockPos(4, 2, 4)));
        double groundY = boss.getY();
        float[] start = {-1F};
        // Starts at ground height and records the highest y seen while the action is SLAM.
        double[] peak = {groundY};
        int[] state = {0};
        helper.onEachTick(() -> {
            boolean slam = boss.action() == CommandoSteve.ACTION_SLAM;
            if (state[0] == 0 && slam) {
                state[0] = 1;
                start[0] = boss.getHealth();
            } else if (state[0] == 1 && !slam) {
                state[0] = 2;
            }
            if (state[0] == 1) {
                peak[0] = Math.max(peak[0], boss.getY());
            }
            if (state[0] != 2) {
                return;
            }
            double fromTarget = boss.position().distanceTo(dummyAt);
            // The peak must rise more than 3 blocks above the starting y, and after landing y must
            // be within 0.01 of it.
            helper.assertTrue(peak[0] - groundY > 3.0D, "the slam jump leaves the ground (peak "
                    + (peak[0] - groundY) + " blocks)");
            helper.assertTrue(fromTarget < 2.5D && Math.abs(boss.getY() - groundY) < 0.01D,
                    "Sigma landed next to the target (" + fromTarget + " blocks away, y "
                            + (boss.getY() - groundY) + ")");
            // Health is recorded on the first SLAM tick and must be exactly the same once the
            // action ends.
            helper.assertTrue(boss.getHealth() == start[0],
                    "no fall damage from his own slam (" + start[0] + " -> " + boss.getHealth() + ")");
            helper.succeed();
        });
        // Fail with the observed state if no slam finished in time.
        helper.runAfterDelay(880L, () -> helper.fail("no slam finished: state=" + state[0]
                + ", action=" + boss.action() + ", phase=" + boss.phase()
                + ", alive=" + boss.isAlive() + ", removed=" + boss.getRemovalReason()
                + ", rockets=" + boss.rocketsActive() + ", health=" + boss.getHealth()
                + ", y=" + (boss.getY() - groundY) + ", onGround=" + boss.onGround()
                + ", peak=" + (peak[0] - groundY)));
    }

    /** Nuke damage replaces the boss with Herobrine-Steve instead of killing the old body. */
    @GameTest(template = "platform", batch = "steve_boss")
    public static void nukeDamageTransformsWithoutKillingTheOldBody(GameTestHelper helper) {
        CommandoSteve boss = sigma(helper, new BlockPos(2, 2, 2));
        // The creeper only serves as the explosion's source entity; with no AI it cannot ignite.
        Creeper bomb = helper.spawn(EntityType.CREEPER, new BlockPos(0, 2, 0));
        bomb.setNoAi(true);
        // Count vanilla entities as nuke sources for this hit only.
        ModConfigSpec.ConfigValue<List<? extends String>> mods = TmConfig.HEROBRINE_NUKE_MODS;
        List<? extends String> before = mods.get();
        boolean hurt;
        try {
            mods.set(List.of("minecraft"));
            // The hit of 4900 would far exceed the boss's health, so health still above zero
            // afterwards shows that the damage was cancelled, not applied.
            hurt = boss.hurt(helper.getLevel().damageSources().explosion(bomb, null), 4900.0F);
        } finally {
            mods.set(before);
        }
        helper.assertTrue(boss.isRemoved(), "the Sigma body is replaced");
        helper.assertFalse(hurt, "the nuke damage is cancelled after the transformation");
        helper.assertTrue(boss.getHealth() > 0.0F, "the old body does not die (health " + boss.getHealth() + ")");
        // Searches four blocks around the boss's spawn block for the single new body.
        List<HerobrineSteve> hero = helper.getLevel().getEntitiesOfClass(HerobrineSteve.class,
                new AABB(helper.absolutePos(new BlockPos(2, 2, 2))).inflate(4D));
        helper.assertTrue(hero.size() == 1 && hero.get(0).getHealth() == hero.get(0).getMaxHealth(),
                "one Herobrine-Steve at full health");
        discardSteves(helper);
        helper.succeed();
    }

    /** A NuclearCraft bomb (a stand-in type in GameTests) transforms the boss. */
    @GameTest(template = "platform", batch = "steve_boss")
    public static void nuclearcraftBombTransformsSteve(GameTestHelper helper) {
        // getOptional returns empty when the id is not in the entity registry, and the assertion
        // right after stops the test in that case.
        Optional<EntityType<?>> type = BuiltInRegistries.ENTITY_TYPE.getOptional(FakeNuclearCraft.BOMB);
        helper.assertTrue(type.isPresent(), "nuclearcraft:primed_fission_bomb is registered (stand-in in GameTests)");
        CommandoSteve boss = sigma(helper, new BlockPos(2, 2, 2));
        // The bomb is created, placed near the boss and added to the level, so it exists as a real
        // explosion source entity.
        Entity bomb = type.get().create(helper.getLevel());
        bomb.moveTo(helper.absoluteVec(new Vec3(0.5D, 2.0D, 0.5D)));
        helper.getLevel().addFreshEntity(bomb);
        // No config change is made here, so the transform must come from recognizing the bomb's
        // entity type on its own.
        boolean hurt = boss.hurt(helper.getLevel().damageSources().explosion(bomb, null), 4900.0F);
        helper.assertTrue(boss.isRemoved() && !hurt && boss.getHealth() > 0.0F,
                "Sigma is replaced, the old body takes no damage");
        List<HerobrineSteve> hero = helper.getLevel().getEntitiesOfClass(HerobrineSteve.class,
                new AABB(helper.absolutePos(new BlockPos(2, 2, 2))).inflate(4D));
        helper.assertTrue(hero.size() == 1 && hero.get(0).getHealth() == hero.get(0).getMaxHealth(),
                "one Herobrine-Steve at full health");
        // The bomb is discarded separately because discardSteves only removes bosses.
        bomb.discard();
        discardSteves(helper);
        helper.succeed();
    }
}
