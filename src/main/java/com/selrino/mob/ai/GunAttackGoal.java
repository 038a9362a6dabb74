package com.selrino.mob.ai;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.entity.ShootResult;
import com.tacz.guns.api.item.IGun;
import com.selrino.mob.GunnerMob;
import com.selrino.mob.Loadout;
import com.selrino.mob.tactical.TacticalMob;

import java.util.EnumSet;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Drives a gunner through TacZ's flows via {@link IGunOperator}:
 * {@code initialData} + {@code draw}, {@code aim}, {@code shoot(pitch, yaw)},
 * {@code bolt}, and {@code reload}. Mobs with an autoloader refill from their
 * stash through {@link Autoloader} instead. On top of that the goal adds range
 * keeping with strafing, a reaction delay before firing, and burst fire with
 * pauses between bursts.
 */
public class GunAttackGoal<T extends Mob & GunnerMob> extends Goal {

    /**
     * MOVE and LOOK keep other goals that use these flags from running at the same time.
     */
    private final T mob;
    private final double speed;

    private int seeTime;
    private int strafeTime;
    private int burstLeft;
    private int pauseTicks;
    private boolean strafeClockwise;
    private boolean strafeBackwards;

    public GunAttackGoal(T mob, double speed) {
        this.mob = mob;
        this.speed = speed;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    private IGunOperator operator() {
        return IGunOperator.fromLivingEntity(mob);
    }

    /**
     * A gun counts as loaded with rounds in the magazine or a chambered round.
     */
    private boolean gunLoaded(ItemStack gun) {
        return gun.getItem() instanceof IGun iGun
                && (iGun.getCurrentAmmoCount(gun) > 0 || GunChamber.chambered(gun, iGun));
    }

    /** A gun in hand with rounds loaded, rounds in the stash, or a reload underway. */
    private boolean hasAnyAmmo() {
        ItemStack gun = mob.getMainHandItem();
        if (!(gun.getItem() instanceof IGun)) {
            return false;
        }
        return gunLoaded(gun)
                || mob.stash().totalRounds() > 0
                || operator().getSynReloadState().getStateType().isReloading();
    }

    @Override
    public boolean canUse() {
        LivingEntity target = mob.getTarget();
        return target != null && target.isAlive() && hasAnyAmmo();
    }

    @Override
    public boolean canContinueToUse() {
        // The goal keeps running through a TacZ reload as long as a target is set, even if canUse
        // now fails.
        return canUse() || mob.getTarget() != null && operator().getSynReloadState().getStateType().isReloading();
    }

    @Override
    public void start() {
        mob.setAggressive(true);
        seeTime = 0;
        pauseTicks = 0;
        burstLeft = 0;
        ensureDrawn();
    }

    @Override
    public void stop() {
        mob.setAggressive(false);
        mob.setAiming(false);
        mob.setReloading(false);
        operator().aim(false);
        mob.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    /** Initialise TacZ's operator data and draw the held gun when nothing is drawn yet. */
    private void ensureDrawn() {
        IGunOperator op = operator();
        // Runs only while the operator has no gun recorded, so the draw is not restarted every
        // tick.
        if (op.getDataHolder().currentGunItem == null) {
            op.initialData();
            op.draw(mob::getMainHandItem);
        }
    }

    private Loadout.Entry entry() {
        ItemStack gun = mob.getMainHandItem();
        return mob.loadout().orElseGet(() -> {
            // If the hand holds no gun, fallback is given a null id.
            return Loadout.Entry.fallback(gun.getItem() instanceof IGun g ? g.getGunId(gun) : null);
        });
    }

    /** Ticks left until the autoloader refills the gun. */
    private int autoload;
    /**
     * Compared by identity. A different stack in hand resets the autoload countdown.
     */
    private ItemStack autoloadGun = ItemStack.EMPTY;
    /** What the last shot attempt reported, for debugging. */
    public ShootResult lastResult;

    /** Whether this mob refills through the {@link Autoloader} instead of TacZ's reload. */
    private boolean autoloads() {
        return mob instanceof TacticalMob t && t.autoloader();
    }

    /** State of the last firing decision, for debugging. */
    public String diag = "-";

    @Override
    public void tick() {
        LivingEntity target = mob.getTarget();
        if (target == null) {
            return;
        }
        ensureDrawn();
        IGunOperator op = operator();
        Loadout.Entry entry = entry();
        RandomSource random = mob.getRandom();

        double distance = mob.distanceTo(target);
        boolean canSee = mob.getSensing().hasLineOfSight(target);
        // Counts up while the target is seen, down while it is hidden
        seeTime = canSee ? Math.max(1, seeTime + 1) : Math.min(-1, seeTime - 1);

        // Mirror TacZ's reload state into the synced flag
        boolean reloading = op.getSynReloadState().getStateType().isReloading();
        mob.setReloading(reloading);

        move(target, distance, canSee, entry.range(), reloading);
        mob.getLookControl().setLookAt(target, 30f, 30f);

        // Movement was already applied above. During a TacZ reload the mob only stops aiming.
        if (reloading) {
            mob.setAiming(false);
            op.aim(false);
            return;
        }

        ItemStack gun = mob.getMainHandItem();
        if (gun != autoloadGun) {
            autoloadGun = gun;
            autoload = 0;
        }
        if (!gunLoaded(gun)) {
            if (autoloads()) {
                mob.setReloading(true); // reloading while the autoloader counts down
                // The first unloaded tick sets 40. fill runs on the 41st unloaded tick in a row.
                // If fill loads nothing, autoload is 0 and the next tick starts a new 40-tick
                // wait.
                if (autoload <= 0) {
                    autoload = Autoloader.TICKS;
                } else if (--autoload == 0) {
                    Autoloader.fill(mob, gun);
                    mob.setReloading(false);
                }
                return;
            }
            // Otherwise reload through TacZ while the stash has rounds
            if (mob.stash().totalRounds() > 0) {
                op.reload();
            }
            return;
        }

        // Aim only once the target has been in sight for a few ticks
        boolean aiming = canSee && seeTime >= 6;
        mob.setAiming(aiming);
        op.aim(aiming);

        // Pauses keep counting down while the target is hidden, and aiming is still updated during
        // them.
        if (pauseTicks > 0) {
            pauseTicks--;
            return;
        }

        diag = "see=" + canSee + " seeTime=" + seeTime + " dist=" + Math.round(distance)
                + " range=" + entry.range() + " pause=" + pauseTicks;
        // Firing reaches 1.75 times the loadout range, so at range 16 the mob fires up to 28
        // blocks while move() closes in past 16.
        if (!canSee || seeTime < AimMath.reactionTicks(mob.level().getDifficulty())
                || distance > entry.range() * 1.75) {
            return;
        }
        if (LineOfFire.blockedByAlly(mob, target)) {
            diag += " allyBlocks";
            return;
        }

        // If the gun's index cannot be resolved, aim lead assumes a bullet speed of 100.
        float bulletSpeed = TimelessAPI.getCommonGunIndex(
                        ((IGun) gun.getItem()).getGunId(gun))
                .map(i -> i.getGunData().getBulletData().getSpeed())
                .orElse(100f);
        // Aims at 60% of the target's height, led by the target's velocity.
        Vec3 aimPoint = AimMath.lead(target.position().add(0, target.getBbHeight() * 0.6, 0),
                target.getDeltaMovement(), distance, bulletSpeed);
        float[] angles = AimMath.angles(mob.getEyePosition(), aimPoint);
        float spread = AimMath.spreadDegrees(mob.level().getDifficulty());
        // Pitch and yaw get separate Gaussian errors scaled by a difficulty-based spread in
        // degrees.
        float pitch = angles[0] + (float) random.nextGaussian() * spread;
        float yaw = angles[1] + (float) random.nextGaussian() * spread;

        if (burstLeft <= 0) {
            // A new burst size is rolled only once the last burst is used up.
            burstLeft = Mth.randomBetweenInclusive(random, entry.burstMin(), entry.burstMax());
        }
        ShootResult result = op.shoot(() -> pitch, () -> yaw);
        lastResult = result;
        switch (result) {
            case SUCCESS -> {
                // Only a successful shot uses up the burst. Failed attempts retry without
                // counting.
                burstLeft--;
                if (burstLeft <= 0) {
                    // The pause starts once a burst ends.
                    pauseTicks = Mth.randomBetweenInclusive(random, entry.pauseMin(), entry.pauseMax());
                }
            }
            case NEED_BOLT -> op.bolt();
            case NO_AMMO -> {
                // Autoloading mobs refill on their own; the rest reload from the stash
                if (!autoloads() && mob.stash().totalRounds() > 0) {
                    op.reload();
                }
            }
            case NOT_DRAW -> op.draw(mob::getMainHandItem);
            default -> {
                // Any other result: the next tick retries
            }
        }
    }

    /** Hold range and sidestep with vanilla strafing. Mobs implementing {@link GunMovement} may take over. */
    private void move(LivingEntity target, double distance, boolean canSee, float range, boolean reloading) {
        // A mob's own movement takes priority. Generic strafing runs only when moveForGun returns
        // false.
        if (mob instanceof GunMovement custom
                && custom.moveForGun(target, distance, canSee, range, reloading)) {
            return;
        }
        if (!canSee || distance > range) {
            mob.getNavigation().moveTo(target, speed);
            // Set to -1 so the first strafing tick brings it to 0, giving a full 20 ticks before
            // the first direction roll.
            strafeTime = -1;
        } else {
            mob.getNavigation().stop();
            // Every 20 strafing ticks, each direction flips with a 30% chance.
            if (++strafeTime >= 20) {
                if (mob.getRandom().nextFloat() < 0.3F) {
                    strafeClockwise = !strafeClockwise;
                }
                if (mob.getRandom().nextFloat() < 0.3F) {
                    strafeBackwards = !strafeBackwards;
                }
                strafeTime = 0;
            }
            // At range 16 the mob backs off under 5.6 blocks and moves in beyond 12. While
            // reloading it always backs off.
            if (reloading || distance < range * 0.35) {
                strafeBackwards = true;
            } else if (distance > range * 0.75) {
                strafeBackwards = false;
            }
            mob.getMoveControl().strafe(strafeBackwards ? -0.5F : 0.5F, strafeClockwise ? 0.5F : -0.5F);
            mob.lookAt(target, 30f, 30f);
        }
    }
}
