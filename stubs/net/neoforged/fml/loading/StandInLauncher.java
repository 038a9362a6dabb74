// Stand-in for FML's loader and the dedicated server's start (the host's part): it reads the mod's
// neoforge.mods.toml, constructs the @Mod class with its mod bus and container, registers the
// @EventBusSubscriber classes, posts the registration and setup events in NeoForge's order, starts a
// server with one overworld (commands, the mod's data, server starting), and reads console commands.
package net.neoforged.fml.loading;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.serialization.JsonOps;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.WritableRegistry;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.damagesource.DamageScaling;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.config.ModConfigs;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class StandInLauncher {

    /** What one start produced: the mod, its bus and container, and the running server. */
    public record Loaded(String modId, String version, Dist dist, Object mod, IEventBus modBus,
                         ModContainer container, List<Class<?>> subscribers, MinecraftServer server,
                         List<String> clientEvents) {
    }

    private static Loaded loaded;

    private static final ProfilerFiller NO_PROFILER = new ProfilerFiller() {
        @Override
        public void push(String name) {
        }

        @Override
        public void pop() {
        }
    };

    private StandInLauncher() {}

    /** Starts with the side named by -Dselrino.dist (client) or a --client argument; dedicated server by default. */
    public static void main(String[] args) throws IOException {
        boolean client = "client".equalsIgnoreCase(System.getProperty("selrino.dist"))
                || List.of(args).contains("--client");
        Loaded l = load(client ? Dist.CLIENT : Dist.DEDICATED_SERVER);
        summary(l, System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("> " + line);
            for (String feedback : runCommand(line)) {
                System.out.println(feedback);
            }
        }
        // No ServerStoppingEvent or ServerStoppedEvent is posted and configs are not unloaded when
        // input ends.
        System.out.println("Stopping the server");
    }

    /** Loads the mod once per JVM, on the given side; a second call returns the first load. */
    public static synchronized Loaded load(Dist dist) {
        if (loaded != null) {
            if (loaded.dist() != dist) {
                throw new IllegalStateException("already loaded as " + loaded.dist());
            }
            return loaded;
        }
        try {
            loaded = start(dist);
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException("the mod failed to load", e);
        }
        return loaded;
    }

    /** Runs one console line as an operator in the overworld and returns its feedback, one line each. */
    public static List<String> runCommand(String line) {
        MinecraftServer server = load(loaded == null ? Dist.DEDICATED_SERVER : loaded.dist()).server();
        CommandSourceStack source = server.createCommandSourceStack();
        List<String> out = new ArrayList<>();
        try {
            server.getCommands().getDispatcher().execute(line.startsWith("/") ? line.substring(1) : line, source);
        } catch (Exception e) {
            out.add("Error: " + e.getMessage());
        }
        for (Component c : source.feedback()) {
            out.add(c.getString());
        }
        return out;
    }

    private static Loaded start(Dist dist) throws ReflectiveOperationException, IOException {
        FMLEnvironment.dist = dist;
        ClassLoader loader = StandInLauncher.class.getClassLoader();
        Bootstrap.bootStrap();

        // 1. The mod file: its mods.toml names the mod id and version.
        Map<String, String> toml = readModsToml(loader);
        String modId = toml.get("modId");
        String version = toml.getOrDefault("version", "0");

        // 2. The mod's classes: the @Mod class and the automatic subscribers.
        Class<?> modClass = null;
        List<Class<?>> subscribers = new ArrayList<>();
        for (Class<?> c : scanClasses(loader, modId)) {
            Mod mod = c.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId)) {
                modClass = c;
            }
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            if (sub != null && (sub.modid().isEmpty() || sub.modid().equals(modId))
                    && List.of(sub.value()).contains(dist)) {
                subscribers.add(c);
            }
        }
        if (modClass == null) {
            throw new IllegalStateException("no @Mod(\"" + modId + "\") class found");
        }

        // 3. The mod bus and the container, as FML builds them.
        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).allowPerPhasePost().build();
        ModContainer container = new ModContainer(modId) {
            @Override
            public IEventBus getEventBus() {
                return modBus;
            }
        };
        // Only this mod's container is listed, so ModList.isLoaded is false for the gun mod whose
        // classes are loaded just below, while FML lists every mod it loads.
        ModList.of(List.of(container));
        LoadingModList.of(List.of(new net.neoforged.fml.loading.moddiscovery.ModFileInfo(List.of(modId))));
        Class.forName("net.neoforged.neoforge.registries.NeoForgeRegistries", true, loader);
        // TACZ, the required gun mod, registers its items, gunsmith recipe type and bullet entity as it loads.
        Class.forName("com.tacz.guns.init.ModItems", true, loader);
        Class.forName("com.tacz.guns.init.ModRecipe", true, loader);
        Class.forName("com.tacz.guns.entity.EntityKineticBullet", true, loader);

        // 4. Construct the mod, then inject the automatic subscribers.
        Object mod = construct(modClass, modBus, container, dist);
        for (Class<?> c : subscribers) {
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            (sub.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(c);
        }

        // 5. Registration, in the order the registries were created.
        List<Registry<?>> registries = new ArrayList<>();
        // No NewRegistryEvent is posted first, so a registry a mod would create through it never
        // exists and gets no RegisterEvent; only what BuiltInRegistries.REGISTRY already holds is
        // posted.
        for (Registry<?> r : BuiltInRegistries.REGISTRY) {
            registries.add(r);
        }
        for (Registry<?> r : registries) {
            modBus.post(new RegisterEvent(r.key(), r));
        }
        CommonHooks.modifyAttributes();
        SpawnPlacements.fireSpawnPlacementEvent();
        RegisterCapabilitiesEvent capabilities = new RegisterCapabilitiesEvent();
        // NeoForge's own providers (CapabilityHooks): a player's inventory is its item handler.
        capabilities.registerEntity(net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.ENTITY,
                net.minecraft.world.entity.EntityType.PLAYER,
                (player, context) -> new net.neoforged.neoforge.items.wrapper.PlayerInvWrapper(player.getInventory()));
        // ... and a chest's slots are its block item handler.
        capabilities.registerBlockEntity(net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.BLOCK,
                net.minecraft.world.level.block.entity.BlockEntityType.CHEST,
                (chest, side) -> new net.neoforged.neoforge.items.wrapper.InvWrapper(chest));
        // Of NeoForge's built-in item handler providers only the two above are registered, so
        // other vanilla containers such as hoppers or furnaces have no item handler here.
        modBus.post(capabilities);
        modBus.post(new RegisterPayloadHandlersEvent());

        // 6. Setup: common, then the client's registration events on a client.
        modBus.post(new FMLCommonSetupEvent(container));
        List<String> clientEvents = new ArrayList<>();
        if (dist.isClient()) {
            ClientStart.run(modBus, container, clientEvents);
        }

        // 7. The server: its registries with the data-driven ones, configs, data, commands.
        ClasspathResourceManager data = ClasspathResourceManager.fromClassLoader(loader, "data");
        RegistryAccess.Frozen access = serverRegistries(data);
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
            tab.buildContents(new CreativeModeTab.ItemDisplayParameters(FeatureFlags.DEFAULT_FLAGS, true, access));
        }
        MinecraftServer server = new MinecraftServer(access) {
        };
        // Configs load only here, after the setup events, so no spec has had acceptConfig called
        // during common or client setup; NeoForge loads COMMON and CLIENT configs before common
        // setup, STARTUP ones at registration, and SERVER ones in the server-about-to-start hook.
        for (ModConfig.Type type : List.of(ModConfig.Type.STARTUP, ModConfig.Type.COMMON, ModConfig.Type.SERVER)) {
            loadConfigs(type);
        }
        if (dist.isClient()) {
            loadConfigs(ModConfig.Type.CLIENT);
        }
        ServerLifecycleHooks.handleServerAboutToStart(server);
        addSpawns(data, access);
        loadLanguage(loader);
        bindTags(data, access);
        // DEDICATED is passed even on a client, where the game's integrated server passes
        // INTEGRATED, so commands limited to one environment register as on a dedicated server.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher(),
                Commands.CommandSelection.DEDICATED, CommandBuildContext.simple(access, FeatureFlags.DEFAULT_FLAGS)));
        AddReloadListenerEvent reload = NeoForge.EVENT_BUS.post(new AddReloadListenerEvent(access));
        List<PreparableReloadListener> listeners = new ArrayList<>();
        listeners.add(server.getRecipeManager());
        listeners.add(server.getAdvancements());
        listeners.addAll(reload.getListeners());
        // Each listener's prepare and apply both finish before the next listener starts, whereas
        // the game runs every listener's prepare before any apply.
        for (PreparableReloadListener listener : listeners) {
            listener.reload(new PreparableReloadListener.PreparationBarrier() {
                @Override
                public <T> CompletableFuture<T> wait(T value) {
                    return CompletableFuture.completedFuture(value);
                }
            }, data, NO_PROFILER, NO_PROFILER, Runnable::run, Runnable::run).join();
        }
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        return new Loaded(modId, version, dist, mod, modBus, container, List.copyOf(subscribers), server,
                List.copyOf(clientEvents));
    }

    /** The client's part, kept apart so a dedicated server never touches client classes. */
    private static final class ClientStart {
        static void run(IEventBus modBus, ModContainer container, List<String> posted) {
            post(modBus, posted, new net.neoforged.neoforge.client.event.EntityRenderersEvent.RegisterLayerDefinitions());
            post(modBus, posted, new net.neoforged.neoforge.client.event.EntityRenderersEvent.RegisterRenderers());
            List<net.minecraft.client.KeyMapping> keys = new ArrayList<>();
            post(modBus, posted, new net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent(keys));
            // NeoForge appends the registered mappings to the options' table, where the controls screen reads them.
            net.minecraft.client.Options options = net.minecraft.client.Minecraft.getInstance().options;
            keys.addAll(0, List.of(options.keyMappings));
            options.keyMappings = keys.toArray(net.minecraft.client.KeyMapping[]::new);
            net.minecraft.client.gui.screens.MenuScreens.init();
            posted.add(net.neoforged.neoforge.client.event.RegisterMenuScreensEvent.class.getName());
            post(modBus, posted, new net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent(
                    net.minecraft.client.Minecraft.getInstance().particleEngine));
            post(modBus, posted, new net.neoforged.neoforge.client.event.RegisterColorHandlersEvent.Item(new LinkedHashMap<>()));
            post(modBus, posted, new net.neoforged.neoforge.client.event.RegisterItemDecorationsEvent(new LinkedHashMap<>()));
            post(modBus, posted, new net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent(new LinkedHashMap<>()));
            post(modBus, posted, new net.neoforged.neoforge.client.event.ModelEvent.RegisterAdditional(new LinkedHashSet<>()));
            post(modBus, posted, new FMLClientSetupEvent(container));
        }

        private static void post(IEventBus bus, List<String> posted, Event event) {
            bus.post(event);
            posted.add(event.getClass().getName());
        }
    }

    private static Object construct(Class<?> modClass, IEventBus modBus, ModContainer container, Dist dist)
            throws ReflectiveOperationException {
        // FML refuses a mod class without exactly one public constructor and also accepts an
        // FMLModContainer parameter; here the first public constructor whose parameters are all
        // IEventBus, ModContainer or Dist is used, and getConstructors gives no fixed order.
        for (Constructor<?> ctor : modClass.getConstructors()) {
            Class<?>[] types = ctor.getParameterTypes();
            Object[] args = new Object[types.length];
            boolean ok = true;
            for (int i = 0; i < types.length; i++) {
                if (types[i] == IEventBus.class) {
                    args[i] = modBus;
                } else if (types[i] == ModContainer.class) {
                    args[i] = container;
                } else if (types[i] == Dist.class) {
                    args[i] = dist;
                } else {
                    ok = false;
                }
            }
            if (ok) {
                return ctor.newInstance(args);
            }
        }
        throw new IllegalStateException(modClass + " has no constructor FML can call");
    }

    /** NeoForge's server loads every mod's en_us.json, so messages read as text on the console too. */
    private static void loadLanguage(ClassLoader loader) throws IOException {
        Map<String, String> translations = new HashMap<>();
        ClasspathResourceManager assets = ClasspathResourceManager.fromClassLoader(loader, "assets");
        for (Resource resource : assets.listResources("lang", id -> id.getPath().endsWith("/en_us.json")).values()) {
            for (Map.Entry<String, JsonElement> e : readJson(resource).getAsJsonObject().entrySet()) {
                translations.put(e.getKey(), e.getValue().getAsString());
            }
        }
        Language.inject(Language.fromMap(translations));
    }

    private static void loadConfigs(ModConfig.Type type) {
        // No config file here: each spec is loaded with its defaults, as on a fresh world.
        for (ModConfig config : ModConfigs.getConfigSet(type)) {
            // save on this loaded config does nothing, so a value a mod sets and saves stays in
            // memory and is never written to a file as FML would.
            config.getSpec().acceptConfig(() -> { });
        }
    }

    /** Built-in registries plus the data-driven ones the mod reads, filled from the data folders. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static RegistryAccess.Frozen serverRegistries(ClasspathResourceManager data) throws IOException {
        Map<ResourceKey<? extends Registry<?>>, Registry<?>> all = new LinkedHashMap<>();
        for (Registry<?> r : BuiltInRegistries.REGISTRY) {
            all.put(r.key(), r);
        }
        // The game's own data pack: every vanilla damage type the stand-ins name, then data/<ns>/damage_type/.
        MappedRegistry<DamageType> damageTypes = vanilla(Registries.DAMAGE_TYPE, DamageTypes.class,
                key -> new DamageType(key.location().getPath(), DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1f));
        // Every vanilla type gets its key path as message id, scaling
        // WHEN_CAUSED_BY_LIVING_NON_PLAYER and exhaustion 0.1, whereas the game's data gives many
        // other values (in_fire's message id is inFire), so death message keys and exhaustion can
        // differ from the game.
        all.put(Registries.DAMAGE_TYPE, readRegistry(damageTypes, DamageType.DIRECT_CODEC, data, all));
        // Worldgen: the vanilla biomes the stand-ins name, with the biome tags of data/<ns>/tags/worldgen/biome/,
        // then data/<ns>/worldgen/structure/ and structure_set/, each read through its codec with the registries so far.
        MappedRegistry<Biome> biomes = vanilla(Registries.BIOME, Biomes.class, key -> new Biome.BiomeBuilder().build());
        // No vanilla biome data is read: each vanilla biome is what a bare BiomeBuilder builds,
        // and its only tags are those in VANILLA_WORLD_TAGS or the mod's files.
        bindTags(biomes, data);
        all.put(Registries.BIOME, biomes);
        all.put(Registries.STRUCTURE, readRegistry(newRegistry(Registries.STRUCTURE), Structure.DIRECT_CODEC, data, all));
        all.put(Registries.STRUCTURE_SET,
                readRegistry(newRegistry(Registries.STRUCTURE_SET), StructureSet.DIRECT_CODEC, data, all));
        // Loot tables (data/<ns>/loot_table/), which the server reads into its reloadable registries.
        all.put(Registries.LOOT_TABLE, readRegistry(newRegistry(Registries.LOOT_TABLE),
                net.minecraft.world.level.storage.loot.LootTable.DIRECT_CODEC, data, all));
        // Only these three are added, empty; the game's other data-pack registries, such as
        // enchantments or dimension types, are absent from the frozen access, and none comes from
        // DataPackRegistryEvent.NewRegistry, which is never posted.
        for (ResourceKey<? extends Registry<?>> key : List.of(Registries.WORLD_PRESET, Registries.TRIM_PATTERN,
                Registries.TRIM_MATERIAL)) {
            all.putIfAbsent(key, newRegistry((ResourceKey) key));
        }
        return new RegistryAccess.ImmutableRegistryAccess(all).freeze();
    }

    private static <T> MappedRegistry<T> newRegistry(ResourceKey<? extends Registry<T>> key) {
        return new MappedRegistry<>(key, com.mojang.serialization.Lifecycle.stable());
    }

    /** A registry holding one value per ResourceKey constant of the given vanilla keys class. */
    @SuppressWarnings("unchecked")
    private static <T> MappedRegistry<T> vanilla(ResourceKey<? extends Registry<T>> key, Class<?> keys,
                                                 java.util.function.Function<ResourceKey<T>, T> value) {
        MappedRegistry<T> registry = newRegistry(key);
        for (Field f : keys.getFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == ResourceKey.class) {
                try {
                    ResourceKey<T> entry = (ResourceKey<T>) f.get(null);
                    registry.register(entry, value.apply(entry), RegistrationInfo.BUILT_IN);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return registry;
    }

    /** Fills a data-driven registry from data/<ns>/<registry path>/, each file read through the codec. */
    private static <T> MappedRegistry<T> readRegistry(MappedRegistry<T> registry, com.mojang.serialization.Codec<T> codec,
                                                      ClasspathResourceManager data,
                                                      Map<ResourceKey<? extends Registry<?>>, Registry<?>> sofar) throws IOException {
        ResourceKey<? extends Registry<T>> key = registry.key();
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, new RegistryAccess.ImmutableRegistryAccess(sofar));
        String dir = key.location().getPath();
        for (Map.Entry<ResourceLocation, Resource> e : data.listResources(dir, id -> id.getPath().endsWith(".json")).entrySet()) {
            ResourceLocation file = e.getKey();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getNamespace(),
                    file.getPath().substring(dir.length() + 1, file.getPath().length() - 5));
            T value = codec.parse(ops, readJson(e.getValue())).getOrThrow();
            registry.register(ResourceKey.create(key, id), value, RegistrationInfo.BUILT_IN);
        }
        return registry;
    }

    /** The vanilla item tags the mod's machines, recipes and rules read, with their vanilla members (the game's data pack). */
    private static final Map<String, List<String>> VANILLA_ITEM_TAGS = Map.of(
            "minecraft:swords", List.of("minecraft:diamond_sword", "minecraft:stone_sword", "minecraft:golden_sword",
                    "minecraft:netherite_sword", "minecraft:wooden_sword", "minecraft:iron_sword"),
            "minecraft:sand", List.of("minecraft:sand", "minecraft:red_sand", "minecraft:suspicious_sand"),
            "minecraft:planks", List.of("minecraft:oak_planks", "minecraft:spruce_planks", "minecraft:birch_planks",
                    "minecraft:jungle_planks", "minecraft:acacia_planks", "minecraft:dark_oak_planks",
                    "minecraft:mangrove_planks", "minecraft:cherry_planks", "minecraft:bamboo_planks",
                    "minecraft:crimson_planks", "minecraft:warped_planks"));

    /** The vanilla biome, fluid, block and damage type tags the mod's rules and biome modifiers read, with their vanilla members (the game's data pack). */
    private static final Map<ResourceKey<?>, Map<String, List<String>>> VANILLA_WORLD_TAGS = Map.of(
            Registries.BIOME, vanillaBiomeTags(),
            Registries.FLUID, Map.of("minecraft:lava", List.of("minecraft:lava", "minecraft:flowing_lava")),
            Registries.BLOCK, Map.of("minecraft:base_stone_overworld", List.of("minecraft:stone", "minecraft:granite",
                    "minecraft:diorite", "minecraft:andesite", "minecraft:tuff", "minecraft:deepslate")),
            Registries.DAMAGE_TYPE, Map.of(
                    "minecraft:is_explosion", ids("fireworks explosion player_explosion bad_respawn_point"),
                    "minecraft:is_projectile", ids("arrow trident mob_projectile unattributed_fireball fireball"
                            + " wither_skull thrown wind_charge"),
                    "minecraft:is_fire", ids("in_fire campfire on_fire lava hot_floor unattributed_fireball fireball"),
                    "minecraft:is_lightning", ids("lightning_bolt"),
                    "minecraft:is_fall", ids("fall stalagmite"),
                    "minecraft:is_drowning", ids("drown"),
                    "minecraft:is_freezing", ids("freeze"),
                    "minecraft:bypasses_invulnerability", ids("out_of_world generic_kill"),
                    "minecraft:bypasses_armor", ids("on_fire in_wall cramming drown fly_into_wall generic wither"
                            + " dragon_breath starve fall freeze stalagmite magic indirect_magic out_of_world generic_kill"
                            + " sonic_boom outside_border"),
                    "minecraft:bypasses_shield", ids("#bypasses_armor falling_anvil falling_stalactite")));

    /** "a #b" as ["minecraft:a", "#minecraft:b"]. */
    private static List<String> ids(String members) {
        return Arrays.stream(members.split(" "))
                .map(m -> m.startsWith("#") ? "#minecraft:" + m.substring(1) : "minecraft:" + m).toList();
    }

    /** The vanilla biome tags that biome modifiers name, with their vanilla members (the game's data pack). */
    private static Map<String, List<String>> vanillaBiomeTags() {
        return Map.of(
                "minecraft:is_nether", ids("nether_wastes soul_sand_valley crimson_forest warped_forest basalt_deltas"),
                "minecraft:is_overworld", ids("mushroom_fields deep_frozen_ocean frozen_ocean deep_cold_ocean cold_ocean"
                        + " deep_ocean ocean deep_lukewarm_ocean lukewarm_ocean warm_ocean stony_shore swamp mangrove_swamp"
                        + " snowy_slopes snowy_plains snowy_beach windswept_gravelly_hills grove windswept_hills snowy_taiga"
                        + " windswept_forest taiga plains meadow beach forest old_growth_spruce_taiga flower_forest"
                        + " birch_forest dark_forest savanna_plateau savanna jungle badlands desert wooded_badlands"
                        + " jagged_peaks stony_peaks frozen_river river ice_spikes old_growth_pine_taiga sunflower_plains"
                        + " old_growth_birch_forest sparse_jungle bamboo_jungle eroded_badlands windswept_savanna"
                        + " cherry_grove frozen_peaks dripstone_caves lush_caves deep_dark"));
    }

    /**
     * NeoForge's add_spawns biome modifiers (data/<ns>/neoforge/biome_modifier/), applied as the server starts:
     * each spawner joins the spawn list of its type's category in every biome the modifier names.
     */
    private static void addSpawns(ClasspathResourceManager data, RegistryAccess access) throws IOException {
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, access);
        for (Resource resource : data.listResources("neoforge/biome_modifier", id -> id.getPath().endsWith(".json")).values()) {
            JsonObject modifier = readJson(resource).getAsJsonObject();
            // Every other modifier type, such as neoforge:remove_spawns or neoforge:add_features,
            // is skipped, so it has no effect here.
            if (!modifier.get("type").getAsString().equals("neoforge:add_spawns")) {
                continue;
            }
            net.minecraft.core.HolderSet<Biome> biomes = net.minecraft.resources.RegistryCodecs
                    .homogeneousList(Registries.BIOME).parse(ops, modifier.get("biomes")).getOrThrow();
            JsonElement spawners = modifier.get("spawners");
            for (JsonElement element : spawners.isJsonArray() ? spawners.getAsJsonArray() : List.of(spawners)) {
                JsonObject spawner = element.getAsJsonObject();
                ResourceLocation id = ResourceLocation.parse(spawner.get("type").getAsString());
                net.minecraft.world.entity.EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id)
                        .orElseThrow(() -> new IllegalStateException("unknown entity type " + id));
                var spawn = new net.minecraft.world.level.biome.MobSpawnSettings.SpawnerData(type,
                        spawner.get("weight").getAsInt(), spawner.get("minCount").getAsInt(), spawner.get("maxCount").getAsInt());
                biomes.forEach(biome -> biome.value().getMobSettings().addSpawn(type.getCategory(), spawn));
            }
        }
    }

    /** Tags from data/<ns>/tags/<registry>/, bound to the built-in registries and the damage types (unknown entries are left out). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void bindTags(ClasspathResourceManager data, RegistryAccess access) throws IOException {
        List<Registry<?>> registries = new ArrayList<>();
        BuiltInRegistries.REGISTRY.forEach(registries::add);
        // Among data-pack registries only damage types get tags here, besides biomes bound as they
        // were built; structure and other data-pack tags are never bound.
        registries.add(access.registryOrThrow(Registries.DAMAGE_TYPE));
        for (Registry<?> registry : registries) {
            bindTags(registry, data);
        }
    }

    /** Binds one registry's tags from data/<ns>/tags/<registry path>/. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void bindTags(Registry<?> registry, ClasspathResourceManager data) throws IOException {
        String dir = "tags/" + registry.key().location().getPath();
        Map<ResourceLocation, JsonObject> files = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, Resource> e : data.listResources(dir,
                id -> id.getPath().endsWith(".json")).entrySet()) {
            ResourceLocation file = e.getKey();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getNamespace(),
                    file.getPath().substring(dir.length() + 1, file.getPath().length() - 5));
            files.put(id, readJson(e.getValue()).getAsJsonObject());
        }
        // Only the vanilla tags listed in VANILLA_ITEM_TAGS and VANILLA_WORLD_TAGS come from the
        // game's data pack; any other vanilla tag holds only what the mods' files put in it.
        if (registry.key() == Registries.ITEM || VANILLA_WORLD_TAGS.containsKey(registry.key())) {
            // The game's own data pack adds its tags under the mods' additions.
            (registry.key() == Registries.ITEM ? VANILLA_ITEM_TAGS : VANILLA_WORLD_TAGS.get(registry.key())).forEach((tag, members) -> {
                // A mod file's replace flag is not read, so the vanilla members are still added;
                // in the game, replace:true in a mod's pack drops them.
                JsonObject file = files.computeIfAbsent(ResourceLocation.parse(tag), k -> new JsonObject());
                if (!file.has("values")) {
                    file.add("values", new com.google.gson.JsonArray());
                }
                members.forEach(file.getAsJsonArray("values")::add);
            });
        }
        if (files.isEmpty()) {
            return;
        }
        Map<TagKey, List<Holder>> tags = new LinkedHashMap<>();
        for (ResourceLocation id : files.keySet()) {
            tags.put(TagKey.create((ResourceKey) registry.key(), id),
                    new ArrayList<>(resolveTag(registry, files, id, new HashMap<>())));
        }
        ((MappedRegistry) registry).bindTags((Map) tags);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Set<Holder> resolveTag(Registry registry, Map<ResourceLocation, JsonObject> files,
                                          ResourceLocation id, Map<ResourceLocation, Set<Holder>> done) {
        Set<Holder> cached = done.get(id);
        if (cached != null) {
            return cached;
        }
        Set<Holder> out = new LinkedHashSet<>();
        done.put(id, out);
        JsonObject file = files.get(id);
        if (file == null) {
            return out;
        }
        for (JsonElement v : file.getAsJsonArray("values")) {
            // The required flag of an object entry is not read and an unknown id is dropped
            // silently below, while the game fails a tag that misses a required entry.
            String entry = v.isJsonObject() ? v.getAsJsonObject().get("id").getAsString() : v.getAsString();
            if (entry.startsWith("#")) {
                out.addAll(resolveTag(registry, files, ResourceLocation.parse(entry.substring(1)), done));
            } else {
                ResourceLocation valueId = ResourceLocation.parse(entry);
                if (registry.containsKey(valueId)) {
                    registry.getHolder(valueId).ifPresent(h -> out.add((Holder) h));
                }
            }
        }
        return out;
    }

    private static JsonElement readJson(Resource resource) throws IOException {
        try (BufferedReader reader = resource.openAsReader()) {
            return JsonParser.parseReader(reader);
        }
    }

    private static Map<String, String> readModsToml(ClassLoader loader) throws IOException {
        Map<String, String> out = new HashMap<>();
        try (InputStream in = loader.getResourceAsStream("META-INF/neoforge.mods.toml")) {
            if (in == null) {
                throw new IllegalStateException("META-INF/neoforge.mods.toml is missing");
            }
            boolean inMods = false;
            for (String raw : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                String line = raw.trim();
                if (line.startsWith("[")) {
                    inMods = line.equals("[[mods]]");
                } else if (inMods && line.contains("=") && !line.startsWith("#")) {
                    String k = line.substring(0, line.indexOf('=')).trim();
                    String v = line.substring(line.indexOf('=') + 1).trim();
                    // Only quoted one-line values are kept, so a value followed by a comment is
                    // dropped, and a ${file.jarVersion} placeholder stays as text where FML puts
                    // the jar's version; putIfAbsent keeps the first [[mods]] block's keys.
                    if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) {
                        out.putIfAbsent(k, v.substring(1, v.length() - 1));
                    }
                }
            }
        }
        if (!out.containsKey("modId")) {
            throw new IllegalStateException("neoforge.mods.toml names no modId");
        }
        return out;
    }

    /** Every class of the mod's package (the package is the one holding the @Mod class: com.<modid>). */
    private static List<Class<?>> scanClasses(ClassLoader loader, String modId) throws IOException {
        // FML scans every class of the mod file for @Mod and @EventBusSubscriber; here only
        // classes under com/<modid> are found, so a subscriber in another package is never
        // registered.
        String pkg = "com/" + modId;
        List<Class<?>> out = new ArrayList<>();
        for (URL url : java.util.Collections.list(loader.getResources(pkg))) {
            Path root = toPath(url);
            try (Stream<Path> files = Files.walk(root)) {
                for (Path p : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                    String rel = root.relativize(p).toString().replace('\\', '/');
                    String name = (pkg + "/" + rel).replace('/', '.');
                    name = name.substring(0, name.length() - ".class".length());
                    try {
                        out.add(Class.forName(name, false, loader));
                    } catch (ClassNotFoundException | LinkageError e) {
                        // A class whose dependencies are absent is skipped, as FML's scan does not load it either.
                    }
                }
            }
        }
        return out;
    }

    private static Path toPath(URL url) throws IOException {
        try {
            URI uri = url.toURI();
            if ("jar".equals(uri.getScheme())) {
                FileSystem fs;
                try {
                    fs = FileSystems.getFileSystem(uri);
                } catch (FileSystemNotFoundException e) {
                    fs = FileSystems.newFileSystem(uri, Map.of());
                }
                return fs.provider().getPath(uri);
            }
            return Path.of(uri);
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
    }

    /** Prints what the mod registered: a line per registry, the payloads and the command roots. */
    public static void summary(Loaded l, PrintStream out) {
        out.println("Loaded mod " + l.modId() + " " + l.version() + " on " + l.dist());
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            long n = registry.keySet().stream().filter(id -> id.getNamespace().equals(l.modId())).count();
            if (n > 0) {
                out.println("  registry " + registry.key().location() + ": " + n);
            }
        }
        out.println("  event subscribers: " + l.subscribers().size());
        out.println("  payloads: " + PayloadRegistrar.REGISTERED.size());
        PayloadRegistrar.REGISTERED.forEach((id, p) -> out.println("    " + id + " (" + p.direction() + ")"));
        List<String> roots = new ArrayList<>();
        for (CommandNode<CommandSourceStack> node : l.server().getCommands().getDispatcher().getRoot().getChildren()) {
            roots.add(node.getName());
        }
        out.println("  command roots: " + String.join(", ", roots));
        if (!l.clientEvents().isEmpty()) {
            out.println("  client events posted: " + l.clientEvents().size());
        }
        out.println("Ready: type a command per line (end of input stops the server)");
    }
}
