/*
 * Checks, against the running test server's recipe manager, that the TACZ AK-47 recipe key
 * resolves to nothing after startup, while the mod's gunsmith AK-47 recipe exists and its result
 * reports the TACZ AK-47 gun id.
 */
package com.selrino.gunparts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.SelriNo;
import com.selrino.TestMod;
import com.tacz.guns.api.item.IGun;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;

import org.junit.jupiter.api.Test;

/** On server start the REPLACE policy drops TACZ's AK-47 recipe in favour of the mod's gunsmith one. */
class GunRecipeReplacerTest {

    @Test
    void serverStartReplacesTaczAk47Recipe() {
        MinecraftServer server = TestMod.server();
        RecipeManager manager = server.getRecipeManager();
        assertTrue(manager.byKey(ResourceLocation.parse("tacz:gun/ak47")).isEmpty(), "TACZ's AK-47 recipe is gone");
        // orElseThrow fails the test outright if the gunsmith recipe was not loaded, before the
        // gun id is read from its result.
        ItemStack ak47 = manager.byKey(SelriNo.id("gunsmith/ak47")).orElseThrow().value().getResultItem(server.registryAccess());
        assertEquals(ResourceLocation.parse("tacz:ak47"), IGun.getIGunOrNull(ak47).getGunId(ak47), "ours makes the AK-47");
    }
}
