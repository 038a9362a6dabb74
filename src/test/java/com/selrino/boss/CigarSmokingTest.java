/*
 * Puts the cigar in the off hand, ticks the player through one full drag, and checks for the
 * exhale sound and that the stack is still there. It then lands an 8-point hit of the tacz bullet
 * damage type and measures how much health it took. A static listener on the NeoForge bus records
 * every level sound into SOUNDS. The test clears that list just before the drag, so only its own
 * sounds are searched.
 */
package com.selrino.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.TestMod;
import com.selrino.registry.CommandoBoss;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;

import org.junit.jupiter.api.Test;

/** A full drag on the cigar ends in an exhale; holding it cuts bullet damage by a quarter. */
class CigarSmokingTest {

    private static final List<SoundEvent> SOUNDS = new ArrayList<>();

    static {
        // The listener is registered once, when the class loads, and is never removed, so it keeps
        // collecting sounds for the rest of the run.
        NeoForge.EVENT_BUS.addListener(PlayLevelSoundEvent.class, e -> SOUNDS.add(e.getSound().value()));
    }

    @Test
    void dragExhalesAndTheHeldCigarCutsBullets() {
        ServerPlayer player = TestMod.player(0.5, 70, 0.5);
        ItemStack cigar = new ItemStack((Item) CommandoBoss.COMMANDO_CIGAR.get());
        player.setItemInHand(InteractionHand.OFF_HAND, cigar);
        SOUNDS.clear();
        cigar.use(player.level(), player, InteractionHand.OFF_HAND);
        // Each doTick call advances the held use by one tick, so DRAG_TICKS calls run the drag to
        // its end.
        for (int i = 0; i < CommandoCigarItem.DRAG_TICKS; i++) {
            player.doTick();
        }
        assertFalse(player.isUsingItem(), "the drag is over");
        assertTrue(SOUNDS.contains(SoundEvents.FIRE_EXTINGUISH), "and ends in an exhale");
        assertEquals(1, player.getOffhandItem().getCount(), "smoking never uses the cigar up");

        for (int i = 0; i < 60; i++) {
            player.tick(); // past the spawn protection
        }
        float before = player.getHealth();
        player.hurt(TestMod.level().damageSources().source(ResourceKey.create(Registries.DAMAGE_TYPE,
                ResourceLocation.fromNamespaceAndPath("tacz", "bullet"))), 8F);
        // An 8-point hit cut by a quarter leaves 8 * 0.75 = 6 taken, checked to within 1e-4.
        assertEquals(6F, before - player.getHealth(), 1e-4);
    }
}
