/*
 * Posts the gun mod's pre-hurt event the way a bullet hit would, then reads the base amount back
 * after the mod's handlers have run. On the server, a gunner zombie's 10 damage becomes 10 × 0.6 =
 * 6. A vanilla zombie and the client-side copy of the event keep the full 10.
 */
package com.selrino.mob;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selrino.TestMod;
import com.selrino.config.TmConfig;
import com.selrino.registry.ModEntities;
import com.tacz.guns.api.event.common.EntityHurtByGunEvent;
import com.tacz.guns.entity.EntityKineticBullet;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.LogicalSide;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

/** Gun damage dealt by armed mobs follows the config multiplier; other shooters are left alone. */
class MobDamageScalingTest {

    /**
     * Fires one Pre event with a fresh bullet, a villager victim, the glock as gun and a base
     * amount of 10, and returns what the handlers left of that amount.
     */
    private static float hit(LivingEntity attacker, LogicalSide side) {
        ServerLevel level = TestMod.level();
        ResourceLocation glock = ResourceLocation.parse("tacz:glock_17");
        return NeoForge.EVENT_BUS.post(new EntityHurtByGunEvent.Pre(new EntityKineticBullet(EntityKineticBullet.TYPE, level),
                EntityType.VILLAGER.create(level), attacker, glock, glock, 10f, null, false, 1f, side)).getBaseAmount();
    }

    @Test
    void gunnerDamageIsScaledByTheMultiplier() {
        ServerLevel level = TestMod.level();
        // The multiplier is written to the config before any hit, so the handler reads 0.6 on
        // every call below.
        TmConfig.MOB_DAMAGE_MULTIPLIER.set(0.6);
        assertEquals(6f, hit(ModEntities.GUNNER_ZOMBIE.get().create(level), LogicalSide.SERVER), 1e-4);
        assertEquals(10f, hit(EntityType.ZOMBIE.create(level), LogicalSide.SERVER), 1e-4, "not a gunner");
        assertEquals(10f, hit(ModEntities.GUNNER_ZOMBIE.get().create(level), LogicalSide.CLIENT), 1e-4,
                "the client's copy of the event is not scaled again");
    }
}
