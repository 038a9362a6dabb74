package com.selrino.casing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.TestMod;
import com.selrino.drop.PhysicsItemEntity;
import com.selrino.registry.ModItems;
import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.entity.ShootResult;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.tacz.guns.entity.EntityKineticBullet;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** J10: a shot with no client report ejects its fired casing from the server's own port once the wait is over. */
class CasingEjectorTest {

    @Test
    void shotEjectsItsCasing() {
        TestMod.gun("tacz:test_p226", "pistol", "{\"ammo\":\"tacz:9mm\",\"ammo_amount\":15,\"bolt\":\"closed_bolt\"}");
        ServerPlayer player = TestMod.player(600.5, 70, 0.5);
        player.setItemInHand(InteractionHand.MAIN_HAND, GunItemBuilder.create()
                .setId(ResourceLocation.parse("tacz:test_p226")).setAmmoCount(5).setAmmoInBarrel(true).build());
        IGunOperator op = IGunOperator.fromLivingEntity(player);
        op.initialData();
        op.draw(player::getMainHandItem);
        assertEquals(ShootResult.SUCCESS, op.shoot(() -> -80F, () -> 0F));
        AABB around = new AABB(player.blockPosition()).inflate(8);
        player.level().getEntitiesOfClass(EntityKineticBullet.class, around).forEach(Entity::discard);
        assertTrue(casings(player, around).isEmpty(), "the server waits for the client's report first");

        for (int i = 0; i <= CasingEjector.REPORT_WAIT; i++) {
            TestMod.server().tickServer(() -> true);
        }
        List<ItemEntity> casings = casings(player, around);
        assertEquals(1, casings.size(), "one fired pistol casing");
        assertTrue(casings.getFirst() instanceof PhysicsItemEntity physics && physics.ejected());
        casings.forEach(Entity::discard);
    }

    private static List<ItemEntity> casings(ServerPlayer player, AABB around) {
        return player.level().getEntitiesOfClass(ItemEntity.class, around,
                e -> e.getItem().is(ModItems.FIRED_PISTOL_CASING.get()));
    }
}
