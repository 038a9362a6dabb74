/*
 * Checks the gun packs shipped in the mod's resources, and the retiring of old packs from TACZ's
 * folder. Both bundled packs must declare the selrino namespace, and the ammo pack must hold an
 * ammo index for every AmmoClass. The m3e1 pack must load as an rpg that fires the rocket class.
 * RetiredGunPacks.retire runs on a temporary game folder; it must move only a retired pack whose
 * meta names selrino, and it returns the moved paths.
 */
package com.selrino.compat.tacz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrino.TestMod;
import com.selrino.ammo.AmmoClass;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.resource.CommonAssetsManager;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.pojo.AmmoIndexPOJO;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.api.Test;

/** The bundled gun packs are TACZ packs of this mod; a retired pack is moved out of TACZ's folder. */
class RetiredGunPacksTest {

    @Test
    void bundledPacksHoldTheClassAmmoAndTheLauncher(@TempDir Path game) throws IOException {
        for (String pack : List.of(AmmoGunPack.PACK_SRC, M3e1GunPack.PACK_SRC)) {
            assertEquals("selrino", json(pack + "/gunpack.meta.json").get("namespace").getAsString(), pack);
        }
        for (AmmoClass c : AmmoClass.values()) {
            // Index files are named by each class's serialized name and parsed with TACZ's own
            // Gson; a stack size below 1 fails the test.
            try (InputStream in = resource(AmmoGunPack.PACK_SRC + "/data/selrino/index/ammo/" + c.serializedName() + ".json")) {
                AmmoIndexPOJO index = CommonAssetsManager.GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                        AmmoIndexPOJO.class);
                assertTrue(index.getStackSize() >= 1, c.ammoId().toString());
            }
        }
        TestMod.packGun(M3e1GunPack.PACK_NAME, "m3e1");
        CommonGunIndex m3e1 = TimelessAPI.getCommonGunIndex(ResourceLocation.parse("selrino:m3e1")).orElseThrow();
        assertEquals("rpg", m3e1.getType());
        assertEquals(AmmoClass.ROCKET.ammoId(), m3e1.getGunData().getAmmoId(), "the launcher fires the rocket class");
        // The launcher fires the rocket class, yet it still reports guided_rocket as the round it
        // was defined with.
        assertEquals(ResourceLocation.parse("selrino:guided_rocket"), AmmoUnification.originalAmmo(m3e1.getGunData()));

        // A pack this mod retired moves to the backup folder; a user's own pack of that name stays.
        Path tacz = game.resolve("tacz");
        // A folder named like a retired pack, with selrino as its namespace, is what retire should
        // move.
        Path old = Files.createDirectories(tacz.resolve("selrino_rpg29"));
        Files.writeString(old.resolve("gunpack.meta.json"), "{\"namespace\":\"selrino\"}");
        List<Path> moved = RetiredGunPacks.retire(tacz, game.resolve("tacz_backup"));
        assertEquals(1, moved.size());
        // The returned path is the new location, and the meta file went with it.
        assertTrue(Files.isRegularFile(moved.getFirst().resolve("gunpack.meta.json")));
        assertTrue(Files.notExists(old));
        Files.createDirectories(old);
        // The same folder name with another namespace is left in place, and nothing is reported as
        // moved.
        Files.writeString(old.resolve("gunpack.meta.json"), "{\"namespace\":\"someone\"}");
        assertEquals(List.of(), RetiredGunPacks.retire(tacz, game.resolve("tacz_backup")));
        assertTrue(Files.exists(old), "not ours: left alone");
    }

    private static JsonObject json(String resource) throws IOException {
        try (InputStream in = resource(resource)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /**
     * A missing resource fails here, with its path as the message, rather than later as a null
     * stream.
     */
    private static InputStream resource(String path) {
        InputStream in = RetiredGunPacksTest.class.getResourceAsStream(path);
        assertNotNull(in, path);
        return in;
    }
}
