/*
 * Tests for guided rockets. The first is a full game check: a player aims an M3E1 at a zombie 12
 * blocks away for LOCK_TICKS ticks, fires upward, and after one level tick the rocket has turned
 * toward the zombie by exactly MAX_TURN. The second calls Guidance.steer directly with hand-picked
 * vectors to check the turn limit, the kept speed and the zero-direction case.
 */
package com.selrino.guided;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.TestMod;
import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.entity.ShootResult;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.tacz.guns.entity.EntityKineticBullet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Aiming the M3E1 at a mob locks on; the fired rocket then turns toward it, at most MAX_TURN a tick. */
class GuidedRocketsTest {

    @Test
    void lockedRocketTurnsTowardTheTarget() {
        // The gun pack has to be loaded before the gun item is built.
        TestMod.packGun("selrino_m3e1", "m3e1");
        ServerLevel level = TestMod.level();
        ServerPlayer player = TestMod.player(300.5, 70, 0.5);
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.moveTo(300.5, 70, 12.5);
        level.addFreshEntity(zombie);
        // No rounds are in reserve, but one is already in the barrel, so the gun can fire exactly
        // once.
        player.setItemInHand(InteractionHand.MAIN_HAND, GunItemBuilder.create().setId(GuidedRockets.M3E1)
                .setAmmoCount(0).setAmmoInBarrel(true).build());
        IGunOperator op = IGunOperator.fromLivingEntity(player);
        // initialData prepares the operator's state; the draw and aim calls come after it.
        op.initialData();
        op.draw(player::getMainHandItem);
        op.aim(true);
        // Each player tick while aiming adds to the lock; after LOCK_TICKS of them the lock must
        // read as locked.
        for (int i = 0; i < LockOn.LOCK_TICKS; i++) {
            player.doTick();
        }
        assertTrue(GuidedRockets.lockOf(player).orElseThrow().locked(), "locked on after aiming 30 ticks");

        // A pitch of -60 aims steeply upward with yaw 0 facing +z, so the rocket leaves well off
        // the line to the zombie.
        assertEquals(ShootResult.SUCCESS, op.shoot(() -> -60F, () -> 0F), "fired high above the zombie");
        EntityKineticBullet rocket = level.getEntitiesOfClass(EntityKineticBullet.class,
                new AABB(player.blockPosition()).inflate(8)).getFirst();
        assertSame(zombie, GuidedRockets.targetOf(rocket).orElseThrow());
        Vec3 before = rocket.getDeltaMovement();
        level.tick(() -> true);
        Vec3 after = rocket.getDeltaMovement();
        Vec3 toTarget = zombie.position().subtract(rocket.position());
        // The starting gap is wider than MAX_TURN, so one tick turns the velocity by exactly that
        // limit.
        assertEquals(GuidedRockets.MAX_TURN, angle(before, after), 1e-6, "a full turn toward the zombie");
        assertTrue(angle(after, toTarget) < angle(before, toTarget));
        rocket.discard();
        zombie.discard();
    }

    @Test
    void steeringNeverTurnsPastItsLimit() {
        Vec3 v = new Vec3(0, 0, 2);
        // The target lies straight behind, 180 degrees away, so the turn is capped at 0.1 radians.
        Vec3 behind = Guidance.steer(v, new Vec3(0, 0, -1), 0.1);
        assertEquals(0.1, angle(v, behind), 1e-9, "a target behind turns by the limit");
        assertEquals(2, behind.length(), 1e-9, "at the same speed");
        // The direction (3,0,3) is 45 degrees, about 0.785 radians, from v, which is under the 1.0
        // limit, so the new velocity points right at it while keeping length 2.
        Vec3 near = Guidance.steer(v, new Vec3(3, 0, 3), 1.0);
        assertEquals(0, angle(near, new Vec3(1, 0, 1)), 1e-9, "within the limit it aims straight at the target");
        assertEquals(2, near.length(), 1e-9);
        assertSame(v, Guidance.steer(v, Vec3.ZERO, 0.1), "no direction: unchanged");
    }

    private static double angle(Vec3 a, Vec3 b) {
        // The dot product is clamped to [-1, 1], because rounding can push it slightly outside,
        // where acos returns NaN.
        return Math.acos(Math.max(-1, Math.min(1, a.normalize().dot(b.normalize()))));
    }
}
