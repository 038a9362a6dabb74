/*
 * Checks the raid wave type two ways, with no enum extension to build the constant in the test.
 * The first test reads the proxy's parameters directly: a supplier for the gunner pillager entity
 * type and its per-wave spawn counts. The second reads the mod file from the classpath, follows
 * its enumExtensions path to the JSON entry, and checks the target enum, the name prefix, the
 * proxy field and the constructor descriptor against Raid.RaiderType.
 */
package com.selrino.mob;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrino.TestMod;
import com.selrino.registry.ModEntities;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.entity.raid.Raider;

import org.junit.jupiter.api.Test;

/**
 * The raid wave type. No enum extension runs here, so the test checks what FML would build the
 * constant from: the mods.toml entry, the enumextensions.json entry and the proxy it names.
 */
class GunnerRaidTest {

    /**
     * Reads a classpath resource whole as UTF-8; the try-with-resources closes the stream.
     */
    private static String read(String path) throws IOException {
        try (InputStream in = GunnerRaidTest.class.getResourceAsStream(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void theRaidEnumProxyNamesTheGunnerPillager() {
        TestMod.load();
        // Parameter 0 is a Supplier, so it is called here to get the entity type it names.
        Object type = ((Supplier<?>) GunnerRaid.GUNNER_PILLAGER.getParameter(0)).get();
        assertEquals(ModEntities.GUNNER_PILLAGER.get(), type);
        assertTrue(((EntityType<?>) type).create(TestMod.level()) instanceof Raider, "a raider can join a wave");
        // These are the per-wave spawn counts that Raid.RaiderType takes as its int[] argument:
        // none in the first three waves, then 1, 1, 2, 2 and 3.
        assertArrayEquals(new int[]{0, 0, 0, 1, 1, 2, 2, 3}, (int[]) GunnerRaid.GUNNER_PILLAGER.getParameter(1));
    }

    @Test
    void theModFileDeclaresTheExtensionThroughTheProxyAndASuppliersConstructor() throws Exception {
        // Multiline mode makes ^ match at each line start, so the enumExtensions key is found
        // wherever it sits in the TOML; group 1 is the quoted path.
        Matcher m = Pattern.compile("(?m)^enumExtensions\\s*=\\s*\"([^\"]+)\"").matcher(read("/META-INF/neoforge.mods.toml"));
        assertTrue(m.find(), "enumExtensions in neoforge.mods.toml");
        JsonObject entry = JsonParser.parseString(read("/" + m.group(1))).getAsJsonObject()
                .getAsJsonArray("entries").get(0).getAsJsonObject();

        // The JSON names classes with slashes, as JVM internal names do, so they are turned into
        // dots before comparing.
        assertEquals(Raid.RaiderType.class.getName(), entry.get("enum").getAsString().replace('/', '.'));
        assertTrue(entry.get("name").getAsString().startsWith("SELRINO_"), "prefixed with the mod id");
        JsonObject params = entry.getAsJsonObject("parameters");
        // The parameters entry points at a public static field, read by reflection with a null
        // target, which must be the same proxy object the first test used.
        assertEquals(GunnerRaid.GUNNER_PILLAGER, Class.forName(params.get("class").getAsString().replace('/', '.'))
                .getField(params.get("field").getAsString()).get(null));
        // An enum constructor's descriptor leaves out the name and ordinal the compiler puts first.
        assertEquals("(Ljava/util/function/Supplier;[I)V", entry.get("constructor").getAsString());
        // Checks only the last two parameter types of each declared constructor, since an enum
        // constructor also takes the constant's name and ordinal before them.
        boolean found = false;
        for (Constructor<?> c : Raid.RaiderType.class.getDeclaredConstructors()) {
            Class<?>[] p = c.getParameterTypes();
            found |= Arrays.equals(Arrays.copyOfRange(p, p.length - 2, p.length), new Class<?>[]{Supplier.class, int[].class});
        }
        assertTrue(found, "RaiderType has the (Supplier, int[]) constructor");
    }
}
