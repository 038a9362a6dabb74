/*
 * Game tests for the Steve bosses' weapons with AI switched off, so each test drives volleys
 * itself by calling the tick methods from per-tick callbacks. The rocket test counts rockets
 * against a baseline and tracks whether the launcher was reloaded between shots. After the volley
 * it checks that the pistols are back in hand and the rocket cooldown is long. The casing tests
 * either fire pistols directly and compare item entities before and after, or call the casing
 * ejector on a minigun stack, then check the side and direction casings leave from. Tick callbacks
 * stop changing their state once a phase or end marker says the volley is over.
 */
package com.selrino.gametest;

import com.tacz.guns.api.entity.ShootResult;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.selrino.boss.CommandoSteve;
import com.selrino.boss.HerobrineSteve;
import com.selrino.casing.CasingEjector;
import com.selrino.registry.CommandoBoss;
import com.selrino.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * PrefixGameTestTemplate(false) makes a template name such as platform refer to the structure
 * directly, without the class name prefixed.
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class SteveWeaponGameTests {

    /**
     * True only for a gun item whose gun id matches the launcher's; empty and non-gun stacks give
     * false.
     */
    static boolean isLauncher(ItemStack stack) {
        // g is bound only when the item implements IGun, so getGunId is only called on gun items,
        // and the launcher is recognised by gun id rather than by item.
        return stack.getItem() instanceof IGun g
                && g.getGunId(stack).equals(CommandoSteve.launcherId());
    }

    // An engagement uses 1-2 rockets, every one of them reloaded, and the
    // next rocket use is at least 240 ticks away.
    static void oneRocketThenReload(
            GameTestHelper helper,
            EntityType<? extends CommandoSteve> type
    ) {
        CommandoSteve boss = TacticalMobGameTests.spawn(helper, type, new BlockPos(4, 2, 4));
        // With AI off, only the test's own tick calls drive the volley, so shot counts and hand
        // items change only through it.
        boss.setNoAi(true);
        // rocketsFired is a running total, so shots are counted against this baseline.
        int before = boss.rocketsFired();
        // The volley should put the launcher in the main hand at once; the next assertion checks
        // this before any tick has run.
        boss.startRocketVolley();
        helper.assertTrue(boss.rocketsActive() && isLauncher(boss.getMainHandItem()),
                type + ": draws the launcher");
        // Single-element arrays let the tick lambda change state that must be effectively final.
        int[] shots = {0};
        // Starts true and only ever changes to false, so a single missed reload anywhere in the
        // volley fails the test.
        boolean[] reloadedAfterEach = {true};
        // Set when a launcher reload is seen, and cleared each time a new rocket goes out.
        boolean[] reloadSinceShot = {false};
        int[] tick = {0};
        // Holds the tick on which the volley ended, or -1 while it is still running.
        int[] ended = {-1};
        // Every tick so a reload can never be missed between two checks.
        helper.onEachTick(() -> {
            // Once the volley has ended, the counters stop changing, so succeedWhen checks a fixed
            // result.
            if (ended[0] >= 0) {
                return;
            }
            RealTime.sleep(5);
            tick[0]++;
            // The volley is done if it is already inactive or if tickRockets reports it finished
            // on this tick.
            boolean done = !boss.rocketsActive()
                    || boss.tickRockets(-75.0f, boss.getYRot());
            // Example: with a baseline of 3 and rocketsFired now at 4, fired is 1.
            int fired = boss.rocketsFired() - before;
            // If two rockets land in one tick, shots jumps by two but a missing reload is flagged
            // only once.
            if (fired > shots[0]) {
                // A rocket went out: the previous one must have been reloaded first.
                if (shots[0] > 0 && !reloadSinceShot[0]) {
                    reloadedAfterEach[0] = false;
                }
                shots[0] = fired;
                // Clearing the flag means the rocket just fired needs its own reload before the
                // next one or before the volley ends.
                reloadSinceShot[0] = false;
            }
            // A reload counts only while the launcher is in hand, so a pistol reload does not
            // satisfy it.
            if (boss.isReloadingNow() && isLauncher(boss.getMainHandItem())) {
                reloadSinceShot[0] = true;
            }
            // The second test catches a volley that stopped inside tickRockets without returning
            // true.
            if (done || !boss.rocketsActive()) {
                // The final rocket's reload counts too.
                if (shots[0] > 0 && !reloadSinceShot[0]) {
                    reloadedAfterEach[0] = false;
                }
                // tick is incremented before this, so ended is at least 1 and cannot be confused
                // with its -1 start.
                ended[0] = tick[0];
            }
        });
        // succeedWhen re-runs these assertions every tick until they all pass or the timeout fails
        // the test.
        helper.succeedWhen(() -> {
            // Until the tick callback has seen the volley stop, this assertion fails and
            // succeedWhen tries again on the next tick.
            helper.assertTrue(ended[0] > 0, type + ": the rocket use ends");
            // Zero rockets fails, and so do three or more.
            helper.assertTrue(shots[0] >= 1 && shots[0] <= 2,
                    type + ": one rocket, a second one at most (" + shots[0] + ")");
            helper.assertTrue(reloadedAfterEach[0],
                    type + ": reloads the launcher after every rocket");
            // Once the volley is over, the main hand must no longer hold the launcher.
            helper.assertFalse(isLauncher(boss.getMainHandItem()),
                    type + ": pistols back in hand");
            // 240 ticks is 12 seconds at 20 ticks per second.
            helper.assertTrue(boss.rocketCooldown() >= 240,
                    type + ": the next rocket use is a while away (" + boss.rocketCooldown() + ")");
            // This runs only after every assertion above has passed, so a failed attempt leaves
            // the boss in place for the next retry.
            SteveBossGameTests.discardSteves(helper);
        });
    }

    /**
     * 12000 ticks is 10 minutes at 20 ticks per second, the upper bound for a whole volley.
     */
    @GameTest(template = "platform", timeoutTicks = 12000)
    public static void sigmaFiresOneRocketThenReloads(GameTestHelper helper) {
        oneRocketThenReload(helper, CommandoBoss.COMMANDO_STEVE.get());
    }

    @GameTest(template = "platform", timeoutTicks = 12000)
    public static void herobrineFiresOneRocketThenReloads(GameTestHelper helper) {
        oneRocketThenReload(helper, CommandoBoss.HEROBRINE_STEVE.get());
    }

    // Each pistol ejects from its own side, one casing per shot.
    @GameTest(template = "platform")
    public static void steveEjectsRealCasingsFromBothPistols(GameTestHelper helper) {
        CommandoSteve boss = SteveBossGameTests.sigma(helper, new BlockPos(4, 2, 4));
        boss.setNoAi(true);
        boss.ensureDrawn();
        // The whole test runs in one synchronous call with no tick callback, so this pause happens
        // between drawing and firing, inside a single test tick.
        RealTime.sleep(1500);
        ServerLevel level = helper.getLevel();
        // Casings are searched for in the boss's bounding box, grown by 4 blocks on every side.
        AABB area = boss.getBoundingBox().inflate(4.0);
        // Item entities already nearby are snapshotted so only casings from these two shots are
        // counted.
        List<ItemEntity> old = level.getEntitiesOfClass(ItemEntity.class, area);
        // Pitch -80 aims almost straight up, and both shots must report SUCCESS before any casing
        // is counted.
        helper.assertTrue(boss.firePistol(-80.0f, boss.getYRot()) == ShootResult.SUCCESS,
                "first shot");
        helper.assertTrue(boss.firePistol(-80.0f, boss.getYRot()) == ShootResult.SUCCESS,
                "second shot");
        // Every entity in the snapshot is excluded, so only newly spawned fired pistol casings
        // remain.
        List<ItemEntity> casings = level.getEntitiesOfClass(ItemEntity.class, area,
                e -> !old.contains(e)
                        && e.getItem().is(ModItems.FIRED_PISTOL_CASING.get()));
        helper.assertValueEqual(casings.size(), 2, "one fired pistol casing per shot");
        // The two pistols are the two hands — their casings take opposite sides.
        double yaw = Math.toRadians(boss.yBodyRot);
        // With body yaw θ in radians, right is (-cos θ, 0, -sin θ). For yaw 0 (facing +Z) this
        // gives (-1, 0, 0), the entity's right-hand side.
        Vec3 right = new Vec3(-Math.cos(yaw), 0.0, -Math.sin(yaw));
        // a and b are signed offsets along that right vector: positive on one side of the body,
        // negative on the other.
        double a = casings.get(0).position().subtract(boss.position()).dot(right);
        double b = casings.get(1).position().subtract(boss.position()).dot(right);
        // The product is negative only when the offsets lie on opposite sides, and a casing
        // exactly on the centre line fails.
        helper.assertTrue(a * b < 0.0,
                "one casing from each pistol (sides " + a + " / " + b + ")");
        SteveBossGameTests.discardSteves(helper);
        helper.succeed();
    }

    // Herobrine must be back on his pistols after the minigun and the rockets,
    // not stuck on whatever weapon the volleys left in hand.
    @GameTest(template = "platform", timeoutTicks = 12000)
    public static void herobrineGetsHisPistolsBackAfterMinigunAndRockets(GameTestHelper helper) {
        HerobrineSteve hero = TacticalMobGameTests.spawn(
                helper, CommandoBoss.HEROBRINE_STEVE.get(), new BlockPos(4, 2, 4));
        hero.setNoAi(true);
        // The gun id Herobrine starts with is the reference that both later checks compare
        // against.
        ItemStack pistol = hero.getMainHandItem();
        helper.assertTrue(pistol.getItem() instanceof IGun, "Herobrine starts with a pistol");
        // The cast comes after the IGun assertion, which fails the test first if Herobrine holds
        // anything else.
        ResourceLocation pistolId = ((IGun) pistol.getItem()).getGunId(pistol);
        hero.startMinigunVolley();
        helper.assertTrue(hero.minigunActive(), "minigun volley runs");
        // The rockets start only after the minigun volley ends, so phase 1 sees the hand the
        // minigun left.
        int[] phase = {0}; // 0 minigun, 1 rockets, 2 done
        // Stays null until the minigun ends, so the later equality check fails if phase 0 never
        // finished.
        String[] afterMinigun = {null};
        helper.onEachTick(() -> {
            if (phase[0] == 2) {
                return;
            }
            RealTime.sleep(5);
            // The minigun is checked first, so the rockets never tick while it still runs.
            if (hero.minigunActive()) {
                // Pitch -80 aims the minigun steeply upward while it runs.
                hero.tickMinigun(-80.0f, hero.getYRot());
                return;
            }
            if (hero.rocketsActive()) {
                if (hero.tickRockets(-75.0f, hero.getYRot())) {
                    // A true return ends the rocket volley, and phase 2 makes every later callback
                    // return at once.
                    phase[0] = 2;
                }
                return;
            }
            // Neither volley is active. In phase 0 the minigun has just ended, and otherwise the
            // rockets ended without tickRockets returning true.
            if (phase[0] == 0) {
                ItemStack held = hero.getMainHandItem();
                // A non-gun stack is recorded by its text so the failure message shows what was
                // held.
                afterMinigun[0] = held.getItem() instanceof IGun g
                        ? g.getGunId(held).toString() : held.toString();
                hero.startRocketVolley();
                phase[0] = 1;
            } else {
                phase[0] = 2;
            }
        });
        helper.succeedWhen(() -> {
            helper.assertTrue(phase[0] == 2, "minigun and rocket use end");
            // Compared as strings, the same form in which afterMinigun was recorded.
            helper.assertValueEqual(afterMinigun[0], pistolId.toString(),
                    "pistols back after the minigun volley");
            ItemStack held = hero.getMainHandItem();
            // Checked against the live main hand, after the rocket volley has also finished.
            helper.assertTrue(held.getItem() instanceof IGun g && g.getGunId(held).equals(pistolId),
                    "pistols back after the rockets, not " + held);
            // Both volley flags must be off, so neither weapon is still mid-volley when the test
            // passes.
            helper.assertFalse(hero.minigunActive() || hero.rocketsActive(), "no volley left running");
            SteveBossGameTests.discardSteves(helper);
        });
    }

    // The minigun's casings fall downward.
    @GameTest(template = "platform")
    public static void herobrineMinigunThrowsCasingsDownward(GameTestHelper helper) {
        HerobrineSteve hero = TacticalMobGameTests.spawn(
                helper, CommandoBoss.HEROBRINE_STEVE.get(), new BlockPos(4, 2, 4));
        hero.setNoAi(true);
        // A one-round minigun stack is built just for the ejector, so the boss need not hold it.
        ItemStack minigun = GunItemBuilder.create()
                .setId(HerobrineSteve.MINIGUN).setAmmoCount(1).build();
        // An empty result means no casing was ejected, and orElseThrow fails the test.
        ItemEntity casing = CasingEjector.ejectFromBoss(
                hero, minigun, HumanoidArm.RIGHT, true).orElseThrow();
        Vec3 v = casing.getDeltaMovement();
        // Downward and steeper than 45°: for v = (0.1, -0.3, 0.1), the horizontal speed of about
        // 0.141 is below 0.3, so it passes.
        helper.assertTrue(v.y < 0 && -v.y > Math.sqrt(v.x * v.x + v.z * v.z),
                "the minigun casing drops downward (" + v + ")");
        // The casing and the Steves are removed explicitly before succeeding, so nothing from this
        // test stays in the template area.
        casing.discard();
        SteveBossGameTests.discardSteves(helper);
        helper.succeed();
    }

    // End to end: a real minigun volley leaves rifle casings.
    @GameTest(template = "platform", timeoutTicks = 100)
    public static void herobrineMinigunEjectsRifleCasings(GameTestHelper helper) {
        HerobrineSteve hero = TacticalMobGameTests.spawn(
                helper, CommandoBoss.HEROBRINE_STEVE.get(), new BlockPos(4, 2, 4));
        hero.setNoAi(true);
        // The callback ticks the minigun only while the volley is active and does nothing once it
        // stops.
        hero.startMinigunVolley();
        helper.onEachTick(() -> {
            if (hero.minigunActive()) {
                hero.tickMinigun(-80.0f, hero.getYRot());
            }
        });
        // This is checked once after 50 of the 100 ticks. Counts are summed because item entities
        // can merge into stacks.
        helper.runAfterDelay(50, () -> {
            // Looks for fired rifle casings up to 6 blocks around the boss.
            long casings = helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                            hero.getBoundingBox().inflate(6.0),
                            e -> e.getItem().is(ModItems.FIRED_RIFLE_CASING.get())).stream()
                    .mapToInt(e -> e.getItem().getCount()).sum();
            // At least 3 casings are needed, summed across all matching stacks.
            helper.assertTrue(casings >= 3, "the minigun throws rifle casings (" + casings + ")");
            SteveBossGameTests.discardSteves(helper);
            helper.succeed();
        });
    }
}
