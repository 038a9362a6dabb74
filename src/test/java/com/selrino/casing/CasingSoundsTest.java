/*
 * Checks CasingSounds.sound against the surface that CasingSurface.of derives from a block's state
 * and sound type. Wood gives a rifle or pistol clink, stone gives the casing type's own landing
 * sound, and wool gives one sound for every type.
 */
package com.selrino.casing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selrino.TestMod;
import com.selrino.ammo.CasingType;
import com.selrino.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** The clink a landing casing makes follows the block it lands on, per casing type on the hard surfaces. */
class CasingSoundsTest {

    @Test
    void surfacePicksTheSound() {
        // Loads the mod so that the sound holders resolve.
        TestMod.load();
        assertEquals(ModSounds.CASING_WOOD.rifle().get(), clink(CasingType.RIFLE, Blocks.OAK_PLANKS));
        assertEquals(ModSounds.CASING_WOOD.pistol().get(), clink(CasingType.P90, Blocks.OAK_PLANKS), "the P90 shares the pistol's");
        assertEquals(CasingType.SHOTGUN.landSound(), clink(CasingType.SHOTGUN, Blocks.STONE), "stone: the type's own");
        assertEquals(ModSounds.CASING_WOOL.get(), clink(CasingType.SNIPER, Blocks.WHITE_WOOL), "soft: one for all");
    }

    /** As a landing casing picks it: the surface from the block's state and sound type, then the sound. */
    private static SoundEvent clink(CasingType type, Block block) {
        // Uses the block's default state, and reads the sound type from that same state.
        var state = block.defaultBlockState();
        return CasingSounds.sound(type, CasingSurface.of(state, state.getSoundType()));
    }
}
