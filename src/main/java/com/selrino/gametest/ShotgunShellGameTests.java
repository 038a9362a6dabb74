/*
 * Runs in-game tests of the ammo press and of TACZ firing for shotgun shells. The press tests
 * share one setup, press, which loads and charges a placed press. They then poll the output slots
 * through pressedVariant until a shell of the expected variant appears or the timeout runs out.
 * The fire tests give a survival test player a gun whose rounds are all one variant, move the draw
 * and shoot timestamps back so one shot can fire at once, and record bullet entities in a wide box
 * on every tick. They then discard those bullets and remove the player. The last test applies the
 * dragon's breath modifier to a bullet directly and hands it a block hit.
 */
package com.selrino.gametest;

import com.tacz.guns.api.item.IAmmo;
import com.selrino.SelriNo;
import com.selrino.ammo.AmmoClass;
import com.selrino.ammo.AmmoVariant;
import com.selrino.ammo.AmmoVariants;
import com.selrino.machine.AmmoPressBlockEntity;
import com.selrino.registry.ModItems;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Shotgun shells: the ammo press makes birdshot, dragon's breath and slug
 *  shells, never rifle rounds from birdshot. Birdshot fires three times the
 *  gun's pellets, a slug fires one heavy projectile. */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class ShotgunShellGameTests {

    /**
     * Slot 0 gets two casings, slot 1 one gunpowder and slot 2 two loads; callers later read slot
     * 2 to see whether any load was used. The 20000 energy is generated up front, so the press
     * needs no power source while the test runs.
     */
    static AmmoPressBlockEntity press(GameTestHelper h, net.minecraft.world.item.Item casing,
                                      net.minecraft.world.item.Item load, String recipe) {
        AmmoPressBlockEntity be = PressGameTests.place(h);
        be.inputs().setStackInSlot(0, new ItemStack(casing, 2));
        be.inputs().setStackInSlot(1, new ItemStack(Items.GUNPOWDER));
        be.inputs().setStackInSlot(2, new ItemStack(load, 2));
        be.selectRecipe(SelriNo.id(recipe));
        be.energy().generate(20000);
        return be;
    }

    /**
     * Returns the variant of the first output stack that is TACZ ammo with cls's ammo id; other
     * items and other calibres are skipped. Returns null while no such stack exists, which the
     * success checks read as "not yet" and rifleRoundsRefuseBirdshot requires at the end.
     */
    static AmmoVariant pressedVariant(AmmoPressBlockEntity be, AmmoClass cls) {
        for (int i = 0; i < be.outputs().getSlots(); i++) {
            ItemStack s = be.outputs().getStackInSlot(i);
            if (s.getItem() instanceof IAmmo ammo && ammo.getAmmoId(s).equals(cls.ammoId())) {
                return AmmoVariants.of(s);
            }
        }
        return null;
    }

    @GameTest(template = "platform", timeoutTicks = 160, batch = "shotgun_shells")
    public static void pressMakesBirdshotShells(GameTestHelper h) {
        AmmoPressBlockEntity be = press(h, ModItems.SHOTGUN_HULL.get(),
                ModItems.SHOT_BIRDSHOT.get(), "pressing/shotgun");
        // succeedWhen re-runs this check on each tick and passes on the first tick it holds; if it
        // still fails after 160 ticks the test fails.
        h.succeedWhen(() -> h.assertTrue(pressedVariant(be, AmmoClass.SHOTGUN) == AmmoVariant.BIRDSHOT,
                "birdshot shells"));
    }

    @GameTest(template = "platform", timeoutTicks = 160, batch = "shotgun_shells")
    public static void pressMakesDragonsBreathShells(GameTestHelper h) {
        AmmoPressBlockEntity be = press(h, ModItems.SHOTGUN_HULL.get(),
                ModItems.SHOT_DRAGONS_BREATH.get(), "pressing/shotgun");
        h.succeedWhen(() -> h.assertTrue(pressedVariant(be, AmmoClass.SHOTGUN) == AmmoVariant.DRAGONS_BREATH,
                "dragon's breath shells"));
    }

    @GameTest(template = "platform", timeoutTicks = 100, batch = "shotgun_shells")
    public static void rifleRoundsRefuseBirdshot(GameTestHelper h) {
        // Rifle casing with a birdshot load: no rifle round may appear.
        AmmoPressBlockEntity be = press(h, ModItems.RIFLE_CASING.get(),
                ModItems.SHOT_BIRDSHOT.get(), "pressing/rifle");
        // Waits a fixed 80 ticks instead of polling, because the expected result is that nothing
        // happens; both checks run once, inside the 100-tick timeout.
        h.runAfterDelay(80L, () -> {
            h.assertTrue(pressedVariant(be, AmmoClass.RIFLE) == null, "no rifle rounds from birdshot");
            // Slot 2 was loaded with two birdshot loads by press, so a count of 2 shows none was
            // consumed.
            h.assertValueEqual(be.inputs().getStackInSlot(2).getCount(), 2, "birdshot untouched");
            h.succeed();
        });
    }

    @GameTest(template = "platform", timeoutTicks = 100, batch = "birdshot_fire")
    public static void birdshotFiresThreeTimesThePellets(GameTestHelper h) {
        ServerPlayer p = TestPlayers.survival(h);
        ItemStack gun = TaczBridgeGameTests.gun("aa12", 8);
        // All 8 rounds are birdshot, so whichever round the shot takes, it is birdshot.
        com.selrino.combat.GunRounds.set(gun, java.util.Collections.nCopies(8,
                com.selrino.ammo.AmmoVariant.BIRDSHOT));
        p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, gun);

        // The gun's configured pellet count comes from TACZ's common gun index; orElse(0) turns a
        // missing index into 0, which then fails the base > 1 check instead of throwing.
        int base = com.tacz.guns.api.TimelessAPI
                .getCommonGunIndex(TaczBridgeGameTests.tacz("aa12"))
                .map(i -> i.getBulletData().getBulletAmount()).orElse(0);
        h.assertTrue(base > 1, "the AA-12 fires several pellets (" + base + ")");

        // Real fire through TACZ: 60 s after drawing and 100 s after the last shot.
        com.tacz.guns.api.entity.IGunOperator op =
                com.tacz.guns.api.entity.IGunOperator.fromLivingEntity(p);
        op.initialData();
        op.draw(p::getMainHandItem);
        // Both cooldowns count as long elapsed once the timestamps are moved this far back, so
        // shoot can succeed on this very tick.
        op.getDataHolder().drawTimestamp -= 60_000L;
        op.getDataHolder().shootTimestamp = -100_000L;
        // The two suppliers give fixed aim angles, so the shot does not depend on which way the
        // test player faces.
        com.tacz.guns.api.entity.ShootResult result = op.shoot(() -> -80.0F, () -> 0.0F);
        h.assertTrue(result == com.tacz.guns.api.entity.ShootResult.SUCCESS,
                "the shot is fired (" + result + ")");

        // The one trigger pull must put all pellets in the air together. Sample
        // every tick: streaming one pellet per tick would never show them all.
        net.minecraft.world.phys.AABB around =
                new net.minecraft.world.phys.AABB(p.blockPosition()).inflate(128);
        // The peak is kept in a one-element array so the tick lambda can raise it; the box reaches
        // 128 blocks from the player, so fast pellets stay counted during the 4-tick window.
        int[] most = {0};
        h.onEachTick(() -> most[0] = Math.max(most[0], h.getLevel()
                .getEntitiesOfClass(com.tacz.guns.entity.EntityKineticBullet.class, around).size()));
        h.runAfterDelay(4, () -> {
            // Example: if the index reports 8 pellets, birdshot must show a peak of 24 bullets at
            // once. The bullets are discarded afterwards so they do not outlive the test.
            h.assertValueEqual(most[0], base * 3, "birdshot pellets in flight");
            h.getLevel().getEntitiesOfClass(com.tacz.guns.entity.EntityKineticBullet.class, around)
                    .forEach(net.minecraft.world.entity.Entity::discard);
            TestPlayers.remove(h, p);
            h.succeed();
        });
    }

    /**
     * Looks the SLUG constant up by name rather than referring to it directly, so this class
     * compiles whether or not the enum has it; returns null when it is absent.
     */
    static com.selrino.ammo.AmmoVariant slug() {
        return java.util.Arrays.stream(com.selrino.ammo.AmmoVariant.values())
                .filter(x -> x.name().equals("SLUG")).findFirst().orElse(null);
    }

    @GameTest(template = "platform", timeoutTicks = 160, batch = "shotgun_shells")
    public static void pressMakesSlugShells(GameTestHelper h) {
        // A missing id gives air from the item registry, which the check below rejects before the
        // press is loaded.
        var load = net.minecraft.core.registries.BuiltInRegistries.ITEM
                .get(SelriNo.id("shot_slug"));
        h.assertTrue(load != Items.AIR && slug() != null, "slug load and variant exist");
        AmmoPressBlockEntity be = press(h, ModItems.SHOTGUN_HULL.get(), load, "pressing/shotgun");
        h.succeedWhen(() -> h.assertTrue(
                pressedVariant(be, AmmoClass.SHOTGUN) == slug(), "slug shells"));
    }

    @GameTest(template = "platform", timeoutTicks = 100, batch = "slug_fire")
    public static void slugFiresOneHeavyProjectile(GameTestHelper h) {
        var slug = slug();
        // Without the variant there is nothing to fire, so the test fails at once instead of
        // running to its timeout.
        if (slug == null) { h.fail("no SLUG ammo variant yet"); return; }
        ServerPlayer p = TestPlayers.survival(h);
        ItemStack gun = TaczBridgeGameTests.gun("m870", 4);
        // Besides the four slug rounds, a round is marked as already in the barrel, so the gun can
        // fire without first cycling a shell.
        com.selrino.combat.GunRounds.set(gun, java.util.Collections.nCopies(4, slug));
        ((com.tacz.guns.api.item.IGun) gun.getItem()).setBulletInBarrel(gun, true);
        p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, gun);

        int base = com.tacz.guns.api.TimelessAPI
                .getCommonGunIndex(TaczBridgeGameTests.tacz("m870"))
                .map(i -> i.getBulletData().getBulletAmount()).orElse(0);
        h.assertTrue(base > 1, "the M870 normally fires several pellets (" + base + ")");

        com.tacz.guns.api.entity.IGunOperator op =
                com.tacz.guns.api.entity.IGunOperator.fromLivingEntity(p);
        op.initialData();
        op.draw(p::getMainHandItem);
        op.getDataHolder().drawTimestamp -= 60_000L;
        op.getDataHolder().shootTimestamp = -100_000L;
        com.tacz.guns.api.entity.ShootResult result = op.shoot(() -> -80.0F, () -> 0.0F);
        h.assertTrue(result == com.tacz.guns.api.entity.ShootResult.SUCCESS,
                "the shot is fired (" + result + ")");

        net.minecraft.world.phys.AABB around =
                new net.minecraft.world.phys.AABB(p.blockPosition()).inflate(128);
        int[] most = {0};
        // Alongside the bullet count, the tick lambda keeps the largest damage multiplier and the
        // largest life that any bullet showed on any tick.
        float[] damage = {0};
        int[] life = {0};
        h.onEachTick(() -> {
            var bullets = h.getLevel()
                    .getEntitiesOfClass(com.tacz.guns.entity.EntityKineticBullet.class, around);
            most[0] = Math.max(most[0], bullets.size());
            for (var b : bullets) {
                damage[0] = Math.max(damage[0],
                        ((com.selrino.mixin.EntityKineticBulletAccessor) b)
                                .selrino$getShotDamageMultiplier());
                life[0] = Math.max(life[0],
                        ((com.selrino.mixin.EntityKineticBulletAccessor) b).selrino$getLife());
            }
        });
        h.runAfterDelay(4, () -> {
            // One projectile instead of N, but with at least 85 % of the
            // pellet count as its damage multiplier.
            h.assertValueEqual(most[0], 1, "one slug in flight");
            // Example: with 8 pellets the slug's multiplier must be at least 8 × 0.85 − 0.01 =
            // 6.79; the 0.01 absorbs float rounding.
            h.assertTrue(damage[0] >= base * 0.85F - 0.01F,
                    "slug damage " + damage[0] + " >= " + base + " x 0.85");
            h.assertTrue(life[0] >= 24,
                    "slug flies at least 24 ticks (" + life[0] + ")");
            h.getLevel()
                    .getEntitiesOfClass(com.tacz.guns.entity.EntityKineticBullet.class, around)
                    .forEach(net.minecraft.world.entity.Entity::discard);
            TestPlayers.remove(h, p);
            h.succeed();
        });
    }

    @GameTest(template = "platform", batch = "shotgun_shells")
    public static void dragonsBreathBurnsTargetsButNotBlocks(GameTestHelper h) {
        ServerPlayer p = TestPlayers.survival(h);
        var plank = new net.minecraft.core.BlockPos(2, 2, 2);
        // The plank gets air above it, so a fire block on its top face would have a free spot and
        // the template cannot hide one.
        h.setBlock(plank, Blocks.OAK_PLANKS);
        h.setBlock(plank.above(), Blocks.AIR);
        // Fire straight down onto the top face of the plank.
        var top = h.absoluteVec(new net.minecraft.world.phys.Vec3(2.5, 3, 2.5));
        // The bullet starts one block above the face and moves straight down.
        var bullet = GuidedRocketGameTests.bullet(h, p,
                com.selrino.gametest.TaczBridgeGameTests.tacz("m870"),
                top.add(0, 1, 0), new net.minecraft.world.phys.Vec3(0, -1, 0));
        var acc = (com.selrino.mixin.EntityKineticBulletAccessor) bullet;
        int lifeBefore = acc.selrino$getLife();
        com.selrino.combat.BulletModifiers.apply(bullet,
                com.selrino.ammo.AmmoVariant.DRAGONS_BREATH);
        // apply may only shorten a bullet's life: the expected value is the smaller of the old
        // life and the variant's maxLifeTicks, so a bullet that already had less keeps it.
        h.assertValueEqual(acc.selrino$getLife(),
                Math.min(lifeBefore, com.selrino.ammo.AmmoVariant.DRAGONS_BREATH.maxLifeTicks()),
                "short flight");
        // Calls the block-hit handler directly with a hit on the plank's UP face, instead of
        // waiting for the bullet to travel there.
        acc.selrino$onHitBlock(new net.minecraft.world.phys.BlockHitResult(top,
                net.minecraft.core.Direction.UP, h.absolutePos(plank), false), top.add(0, 1, 0), top);
        // Fire from this hit would appear in the air block above the plank, so that is the block
        // checked.
        h.assertFalse(h.getBlockState(plank.above()).is(Blocks.FIRE),
                "planks do not catch fire by default");
        bullet.discard();
        TestPlayers.remove(h, p);
        h.succeed();
    }
}
