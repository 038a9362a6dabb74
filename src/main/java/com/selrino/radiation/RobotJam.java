package com.selrino.radiation;

import com.selrino.mob.GunnerMob;
import com.selrino.mob.tactical.MachineMobs;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Radiation jams robots (drones, turrets, walkers). Standing in radiation, taking nuclear damage or
 * getting a nuclear effect sets a jam deadline; while it holds, the robot's AI is switched off, a
 * drone falls, and it sparks and smokes. When the deadline passes the robot reboots.
 *
 * <p>Off with {@code radiation_jams_robots = false}; a robot jammed before the switch flipped
 * reboots on its next server tick.
 */
@EventBusSubscriber(modid = "selrino")
public final class RobotJam {

    /** Absolute game time (ticks) the jam ends; a new jam keeps the later deadline. */
    static final String UNTIL = "selrino:jam_until";
    /** Set while a jam has switched the robot's AI off, so a reboot only undoes what a jam did. */
    static final String FLAG_NOAI = "selrino:jam_noai";

    /** Jam length from standing in radiation; longer than the gap between two checks, so the jam
     *  doesn't flicker off in between. */
    public static final int LINGER_TICKS = 40;
    /** Jam length from nuclear damage or a nuclear effect (see {@link Radiation#nuclear}). */
    public static final int HIT_TICKS = 200;
    /** Each robot's surroundings are checked once every this many ticks. */
    static final int CHECK_EVERY = 10;

    public static boolean isRobot(Entity e) {
        return e instanceof MachineMobs.Drone || e instanceof MachineMobs.Turret || e instanceof MachineMobs.Walker;
    }

    public static boolean isJammed(Entity e) {
        // The Mob check is needed for isNoAi below.
        if (!isRobot(e) || !(e instanceof Mob mob)) {
            return false;
        }
        // Client mirror: the synced noAI flag is the only thing a client can see.
        if (mob.level().isClientSide()) {
            // The client cannot tell a jam from any other noAI, so any noAI robot reads as jammed
            // there.
            return mob.isNoAi();
        }
        // A missing key reads as 0, so a robot that was never jammed is not jammed.
        return mob.getPersistentData().getLong(UNTIL) > mob.level().getGameTime();
    }

    /**
     * Jam a robot: stretch its jam deadline to {@code ticks} from now, unless it already runs longer.
     * Server side only.
     */
    public static void jam(Mob mob, int ticks) {
        if (!isRobot(mob) || mob.level().isClientSide()) {
            return;
        }
        CompoundTag tag = mob.getPersistentData();
        // The later deadline wins, so a short jam never cuts a long one. Example: until 1000, now
        // 900, ticks 40 gives 940, so 1000 stays.
        tag.putLong(UNTIL, Math.max(tag.getLong(UNTIL), mob.level().getGameTime() + ticks));
    }

    @SubscribeEvent
    public static void onTick(EntityTickEvent.Pre event) {
        // Only robots on the server are processed. Client ticks return here.
        if (!(event.getEntity() instanceof Mob mob) || !isRobot(mob)
                || !(mob.level() instanceof ServerLevel level)) {
            return;
        }
        CompoundTag tag = mob.getPersistentData();
        if (!Radiation.enabled()) {
            // Switched off: undo jams that are already in place.
            if (tag.getBoolean(FLAG_NOAI)) {
                reboot(mob, level, tag);
            }
            return;
        }

        // Throttled and staggered by entity id.
        if ((mob.tickCount + mob.getId()) % CHECK_EVERY == 0 && Radiation.irradiated(mob)) {
            jam(mob, LINGER_TICKS);
        }

        // Read after the jam call, so a jam set this tick takes effect this tick.
        boolean jammed = tag.getLong(UNTIL) > level.getGameTime();
        if (jammed) {
            // FLAG_NOAI is set only by shutDown. A reboot therefore never clears a noAI that was
            // set elsewhere.
            if (!tag.getBoolean(FLAG_NOAI) && !mob.isNoAi()) {
                shutDown(mob, level, tag);
            }
            // A robot that was already noAI for another reason is left alone.
            if (tag.getBoolean(FLAG_NOAI)) {
                whileJammed(mob, level);
            }
        } else if (tag.getBoolean(FLAG_NOAI)) {
            // The deadline has passed and the jam had taken over the AI, so undo it.
            reboot(mob, level, tag);
        }
    }

    @SubscribeEvent
    public static void onDamage(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof Mob mob && isRobot(mob) && Radiation.enabled()
                && Radiation.nuclear(event.getSource())) {
            jam(mob, HIT_TICKS);
        }
    }

    @SubscribeEvent
    public static void onEffect(MobEffectEvent.Added event) {
        if (event.getEntity() instanceof Mob mob && isRobot(mob) && Radiation.enabled()
                && Radiation.nuclear(event.getEffectInstance())) {
            jam(mob, HIT_TICKS);
        }
    }

    /** Switch the robot's AI off, drop its target, navigation, aiming and reloading, with a
     *  power-down sound and sparks. */
    private static void shutDown(Mob mob, ServerLevel level, CompoundTag tag) {
        // The flag is set together with noAI. Ticks after this take the whileJammed and reboot
        // paths.
        tag.putBoolean(FLAG_NOAI, true);
        mob.setNoAi(true);
        mob.setTarget(null);
        mob.getNavigation().stop();
        if (mob instanceof GunnerMob gunner) {
            gunner.setAiming(false);
            gunner.setReloading(false);
        }
        level.playSound(null, mob.getX(), mob.getY(), mob.getZ(),
                SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 0.8f, 1.6f);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                mob.getX(), mob.getY() + mob.getBbHeight() * 0.5, mob.getZ(),
                12, mob.getBbWidth() * 0.4, mob.getBbHeight() * 0.4, mob.getBbWidth() * 0.4, 0.15);
    }

    /** The visible side of a jam: a drone falls, and every jammed robot sparks, smokes and fizzles. */
    private static void whileJammed(Mob mob, ServerLevel level) {
        // With its AI off a drone would hang in the air, so move it down by hand until it lands.
        if (mob instanceof MachineMobs.Drone && !mob.onGround()) {
            Vec3 v = mob.getDeltaMovement();
            Vec3 next = new Vec3(
                    v.x * 0.9, Math.max(-1.2, (v.y - 0.08) * 0.98), v.z * 0.9);
            mob.setDeltaMovement(next);
            // move resolves collisions and updates onGround, which the landing check relies on.
            mob.move(MoverType.SELF, next);
            if (mob.onGround()) {
                // Velocity is zeroed on landing. Later ticks skip this block while grounded, so
                // the thud plays once per landing.
                mob.setDeltaMovement(Vec3.ZERO);
                level.playSound(null, mob.getX(), mob.getY(), mob.getZ(),
                        SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.HOSTILE, 0.7f, 0.6f);
            }
        }

        double w = mob.getBbWidth() * 0.45;
        double h = mob.getBbHeight();
        // The moduli 4, 12 and 30 stagger sparks, smoke and fizzle sounds so they don't all fire
        // on the same tick.
        if (mob.tickCount % 4 == 0) {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    mob.getX(), mob.getY() + h * (0.3 + 0.5 * mob.getRandom().nextFloat()), mob.getZ(),
                    2, w, h * 0.2, w, 0.08);
        }
        if (mob.tickCount % 12 == 0) {
            level.sendParticles(ParticleTypes.SMOKE,
                    mob.getX(), mob.getY() + h * 0.8, mob.getZ(),
                    3, w * 0.6, 0.1, w * 0.6, 0.01);
        }
        if (mob.tickCount % 30 == 0) {
            level.playSound(null, mob.getX(), mob.getY(), mob.getZ(),
                    SoundEvents.FIRE_EXTINGUISH, SoundSource.HOSTILE, 0.25f,
                    1.6f + mob.getRandom().nextFloat() * 0.4f);
        }
    }

    private static void reboot(Mob mob, ServerLevel level, CompoundTag tag) {
        tag.remove(FLAG_NOAI);
        // The deadline is cleared too, so the next jam starts from the current time only.
        tag.remove(UNTIL);
        // This is reached only when FLAG_NOAI was set, so only a noAI the jam applied is switched
        // off.
        mob.setNoAi(false);
        level.playSound(null, mob.getX(), mob.getY(), mob.getZ(),
                SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 0.6f, 1.4f);
    }

    private RobotJam() {
    }
}
