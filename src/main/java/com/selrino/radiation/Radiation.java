package com.selrino.radiation;

import com.selrino.SelriNo;
import com.selrino.boss.HerobrineTrigger;
import com.selrino.config.TmConfig;
import com.selrino.registry.CommandoBoss;

import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

/**
 * Radiation sensing: Mekanism's radiation (looked up reflectively, so it's optional), nuclear damage
 * and effects from any mod, Ground Zero, and this mod's fallout zones. Gated by
 * {@code radiation_jams_robots}; see {@link RobotJam}.
 */
public final class Radiation {

    /** Master switch (a server-config boolean). */
    public static boolean enabled() {
        // Before the server config is loaded, treat it as on.
        return !TmConfig.SERVER_SPEC.isLoaded() || TmConfig.RADIATION_JAMS_ROBOTS.get();
    }

    /** Whether fallout, Ground Zero or Mekanism radiation is present at {@code pos} in {@code level}. */
    public static boolean irradiated(ServerLevel level, Vec3 pos) {
        // Fallout is checked first. It is in-memory, and the call also sweeps expired zones.
        if (Fallout.contains(level, pos)) return true;
        BlockPos block = BlockPos.containing(pos);
        if (groundZero(level, block)) return true;
        // Without Mekanism the level is 0, which fails the default threshold of 0.1. A configured
        // threshold of 0 or less makes every position count.
        return mekanismLevel(level, block) >= mekanismThreshold();
    }

    /** Whether {@code entity} is irradiated — a nuclear-flavored effect is itself conclusive,
     *  otherwise its position is checked. Always false on the client. */
    public static boolean irradiated(LivingEntity entity) {
        // Client levels are not ServerLevel, so this is the client-side exit.
        if (!(entity.level() instanceof ServerLevel level)) {
            return false;
        }
        for (MobEffectInstance effect : entity.getActiveEffects()) {
            if (nuclear(effect)) {
                return true;
            }
        }
        return irradiated(level, entity.position());
    }

    /** Whether {@code pos} in {@code level} lies inside a Ground Zero structure or within 2 blocks of it. */
    public static boolean groundZero(ServerLevel level, BlockPos pos) {
        // If the config is not loaded yet, the Ground Zero check stays on.
        if (TmConfig.SERVER_SPEC.isLoaded() && !TmConfig.RADIATION_GROUND_ZERO.get()) {
            return false;
        }
        var type = CommandoBoss.GROUND_ZERO_TYPE;
        // isBound is false until the structure type is registered. The isLoaded check keeps a
        // query from loading a chunk.
        if (!type.isBound() || !level.isLoaded(pos)) {
            return false;
        }
        for (StructureStart start : level.structureManager()
                .startsForStructure(new ChunkPos(pos), s -> s.type() == type.get())) {
            // inflatedBy(2) adds the 2-block margin around the structure's box.
            if (start.isValid() && start.getBoundingBox().inflatedBy(2).isInside(pos)) {
                return true;
            }
        }
        return false;
    }

    // --- Mekanism (soft dependency) ----------------------------------------------------------

    private static Object mekanismManager;
    private static Method mekanismLevel;
    private static boolean mekanismLooked;

    /** Mekanism's radiation level (0 when absent or unusable). Resolved lazily and cached;
     *  guarded against both a missing class and a changed API surface. */
    public static double mekanismLevel(Level level, BlockPos pos) {
        // The flag is set before the attempt, so a failed lookup is never retried.
        if (!mekanismLooked) {
            mekanismLooked = true;
            if (ModList.get() != null && ModList.get().isLoaded("mekanism")) {
                try {
                    Class<?> api = Class.forName("mekanism.api.radiation.IRadiationManager");
                    // INSTANCE is a static field, hence the null receiver.
                    mekanismManager = api.getField("INSTANCE").get(null);
                    mekanismLevel = api.getMethod("getRadiationLevel", Level.class,
                            BlockPos.class);
                } catch (ReflectiveOperationException | LinkageError e) {
                    SelriNo.LOGGER.warn(
                            "Mekanism radiation API not usable: {}", e.toString());
                    // Resetting the manager makes every later call return 0 instead of using a
                    // half-resolved handle.
                    mekanismManager = null;
                }
            }
        }
        if (mekanismManager == null) {
            return 0;
        }
        try {
            // The unboxing cast throws on a null or non-Double result. The RuntimeException catch
            // turns that into 0.
            return (double) mekanismLevel.invoke(mekanismManager, level, pos);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return 0;
        }
    }

    static double mekanismThreshold() {
        // 0.1 applies only until the server config loads.
        return TmConfig.SERVER_SPEC.isLoaded() ? TmConfig.RADIATION_MEKANISM_THRESHOLD.get() : 0.1;
    }

    // --- Nuclear-shaped damage / effects ------------------------------------------------------

    /** Does this hit carry a nuclear/radiation flavor? The damage type's path or namespace, or the
     *  attacker's mod — any mod's emitter counts. */
    public static boolean nuclear(DamageSource source) {
        // unwrapKey is empty for holders without a registry key. Such damage types are then judged
        // by their cause alone.
        var typeKey = source.typeHolder().unwrapKey().map(ResourceKey::location).orElse(null);
        if (typeKey != null
                && (typeKey.getPath().contains("radiation") || HerobrineTrigger.isNuclearNamespace(typeKey))) {
            return true;
        }
        // The attacker is preferred over the direct entity, so a projectile is judged by whoever
        // fired it.
        Entity cause = source.getEntity() != null ? source.getEntity() : source.getDirectEntity();
        if (cause == null) {
            return false;
        }
        ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(cause.getType());
        // The path is fixed to "source", so the result depends only on the entity type's
        // namespace.
        return type != null && HerobrineTrigger.isNuclearNamespace(
                ResourceLocation.fromNamespaceAndPath(type.getNamespace(), "source"));
    }

    /** A nuclear-sounding potion effect (a radiation/irradiated path, or a non-vanilla nuclear
     *  namespace) — {@link #irradiated} treats it as conclusive. */
    public static boolean nuclear(MobEffectInstance effect) {
        ResourceLocation id = effect.getEffect().unwrapKey().map(ResourceKey::location).orElse(null);
        if (id == null) {
            return false;
        }
        String path = id.getPath();
        // && binds tighter than ||, so the vanilla exclusion applies only to the namespace test. A
        // vanilla-namespace effect with a radiation path still counts. "irradiat" matches both
        // irradiated and irradiation.
        return path.contains("radiation") || path.contains("irradiat")
                || !"minecraft".equals(id.getNamespace())
                && HerobrineTrigger.isNuclearNamespace(
                        ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "effect"));
    }

    private Radiation() {
    }
}
