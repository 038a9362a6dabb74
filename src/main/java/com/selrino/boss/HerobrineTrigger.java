package com.selrino.boss;

import com.selrino.config.TmConfig;
import com.selrino.registry.CommandoBoss;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.MobSpawnType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * How the Herobrine form triggers: nuclear events, detected by source namespace rather than mod
 * dependency.
 *
 * <p>Matching is data-driven: the {@linkplain TmConfig#HEROBRINE_NUKE_MODS configured namespaces},
 * anything whose namespace or path says nuclear/nuke/radiation, and any explosion of at least
 * {@link TmConfig#HEROBRINE_NUKE_RADIUS} blocks.
 *
 * <p>Nuclear damage against a Steve is cancelled; a large enough hit transforms him instead.
 */
@EventBusSubscriber(modid = "selrino")
public final class HerobrineTrigger {

    /** Incoming nuclear damage at or above this transforms the boss. */
    public static final float NUKE_DAMAGE = 40.0F;

    private HerobrineTrigger() {
    }

    @SubscribeEvent
    public static void onExplosionDetonate(
            ExplosionEvent.Detonate event
    ) {
        // Only server-side detonations can transform a Steve.
        if (!(event.getLevel() instanceof ServerLevel server)) {
            return;
        }

        var explosion = event.getExplosion();
        var source = explosion.getDirectSourceEntity();
        // During this mod's own nuke, Steves are only left out of the blast. The early return
        // means the boss's own nuke never transforms him.
        if (NukeStrike.ownNukeExploding()) {
            event.getAffectedEntities().removeIf(entity -> entity instanceof CommandoSteve);
            return;
        }

        // Blasts caused by any Steve never trigger a transform.
        if (source instanceof CommandoSteve) {
            return;
        }

        boolean nuclearSource = isNuclearNamespace(namespaceOf(source));
        // A transform needs a nuclear source namespace or a radius of at least the configured
        // value (12 before the config loads).
        if (explosion.radius() < nuclearRadius() && !nuclearSource) {
            return;
        }

        // Transform every Steve caught in the blast, then spare them from it.
        for (var hit : List.copyOf(event.getAffectedEntities())) {
            if (hit instanceof CommandoSteve steve) {
                transform(steve);
            }
        }
        // Removing every Steve spares both the transformed originals and any existing Herobrine
        // from this blast's damage and knockback.
        event.getAffectedEntities().removeIf(entity -> entity instanceof CommandoSteve);
    }

    @SubscribeEvent
    public static void onIncomingDamage(
            LivingIncomingDamageEvent event
    ) {
        if (!(event.getEntity() instanceof CommandoSteve steve)) {
            return;
        }

        var source = event.getSource();
        var type = typeId(source);
        // Prefers the responsible entity and falls back to the direct one, such as a projectile.
        var cause = source.getEntity() != null
                ? source.getEntity()
                : source.getDirectEntity();
        // With radius 0, isNuclear only checks the damage type's namespace and path. The radius
        // test passes only if the configured radius is 0 or less.
        if (!isNuclear(type, 0F)
                && !isNuclearNamespace(namespaceOf(cause))
                && !isNuclearNamespace(type)) {
            return;
        }

        // A 40+ hit or a lethal one transforms him. For example, 10 damage against 8 health
        // counts.
        if (event.getAmount() >= NUKE_DAMAGE || event.getAmount() >= steve.getHealth()) {
            transform(steve);
        }
        // Cancelled whether or not a transform happened, so nuclear damage never lands on a Steve,
        // including a Herobrine.
        event.setCanceled(true);
    }

    /** Steves are immune to effects that come from nuclear namespaces. */
    @SubscribeEvent
    public static void onEffectApplicable(
            net.neoforged.neoforge.event.entity.living.MobEffectEvent.Applicable event
    ) {
        if (!(event.getEntity() instanceof CommandoSteve)) {
            return;
        }
        var id = event.getEffectInstance().getEffect().unwrapKey()
                .map(net.minecraft.resources.ResourceKey::location).orElse(null);
        // The path is replaced with "effect", so only the effect's namespace decides.
        if (id != null && isNuclearNamespace(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "effect"))) {
            event.setResult(net.neoforged.neoforge.event.entity.living.MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    /** A nuke: huge blast radius or the nuclear source namespace. */
    public static boolean isNuclear(
            ResourceLocation sourceType,
            float radius
    ) {
        // sourceType may be null; then only the radius can make this true.
        if (radius >= nuclearRadius()) {
            return true;
        }
        return sourceType != null && isNuclearNamespace(sourceType);
    }

    /** Configured nuclear mod namespaces, or any namespace or path that reads as nuclear. */
    public static boolean isNuclearNamespace(
            ResourceLocation id
    ) {
        if (id == null) {
            return false;
        }
        // Lowercased with Locale.ROOT so the keyword matches do not depend on the server locale.
        var ns = id.getNamespace().toLowerCase(Locale.ROOT);
        var path = id.getPath().toLowerCase(Locale.ROOT);
        for (var known : nukeMods()) {
            if (ns.equalsIgnoreCase(known)) {
                return true;
            }
        }
        // Substring matches, so any namespace containing "nuke" counts, not just the configured
        // ones.
        return ns.contains("nuclear") || ns.contains("nuke")
                || path.contains("nuclear") || path.contains("nuke") || path.contains("radiation");
    }

    static ResourceLocation namespaceOf(
            net.minecraft.world.entity.Entity source
    ) {
        if (source == null) {
            return null;
        }
        var key = BuiltInRegistries.ENTITY_TYPE.getKey(source.getType());
        // The path is fixed to "source", so only the entity type's namespace can match.
        return key == null ? null : ResourceLocation.fromNamespaceAndPath(key.getNamespace(), "source");
    }

    private static ResourceLocation typeId(
            DamageSource source
    ) {
        if (source == null) {
            return null;
        }
        return source.typeHolder().unwrapKey()
                .map(net.minecraft.resources.ResourceKey::location)
                .orElse(null);
    }

    private static float nuclearRadius() {
        // 12 blocks until the server config is loaded.
        return TmConfig.SERVER_SPEC.isLoaded()
                ? TmConfig.HEROBRINE_NUKE_RADIUS.get().floatValue()
                : 12F;
    }

    private static java.util.List<? extends String> nukeMods() {
        // These two namespaces are used until the server config is loaded.
        return TmConfig.SERVER_SPEC.isLoaded()
                ? TmConfig.HEROBRINE_NUKE_MODS.get()
                : java.util.List.of("nuclearcraft", "hbm");
    }

    /**
     * Swap a CommandoSteve for a HerobrineSteve in place: keeps position, facing, target, name.
     * Returns the spawned Herobrine, or null if the boss is already Herobrine, removed, not on a
     * server level, or nothing was spawned.
     */
    public static HerobrineSteve transform(
            CommandoSteve steve
    ) {
        // Already being Herobrine stops a transform from repeating. A removed Steve is not
        // replaced twice.
        if (steve instanceof HerobrineSteve || steve.isRemoved()
                || !(steve.level() instanceof ServerLevel level)) {
            return null;
        }
        // Spawns at the block position; the exact coordinates and rotation are copied just after.
        var hero = CommandoBoss.HEROBRINE_STEVE.get().spawn(
                level, steve.blockPosition(), MobSpawnType.CONVERSION
        );
        if (hero == null) {
            return null;
        }
        hero.moveTo(steve.getX(), steve.getY(), steve.getZ(), steve.getYRot(), steve.getXRot());
        // Herobrine always starts at full health, whatever the Steve had left.
        hero.setHealth(hero.getMaxHealth());
        hero.resetCombatState();
        if (steve.hasCustomName()) {
            hero.setCustomName(steve.getCustomName());
        }
        hero.setYHeadRot(steve.getYHeadRot());
        if (steve.getTarget() != null) {
            hero.setTarget(steve.getTarget());
        }
        // Players within 64 blocks (squared 4096) of the old Steve get the arrival effects. This
        // is measured before the Steve is discarded.
        var near = level.players().stream()
                .filter(p -> p.distanceToSqr(steve) <= 64 * 64)
                .toList();
        BossEffects.herobrineArrival(level, hero, near);
        // Discarded last, after position, name and target have been read from him.
        steve.discard();
        return hero;
    }
}
