/*
 * Checks the mod's five creative tabs against its item registry, their position in the sorted tab
 * list, their styling, their shipped textures and their lang keys. Every test starts from tabs(),
 * which fetches the tabs in TABS order and builds their contents with default feature flags.
 * collect() turns a fill method into a plain list, so the expected set can include magazine, belt
 * and speedloader variants. The sort test compares what the tabs show with that expected set, and
 * the style and texture tests walk the same five tabs. The text test reads the German and English
 * lang files from the classpath through lang().
 */
package com.selrino.gametest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrino.SelriNo;
import com.selrino.compat.CreateBrass;
import com.selrino.magazine.AmmoBeltItem;
import com.selrino.magazine.MagazineItem;
import com.selrino.magazine.SpeedloaderItem;
import com.selrino.registry.CommandoBoss;
import com.selrino.registry.ModCreativeTab;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.neoforged.neoforge.common.CreativeModeTabRegistry;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Kreativmodus-Tabs: statt eines Sammel-Tabs gibt es fuenf Tabs (Munition,
 * Ausruestung, Geraete, Drohnen, Gegner & Bosse), die direkt hintereinander
 * stehen und einen eigenen Stil haben.
 *
 * Gepruefte Behauptungen:
 *  - jedes selrino:-Item erscheint genau einmal in den fuenf Tabs;
 *    Magazine, Gurte und Speedloader ueber ihre eigenen Fuellmethoden,
 *    von Create ersetzte Teile und versteckte Items gar nicht
 *   -> modItemsAreSortedIntoFiveThemedTabs
 *  - Spawn-Eier, auch Sigma-Steve, stehen nur unter "Gegner & Bosse"
 *   -> spawnEggsLiveInTheEnemyTabIncludingSigmaSteve
 *  - die fuenf stehen direkt hintereinander; jeder Tab hat eigenen
 *    Hintergrund, eigene Beschriftungsfarbe, eigenen Scroller und eigene Buttons
 *   -> themedTabsStandTogetherInTheirOwnStyle
 *   -> ownBackgroundsAndSteelTabButtonsAreShipped (alle Grafiken ausgeliefert)
 *  - alle neuen Texte gibt es auf Deutsch und Englisch
 *   -> tabAndUnitInventoryTextsExistInGermanAndEnglish
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class CreativeTabGameTests {

    /**
     * The order matters. tabs() returns the tabs in this order, the spawn egg test finds the enemy
     * tab by its index here, and the sort test expects exactly this sequence.
     */
    static final List<String> TABS = List.of("ammo", "gear", "machines", "drones", "enemies");

    /** Baut die fuenf Tabs mit den Parametern wie im Spiel, ohne Operator-Items. */
    static List<CreativeModeTab> tabs(GameTestHelper helper) {
        // These are the default feature flags, and false leaves out operator-only items.
        // buildContents must run with them before getDisplayItems holds anything.
        CreativeModeTab.ItemDisplayParameters params = new CreativeModeTab.ItemDisplayParameters(
                FeatureFlags.DEFAULT_FLAGS, false, helper.getLevel().registryAccess());
        List<CreativeModeTab> out = new ArrayList<>();
        for (String name : TABS) {
            // Each tab is looked up by a fixed id in the selrino namespace, and a missing
            // registration comes back as null.
            CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB
                    .get(ResourceLocation.fromNamespaceAndPath("selrino", name));
            // assertTrue throws on failure, so buildContents is never reached for a missing tab.
            helper.assertTrue(tab != null, "creative tab selrino:" + name + " exists");
            // Building fills the tab's display items. The tests read getDisplayItems only after
            // this, on the same tab objects returned here.
            tab.buildContents(params);
            out.add(tab);
        }
        return out;
    }

    /**
     * Runs a fill method against an output that records every stack and ignores its visibility.
     * The result is exactly what that method would put into a tab.
     */
    static List<ItemStack> collect(Consumer<CreativeModeTab.Output> fill) {
        List<ItemStack> out = new ArrayList<>();
        // Only the two-argument accept is overridden, and the other Output overloads are defaults
        // that end up here. So every way a fill method adds a stack is recorded.
        fill.accept(new CreativeModeTab.Output() {
            @Override public void accept(ItemStack stack, CreativeModeTab.TabVisibility vis) { out.add(stack); }
        });
        // Stacks are kept in the order the fill method emits them, duplicates included.
        return out;
    }

    /** Items, die bewusst in keinem Tab stehen. */
    static final Set<String> HIDDEN = Set.of("giga_steve_spawn_egg", "herobrine_steve_spawn_egg",
            "commando_cigar", "sentry_turret_kit", "henry_core", "giga_henry_spawn_egg");

    @GameTest(template = "platform")
    public static void modItemsAreSortedIntoFiveThemedTabs(GameTestHelper helper) {
        // Der alte Tab ist komplett weg.
        helper.assertTrue(BuiltInRegistries.CREATIVE_MODE_TAB.get(SelriNo.id("main")) == null,
                "the old single tab is gone");

        // The five tabs are built once, and both comparisons below read the same built contents.
        List<CreativeModeTab> tabs = tabs(helper);

        // Sollmenge: alle Items des Mods ohne versteckte und von Create ersetzte;
        // Magazine, Gurte und Speedloader kommen ueber ihre eigenen Fuellmethoden.
        List<ItemStack> expected = new ArrayList<>();
        // Walks the whole item registry and keeps only this mod's namespace. Hidden items and
        // items replaced by Create brass never enter the expected set.
        for (Item item : BuiltInRegistries.ITEM) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
            // Items from any other namespace are skipped, so the expected set is limited to this
            // mod just like the shown set.
            if (!id.getNamespace().equals("selrino")) continue;
            // HIDDEN is matched on the registry path alone. For example, henry_core is skipped
            // without checking its class or Create status.
            if (HIDDEN.contains(id.getPath())) continue;
            // Magazine items are left out as bare stacks because their variants come from the fill
            // methods below. A bare stack here would expect an entry the tabs never show.
            if (item instanceof MagazineItem) continue; // einzeln unten
            // The replacement check uses a default stack of the item, the same kind of stack the
            // expected list holds.
            if (CreateBrass.replaced(new ItemStack(item))) continue;
            // A default stack with no extra components, which must equal a displayed stack in both
            // item and components to count.
            expected.add(new ItemStack(item));
        }
        // The fill methods' own stacks are added as they are, so every component variant they
        // produce must appear once in the tabs.
        expected.addAll(collect(MagazineItem::fillCreativeTab));
        expected.addAll(collect(AmmoBeltItem::fillCreativeTab));
        expected.addAll(collect(SpeedloaderItem::fillCreativeTab));

        // Only this namespace is counted, so items from other mods in these tabs do not change the
        // totals.
        List<ItemStack> shown = new ArrayList<>();
        // Display items of all five tabs are pooled, so an item shown once in each of two tabs
        // counts as 2.
        for (CreativeModeTab tab : tabs) {
            for (ItemStack s : tab.getDisplayItems()) {
                if (BuiltInRegistries.ITEM.getKey(s.getItem()).getNamespace().equals("selrino")) shown.add(s);
            }
        }

        // Jedes erwartete Item genau einmal angezeigt.
        List<String> missing = new ArrayList<>();
        for (ItemStack e : expected) {
            // Stacks match on item and components, so variants of one item that differ only in
            // components count separately. n=0 means missing and n=2 means duplicated; both are
            // reported as "path=n".
            long n = shown.stream()
                    .filter(s -> ItemStack.isSameItemSameComponents(s, e))
                    .count();
            // For example, a magazine variant missing from every tab is listed as its path
            // followed by =0.
            if (n != 1) missing.add(BuiltInRegistries.ITEM.getKey(e.getItem()).getPath() + "=" + n);
        }
        // ...und kein von Create ersetztes Item angezeigt.
        for (ItemStack s : shown) {
            // The shown stacks themselves are checked, so a replaced item reached through a fill
            // method is caught too, not only registry entries.
            if (CreateBrass.replaced(s)) {
                missing.add(BuiltInRegistries.ITEM.getKey(s.getItem()).getPath() + " shown although Create brass replaces it");
            }
        }
        // All problems are gathered first, so one failure lists every missing, duplicated or
        // replaced item together.
        helper.assertTrue(missing.isEmpty(),
                "every item exactly once over the five tabs (wrong: " + missing + ")");
        // The loop above only looks at expected stacks, so this size check is what catches extra
        // entries. For example, 40 expected stacks each found once but 41 shown fails here.
        helper.assertTrue(shown.size() == expected.size(),
                "no extra entries (" + shown.size() + " shown, " + expected.size() + " expected)");

        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void spawnEggsLiveInTheEnemyTabIncludingSigmaSteve(GameTestHelper helper) {
        List<CreativeModeTab> tabs = tabs(helper);
        // tabs() keeps the TABS order, so this index picks the enemy tab.
        CreativeModeTab enemies = tabs.get(TABS.indexOf("enemies"));

        // Kein Spawn-Ei in einem der anderen vier Tabs.
        for (CreativeModeTab tab : tabs) {
            // Every tab, the enemy tab included, is scanned, and assertTrue stops at the first
            // spawn egg found outside the enemy tab.
            for (ItemStack s : tab.getDisplayItems()) {
                if (s.getItem() instanceof SpawnEggItem) {
                    // The message shows the registry id of the egg found in the wrong tab.
                    helper.assertTrue(tab == enemies, "spawn egg " + BuiltInRegistries.ITEM.getKey(s.getItem())
                            + " only in " + "Gegner & Bosse");
                }
            }
        }

        // Sigma-Steve insbesondere: der Endgegner steht unter Gegner & Bosse.
        helper.assertTrue(enemies.getDisplayItems().stream()
                        .anyMatch(s -> s.is(CommandoBoss.COMMANDO_STEVE_SPAWN_EGG.get())),
                "the end boss Sigma-Steve can be spawned from the creative menu");
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void themedTabsStandTogetherInTheirOwnStyle(GameTestHelper helper) {
        List<CreativeModeTab> tabs = tabs(helper);
        // NeoForge's sorted list of all creative tabs. Positions in it are compared through
        // indexOf on the same tab objects.
        List<CreativeModeTab> sorted = CreativeModeTabRegistry.getSortedCreativeModeTabs();

        // Direkt hintereinander in genau dieser Reihenfolge.
        int first = sorted.indexOf(tabs.get(0));
        // indexOf gives -1 when the ammo tab is missing from the sorted list.
        helper.assertTrue(first >= 0, "tabs are sorted in");
        for (int i = 0; i < tabs.size(); i++) {
            // Tab i must sit at position first + i, which makes the five tabs consecutive. The
            // message lists the sorted ids from two before the first tab to eight after it,
            // clipped to the list bounds.
            helper.assertTrue(sorted.indexOf(tabs.get(i)) == first + i,
                    "tab " + TABS.get(i) + " follows directly (order ammo, gear, machines, drones, enemies; sorted: "
                            + sorted.subList(Math.max(0, first - 2), Math.min(sorted.size(), first + 9))
                            .stream().map(BuiltInRegistries.CREATIVE_MODE_TAB::getKey).toList() + ")");

            // Background, label colour and contents are checked per tab inside the same loop, so
            // the message names the first tab that fails.
            CreativeModeTab tab = tabs.get(i);
            // Eigener Hintergrund aus unserem Namespace.
            helper.assertTrue(tab.getBackgroundTexture().getNamespace().equals("selrino"),
                    "own background for " + TABS.get(i));
            // Kein Vanilla-Beschriftungsgrau.
            helper.assertTrue(tab.getLabelColor() != 0x404040, "own label color for " + TABS.get(i));
            // Kein Tab ist leer.
            helper.assertTrue(!tab.getDisplayItems().isEmpty(), "tab " + TABS.get(i) + " is not empty");
        }
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void tabAndUnitInventoryTextsExistInGermanAndEnglish(GameTestHelper helper) {
        // Ohne Client sind die Lang-Dateien die pruefbare Stelle fuer beide Sprachen.
        List<String> keys = new ArrayList<>();
        // One itemGroup key per tab is built from TABS, so a new tab name needs its key in both
        // files.
        for (String name : TABS) keys.add("itemGroup.selrino." + name);
        for (String k : List.of("gun", "ammo", "rounds", "no_gun", "mounted", "gun_hint",
                "ammo_hint", "ammo_any")) keys.add("gui.selrino.unit_inventory." + k);
        // Two further keys are added outside the loop, one of them under unit_settings instead of
        // unit_inventory.
        keys.add("gui.selrino.unit_inventory.settings");
        keys.add("gui.selrino.unit_settings.inventory");
        // The same key list is checked against both files, and each message names its language and
        // all of that file's missing keys at once.
        for (String lang : List.of("de_de", "en_us")) {
            // Reads a fresh JsonObject per language from the classpath.
            JsonObject json = lang(lang);
            // has() only checks that the key is present. An empty string still counts.
            List<String> missing = keys.stream().filter(k -> !json.has(k)).toList();
            // A failure on the first language ends the test, so English is only checked once
            // German passes.
            helper.assertTrue(missing.isEmpty(), lang + " lacks " + missing);
        }
        helper.succeed();
    }

    /**
     * Reads the lang file from the classpath. An IOException is rethrown unchecked because the
     * test methods declare no checked exceptions.
     */
    static JsonObject lang(String lang) {
        // try-with-resources closes the stream after parsing, on success and on failure alike.
        try (InputStream in = CreativeTabGameTests.class
                .getResourceAsStream("/assets/selrino/lang/" + lang + ".json")) {
            // The whole file is read as one JSON object, so key lookup is a plain has() on its top
            // level.
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @GameTest(template = "platform")
    public static void ownBackgroundsAndSteelTabButtonsAreShipped(GameTestHelper helper) {
        List<CreativeModeTab> tabs = tabs(helper);
        // Index i also names the tab in messages, which works because tabs() keeps TABS order.
        for (int i = 0; i < tabs.size(); i++) {
            CreativeModeTab tab = tabs.get(i);
            // Der Hintergrund muss als Textur ausgeliefert sein.
            String bg = "/assets/selrino/" + tab.getBackgroundTexture().getPath();
            // getResource looks the path up from the classpath root because it begins with a
            // slash.
            helper.assertTrue(CreativeTabGameTests.class.getResource(bg) != null,
                    "background " + bg + " is shipped");

            // Fuer jeden Button des Tabs muss tabSprite auf den eigenen Sprite zeigen,
            // und der Sprite muss ausgeliefert sein.
            for (String side : List.of("top", "bottom")) {
                for (String state : List.of("selected", "unselected")) {
                    // Sprite numbers 1 to 7 for each side and state give 2 × 2 × 7 = 28 button
                    // sprites checked per tab.
                    for (int n = 1; n <= 7; n++) {
                        // For example, side top, state selected and n 1 give the vanilla sprite
                        // tab_top_selected_1.
                        ResourceLocation vanilla = ResourceLocation.withDefaultNamespace(
                                "container/creative_inventory/tab_" + side + "_" + state + "_" + n);
                        // tabSprite is asked for the replacement of each vanilla button sprite for
                        // this tab.
                        ResourceLocation steel = ModCreativeTab.tabSprite(tab, vanilla);
                        // The mapping must keep the vanilla path and only swap the namespace to
                        // this mod.
                        helper.assertTrue(steel.equals(SelriNo.id(vanilla.getPath())),
                                "steel button " + vanilla.getPath() + " for " + TABS.get(i));
                        // Sprites liegen unter textures/gui/sprites.
                        String png = "/assets/selrino/textures/gui/sprites/"
                                + steel.getPath() + ".png";
                        // getResource returns null when the file is absent from the classpath, and
                        // that is what fails this check.
                        helper.assertTrue(CreativeTabGameTests.class.getResource(png) != null,
                                "sprite " + png + " is shipped");
                    }
                }
            }
            // Scroller: eigene Variante.
            ResourceLocation scroller = tab.getScrollerSprite();
            // All five tabs share the same scroller sprite.
            helper.assertTrue(scroller.equals(SelriNo.id("container/creative_inventory/scroller")),
                    "own scroller for " + TABS.get(i));
            // The scroller sprite's file is checked the same way as the button sprites.
            String png = "/assets/selrino/textures/gui/sprites/" + scroller.getPath() + ".png";
            helper.assertTrue(CreativeTabGameTests.class.getResource(png) != null,
                    "scroller " + png + " is shipped");
        }
        // Fremde Tabs behalten ihre Vanilla-Buttons.
        ResourceLocation vanilla = ResourceLocation.withDefaultNamespace("container/creative_inventory/tab_top_selected_1");
        // The vanilla combat tab is used as a tab this mod does not own, and getOrThrow throws if
        // it is missing.
        CreativeModeTab combat = BuiltInRegistries.CREATIVE_MODE_TAB
                .getOrThrow(CreativeModeTabs.COMBAT);
        // Reference equality: for foreign tabs, tabSprite must return the very location it was
        // given.
        helper.assertTrue(ModCreativeTab.tabSprite(combat, vanilla) == vanilla,
                "vanilla tabs keep their own buttons");
        helper.succeed();
    }
}
