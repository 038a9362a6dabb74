/*
 * Game tests that drive the Giga Henry boss fight end to end on a wide platform, calling attacks
 * and threshold ticks by hand instead of waiting for AI or real time. Shared helpers spawn a boss
 * with AI off and a 6000 spec health, place survival players, build a 32-station magnetar tower,
 * and look up advancements, bosses and dropped Henry cores. Each test then asserts on health,
 * blocks, synced entity data, spoken lines or event cancellation, often in nested runAfterDelay
 * callbacks that sample a sequence at fixed ticks. Most tests finish by calling cleanup, removing
 * their players and succeeding, so that bosses, items, rain and stations do not carry over into
 * later tests in the same level.
 */
package com.selrino.boss.henry;

import com.tacz.guns.api.event.common.EntityHurtByGunEvent;
import com.tacz.guns.api.event.common.GunShootEvent;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.selrino.gametest.InductionGameTests;
import com.selrino.gametest.StationGameTestAccess;
import com.selrino.gametest.TestPlayers;
import com.selrino.induction.BreakthroughClock;
import com.selrino.induction.CoilGroup;
import com.selrino.induction.CoreTier;
import com.selrino.induction.HenryThreshold;
import com.selrino.induction.InductionRegistry;
import com.selrino.induction.InductionStationBlockEntity;
import com.selrino.radiation.RobotJam;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.LogicalSide;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.apache.commons.lang3.tuple.Pair;

/** End-to-end game tests for the Giga Henry boss. */
@PrefixGameTestTemplate(false)
@GameTestHolder("selrino")
public class GigaHenryGameTests {

  /** Delay in ticks before the attack checks run. */
  static final int VULNERABLE_AFTER = 65;

  /**
   * Spawns a Giga Henry at a position relative to the test structure and returns it at full
   * health. Entity type create can return null, so the result is asserted first. The spec health
   * is set before addFreshEntity, and current health is set only after spawning, so the boss
   * starts with health equal to the maximum that follows the 6000 spec value.
   */
  static GigaHenry boss(GameTestHelper helper, Vec3 rel) {
    ServerLevel level = helper.getLevel();
    GigaHenry b = HenryEntities.GIGA_HENRY.get().create(level);
    helper.assertTrue(b != null, "boss created");
    Vec3 at = helper.absoluteVec(rel);
    b.moveTo(at.x, at.y, at.z, 0, 0);
    // The spec health; getMaxHealth() follows it.
    b.setSpecHealth(6000.0);
    // With AI off the boss never attacks or moves on its own, so every attack in these tests comes
    // from an explicit b.attacks call.
    b.setNoAi(true); // tests drive the attacks by hand
    level.addFreshEntity(b);
    // This must come after setSpecHealth; otherwise current health would not match the new
    // maximum.
    b.setHealth(b.getMaxHealth());
    return b;
  }

  /**
   * Creates a survival player through TestPlayers and moves it to the relative position with yaw
   * and pitch zero. Callers remove it with TestPlayers.remove before succeeding.
   */
  static ServerPlayer playerAt(GameTestHelper helper, Vec3 rel) {
    ServerPlayer p = TestPlayers.survival(helper);
    Vec3 at = helper.absoluteVec(rel);
    p.moveTo(at.x, at.y, at.z, 0, 0);
    return p;
  }

  /**
   * Builds a 4 by 4 by 2 block of 32 induction stations at relative x and z 2 to 5 and y 2 to 3,
   * all owned by the same player and created with the MAGNETAR tier and the same numeric argument.
   * Stations are added with y outermost, then x, then z, so index 0 sits at relative (2,2,2) and
   * index 31 at (5,3,5). The abort test drains index 31 to break the tower.
   */
  static java.util.List<InductionStationBlockEntity> tower(
      GameTestHelper helper, ServerPlayer owner) {
    java.util.List<InductionStationBlockEntity> all = new java.util.ArrayList<>();
    for (int y = 0; y < 2; y++)
      for (int x = 0; x < 4; x++)
        for (int z = 0; z < 4; z++)
          all.add(
              InductionGameTests.station(
                  helper,
                  owner,
                  new BlockPos(2 + x, 2 + y, 2 + z),
                  CoreTier.MAGNETAR,
                  30000));
    return all;
  }

  /**
   * Looks up the advancement under the mod id with path "tutorial/" plus the given name and
   * reports whether the player has completed it. An id with no registered advancement gives false
   * rather than an exception.
   */
  static boolean hasAdvancement(ServerPlayer p, String name) {
    var h =
        p.server
            .getAdvancements()
            .get(com.selrino.SelriNo.id("tutorial/" + name));
    return h != null && p.getAdvancements().getOrStartProgress(h).isDone();
  }

  /**
   * Returns every Giga Henry in the box around the block at relative (4,3,4) grown by 8 in each
   * direction. That box covers relative coordinates from -4 up to 13 on each axis, which includes
   * the whole tower and the spots used by the breakthrough tests.
   */
  static java.util.List<GigaHenry> bosses(GameTestHelper helper) {
    net.minecraft.world.phys.AABB box =
        new net.minecraft.world.phys.AABB(helper.absolutePos(new BlockPos(4, 3, 4)))
            .inflate(8);
    return helper.getLevel().getEntitiesOfClass(GigaHenry.class, box);
  }

  /**
   * Discards bosses, minions, pylons, ball lightning, debris and dropped items within 48 blocks of
   * the structure origin. Drones and players are not in this filter, so callers remove those
   * themselves.
   */
  static void cleanup(GameTestHelper helper) {
    ServerLevel level = helper.getLevel();
    var box =
        new net.minecraft.world.phys.AABB(helper.absolutePos(BlockPos.ZERO)).inflate(48);
    for (Entity e :
        level.getEntitiesOfClass(
            Entity.class,
            box,
            e ->
                e instanceof GigaHenry
                    || e instanceof MilliHenry
                    || e instanceof CoilPylon
                    || e instanceof net.minecraft.world.entity.item.ItemEntity
                    || e instanceof BallLightning
                    || e instanceof MagnetDebris))
      e.discard();
    // Six thousand ticks of clear weather with rain and thunder off undoes the rain that the
    // breakthrough and phase 3 turn on. Without this, a later rain assertion could pass on
    // leftover weather.
    level.setWeatherParameters(6000, 0, false, false);
    InductionGameTests.clearStations(helper);
  }

  /**
   * Walks the whole breakthrough. It checks that the tower couples into one 32-station group of at
   * least 1E09, that the countdown starts and brings rain without thunder or a boss, and that the
   * run spawns exactly one boss. It also checks that the tower collapses or burns out, that the
   * owner gets the hidden advancement, and that the boss is untouchable in his entrance. The
   * 15-tick delay lets the stations exist for a few ticks before the group is read; all threshold
   * time after that is ticked synchronously inside one callback.
   */
  @GameTest(template = "platform_wide", timeoutTicks = 200, batch = "henry_breakthrough")
  public static void thirtyTwoMagnetarStationsSummonGigaHenryOnce(GameTestHelper helper) {
    ServerLevel level = helper.getLevel();
    ServerPlayer owner = playerAt(helper, new Vec3(10.5, 2, 10.5));
    var tower = tower(helper, owner);
    helper.runAfterDelay(15, () -> {
      // The group is found from station 0. It must hold all 32 stations, and its key is used later
      // to read the breakthrough clock.
      CoilGroup.Group group = CoilGroup.get(level, tower.get(0).getBlockPos());
      helper.assertTrue(
          group != null && group.size() == 32, "all 32 stations couple");
      helper.assertTrue(
          group.henry() >= 1E09,
          "32 magnetars reach a giga-henry: " + group.henry());
      // 10 s at the threshold start the breakthrough...
      HenryThreshold.tick(level, HenryThreshold.armTicks());
      BreakthroughClock clock =
          HenryThreshold.Data.get(level).clock(group.key());
      helper.assertTrue(
          clock != null && clock.running(), "10 s at the threshold start the breakthrough");
      // Rain, but no vanilla thunderstorm.
      helper.assertTrue(
          level.getLevelData().isRaining() && !level.getLevelData().isThundering(),
          "the breakthrough brings rain, but no Minecraft thunderstorm");
      // This is checked between the two threshold calls: the countdown alone must not spawn the
      // boss.
      helper.assertTrue(bosses(helper).isEmpty(), "no boss during the countdown");
      // ...and then the fight begins.
      HenryThreshold.tick(level, HenryThreshold.runTicks());
      // bosses() searches the box around the tower, and exactly one result is required, so a
      // double spawn fails here.
      java.util.List<GigaHenry> found = bosses(helper);
      helper.assertValueEqual(found.size(), 1, "exactly one Giga Henry after the breakthrough");
      // With griefing the tower collapses, otherwise the cores burn out.
      boolean grief =
          level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING);
      for (var be : tower)
        if (grief)
          helper.assertTrue(
              level.getBlockState(be.getBlockPos()).isAir(), "mobGriefing: the tower collapses");
        else
          helper.assertTrue(
              be.core().getStackInSlot(0).isEmpty(), "the cores burn out");
      helper.assertTrue(
          hasAdvancement(owner, "nur_dumme_machen_das"), "hidden advancement for the fool");
      // He starts in his entrance sequence.
      GigaHenry boss = found.get(0);
      helper.assertTrue(
          boss.inIntro(), "he appears in his entrance sequence, not ready-made");
      // Health is recorded first so both the false return of hurt and the unchanged health can be
      // checked.
      float before = boss.getHealth();
      // Untouchable while he appears.
      helper.assertTrue(
          !boss.hurt(level.damageSources().playerAttack(owner), 50), "untouchable while he appears");
      helper.assertValueEqual(boss.getHealth(), before, "no damage during the entrance");
      // A second full run duration after the spawn must not add another boss, so the breakthrough
      // spawns once per group.
      HenryThreshold.tick(level, HenryThreshold.runTicks());
      helper.assertValueEqual(bosses(helper).size(), 1, "still only one");
      cleanup(helper);
      TestPlayers.remove(helper, owner);
      helper.succeed();
    });
  }

  /**
   * Starts the breakthrough with all 32 stations powered, then empties one station. One second
   * below the threshold must stop the clock. After a full run duration there must still be no
   * boss, and station 0 must keep its core.
   */
  @GameTest(template = "platform_wide", timeoutTicks = 200, batch = "henry_abort")
  public static void losingPowerAbortsTheBreakthrough(GameTestHelper helper) {
    ServerLevel level = helper.getLevel();
    ServerPlayer owner = playerAt(helper, new Vec3(10.5, 2, 10.5));
    var tower = tower(helper, owner);
    helper.runAfterDelay(15, () -> {
      // The full arm duration is ticked at once, before the group is read, so the clock is already
      // running.
      HenryThreshold.tick(level, HenryThreshold.armTicks()); // breakthrough running
      CoilGroup.Group group = CoilGroup.get(level, tower.get(0).getBlockPos());
      helper.assertTrue(
          group != null, "group");
      // The key is kept so the same clock can be read after the group is rebuilt without the
      // drained station.
      BlockPos key = group.key();
      helper.assertTrue(
          HenryThreshold.Data.get(level).clock(key).running(), "breakthrough running");
      // One empty station breaks the chain.
      InductionStationBlockEntity cut = tower.get(31);
      // Zeroing the stored energy of the last station and invalidating the CoilGroup cache make
      // the next threshold tick see a group without it. The assertion message reads this as 31
      // stations falling below 1 GH.
      cut.energy().setStoredForSync(0);
      CoilGroup.invalidate(level);
      // The two-tick delay moves the following checks to a later tick than the invalidation.
      helper.runAfterDelay(
          2,
          () -> {
            // a second below the threshold aborts the breakthrough
            HenryThreshold.tick(level, 20);
          // The clock may be removed or merely stopped; either counts as aborted.
          BreakthroughClock clock =
              HenryThreshold.Data.get(level).clock(key);
          helper.assertTrue(
              clock == null || !clock.running(),
              "31 stations are below 1 GH: aborted");
          // Even a full run duration after the abort must spawn nothing and leave the cores in
          // place.
          HenryThreshold.tick(level, HenryThreshold.runTicks());
          helper.assertTrue(
              bosses(helper).isEmpty(), "no boss after an abort");
          helper.assertTrue(
              !tower.get(0).core().getStackInSlot(0).isEmpty(),
              "cores survive an abort");
          cleanup(helper);
          TestPlayers.remove(helper, owner);
            helper.succeed();
        });
    });
  }

  /**
   * Builds the tower and removes its owner straight away, then calls GigaHenryArrival.arrive
   * directly. With no owner present, arrive must return null and spawn nothing, while every
   * station block still standing must have lost its core. The owner is already gone, so the test
   * ends with cleanup alone.
   */
  @GameTest(template = "platform_wide", timeoutTicks = 200, batch = "henry_fizzle")
  public static void withoutTheOwnerNearbyTheTowerOnlyFizzles(GameTestHelper helper) {
    ServerLevel level = helper.getLevel();
    ServerPlayer owner = playerAt(helper, new Vec3(10.5, 2, 10.5));
    var tower = tower(helper, owner);
    TestPlayers.remove(helper, owner); // the owner is gone
    // The arrival is driven by hand.
    helper.runAfterDelay(
        15,
        () -> {
            CoilGroup.Group group = CoilGroup.get(level, tower.get(0).getBlockPos());
            helper.assertTrue(
                group != null && group.henry() >= 1E09,
                "tower at 1 GH");
      // arrive is called by hand rather than through HenryThreshold; the assertion message names
      // the 64-block owner radius.
      GigaHenry b = GigaHenryArrival.arrive(level, group);
          helper.assertTrue(
              b == null,
              "no boss without its owner in 64 blocks (no griefing of other bases)");
          helper.assertTrue(
              bosses(helper).isEmpty(), "nothing spawned");
          // Station positions that are now air are skipped, because only a standing station has a
          // core slot to inspect.
          for (var be : tower)
            if (!level.getBlockState(be.getBlockPos()).isAir())
              helper.assertTrue(
                  be.core().getStackInSlot(0).isEmpty(), "cores burnt anyway");
          cleanup(helper);
          helper.succeed();
        });
  }

  /**
   * Drives the phases by setting health to fixed fractions of the maximum and calling updatePhase.
   * The fraction 0.65 must give phase 2, 0.35 phase 3 and 0.12 phase 4. Phase 3 must create four
   * pylons, all alive, and bring rain without thunder.
   */
  @GameTest(template = "platform_wide", timeoutTicks = 60, batch = "henry_phases")
  public static void phasesFollowHealthAndPhaseThreeBringsPylons(GameTestHelper helper) {
    ServerLevel level = helper.getLevel();
    GigaHenry b = boss(helper, new Vec3(8.5, 2, 8.5));
    helper.assertValueEqual(b.phase(), 1, "starts in phase 1");
    // The scale is read right after spawning and must already exceed 2.5.
    helper.assertTrue(b.getScale() > 2.5f, "a giant: scale " + b.getScale());
    b.setHealth(b.getMaxHealth() * 0.65f);
    b.updatePhase(level);
    helper.assertValueEqual(b.phase(), 2, "phase 2 below 70 %");
    b.setHealth(b.getMaxHealth() * 0.35f);
    b.updatePhase(level);
    helper.assertValueEqual(b.phase(), 3, "phase 3 below 40 %");
    // The pylons list is read directly, so it must hold exactly four entries right after the
    // change to phase 3.
    helper.assertValueEqual(b.pylons.size(), 4, "four coil pylons");
    // Rain, but no vanilla thunderstorm.
    helper.assertTrue(
        level.getLevelData().isRaining() && !level.getLevelData().isThundering(),
        "phase 3 brings rain, but no Minecraft thunderstorm (its lightning flashed the whole world)");
    helper.assertValueEqual(b.alivePylons(), 4, "all standing");
    b.setHealth(b.getMaxHealth() * 0.12f);
    b.updatePhase(level);
    helper.assertValueEqual(b.phase(), 4, "phase 4 below 15 %");
    // The scale check waits one tick, so the boss ticks once in phase 4 before his growth is read.
    helper.runAfterDelay(
        1,
        () -> {
          helper.assertTrue(
              b.getScale() > 2.8f,
              "grows in his rage: " + b.getScale());
          cleanup(helper);
          helper.succeed();
        });
  }

  /**
   * Forces phase 2 through synced entity data, waits out VULNERABLE_AFTER, then lands one
   * 400-point player hit. The boss must lose more than zero and at most 120 times healthScale();
   * 120 is 2 % of the 6000 spec health. The attacker must be hurt, but by at most 12 health
   * points.
   */
  @GameTest(template = "platform_wide", timeoutTicks = 120, batch = "henry_lenz")
  public static void lenzThrowsBurstDamageBack(GameTestHelper helper) {
    ServerLevel level = helper.getLevel();
    GigaHenry b = boss(helper, new Vec3(8.5, 2, 8.5));
    // Writing DATA_PHASE directly bypasses updatePhase, so the phase is set without changing
    // health.
    b.getEntityData().set(GigaHenry.DATA_PHASE, 2); // Lenz is active
    ServerPlayer p = playerAt(helper, new Vec3(3.5, 2, 3.5));
    helper.runAfterDelay(
        VULNERABLE_AFTER,
        () -> {
            // One burst: only 2 % of the spec health per second gets through...
            float before = b.getHealth();
          b.hurt(level.damageSources().playerAttack(p), 400);
          float lost = before - b.getHealth();
          // The 0.01 tolerance in the next check absorbs float rounding in the capped damage.
          float max = 120.0f * b.healthScale();
          helper.assertTrue(
              lost <= max + 0.01f && lost > 0,
              "only 2 % of the spec health per second gets through: " + "lost " + lost + ", max " + max);
          // ...and the excess strikes the attacker.
          helper.assertTrue(
              p.getHealth() < p.getMaxHealth(), "the excess strikes the attacker");
          // Never more than 12 back.
          helper.assertTrue(
              p.getHealth() >= p.getMaxHealth() - 12.0f - 0.01f,
              "never more than 12 back");
          cleanup(helper);
          TestPlayers.remove(helper, p);
            helper.succeed();
        });
  }

  /**
   * Posts 200 synthetic TACZ pre-hurt events against the boss in phase 1 and 200 more in phase 2,
   * and counts how many a listener cancels. Phase 1 must cancel none. In phase 2 the accepted band
   * of 40 to 100, that is 20 % to 50 %, leaves room for variation around the 70 of 200 that 35 %
   * would give. Everything runs synchronously, so the 60-tick timeout is enough.
   */
  @GameTest(template = "platform_wide", timeoutTicks = 60, batch = "henry_lorentz")
  public static void lorentzDeflectsAboutAThirdOfTheBulletsFromPhaseTwo(GameTestHelper helper) {
    GigaHenry b = boss(helper, new Vec3(8.5, 2, 8.5));
    ServerPlayer p = playerAt(helper, new Vec3(3.5, 2, 3.5));
    // The same ak47 id fills both gun-id arguments of every event.
    ResourceLocation ak = ResourceLocation.fromNamespaceAndPath("tacz", "ak47");
    DamageSource src = helper.getLevel().damageSources().playerAttack(p);
    // Phase 1: every bullet lands.
    int deflectedPhase1 = 0;
    for (int i = 0; i < 200; i++) {
      EntityHurtByGunEvent.Pre ev =
          new EntityHurtByGunEvent.Pre(
              null, b, p, ak, ak, 10, Pair.of(src, src), false, 1f, LogicalSide.SERVER);
      // post returns the event itself, so isCanceled reports whether a listener cancelled this
      // single shot.
      if (NeoForge.EVENT_BUS.post(ev).isCanceled()) deflectedPhase1++;
    }
    // The phase changes between the two loops through entity data alone; both counts are asserted
    // only afterwards.
    b.getEntityData().set(GigaHenry.DATA_PHASE, 2); // the Lorentz field is up
    int deflected = 0;
    for (int i = 0; i < 200; i++) {
      EntityHurtByGunEvent.Pre ev =
          new EntityHurtByGunEvent.Pre(
              null, b, p, ak, ak, 10, Pair.of(src, src), false, 1f, LogicalSide.SERVER);
      if (NeoForge.EVENT_BUS.post(ev).isCanceled()) deflected++;
    }
    helper.assertValueEqual(deflectedPhase1, 0, "no deflection in phase 1");
    helper.assertTrue(
        deflected >= 40 && deflected <= 100,
        "about 35 % of 200 bullets bend away: " + deflected);
    cleanup(helper);
    TestPlayers.remove(helper, p);
    helper.succeed();
  }

  /**
   * Calls the EMP attack directly with a drone about 5.7 blocks from the boss horizontally and a
   * player about 7 blocks away. It checks that the drone is jammed and its battery goes from 2000
   * to exactly 1000, that the player is jammed, and that a GunShootEvent for a freshly built Glock
   * in the main hand is cancelled.
   */
  @GameTest(template = "platform_wide", timeoutTicks = 60, batch = "henry_emp")
  public static void empJamsDronesAndGuns(GameTestHelper helper) {
    ServerLevel level = helper.getLevel();
    GigaHenry b = boss(helper, new Vec3(8.5, 2, 8.5));
    ServerPlayer p = playerAt(helper, new Vec3(3.5, 2, 3.5));
    var d =
        StationGameTestAccess.drone(
            helper, p, new Vec3(12.5, 4, 12.5));
    // A battery of 2000 makes half of it an exact 1000, so the next check can compare for
    // equality.
    d.setBattery(2000);
    b.attacks.emp(level);
    helper.assertTrue(
        RobotJam.isJammed(d), "the drone is jammed");
    helper.assertValueEqual(d.battery(), 1000, "half the battery is gone");
    helper.assertTrue(
        EmpJam.jammed(p), "the player's gun is jammed");
    // A jammed TACZ gun: its shots are cancelled.
    ItemStack gun =
        GunItemBuilder.create()
            .setId(ResourceLocation.fromNamespaceAndPath("tacz", "glock_17"))
            .setAmmoCount(17)
            .build();
    p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, gun);
    // The shot event is built by hand and posted on the NeoForge bus, so cancellation is read
    // without a real shot being fired.
    GunShootEvent shot = new GunShootEvent(p, gun, LogicalSide.SERVER);
    helper.assertTrue(
        NeoForge.EVENT_BUS.post(shot).isCanceled(), "shots are cancelled while jammed");
    // The drone is discarded here because cleanup's entity filter does not include it.
    d.discard();
    cleanup(helper);
    TestPlayers.remove(helper, p);
    helper.succeed();
  }

  /**
   * Places one player 5 blocks west of the boss in the open and one 6 blocks east behind a wall of
   * iron bars at relative x 12, y 2 to 8 and z 5 to 12. The arc checks run after VULNERABLE_AFTER
   * ticks.
   */
  @GameTest(template = "platform_wide", timeoutTicks = 120, batch = "henry_arc")
  public static void ironBarsAndLightningRodsStopTheTeslaArc(GameTestHelper helper) {
    ServerLevel level = helper.getLevel();
    GigaHenry b = boss(helper, new Vec3(8.5, 2, 8.5));
    ServerPlayer open = playerAt(helper, new Vec3(3.5, 2, 8.5));
    ServerPlayer caged = playerAt(helper, new Vec3(14.5, 2, 8.5));
    // A Faraday cage: an iron-bar wall between b and `caged`.
    for (int y = 2; y <= 8; y++)
      for (int z = 5; z <= 12; z++) helper.setBlock(new BlockPos(12, y, z), Blocks.IRON_BARS);
    helper.runAfterDelay(VULNERABLE_AFTER, () -> arcChecks(helper, level, b, open, caged));
  }

  /**
   * Fires the Tesla arc at each player in turn: the open player must lose health and the caged one
   * none. The open player is then healed so the third arc can be judged against full health. A
   * lightning rod at relative (3,2,6), about 2 blocks from that player, must then catch the arc
   * completely.
   */
  private static void arcChecks(
      GameTestHelper helper, ServerLevel level, GigaHenry b, ServerPlayer open, ServerPlayer caged) {
    b.attacks.teslaArc(level, open);
    helper.assertTrue(
        open.getHealth() < open.getMaxHealth(), "the arc hits a player in the open");
    b.attacks.teslaArc(level, caged);
    helper.assertValueEqual(
        caged.getHealth(), caged.getMaxHealth(), "iron bars between them: Faraday cage");
    // Without this reset the third assertion would fail on the damage from the first arc.
    open.setHealth(open.getMaxHealth());
    // A lightning rod within 4 blocks catches the arc.
    helper.setBlock(new BlockPos(3, 2, 6), Blocks.LIGHTNING_ROD);
    b.attacks.teslaArc(level, open);
    helper.assertValueEqual(
        open.getHealth(),
        open.getMaxHealth(),
        "a lightning rod within 4 blocks catches the arc");
    cleanup(helper);
    TestPlayers.remove(helper, open);
    TestPlayers.remove(helper, caged);
    helper.succeed();
  }

  /**
   * Sets off the quench blast with one player 5 blocks west in the open and one 6 blocks east
   * behind a solid iron wall at relative x 12, y 2 to 9 and z 4 to 13. The open player must be
   * hurt or dying. The caged player must keep full health and earn the hidden Faraday advancement.
   */
  @GameTest(template = "platform_wide", timeoutTicks = 120, batch = "henry_quench")
  public static void theQuenchSparesWhoeverHidesBehindIron(GameTestHelper helper) {
    ServerLevel level = helper.getLevel();
    GigaHenry b = boss(helper, new Vec3(8.5, 2, 8.5));
    ServerPlayer open = playerAt(helper, new Vec3(3.5, 2, 8.5));
    ServerPlayer caged = playerAt(helper, new Vec3(14.5, 2, 8.5));
    // An iron wall between b and `caged`.
    for (int y = 2; y <= 9; y++)
      for (int z = 4; z <= 13; z++) helper.setBlock(new BlockPos(12, y, z), Blocks.IRON_BLOCK);
    helper.runAfterDelay(
        VULNERABLE_AFTER,
        () -> {
            QuenchBlast.blast(level, b);
            helper.assertTrue(
                open.getHealth() < open.getMaxHealth() || open.isDeadOrDying(),
                "the quench hits the open player");
            helper.assertValueEqual(
                caged.getHealth(), caged.getMaxHealth(), "behind iron: unharmed");
            helper.assertTrue(
                hasAdvancement(caged, "faraday_hatte_recht"),
                "hidden advancement: Faraday was right");
            cleanup(helper);
            TestPlayers.remove(helper, open);
            TestPlayers.remove(helper, caged);
            helper.succeed();
        });
  }

  /**
   * Starts the entrance and samples it twice. At tick 60 he must still be appearing, hover above
   * 1.5 and refuse a 30-point hit. At tick 210 the entrance must be over, hoverHeight(0) must be
   * exactly 0, and the same hit must lower his health. The timeout of 260 leaves room after tick
   * 210.
   */
  @GameTest(template = "platform_wide", timeoutTicks = 260, batch = "henry_intro")
  public static void theEntranceEndsAndThenHeCanBeHurt(GameTestHelper helper) {
    ServerLevel level = helper.getLevel();
    GigaHenry b = boss(helper, new Vec3(8.5, 2, 8.5));
    b.startIntro();
    ServerPlayer p = playerAt(helper, new Vec3(3.5, 2, 3.5));
    helper.runAfterDelay(
        60, // still on his charge-up
        () -> {
            helper.assertTrue(b.inIntro(), "still appearing");
            helper.assertTrue(
                b.hoverHeight(0) > 1.5f, "he hovers while he charges");
          DamageSource src = level.damageSources().playerAttack(p);
          helper.assertTrue(!b.hurt(src, 30), "untouchable while he appears");
          // The nested delay is counted from tick 60, so these checks run 210 ticks after
          // startIntro.
          helper.runAfterDelay(
              150,
              () -> {
                  helper.assertTrue(!b.inIntro(), "the entrance is over");
                  helper.assertValueEqual(b.hoverHeight(0), 0f, "back on the ground");
                  // Now a hit must work.
                  float h = b.getHealth();
                // The damage source from the first check is reused, so the only difference between
                // the two hits is the end of the entrance.
                b.hurt(src, 30);
                  helper.assertTrue(
                      b.getHealth() < h, "now he takes damage");
                  cleanup(helper);
                  TestPlayers.remove(helper, p);
                  helper.succeed();
                });
        });
  }

  /**
   * Places the player 6 blocks east of the boss during the entrance and checks at ticks 30, 50 and
   * so on up to 190, nine samples, that body and head yaw stay within 10 degrees of the bearing to
   * the player.
   */
  @GameTest(template = "platform_wide", timeoutTicks = 260, batch = "henry_intro_face")
  public static void whileHeAppearsHeKeepsFacingThePlayerWhoWokeHim(GameTestHelper helper) {
    GigaHenry b = boss(helper, new Vec3(8.5, 2, 8.5));
    b.startIntro();
    // The player stands off to his side.
    ServerPlayer p = playerAt(helper, new Vec3(14.5, 2, 8.5));
    for (int t = 30; t < 200; t += 20) {
      // The loop variable is copied into a final local so each lambda can name its own tick in the
      // message.
      final int at = t;
      helper.runAfterDelay(
          t,
          () -> {
              // The yaw towards the player: atan2(-dx, dz) in degrees.
              float want =
                  (float)
                      Math.toDegrees(Math.atan2(-(p.getX() - b.getX()), p.getZ() - b.getZ()));
            // Example: the boss at x 8.5, z 8.5 and the player at x 14.5, z 8.5 give dx 6 and dz
            // 0, so atan2(-6, 0) is -90 degrees. wrapDegrees folds the difference into -180 to
            // 180, so 179 against -179 counts as 2 degrees apart, not 358.
            helper.assertTrue(
                Math.abs(Mth.wrapDegrees(b.yBodyRot - want)) < 10,
                "tick "
                    + at
                    + ": his body faces the player ("
                    + b.yBodyRot
                    + " vs "
                    + want
                    + ")");
            helper.assertTrue(
                Math.abs(Mth.wrapDegrees(b.getYHeadRot() - want)) < 10,
                "tick " + at + ": his head faces the player");
          });
    }
    // Runs after the last sample at tick 190 and well inside the 260-tick timeout.
    helper.runAfterDelay(
        198,
        () -> {
            cleanup(helper);
            TestPlayers.remove(helper, p);
          helper.succeed();
        });
  }

  /**
   * Checks immunity to lightning and to his own Tesla arc, kills him, then samples the death
   * sequence at 85, 115 and 180 ticks. Up to the detonation he stays present, dying, raised and
   * not pickable, with no loot. After it a glowing Henry core lies nearby and the player has the
   * hidden advancement. Later only the core remains.
   */
  @GameTest(template = "platform_wide", timeoutTicks = 260, batch = "henry_death")
  public static void defeatPlaysTheDeathSequenceThenDropsTheHenryCore(GameTestHelper helper) {
    ServerLevel level = helper.getLevel();
    GigaHenry b = boss(helper, new Vec3(8.5, 2, 8.5));
    ServerPlayer p = playerAt(helper, new Vec3(3.5, 2, 3.5));
    // Immune to lightning.
    helper.assertTrue(
        b.isInvulnerableTo(level.damageSources().lightningBolt()),
        "immune to lightning");
    // Immune to his own arcs.
    helper.assertTrue(
        b.isInvulnerableTo(HenryDamage.source(level, HenryDamage.TESLA_ARC, b)),
        "immune to his own arcs");
    DamageSource lethal = level.damageSources().genericKill();
    // Float.MAX_VALUE is far beyond the 6000 spec health, so this one hit starts the death
    // sequence.
    b.hurt(lethal, Float.MAX_VALUE);
    helper.runAfterDelay(
        85,
        () -> {
            // Until the detonation his body stays there, dying.
            helper.assertTrue(
                !b.isRemoved() && b.dying(),
                "before the detonation he is still there, dying");
            helper.assertTrue(
                b.hoverHeight(0) > 1.0f, "he rises in his death");
            helper.assertTrue(
                !b.isPickable(), "shots pass through the dying boss");
            helper.assertTrue(
                henryCores(helper).isEmpty(),
                "no loot before the detonation");
            // The detonation...
            helper.runAfterDelay(
                30,
                () -> {
                    helper.assertTrue(
                        !b.isRemoved(),
                        "the light pillar still stands after the detonation");
                    java.util.List<net.minecraft.world.entity.item.ItemEntity> cores =
                        henryCores(helper);
                    // Only the first core found is checked for the glowing tag.
                    helper.assertTrue(
                        !cores.isEmpty() && cores.get(0).hasGlowingTag(),
                        "the Henry core flies out of the detonation and glows");
                    helper.assertTrue(
                        hasAdvancement(p, "selbstinduktion"),
                        "hidden advancement: Self-Induction");
                    // ...and the light pillar after it; then only the core remains.
                    helper.runAfterDelay(
                        65,
                        () -> {
                            helper.assertTrue(
                                b.isRemoved(), "gone after the light pillar");
                            helper.assertTrue(
                                !henryCores(helper).isEmpty(), "the core stays");
                            cleanup(helper);
                            TestPlayers.remove(helper, p);
                          helper.succeed();
                        });
                });
        });
  }

  /**
   * Kills one boss right after his change to phase 2 and another during his entrance, using
   * kill(). Both dying flags are read before cleanup discards the entities. The assertions come
   * after cleanup, so the bosses are removed even if an assertion throws.
   */
  @GameTest(template = "platform_wide", timeoutTicks = 40, batch = "henry_kill")
  public static void killCommandEndsHimInEveryPhase(GameTestHelper helper) {
    ServerLevel level = helper.getLevel();
    GigaHenry raging = boss(helper, new Vec3(8.5, 2, 8.5));
    raging.setHealth(raging.getMaxHealth() * 0.65f);
    raging.updatePhase(level);
    helper.assertValueEqual(raging.phase(), 2, "phase 2");
    // kill runs in the same tick as updatePhase, so it lands during the phase change.
    raging.kill();
    GigaHenry appearing = boss(helper, new Vec3(16.5, 2, 16.5));
    appearing.startIntro();
    appearing.kill();
    boolean ragingDies = raging.dying();
    boolean appearingDies = appearing.dying();
    cleanup(helper);
    helper.assertTrue(
        ragingDies, "/kill ends him in phase 2, right in the phase change");
    helper.assertTrue(
        appearingDies, "/kill ends him during his appearance");
    helper.succeed();
  }

  /**
   * Collects item entities holding HENRY_CORE within 8 blocks horizontally and 12 vertically of
   * relative (8,2,8), the death test's spawn spot, so a core thrown upward or outward is still
   * found.
   */
  static java.util.List<net.minecraft.world.entity.item.ItemEntity> henryCores(
      GameTestHelper helper) {
    return helper
        .getLevel()
        .getEntitiesOfClass(
            net.minecraft.world.entity.item.ItemEntity.class,
            new net.minecraft.world.phys.AABB(helper.absolutePos(new BlockPos(8, 2, 8)))
                .inflate(8, 12, 8),
            i -> i.getItem().is(InductionRegistry.HENRY_CORE.get()));
  }

  /**
   * Starts the entrance, and after 48 ticks checks the recorded spoken lines. INTRO_1 must already
   * be there but not INTRO_2. The phase 2 and phase 3 lines must follow updatePhase at once, and
   * DEATH must follow die.
   */
  @GameTest(template = "platform_wide", timeoutTicks = 120, batch = "henry_voice")
  public static void heSpeaksWhileHeAppearsAtEveryPhaseAndWhenHeDies(GameTestHelper helper) {
    ServerLevel level = helper.getLevel();
    GigaHenry b = boss(helper, new Vec3(8.5, 2, 8.5));
    b.startIntro();
    helper.runAfterDelay(
        48,
        () -> {
            helper.assertTrue(
                b.spoken.contains(HenryVoice.Line.INTRO_1),
                "while he hovers: who dares to wake the field?");
            helper.assertTrue(
                !b.spoken.contains(HenryVoice.Line.INTRO_2),
                "his name only after the roar");
            // The phase changes are forced while the entrance is still running, in the same
            // callback, so the line must be recorded at the change itself.
            b.setHealth(b.getMaxHealth() * 0.65f);
            b.updatePhase(level);
            helper.assertTrue(
                b.spoken.contains(HenryVoice.Line.PHASE2), "phase 2: Lenz will teach you humility");
            b.setHealth(b.getMaxHealth() * 0.35f);
            b.updatePhase(level);
            helper.assertTrue(
                b.spoken.contains(HenryVoice.Line.PHASE3), "phase 3: feel the storm");
            // die is called directly; a hurt call during the entrance would be refused, as the
            // entrance test shows.
            b.die(level.damageSources().genericKill());
            helper.assertTrue(
                b.spoken.contains(HenryVoice.Line.DEATH), "his last words");
            cleanup(helper);
            helper.succeed();
        });
  }

  /**
   * Triggers the ground slam with one player 6 blocks north at ground level and another 6 blocks
   * east standing on a stone block. Twenty ticks later the ground player must be hurt and the
   * raised player untouched.
   */
  @GameTest(template = "platform_wide", timeoutTicks = 140, batch = "henry_wave")
  public static void theShockwaveHitsWhoStaysOnTheGroundNotWhoStandsHigher(
      GameTestHelper helper) {
    ServerLevel level = helper.getLevel();
    GigaHenry b = boss(helper, new Vec3(10.5, 2, 10.5));
    ServerPlayer ground = playerAt(helper, new Vec3(10.5, 2, 4.5));
    // Someone standing one block higher, on a stone block.
    helper.setBlock(new BlockPos(16, 2, 10), net.minecraft.world.level.block.Blocks.STONE);
    ServerPlayer high = playerAt(helper, new Vec3(16.5, 3, 10.5));
    helper.runAfterDelay(
        VULNERABLE_AFTER,
        () -> {
            b.attacks.slam(level);
            // Health is read 20 ticks after the slam rather than at once.
            helper.runAfterDelay(
                20,
                () -> {
                    helper.assertTrue(
                        ground.getHealth() < ground.getMaxHealth(),
                        "the ring hits a player on the ground");
                    helper.assertValueEqual(
                        high.getHealth(), high.getMaxHealth(),
                        "a player one block higher is above the ring");
                    cleanup(helper);
                    TestPlayers.remove(helper, ground);
                    TestPlayers.remove(helper, high);
                    helper.succeed();
                });
        });
  }

  /**
   * Checks HenryAttacks.tearable on a row of blocks at relative y 1 and z 3, x 3 to 8. Only the
   * untouched floor block and the dirt may be torn out; a chest, iron, obsidian, an induction
   * station and air must be refused. Nothing is spawned, so the test succeeds without cleanup.
   */
  @GameTest(template = "platform_wide", timeoutTicks = 40, batch = "henry_debris_ground")
  public static void debrisTearsOutOnlySoftNaturalBlocks(GameTestHelper helper) {
    ServerLevel level = helper.getLevel();
    // Only stone and dirt come out; chests, iron and obsidian stay.
    helper.setBlock(new BlockPos(4, 1, 3), net.minecraft.world.level.block.Blocks.DIRT);
    helper.setBlock(new BlockPos(5, 1, 3), net.minecraft.world.level.block.Blocks.CHEST);
    helper.setBlock(new BlockPos(6, 1, 3), net.minecraft.world.level.block.Blocks.IRON_BLOCK);
    helper.setBlock(new BlockPos(7, 1, 3), net.minecraft.world.level.block.Blocks.OBSIDIAN);
    // Our own machines never come out.
    helper.setBlock(
        new BlockPos(8, 1, 3), com.selrino.induction.InductionRegistry.STATION_BLOCK.get());
    // (3,1,3) is not set here, so it keeps whatever the platform template's floor holds; the
    // message expects stone.
    var at = helper.absolutePos(new BlockPos(3, 1, 3));
    helper.assertTrue(HenryAttacks.tearable(level, at), "stone comes out");
    helper.assertTrue(HenryAttacks.tearable(level, helper.absolutePos(new BlockPos(4, 1, 3))), "dirt comes out");
    helper.assertTrue(
        !HenryAttacks.tearable(level, helper.absolutePos(new BlockPos(5, 1, 3))),
        "never a chest");
    helper.assertTrue(
        !HenryAttacks.tearable(level, helper.absolutePos(new BlockPos(6, 1, 3))),
        "iron stays (it is his Faraday weakness)");
    helper.assertTrue(
        !HenryAttacks.tearable(level, helper.absolutePos(new BlockPos(7, 1, 3))),
        "obsidian is too hard");
    helper.assertTrue(
        !HenryAttacks.tearable(level, helper.absolutePos(new BlockPos(8, 1, 3))),
        "never a machine");
    // (3,2,3) lies one block above the floor and is expected to be air.
    helper.assertTrue(
        !HenryAttacks.tearable(level, helper.absolutePos(new BlockPos(3, 2, 3))),
        "not air");
    helper.succeed();
  }

  /**
   * Raises four debris chunks with griefing and three without. With griefing each chunk's source
   * block must become air; without it the source must remain. After VULNERABLE_AFTER ticks one
   * chunk is thrown at a player 8 blocks north, who must be hurt 25 ticks later.
   */
  @GameTest(template = "platform_wide", timeoutTicks = 160, batch = "henry_debris")
  public static void debrisRisesFromTheGroundThenHitsWhenThrown(GameTestHelper helper) {
    ServerLevel level = helper.getLevel();
    // With griefing each chunk leaves a hole in the ground.
    GigaHenry b = boss(helper, new Vec3(10.5, 2, 10.5));
    ServerPlayer p = playerAt(helper, new Vec3(10.5, 2, 2.5));
    var torn = b.attacks.raiseDebris(level, 4, true);
    helper.assertValueEqual(torn.size(), 4, "four chunks rise");
    // source() gives the ground position each chunk was taken from, which lets the test inspect
    // the hole or the intact block.
    for (MagnetDebris d : torn)
      helper.assertTrue(
          level.getBlockState(d.source()).isAir(), "with griefing the ground is torn out");
    // Without griefing the chunks still rise, but the ground stays.
    var copies = b.attacks.raiseDebris(level, 3, false);
    helper.assertValueEqual(copies.size(), 3, "three more rise");
    for (MagnetDebris d : copies)
      helper.assertTrue(
          !level.getBlockState(d.source()).isAir(), "without griefing the ground stays");
    helper.runAfterDelay(
        VULNERABLE_AFTER,
        () -> {
            helper.assertTrue(
                b.attacks.throwDebris(level, p), "a chunk is thrown");
            helper.runAfterDelay(
                25,
                () -> {
                    helper.assertTrue(
                        p.getHealth() < p.getMaxHealth(), "the chunk hits");
                    cleanup(helper);
                    TestPlayers.remove(helper, p);
                    helper.succeed();
                });
        });
  }

  /**
   * Spawns two orbs after VULNERABLE_AFTER ticks. One starts about 5 blocks from its target and
   * must reach and hurt that player within 60 ticks, then be removed. The other starts 2 blocks
   * from its target, is shot for 10 damage and must die at once without harming the shooter.
   */
  @GameTest(template = "platform_wide", timeoutTicks = 200, batch = "henry_orbs")
  public static void ballLightningExplodesAtItsTargetButPopsWhenShot(GameTestHelper helper) {
    ServerLevel level = helper.getLevel();
    GigaHenry b = boss(helper, new Vec3(10.5, 2, 18.5));
    ServerPlayer hunted = playerAt(helper, new Vec3(4.5, 2, 4.5));
    ServerPlayer shooter = playerAt(helper, new Vec3(16.5, 2, 4.5));
    helper.runAfterDelay(
        VULNERABLE_AFTER,
        () -> {
            BallLightning hunter =
                BallLightning.spawn(
                    level, b, helper.absoluteVec(new Vec3(4.5, 4, 9.5)), hunted, 0);
            BallLightning shot =
                BallLightning.spawn(
                    level, b, helper.absoluteVec(new Vec3(16.5, 3.5, 6.5)), shooter, 0);
            helper.assertTrue(hunter != null && shot != null, "orbs spawned");
            // A good hit pops an orb.
            shot.hurt(level.damageSources().playerAttack(shooter), 10);
            helper.assertTrue(
                !shot.isAlive(), "one good hit pops it");
            // The other reaches its target and explodes.
            helper.runAfterDelay(
                60,
                () -> {
                    helper.assertTrue(
                        hunted.getHealth() < hunted.getMaxHealth(),
                        "the orb reaches its target and explodes");
                    helper.assertTrue(
                        hunter.isRemoved(), "and is gone");
                    // The shooter stood 2 blocks from the popped orb and must still be at full
                    // health 60 ticks later.
                    helper.assertValueEqual(
                        shooter.getHealth(), shooter.getMaxHealth(),
                        "a popped orb does no harm");
                    cleanup(helper);
                    TestPlayers.remove(helper, hunted);
                    TestPlayers.remove(helper, shooter);
                    helper.succeed();
                });
        });
  }

  /**
   * Runs the arc sweep with one player 8 blocks south in the open and one 8 blocks east behind a
   * stone wall at relative x 15, y 2 to 5 and z 7 to 14. After 45 ticks the open player must be
   * hurt and burning, and the covered player unharmed.
   */
  @GameTest(template = "platform_wide", timeoutTicks = 160, batch = "henry_sweep")
  public static void theArcSweepBurnsInTheOpenButAWallStopsIt(GameTestHelper helper) {
    ServerLevel level = helper.getLevel();
    GigaHenry b = boss(helper, new Vec3(10.5, 2, 10.5));
    ServerPlayer open = playerAt(helper, new Vec3(10.5, 2, 18.5)); // SOUTH
    ServerPlayer covered = playerAt(helper, new Vec3(18.5, 2, 10.5)); // EAST
    // A stone wall between b and `covered`.
    for (int y = 2; y <= 5; y++)
      for (int z = 7; z <= 14; z++) helper.setBlock(new BlockPos(15, y, z), Blocks.STONE);
    helper.runAfterDelay(
        VULNERABLE_AFTER,
        () -> {
            // The arc sweep.
            b.attacks.sweep(level, -110, 20, 0);
            helper.runAfterDelay(
                45,
                () -> {
                    helper.assertTrue(
                        open.getHealth() < open.getMaxHealth(),
                        "the beam hits in the open");
                    helper.assertTrue(
                        open.getRemainingFireTicks() > 0, "and sets on fire");
                    helper.assertValueEqual(
                        covered.getHealth(), covered.getMaxHealth(), "the wall stops the beam");
                    // Fire is put out before cleanup and player removal.
                    open.clearFire();
                    cleanup(helper);
                    TestPlayers.remove(helper, open);
                    TestPlayers.remove(helper, covered);
                    helper.succeed();
                });
        });
  }

}
