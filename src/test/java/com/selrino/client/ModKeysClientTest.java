/*
 * Reads the client's key mappings after the mod loads and checks the bound key of the pouch, night
 * vision, look-up and drone exit mappings.
 */
package com.selrino.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.platform.InputConstants;
import com.selrino.TestMod;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The client load registers the pouch, night vision, look-up and drone exit keys in the options. */
class ModKeysClientTest {

    @Test
    void keyMappingsAreRegistered() {
        TestMod.load();
        // Maps each mapping's name to its bound key code; toMap throws if two mappings share a
        // name.
        Map<String, Integer> keys = Arrays.stream(Minecraft.getInstance().options.keyMappings)
                .collect(Collectors.toMap(KeyMapping::getName, k -> k.getKey().getValue()));
        assertEquals(InputConstants.KEY_B, keys.get("key.selrino.open_pouch"));
        assertEquals(InputConstants.KEY_N, keys.get("key.selrino.night_vision"));
        assertEquals(InputConstants.KEY_W, keys.get("key.selrino.lookup"));
        // GLFW key constants share the code space of InputConstants, so either form compares
        // equal.
        assertEquals(GLFW.GLFW_KEY_X, keys.get("key.selrino.drone_exit"));
    }
}
