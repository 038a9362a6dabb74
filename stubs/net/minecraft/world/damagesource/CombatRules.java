// Stand-in for Minecraft's CombatRules: the armour absorption formula.
package net.minecraft.world.damagesource;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

public class CombatRules {
    /** Armour cuts damage by min(20, max(armour / 5, armour - damage / (2 + toughness / 4))) / 25. */
    public static float getDamageAfterAbsorb(LivingEntity entity, float damage, DamageSource source, float armor,
            float armorToughness) {
        // The entity and source are ignored here; the game lets the weapon's enchantments change
        // how well the armour works.
        float toughness = 2.0F + armorToughness / 4.0F;
        float effective = Mth.clamp(armor - damage / toughness, armor * 0.2F, 20.0F);
        return damage * (1.0F - effective / 25.0F);
    }
}
