// Stand-in for Minecraft's DamageSources: builds damage sources from the level's DAMAGE_TYPE registry.
package net.minecraft.world.damagesource;

import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.Explosion;

/**
 * Offers only the types in this map and these few cached sources; the game's class holds a ready
 * source for every vanilla damage type, such as fire and lava.
 */
public class DamageSources {
    /** The vanilla damage types; in the game they come from the vanilla data pack. */
    private static final Map<ResourceKey<DamageType>, DamageType> VANILLA = Map.ofEntries(
            Map.entry(DamageTypes.IN_WALL, new DamageType("inWall", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.0F)),
            Map.entry(DamageTypes.CRAMMING, new DamageType("cramming", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.0F)),
            Map.entry(DamageTypes.DROWN, new DamageType("drown", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.0F,
                    DamageEffects.DROWNING)),
            Map.entry(DamageTypes.FALL, new DamageType("fall", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.0F,
                    DamageEffects.HURT, DeathMessageType.FALL_VARIANTS)),
            Map.entry(DamageTypes.FLY_INTO_WALL, new DamageType("flyIntoWall", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.0F)),
            Map.entry(DamageTypes.FELL_OUT_OF_WORLD, new DamageType("outOfWorld", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.0F)),
            Map.entry(DamageTypes.GENERIC, new DamageType("generic", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.0F)),
            Map.entry(DamageTypes.MAGIC, new DamageType("magic", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.0F)),
            Map.entry(DamageTypes.LIGHTNING_BOLT, new DamageType("lightningBolt", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1F)),
            Map.entry(DamageTypes.FREEZE, new DamageType("freeze", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.0F,
                    DamageEffects.FREEZING)),
            Map.entry(DamageTypes.FALLING_BLOCK, new DamageType("fallingBlock", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1F)),
            Map.entry(DamageTypes.MOB_ATTACK, new DamageType("mob", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1F)),
            Map.entry(DamageTypes.PLAYER_ATTACK, new DamageType("player", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1F)),
            Map.entry(DamageTypes.ARROW, new DamageType("arrow", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1F)),
            Map.entry(DamageTypes.MOB_PROJECTILE, new DamageType("mob", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1F)),
            Map.entry(DamageTypes.EXPLOSION, new DamageType("explosion", DamageScaling.ALWAYS, 0.1F)),
            Map.entry(DamageTypes.PLAYER_EXPLOSION, new DamageType("explosion.player", DamageScaling.ALWAYS, 0.1F)),
            Map.entry(DamageTypes.GENERIC_KILL, new DamageType("genericKill", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.0F)));

    private final Registry<DamageType> damageTypes;
    private final DamageSource generic;
    private final DamageSource genericKill;
    private final DamageSource magic;
    private final DamageSource fellOutOfWorld;
    private final DamageSource lightningBolt;

    /** Adds the vanilla damage types that the registry does not hold yet, then builds the fixed sources. */
    public DamageSources(RegistryAccess registryAccess) {
        this.damageTypes = registryAccess.registryOrThrow(Registries.DAMAGE_TYPE);
        // The game's constructor registers nothing and only looks types up; here a key the
        // registry lacks is added, while a key already present keeps its registered type, not the
        // one in this map.
        VANILLA.forEach((key, type) -> {
            if (!damageTypes.containsKey(key)) {
                Registry.register(damageTypes, key, type);
            }
        });
        this.generic = source(DamageTypes.GENERIC);
        this.genericKill = source(DamageTypes.GENERIC_KILL);
        this.magic = source(DamageTypes.MAGIC);
        this.fellOutOfWorld = source(DamageTypes.FELL_OUT_OF_WORLD);
        this.lightningBolt = source(DamageTypes.LIGHTNING_BOLT);
    }

    public DamageSource source(ResourceKey<DamageType> key) {
        return new DamageSource(damageTypes.getHolderOrThrow(key));
    }

    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity entity) {
        return new DamageSource(damageTypes.getHolderOrThrow(key), entity);
    }

    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        return new DamageSource(damageTypes.getHolderOrThrow(key), directEntity, causingEntity);
    }

    public DamageSource generic() {
        return generic;
    }

    public DamageSource genericKill() {
        return genericKill;
    }

    public DamageSource magic() {
        return magic;
    }

    public DamageSource fellOutOfWorld() {
        return fellOutOfWorld;
    }

    public DamageSource lightningBolt() {
        return lightningBolt;
    }

    public DamageSource fallingBlock(Entity entity) {
        return source(DamageTypes.FALLING_BLOCK, entity);
    }

    public DamageSource mobAttack(LivingEntity mob) {
        return source(DamageTypes.MOB_ATTACK, mob);
    }

    public DamageSource playerAttack(Player player) {
        return source(DamageTypes.PLAYER_ATTACK, player);
    }

    public DamageSource arrow(AbstractArrow arrow, @Nullable Entity owner) {
        return source(DamageTypes.ARROW, arrow, owner);
    }

    public DamageSource mobProjectile(Entity projectile, @Nullable LivingEntity thrower) {
        return source(DamageTypes.MOB_PROJECTILE, projectile, thrower);
    }

    public DamageSource explosion(@Nullable Explosion explosion) {
        return explosion != null ? explosion(explosion.getDirectSourceEntity(), explosion.getIndirectSourceEntity())
                : explosion(null, null);
    }

    public DamageSource explosion(@Nullable Entity directEntity, @Nullable Entity causingEntity) {
        return source(causingEntity != null && directEntity != null ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION,
                directEntity, causingEntity);
    }
}
