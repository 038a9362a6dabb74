package com.selrino.mob;

import com.tacz.guns.api.event.common.EntityHurtByGunEvent;
import com.selrino.config.TmConfig;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.LogicalSide;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Rescales gunner fire damage by the configured multiplier. Multiplies the base
 * amount TacZ hands over in the pre-event.
 */
@EventBusSubscriber(modid = "selrino")
public final class MobDamageScaling {

    private MobDamageScaling() {
    }

    @SubscribeEvent
    public static void onHurtByGun(EntityHurtByGunEvent.Pre event) {
        // Logical server only
        if (event.getLogicalSide() == LogicalSide.SERVER && event.getAttacker() instanceof GunnerMob) {
            // Only damage from gunners is scaled. A multiplier of 0.5 turns a base of 8 into 4,
            // and 1.0 leaves the base amount unchanged.
            event.setBaseAmount(event.getBaseAmount()
                    * TmConfig.MOB_DAMAGE_MULTIPLIER.get().floatValue());
        }
    }
}
