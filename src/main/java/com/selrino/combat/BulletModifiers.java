package com.selrino.combat;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.event.common.GunFireEvent;
import com.tacz.guns.entity.EntityKineticBullet;
import com.selrino.ammo.AmmoVariant;
import com.selrino.config.TmConfig;
import com.selrino.mixin.EntityKineticBulletAccessor;
import com.selrino.mob.GunnerMob;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.LogicalSide;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * Gives every bullet the character of the ammo it was fired with. It reads the
 * {@link ShotContext} (player shot or mob shot alike), then tweaks the bullet:
 * speed, damage, armour-pierce, pierce, tracer, lifetime, ignition, and so on.
 */
@EventBusSubscriber(modid = "selrino")
public final class BulletModifiers {

    /** Decide which round goes downrange. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onFire(GunFireEvent event) {
        // Runs at LOW priority, after normal-priority listeners, so a cancel they make is seen
        // here and a cancelled shot never takes a round off the gun's list.
        if (event.getLogicalSide() != LogicalSide.SERVER || event.isCanceled()) return;
        LivingEntity shooter = event.getShooter();
        AmmoVariant v;
        if (shooter instanceof Player) {
            // Chamber-accurate pick: chamber (slot 0) first, then the magazine in order.
            v = GunRounds.popNext(event.getGunItemStack());
        } else if (shooter instanceof GunnerMob g) {
            v = g.ammoVariant();                 // mobs keep the single toggled round
        } else {
            v = AmmoVariant.STANDARD;
        }
        // The entry is dated to this tick. A bullet that joins on a later tick reads STANDARD
        // instead.
        ShotContext.begin(shooter, v);           // read back when the bullet joins the level
    }

    /** Stamp the variant onto the freshly-spawned bullet. */
    @SubscribeEvent
    public static void onBulletJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof EntityKineticBullet bullet)) return;
        // Bullets without a living owner get no variant, only the tracer cleared.
        if (bullet.getOwner() instanceof LivingEntity shooter) {
            // With no entry from this tick, the bullet is treated as STANDARD.
            apply(bullet, ShotContext.current(shooter));
        } else {
            ((EntityKineticBulletAccessor) bullet).selrino$setTracer(false);
        }
    }

    /**
     * Each stat multiplies or adds to what the bullet already has, so applying twice to one bullet
     * doubles the effect. A STANDARD round only has its tracer cleared.
     */
    public static void apply(EntityKineticBullet bullet, AmmoVariant v) {
        EntityKineticBulletAccessor acc = (EntityKineticBulletAccessor) bullet;

        // Tracer only matters for rounds with a glow; set on every path so no stale value is left behind.
        acc.selrino$setTracer(v != AmmoVariant.STANDARD && TmConfig.variantStats(v).tracer());

        if (v == AmmoVariant.STANDARD) return;   // baseline rounds stay untouched

        TmConfig.VariantStats st = TmConfig.variantStats(v);

        // Both the stored speed and the live velocity are scaled. Speed 1.2 turns a velocity of
        // length 2.0 into 2.4.
        if (st.speed() != 1.0f) {
            acc.selrino$setSpeed(acc.selrino$getSpeed() * st.speed());
            bullet.setDeltaMovement(bullet.getDeltaMovement().scale(st.speed())); // it's already in flight
        }

        // Damage is scaled by a factor TACZ reads, not by rewriting the base damage.
        acc.selrino$setShotDamageMultiplier(acc.selrino$getShotDamageMultiplier() * st.damage());

        // The clamp keeps armour-ignore within 0..1. For example, 0.8 plus a 0.3 bonus gives 1.0,
        // not 1.1.
        if (st.armorIgnoreBonus() > 0f)
            acc.selrino$setArmorIgnore(Mth.clamp(acc.selrino$getArmorIgnore() + st.armorIgnoreBonus(), 0f, 1f));
        if (st.pierceBonus() > 0)
            acc.selrino$setPierce(acc.selrino$getPierce() + st.pierceBonus());

        if (st.igniteSeconds() > 0) {
            acc.selrino$setIgniteEntity(true);
            acc.selrino$setIgniteEntityTime(st.igniteSeconds());
        }

        // This can only shorten life. A bullet with 200 ticks and a cap of 40 keeps 40; one with
        // 30 keeps 30.
        if (v.maxLifeTicks() > 0)
            acc.selrino$setLife(Math.min(acc.selrino$getLife(), v.maxLifeTicks()));

        // Stays false until the server config is loaded, so the config value is never read before
        // then.
        if (v == AmmoVariant.DRAGONS_BREATH)
            acc.selrino$setIgniteBlock(TmConfig.SERVER_SPEC.isLoaded() && TmConfig.DRAGONS_BREATH_IGNITES_BLOCKS.get());

        // Must stay last. The slug's damage factor then multiplies on top of st.damage, and its
        // life floor overrides any maxLifeTicks cap set above.
        if (v == AmmoVariant.SLUG) slug(bullet, acc);
    }

    /**
     * A slug is the whole load in one round. One pellet replaces the gun's whole spread
     * of projectiles, so its damage is boosted to put a share of the gun's total behind
     * it, its life is raised to at least {@link ShotPellets#SLUG_LIFE_TICKS}, and the
     * shot is pulled toward the shooter's look direction.
     */
    private static void slug(EntityKineticBullet bullet,
                             EntityKineticBulletAccessor acc) {
        // A gun with no common index counts as one pellet. An 8-pellet gun gives a factor of 6.8.
        int basePellets = TimelessAPI
                .getCommonGunIndex(bullet.getGunId())
                .map(i -> i.getBulletData().getBulletAmount()).orElse(1);
        acc.selrino$setShotDamageMultiplier(
                acc.selrino$getShotDamageMultiplier() * ShotPellets.slugDamageFactor(basePellets));

        acc.selrino$setLife(Math.max(acc.selrino$getLife(),
                ShotPellets.SLUG_LIFE_TICKS));

        Vec3 v = bullet.getDeltaMovement();
        // Skip a near-still bullet (speed at or below 1e-4), whose velocity has no usable
        // direction to normalize.
        if (bullet.getOwner() instanceof LivingEntity shooter && v.lengthSqr() > 1.0e-8) {
            Vec3 dir = ShotPellets.narrow(shooter.getLookAngle(), v, ShotPellets.SLUG_SPREAD_KEEP);
            // Only the direction changes; the speed is kept.
            bullet.setDeltaMovement(dir.scale(v.length()));
        }
    }

    private BulletModifiers() {
    }
}
