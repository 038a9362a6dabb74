package com.selrino.boss;

import com.selrino.armor.ArmorEffects;
import com.selrino.registry.CommandoBoss;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * While the fighter holds their cigar in either hand, bullet damage is cut by
 * {@value com.selrino.boss.CommandoCigarItem#BULLET_REDUCTION}. Lives next to the item
 * so the two stay together.
 */
@EventBusSubscriber(modid = "selrino")
public final class CigarSmoking {

    public static boolean holds(LivingEntity entity) {
        // Either hand counts.
        return entity.getMainHandItem().is(CommandoBoss.COMMANDO_CIGAR.get())
                || entity.getOffhandItem().is(CommandoBoss.COMMANDO_CIGAR.get());
    }

    // Scales incoming bullet damage before it is applied.
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Only damage tagged as bullets is scaled; every other source passes through unchanged.
        if (!event.getSource().is(com.selrino.armor.ArmorEffects.BULLETS)) return;
        if (holds(event.getEntity())) {
            // With a reduction of 0.25, a 20-point hit becomes 15.
            event.setAmount(event.getAmount() * (1.0F - com.selrino.boss.CommandoCigarItem.BULLET_REDUCTION));
        }
    }

    private CigarSmoking() {}
}
