/*
 * Checks selrino.mixins.json against the compiled mixin classes, and checks that CreateMixinPlugin
 * holds back the Create mixin. The first test reads the config's package and plugin, gathers every
 * entry of the "mixins" and "client" arrays, and compares that set with the top-level classes
 * found under the package folder on the class path. A mixin class left out of the config, or an
 * entry with no class, fails it.
 */
package com.selrino.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrino.TestMod;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** The mixin config lists exactly the mod's mixins, and the Create mixin waits for Create. */
class CreateMixinPluginTest {

    @Test
    void configListsEveryMixinClassOnItsSide() throws IOException, URISyntaxException {
        JsonObject config;
        try (var in = new InputStreamReader(getClass().getResourceAsStream("/selrino.mixins.json"), StandardCharsets.UTF_8)) {
            config = JsonParser.parseReader(in).getAsJsonObject();
        }
        String pkg = config.get("package").getAsString();
        assertEquals(CreateMixinPlugin.class.getName(), config.get("plugin").getAsString());
        Set<String> listed = new TreeSet<>();
        for (String side : new String[] {"mixins", "client"}) {
            for (JsonElement e : config.getAsJsonArray(side)) {
                // An entry belongs in "client" exactly when it starts with "client.", and in
                // "mixins" otherwise.
                assertTrue(side.equals("client") == e.getAsString().startsWith("client."), e.getAsString() + " on its side");
                listed.add(pkg + "." + e.getAsString());
            }
        }
        Path root = Path.of(getClass().getResource("/" + pkg.replace('.', '/')).toURI());
        Set<String> compiled = new TreeSet<>();
        try (Stream<Path> files = Files.walk(root)) {
            // Relative class file paths become dotted names; nested classes, whose names contain
            // "$", are skipped, since only top-level mixins are listed.
            files.map(p -> root.relativize(p).toString().replace('/', '.'))
                    .filter(n -> n.endsWith(".class") && !n.contains("$"))
                    .forEach(n -> compiled.add(pkg + "." + n.substring(0, n.length() - ".class".length())));
        }
        // Both sides are TreeSets, so order does not matter, and a name found on either side alone
        // fails the check.
        assertEquals(compiled, listed);
    }

    @Test
    void createMixinAppliesOnlyWithCreate() {
        TestMod.load();
        CreateMixinPlugin plugin = new CreateMixinPlugin();
        // No Create is present in the test run, so its goggle mixin is refused, while a mixin with
        // another target still applies.
        assertFalse(plugin.shouldApplyMixin("com.selrino.machine.MachineBlockEntity",
                "com.selrino.mixin.compat.create.MachineGoggleMixin"), "no Create installed here");
        assertTrue(plugin.shouldApplyMixin("com.tacz.guns.resource.pojo.data.gun.GunData",
                "com.selrino.mixin.GunDataMixin"));
    }
}
