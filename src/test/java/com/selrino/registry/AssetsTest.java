/*
 * Cross-checks the mod's shipped resource files against the registries and the source code. Each
 * test gathers the keys or ids that must exist, removes those the asset file has, and compares
 * what is left with an empty collection. A failure therefore lists every missing entry at once.
 * The source-scanning tests read the main source tree by a relative path, so they rely on running
 * from the project root.
 */
package com.selrino.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrino.TestMod;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;

import org.junit.jupiter.api.Test;

/** The shipped assets: a translation for every name and literal key, a sound entry for every sound event. */
class AssetsTest {

    /**
     * Reads a classpath resource as a JSON object, failing with the path as the message if the
     * resource is absent.
     */
    private static JsonObject json(String path) throws IOException {
        try (InputStream in = AssetsTest.class.getResourceAsStream(path)) {
            assertNotNull(in, path);
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    @Test
    void everyRegisteredNameAndLiteralKeyIsTranslated() throws IOException {
        TestMod.load();
        JsonObject lang = json("/assets/selrino/lang/en_us.json");
        TreeSet<String> keys = new TreeSet<>();
        // Only ids in the selrino namespace are collected, so other mods' items do not count.
        BuiltInRegistries.ITEM.stream().filter(i -> BuiltInRegistries.ITEM.getKey(i).getNamespace().equals("selrino"))
                .forEach(i -> keys.add(i.getDescriptionId()));
        BuiltInRegistries.ENTITY_TYPE.stream().filter(e -> BuiltInRegistries.ENTITY_TYPE.getKey(e).getNamespace().equals("selrino"))
                .forEach(e -> keys.add(e.getDescriptionId()));
        // Every key string the code spells out whole.
        Pattern literal = Pattern.compile("\"([a-z_]+\\.selrino(\\.[a-z0-9_]+)+|key\\.categories\\.selrino)\"");
        try (Stream<Path> files = Files.walk(Path.of("src/main/java/com/selrino"))) {
            // Gametest sources are skipped; every other main Java file is scanned.
            for (Path file : files.filter(p -> p.toString().endsWith(".java") && !p.toString().contains("gametest")).toList()) {
                Matcher m = literal.matcher(Files.readString(file));
                while (m.find()) {
                    // Strings starting with com. also match the pattern, such as a package name
                    // with selrino parts, but they are not translation keys.
                    if (!m.group(1).startsWith("com.")) keys.add(m.group(1));
                }
            }
        }
        // The sorted set makes a failure list the missing keys in order.
        keys.removeIf(lang::has);
        assertEquals(new TreeSet<>(), keys);
    }

    @Test
    void everyKeyTheScreensAndBossBarBuildIsTranslated() throws IOException {
        JsonObject lang = json("/assets/selrino/lang/en_us.json");
        TreeSet<String> keys = new TreeSet<>();
        // The boss bar names Giga Henry's phases, 1 to 4.
        for (int phase = 1; phase <= 4; phase++) keys.add("boss.selrino.giga_henry.phase" + phase);
        // A screen's tooltip picks its key among the literals after "String key =", then adds a prefix and a suffix.
        Pattern built = Pattern.compile("translatable\\(\"([a-z_.]+)\" \\+ key(?: \\+ \"([a-z_]+)\")?\\)");
        Pattern part = Pattern.compile("\"([a-z_.]+)\"");
        try (Stream<Path> files = Files.walk(Path.of("src/main/java/com/selrino/client"))) {
            for (Path file : files.filter(p -> p.toString().endsWith("Screen.java")).toList()) {
                String text = Files.readString(file);
                Matcher m = built.matcher(text);
                while (m.find()) {
                    // Only the text between the nearest preceding String key = and the call is
                    // searched, so literals from an earlier key assignment are not mixed in.
                    Matcher name = part.matcher(text.substring(text.lastIndexOf("String key =", m.start()), m.start()));
                    while (name.find()) {
                        // For instance, literals "ammo" and "fuel" before
                        // translatable("tooltip.selrino." + key + "_hint") give
                        // tooltip.selrino.ammo_hint and tooltip.selrino.fuel_hint. Literals that
                        // already contain selrino are full keys, not parts, so they are skipped.
                        if (!name.group(1).contains("selrino")) keys.add(m.group(1) + name.group(1) + (m.group(2) == null ? "" : m.group(2)));
                    }
                }
            }
        }
        keys.removeIf(lang::has);
        assertEquals(new TreeSet<>(), keys);
    }

    @Test
    void everySoundEventAndCasingParticleHasItsDefinition() throws IOException {
        TestMod.load();
        JsonObject sounds = json("/assets/selrino/sounds.json");
        // A sound event with path p needs a top-level entry named p in sounds.json.
        List<String> missing = BuiltInRegistries.SOUND_EVENT.keySet().stream()
                .filter(id -> id.getNamespace().equals("selrino") && !sounds.has(id.getPath()))
                .map(Object::toString).toList();
        assertEquals(List.of(), missing);
        // Each selrino particle type needs its particles/<path>.json definition on the classpath.
        BuiltInRegistries.PARTICLE_TYPE.keySet().stream().filter(id -> id.getNamespace().equals("selrino"))
                .forEach(id -> assertNotNull(AssetsTest.class.getResource("/assets/selrino/particles/" + id.getPath() + ".json"), id.toString()));
    }
}
