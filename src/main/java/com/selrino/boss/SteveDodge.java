package com.selrino.boss;

import com.tacz.guns.api.event.common.GunFireEvent;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.LogicalSide;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Lets Steves react when a gun is fired roughly at them: every server-side shot aimed at a
 * non-allied Steve within range notifies him.
 */
@EventBusSubscriber(modid = "selrino")
public final class SteveDodge {

    /** Engagement range for the reaction — inside this, any aimed shot counts. */
    static final double RANGE = 64;

    @SubscribeEvent
    public static void onFire(
            GunFireEvent event
    ) {
        // Only server-side shots count; the client copy of the event is ignored.
        if (event.getLogicalSide() != LogicalSide.SERVER) {
            return;
        }
        var shooter = event.getShooter();
        // Shots fired by Steves never make other Steves react.
        if (shooter == null || shooter instanceof CommandoSteve || shooter.level().isClientSide()) {
            return;
        }
        var eye = shooter.getEyePosition();
        var look = shooter.getViewVector(1F);
        // Aim, not proximity, decides whether a Steve was shot at.
        for (var steve : shooter.level().getEntitiesOfClass(
                CommandoSteve.class, shooter.getBoundingBox().inflate(RANGE),
                s -> s.isAlive() && !s.isAlliedTo(shooter))) {
            if (aimedAt(eye, look, steve.getBoundingBox().getCenter())) {
                steve.onShotAt(shooter);
            }
        }
    }

    /** True when the point lies ahead within range and the look ray passes within 2.5 blocks of it. */
    static boolean aimedAt(
            Vec3 eye, Vec3 look, Vec3 at
    ) {
        var to = at.subtract(eye);
        // The view vector is unit length, so along is the distance ahead on the ray. Points behind
        // or past 64 are rejected.
        double along = to.dot(look);
        if (along <= 0 || along > RANGE) {
            return false;
        }
        // Perpendicular distance from the ray. A center 10 ahead and 2 aside is at 2, so it
        // counts.
        return to.subtract(look.scale(along)).length() <= CommandoSteve.SHOT_AT_MISS;
    }

    private SteveDodge() {
    }
}
