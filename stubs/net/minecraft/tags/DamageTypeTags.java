// Stand-in for Minecraft's DamageTypeTags: the vanilla DamageType tag keys the mod checks.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public interface DamageTypeTags {
    TagKey<DamageType> BYPASSES_ARMOR = bind("bypasses_armor");
    TagKey<DamageType> BYPASSES_SHIELD = bind("bypasses_shield");
    TagKey<DamageType> BYPASSES_INVULNERABILITY = bind("bypasses_invulnerability");
    TagKey<DamageType> IS_PROJECTILE = bind("is_projectile");
    TagKey<DamageType> IS_EXPLOSION = bind("is_explosion");
    TagKey<DamageType> IS_FIRE = bind("is_fire");
    TagKey<DamageType> IS_FALL = bind("is_fall");
    TagKey<DamageType> IS_DROWNING = bind("is_drowning");
    TagKey<DamageType> IS_FREEZING = bind("is_freezing");
    TagKey<DamageType> IS_LIGHTNING = bind("is_lightning");

    private static TagKey<DamageType> bind(String name) {
        return TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name));
    }
}
