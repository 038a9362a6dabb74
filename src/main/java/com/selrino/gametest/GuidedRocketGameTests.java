package com.selrino.gametest;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.tacz.guns.entity.EntityKineticBullet;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import com.selrino.SelriNo;
import com.selrino.guided.GuidedRockets;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Guided rockets: a shot bends toward its target, a mob's
 *  shot is guided to its own target, and a line-of-sight scan
 *  finds the entity in the player's crosshair.
 *
 *  The bullets here are built directly rather than through
 *  TacZ's shoot path. Each test steers a <em>real</em> TacZ bullet
 *  and asserts where it went. */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class GuidedRocketGameTests {
    /** A real TacZ bullet with the M700's data, fired by {@code shooter}
     *  from {@code pos} with {@code velocity}. */
    static EntityKineticBullet bullet(GameTestHelper helper, LivingEntity shooter,
                                      ResourceLocation gunId, Vec3 pos, Vec3 velocity) {
        // The data is always the M700's, whatever gunId is. gunId is only passed through to the
        // bullet.
        GunData data = TimelessAPI.getCommonGunIndex(TaczBridgeGameTests.tacz("m700"))
                .orElseThrow().getGunData();
        // The constructor reads the shooter's main-hand item, so the gun must be held and drawn
        // first.
        drawn(shooter, TaczBridgeGameTests.gun("m700", 1));
        EntityKineticBullet b;
        try {
            b = new EntityKineticBullet(helper.getLevel(), shooter, shooter.getMainHandItem(),
                    data.getAmmoId(), gunId, false, data, data.getBulletData());
        } catch (RuntimeException e) {
            // Logged before rethrowing, so the test still fails but the cause is recorded.
            SelriNo.LOGGER.error("GUIDEDTEST bullet constructor failed", e);
            throw e;
        }
        // Position and velocity are set after construction and replace anything the constructor
        // took from the shooter.
        b.setPos(pos.x, pos.y, pos.z);
        b.setDeltaMovement(velocity);
        return b;
    }

    /** Put {@code gun} in the shooter's main hand and draw it. */
    static void drawn(LivingEntity shooter, ItemStack gun) {
        shooter.setItemSlot(EquipmentSlot.MAINHAND, gun);
        IGunOperator op = IGunOperator.fromLivingEntity(shooter);
        // Operator data is initialised before draw, so the draw starts from fresh state on a newly
        // spawned or mock shooter.
        op.initialData();
        op.draw(shooter::getMainHandItem);
    }

    /** A still, persistent zombie wearing a leather helmet. */
    static Zombie target(GameTestHelper helper, BlockPos at) {
        Zombie z = (Zombie) helper.spawn(EntityType.ZOMBIE, at);
        // No AI keeps it where it was placed. Persistence stops a despawn mid-test. A helmet keeps
        // a zombie from burning in daylight.
        z.setNoAi(true);
        z.setPersistenceRequired();
        z.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.LEATHER_HELMET));
        return z;
    }

    @GameTest(template = "platform", timeoutTicks = 120)
    public static void guidedRocketCurvesIntoTarget(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        Zombie z = target(helper, new BlockPos(6, 2, 4));
        // Fired straight along X, past the target: it only hits if it is steered.
        EntityKineticBullet b = bullet(helper, p, TaczBridgeGameTests.tacz("m700"),
                helper.absoluteVec(new Vec3(.5, 2.9, .5)), new Vec3(.8, 0, 0));
        GuidedRockets.guide(b, z);
        helper.getLevel().addFreshEntity(b);
        // The check is retried each tick until it passes or the 120-tick timeout runs out.
        helper.succeedWhen(() -> {
            DamageSource src = z.getLastDamageSource();
            helper.assertTrue(src != null && src.getDirectEntity() == b,
                    "hit by the guided round (last damage: " + src + ")");
            TestPlayers.remove(helper, p);
        });
    }

    @GameTest(template = "platform", timeoutTicks = 40)
    public static void mobShotsFromM3e1AreGuidedToTheirTarget(GameTestHelper helper) {
        // Uses target() as well, so the shooter stays put and does not change its own target.
        Zombie shooter = target(helper, new BlockPos(1, 2, 1));
        Zombie victim = target(helper, new BlockPos(7, 2, 7));
        // An explicit target, since with no AI the zombie would never pick one.
        shooter.setTarget(victim);
        helper.assertTrue(GuidedRockets.targetFor(shooter) == victim,
                "a mob guides to its own target");

        // The pack is optional: with it, its own shot must come back
        // homed; without it, there is nothing to assert beyond the
        // policy pinned above.
        if (TimelessAPI.getCommonGunIndex(GuidedRockets.M3E1).isEmpty()) {
            helper.succeed();
            return;
        }
        GunData data = TimelessAPI.getCommonGunIndex(GuidedRockets.M3E1)
                .orElseThrow().getGunData();
        drawn(shooter, GunItemBuilder.create().setId(GuidedRockets.M3E1).setAmmoCount(1).build());
        EntityKineticBullet b = new EntityKineticBullet(helper.getLevel(), shooter,
                shooter.getMainHandItem(), data.getAmmoId(), GuidedRockets.M3E1, false,
                data, data.getBulletData());
        // Only the position is set. The check is about the attached target, not about flight.
        b.setPos(helper.absoluteVec(new Vec3(1.5, 3.5, 1.5)));
        helper.getLevel().addFreshEntity(b);
        // Checked one tick after the rocket joins the level, when it must already carry the
        // shooter's target.
        helper.runAfterDelay(1, () -> {
            helper.assertTrue(GuidedRockets.targetOf(b).map(t -> t == victim).orElse(false),
                    "real M3E1 rocket guided to the shooter's target");
            // Discarded so the live rocket does not fly on after the test has passed.
            b.discard();
            helper.succeed();
        });
    }

    @GameTest(template = "platform")
    public static void lookTargetFindsEntityInCrosshair(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        Zombie z = target(helper, new BlockPos(4, 2, 8));
        p.lookAt(EntityAnchorArgument.Anchor.EYES,
                z.getBoundingBox().getCenter());
        helper.assertTrue(GuidedRockets.lookTarget(p, 64).map(e -> e == z).orElse(false),
                "zombie in the crosshair is found");
        // And a miss is a miss: turn away 90° and nothing qualifies.
        p.setYRot(p.getYRot() + 90);
        helper.assertTrue(GuidedRockets.lookTarget(p, 64).isEmpty(),
                "nothing when looking away");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }
}
