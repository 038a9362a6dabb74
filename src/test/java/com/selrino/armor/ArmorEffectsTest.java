/*
 * Checks the armour sets' effects on live server players from TestMod, with wearing(set) equipping
 * every registered piece of one set. Bullet damage is compared against the four piece reductions
 * multiplied together. Explosion damage is compared between an EOD wearer and a bare player hit by
 * the same blast. The night-vision payload is delivered with and without the full Night Raider
 * set, then again during its cooldown.
 */
package com.selrino.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.TestMod;
import com.selrino.network.NightVisionPayload;
import com.selrino.registry.ModArmor;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;

/** Worn tactical armour cuts bullet hits; EOD pieces add up to the explosion cap; Night Raider night vision. */
class ArmorEffectsTest {

    /** A TACZ bullet hit (tacz:bullet is in TACZ's tacz:bullets damage-type tag). */
    static DamageSource bullet() {
        return TestMod.level().damageSources().source(ResourceKey.create(Registries.DAMAGE_TYPE,
                ResourceLocation.fromNamespaceAndPath("tacz", "bullet")));
    }

    static ServerPlayer wearing(ArmorSet set) {
        ServerPlayer player = TestMod.player(0.5, 70, 0.5);
        // Keeps only the registered pieces of the given set and puts each in its own equipment
        // slot. Slots the set has no piece for stay empty.
        ModArmor.PIECES.values().stream().map(h -> h.get()).filter(a -> a.set() == set)
                .forEach(a -> player.setItemSlot(a.getEquipmentSlot(), new ItemStack(a)));
        return player;
    }

    @Test
    void kevlarCutsABulletHit() {
        ServerPlayer player = wearing(ArmorSet.KEVLAR_TM12);
        for (int i = 0; i < 60; i++) {
            player.tick(); // past the spawn protection
        }
        float before = player.getHealth();
        // The reductions multiply, so 8 × 0.95 × 0.88 × 0.94 × 0.95 gives about 5.97 health lost.
        player.hurt(bullet(), 8F);
        // Helmet 0.05, vest 0.12, legs 0.06, boots 0.05, blocking together.
        assertEquals(8F * 0.95F * 0.88F * 0.94F * 0.95F, before - player.getHealth(), 1e-3);
    }

    @Test
    void explosionCutIsCapped() {
        // The full EOD set's summed reduction comes out at exactly the cap, and a set with no
        // explosion reduction gives zero.
        assertEquals(ArmorEffects.MAX_EXPLOSION, ArmorEffects.explosionReduction(wearing(ArmorSet.EOD)), 1e-6);
        assertEquals(0F, ArmorEffects.explosionReduction(wearing(ArmorSet.GHILLIE)));
    }

    @Test
    void explosionDamageIsCutForTheEodSet() {
        ServerPlayer eod = wearing(ArmorSet.EOD);
        ServerPlayer bare = TestMod.player(0.5, 70, 0.5);
        for (ServerPlayer player : List.of(eod, bare)) {
            // Both players stand on the same spot, six blocks from the blast, so the raw damage is
            // equal and only the armour reduction differs.
            player.moveTo(3000.5, 70, 0.5);
            for (int i = 0; i < 60; i++) {
                player.tick(); // past the spawn protection
            }
        }
        // No source entity, power 4, and interaction NONE, so the blast damages entities but
        // breaks no blocks.
        TestMod.level().explode(null, 3006.5, 70, 0.5, 4F, Level.ExplosionInteraction.NONE);
        // For example, if the bare player lost 10 health, the EOD wearer must have lost 10 × (1 −
        // MAX_EXPLOSION).
        assertEquals((20F - bare.getHealth()) * (1F - ArmorEffects.MAX_EXPLOSION), 20F - eod.getHealth(), 1e-3);
    }

    @Test
    void nightVisionPayloadNeedsTheFullNightRaiderSetAndCoolsDown() {
        ServerPlayer player = wearing(ArmorSet.NIGHT_RAIDER);
        player.moveTo(12000.5, 70, 240.5);
        ItemStack boots = player.getItemBySlot(EquipmentSlot.FEET);
        // With the boots off, only three of the four pieces are worn.
        player.setItemSlot(EquipmentSlot.FEET, ItemStack.EMPTY);
        PayloadRegistrar.deliver(NightVisionPayload.INSTANCE, player);
        assertFalse(player.hasEffect(MobEffects.NIGHT_VISION), "not without the full set");

        player.setItemSlot(EquipmentSlot.FEET, boots);
        PayloadRegistrar.deliver(NightVisionPayload.INSTANCE, player);
        assertEquals(ArmorEffects.NIGHT_VISION_TICKS, player.getEffect(MobEffects.NIGHT_VISION).getDuration());

        // Twenty ticks run the effect down. A renewal would reset the duration to full, so a
        // duration still below full shows the cooldown refused it.
        for (int i = 0; i < 20; i++) {
            player.doTick();
        }
        PayloadRegistrar.deliver(NightVisionPayload.INSTANCE, player);
        assertTrue(player.getEffect(MobEffects.NIGHT_VISION).getDuration() < ArmorEffects.NIGHT_VISION_TICKS,
                "no renewal while cooling down");
    }
}
