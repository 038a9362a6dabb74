package com.selrino.guided;

import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.entity.EntityKineticBullet;
import com.selrino.mixin.EntityKineticBulletAccessor;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Lenkung der Lenkraketen. Kommt eine Rakete der M3E1 an die Welt, wird sie
 * markiert: Schwerkraft aus und eine Lenkung, die sie jeden Tick in Richtung
 * ihres Ziels dreht - ein echtes Flugobjekt, das gradweise kurvt, statt dem
 * Ziel blind Geschwindigkeit nachzuschreiben. Ohne Ziel folgt sie der
 * Blickrichtung des Schützen, sonst fliegt sie geradeaus weiter. Als Ziel nimmt
 * sie, was ihr der Lock-on der Startzelle gibt.
 */
@EventBusSubscriber(modid = "selrino")
public final class GuidedRockets {

    public static final ResourceLocation M3E1 = ResourceLocation.fromNamespaceAndPath("selrino", "m3e1");

    /** Max. Kursänderung je Tick (9°) - Raketen kurven, sie folgen nicht dem Ziel pixelgenau. */
    static final double MAX_TURN = Math.toRadians(9);

    /** Lock-on Reichweite der Zelle, in Blöcken. */
    static final double LOCK_RANGE = 160;

    /** Lenkziel und Besitzer einer Rakete. */
    private record Guided(@Nullable Entity target, @Nullable UUID owner) {}

    /**
     * Weak keys let an entry disappear once the rocket entity is no longer referenced elsewhere,
     * even if the tick that removes dead rockets never runs. The map is wrapped so that single
     * calls are synchronized.
     */
    private static final Map<Entity, Guided> GUIDED =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Keyed by player UUID. onPlayerTick drops the entry as soon as the main hand no longer holds
     * the launcher.
     */
    private static final Map<UUID, LockOn> LOCKS = new ConcurrentHashMap<>();

    /** Lenkt eine bereits erzeugte Rakete: ohne Schwerkraft, mit Ziel (kann null sein). */
    public static void guide(EntityKineticBullet rocket, @Nullable Entity target) {
        ((EntityKineticBulletAccessor) rocket).selrino$setGravity(0);
        Entity owner = rocket.getOwner();
        // The owner is kept as a UUID rather than as the entity, so aimPoint looks it up again
        // each tick and gets nothing once the owner is gone from the level.
        GUIDED.put(rocket, new Guided(target, owner == null ? null : owner.getUUID()));
    }

    /** Das Ziel einer Rakete, falls sie gelenkt wird und eines hat. */
    public static Optional<Entity> targetOf(Entity rocket) {
        Guided g = GUIDED.get(rocket);
        return g == null ? Optional.empty() : Optional.ofNullable(g.target());
    }

    /**
     * True only for a gun item whose gun id is m3e1. Every other item, including an empty stack,
     * gives false.
     */
    public static boolean isLauncher(ItemStack stack) {
        return stack.getItem() instanceof IGun gun && M3E1.equals(gun.getGunId(stack));
    }

    /** Der aktuelle Lock-on des Spielers, falls er einen begonnenen Lock hält. */
    public static Optional<LockOn> lockOf(Player player) {
        return Optional.ofNullable(LOCKS.get(player.getUUID()));
    }

    /** Das Lebewesen in der Blickrichtung des Spielers, sonst leer. */
    public static Optional<LivingEntity> lookTarget(Player player, double range) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // The box spans the player's bounds plus the whole look ray out to range, widened by 4
        // blocks. It only picks candidates. The exact distance and angle checks below do the
        // filtering.
        AABB box = player.getBoundingBox().expandTowards(look.scale(range)).inflate(4);
        LivingEntity best = null;
        double bestAngle = Double.MAX_VALUE;
        for (LivingEntity e : player.level().getEntitiesOfClass(LivingEntity.class, box,
                e -> e != player && e.isAlive() && !e.isSpectator() && !e.isAlliedTo(player))) {
            Vec3 center = e.getBoundingBox().getCenter();
            Vec3 to = center.subtract(eye);
            double dist = to.length();
            // Targets closer than 1 block are skipped. This also keeps the 1 / dist scaling away
            // from zero.
            if (dist > range || dist < 1) continue;
            // The dot product is clamped to [-1, 1], because rounding can push it just outside and
            // acos would then return NaN.
            double angle = Math.acos(Math.max(-1, Math.min(1, look.dot(to.scale(1 / dist)))));
            // Nah dran ist die Kreuzhaar groß: erlaubte Winkel wächst mit ~1,2 Blöcke Breite
            double allowed = Math.max(Math.toRadians(3), Math.atan(1.2 / dist));
            // At 10 blocks the allowed cone is atan(0.12), about 6.8°. Beyond about 23 blocks the
            // 3° floor applies. A candidate must be strictly closer to the crosshair than the
            // current best, and that check comes before the costlier ray clip.
            if (angle > allowed || angle >= bestAngle) continue;
            // Sicht ist nötig - keine Sperren durch Wände
            BlockHitResult hit = player.level().clip(new ClipContext(eye, center,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            // A block hit only blocks the lock if it lies more than half a block short of the
            // target's center.
            if (hit.getType() != HitResult.Type.MISS && hit.getLocation().distanceTo(eye) < dist - 0.5) continue;
            best = e;
            bestAngle = angle;
        }
        return Optional.ofNullable(best);
    }

    /** Anvisieren tracken und die Anzeige des Locks pflegen. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Only server players are handled. Client ticks never touch LOCKS.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!isLauncher(player.getMainHandItem())) {
            LOCKS.remove(player.getUUID());
            return;
        }
        boolean aiming = IGunOperator.fromLivingEntity(player).getSynIsAiming();
        // When not aiming, -1 is fed in, so an existing lock only drains its hold time.
        Optional<LivingEntity> seen = aiming ? lookTarget(player, LOCK_RANGE) : Optional.empty();
        LockOn lock = LOCKS.computeIfAbsent(player.getUUID(), id -> new LockOn());
        // Snapshot taken before update, so feedback can tell a freshly gained or changed lock from
        // one carried over.
        boolean wasLocked = lock.locked();
        int before = lock.target();
        lock.update(seen.map(Entity::getId).orElse(-1), aiming);
        feedback(player, lock, wasLocked && before == lock.target(), seen.orElse(null));
    }

    /** Klick und Aktionsleiste: tickt der Lock frisch, knackt es, sonst zählt eine kurze Leiste mit. */
    private static void feedback(ServerPlayer player, LockOn lock, boolean stillSameLock,
            @Nullable LivingEntity seen) {
        // Game time drives the sound and message cadence: the locking tick sound every 5 ticks,
        // and the locked message refresh every 10 ticks.
        long time = player.level().getGameTime();
        if (lock.locked()) {
            // The id can fail to resolve, for example if the entity left the level. The message
            // then shows "?".
            Entity target = player.level().getEntity(lock.target());
            if (!stillSameLock) {
                player.playNotifySound(SoundEvents.NOTE_BLOCK_PLING.value(),
                        SoundSource.PLAYERS, 1f, 2f);
            }
            if (!stillSameLock || time % 10 == 0) {
                player.displayClientMessage(Component.translatableWithFallback(
                        "message.selrino.guided.locked", "■ ZIEL ERFASST: %s",
                        target == null ? "?" : target.getDisplayName())
                        .withStyle(ChatFormatting.RED, ChatFormatting.BOLD), true);
            }
        } else if (seen != null && lock.candidate() >= 0) {
            if (time % 5 == 0) {
                player.playNotifySound(SoundEvents.NOTE_BLOCK_HAT.value(),
                        SoundSource.PLAYERS, 0.6f, 1.6f);
            }
            // Progress 0 to 1 is mapped to 10 bars. For example, 15 of 30 ticks gives 0.5, which
            // is 5 filled bars and 5 empty ones.
            int bars = Math.round(lock.progress() * 10);
            player.displayClientMessage(Component.translatableWithFallback(
                    "message.selrino.guided.locking", "Erfasse Ziel %s",
                    "▮".repeat(bars) + "▯".repeat(10 - bars))
                    .withStyle(ChatFormatting.GOLD), true);
        }
    }

    /** Neu gespawnte Lenkraketen beim Schützen markieren, Startzelle einsetzen. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof EntityKineticBullet rocket)) return;
        if (!M3E1.equals(rocket.getGunId())) return;
        // Without this check a repeated join would call targetFor again and consume the shooter's
        // next lock.
        if (GUIDED.containsKey(rocket)) return; // war schon gelenkt
        // A null target is allowed. The rocket then follows the owner's look, or flies straight.
        guide(rocket, targetFor(rocket.getOwner()));
    }

    /** Das Ziel für einen Schützen: der Spieler wird mit seinem Lock-on geführt, ein Mob verfolgt sein Ziel. */
    @Nullable
    public static Entity targetFor(@Nullable Entity owner) {
        if (owner instanceof Player player) {
            LockOn lock = LOCKS.get(player.getUUID());
            if (lock == null || !lock.locked()) return null;
            Entity target = player.level().getEntity(lock.target());
            // The lock is cleared even when the id no longer resolves, so every shot needs a fresh
            // 30-tick lock.
            lock.clear(); // einmal Lock, einmal Schuss
            return target;
        }
        // A mob hands over its current target. A null owner or any other entity gives no target.
        return owner instanceof Mob mob ? mob.getTarget() : null;
    }

    /** Lenkung: Geschwindigkeitsvektor um höchstens {@link #MAX_TURN} Richtung Ziel drehen (geteilte Mathematik in {@link Guidance}). */
    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        Entity rocket = event.getEntity();
        if (rocket.level().isClientSide()) return;
        Guided guided = GUIDED.get(rocket);
        if (guided == null) return;
        // Dead rockets are removed explicitly rather than waiting for the weak map.
        if (!rocket.isAlive()) {
            GUIDED.remove(rocket);
            return;
        }

        Vec3 aim = aimPoint(guided, rocket);
        // With no aim point the velocity is left unchanged. With gravity at 0, the rocket keeps
        // flying straight.
        if (aim == null) return;

        Vec3 velocity = rocket.getDeltaMovement();
        Vec3 steered = Guidance.steer(velocity, aim.subtract(rocket.position()), MAX_TURN);

        rocket.setDeltaMovement(steered);
        // Blickrichtung mitführen, damit Modell und Rauch der Flugbahn folgen
        double horizontal = steered.horizontalDistance();
        // Yaw comes from atan2(x, z) and pitch from atan2(y, horizontal), converted from radians
        // to degrees. Velocity purely along +z gives yaw 0 and pitch 0.
        rocket.setYRot((float) (Math.atan2(steered.x, steered.z) * (180 / Math.PI)));
        rocket.setXRot((float) (Math.atan2(steered.y, horizontal) * (180 / Math.PI)));
        // Marks the entity so the server sends the changed velocity to clients.
        rocket.hurtMarked = true;
    }

    /** Der Punkt, den die Rakete anstrebt: Ziel > aktuelle Blickrichtung des Schützen > nichts. */
    @Nullable
    private static Vec3 aimPoint(Guided guided, Entity rocket) {
        Entity target = guided.target();
        // A dead target, or one in another level, falls through to steering by the owner's look.
        if (target != null && target.isAlive() && target.level() == rocket.level()) {
            return target.getBoundingBox().getCenter();
        }
        if (guided.owner() != null && rocket.level() instanceof ServerLevel level) {
            Entity owner = level.getEntity(guided.owner());
            // The owner must still hold the launcher. After a weapon switch the rocket gets no aim
            // point.
            if (owner instanceof Player player && isLauncher(player.getMainHandItem())) {
                Vec3 eye = player.getEyePosition();
                // The aim point sits on the look ray, 8 blocks past the rocket's distance from the
                // eye. A rocket 20 blocks out therefore aims 28 blocks along the look.
                return eye.add(player.getLookAngle().scale(eye.distanceTo(rocket.position()) + 8));
            }
        }
        return null;
    }

    private GuidedRockets() {}
}
