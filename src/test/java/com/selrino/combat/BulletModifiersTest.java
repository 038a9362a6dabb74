/*
 * Fires a closed-bolt shotgun twice to check that each shot takes the front round of GunRounds,
 * fires ShotPellets.pellets bullets for it and gives those bullets the round's stats. It then
 * checks the pellet rule directly. Bullet stats are read through the EntityKineticBulletAccessor
 * mixin. Each shot's bullets are discarded before the next shot, so the counts stay per shot.
 */
package com.selrino.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.TestMod;
import com.selrino.ammo.AmmoVariant;
import com.selrino.mixin.EntityKineticBulletAccessor;
import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.entity.ShootResult;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.tacz.guns.entity.EntityKineticBullet;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** Each shot pops the chambered round, its bullets get the round's stats and pellet count. */
class BulletModifiersTest {

    @Test
    void eachShotFiresTheChamberedRound() {
        // An 8-pellet closed-bolt shotgun: the chamber plus three in the magazine.
        TestMod.gun("tacz:test_m870", "shotgun",
                "{\"ammo\":\"tacz:12g\",\"bolt\":\"closed_bolt\",\"bullet\":{\"bullet_amount\":8}}");
        ServerPlayer player = TestMod.player(0.5, 70, 0.5);
        // Three rounds in the magazine and one chambered, four rounds in all.
        ItemStack gun = GunItemBuilder.create().setId(ResourceLocation.parse("tacz:test_m870"))
                .setAmmoCount(3).setAmmoInBarrel(true).build();
        // The round list starts with birdshot, so the first shot fires it.
        GunRounds.set(gun, List.of(AmmoVariant.BIRDSHOT, AmmoVariant.SLUG, AmmoVariant.STANDARD));
        player.setItemInHand(InteractionHand.MAIN_HAND, gun);
        IGunOperator op = IGunOperator.fromLivingEntity(player);
        op.initialData();
        op.draw(player::getMainHandItem);

        assertEquals(ShootResult.SUCCESS, op.shoot(() -> -80F, () -> 0F));
        // 24 is pellets(8, BIRDSHOT), as pelletRule also checks.
        assertEquals(24, bullets(player).size(), "birdshot fires three times the gun's 8 pellets");
        // The list stays three long: birdshot leaves the front and a STANDARD follows at the end.
        assertEquals(List.of(AmmoVariant.SLUG, AmmoVariant.STANDARD, AmmoVariant.STANDARD), GunRounds.normalized(gun),
                "the birdshot round left the list");
        bullets(player).forEach(Entity::discard);

        // The second shot fires the slug, which is now at the front.
        assertEquals(ShootResult.SUCCESS, op.shoot(() -> -80F, () -> 0F));
        List<EntityKineticBullet> slug = bullets(player);
        assertEquals(1, slug.size(), "a slug is one pellet");
        // The mixin accessor exposes the bullet's damage multiplier and life.
        EntityKineticBulletAccessor acc = (EntityKineticBulletAccessor) slug.getFirst();
        // The slug's multiplier is the gun's eight pellets times SLUG_DAMAGE_SHARE.
        assertEquals(8 * ShotPellets.SLUG_DAMAGE_SHARE, acc.selrino$getShotDamageMultiplier(), 1e-4,
                "carrying 85% of the eight pellets' damage");
        // Its life must be at least SLUG_LIFE_TICKS.
        assertTrue(acc.selrino$getLife() >= ShotPellets.SLUG_LIFE_TICKS);
        slug.forEach(Entity::discard);
    }

    @Test
    void pelletRule() {
        assertEquals(1, ShotPellets.pellets(8, AmmoVariant.SLUG));
        assertEquals(24, ShotPellets.pellets(8, AmmoVariant.BIRDSHOT));
        assertEquals(1, ShotPellets.pellets(0, AmmoVariant.STANDARD), "a zero count fires one pellet");
        assertEquals(1F, ShotPellets.slugDamageFactor(1), "a single-pellet gun's slug is never weaker");
    }

    private static List<EntityKineticBullet> bullets(ServerPlayer player) {
        // Counts every kinetic bullet within 128 blocks of the player.
        return player.level().getEntitiesOfClass(EntityKineticBullet.class, new AABB(player.blockPosition()).inflate(128));
    }
}
