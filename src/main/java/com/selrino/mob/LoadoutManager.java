package com.selrino.mob;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;
import com.tacz.guns.api.TimelessAPI;
import com.selrino.SelriNo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AddReloadListenerEvent;

/**
 * Loads the per-mob loadout datasets from {@code data/<ns>/selrino/loadouts}.
 * Each JSON is named after the entity it equips ({@code zombified_piglin.json} ->
 * {@code minecraft:zombified_piglin}) and lists the gun(s) a spawned mob may
 * carry.
 */
@EventBusSubscriber(modid = "selrino")
public final class LoadoutManager extends SimpleJsonResourceReloadListener {

    /**
     * This single instance is the listener added on every reload.
     */
    public static final LoadoutManager INSTANCE = new LoadoutManager();

    /**
     * Each reload replaces this with a new immutable map, so readers see the old set or the new
     * one, never a half-built map.
     */
    private static volatile Map<ResourceLocation, List<Loadout.Entry>> loadouts = Map.of();

    /** Guns already reported missing - warn once each, not once per reload. */
    private static final Set<ResourceLocation> WARNED = new HashSet<>();

    private LoadoutManager() {
        // Files load from selrino/loadouts. Each id is the file's namespace plus its name
        // without ".json", and that id is the key get looks up.
        super(new Gson(), "selrino/loadouts");
    }

    @SubscribeEvent
    public static void onAddReloadListeners(AddReloadListenerEvent event) {
        event.addListener(INSTANCE);
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager resourceManager,
                         ProfilerFiller profiler) {
        Map<ResourceLocation, List<Loadout.Entry>> map = new HashMap<>();
        // A file that fails to parse is logged. If the codec still yields a partial list, that
        // list is kept; otherwise the file is left out.
        files.forEach((id, json) -> Loadout.LIST_CODEC.parse(JsonOps.INSTANCE, json)
                .resultOrPartial(err -> SelriNo.LOGGER.error("Bad loadout {}: {}", id, err))
                .ifPresent(list -> map.put(id, List.copyOf(list))));
        loadouts = Map.copyOf(map);
        SelriNo.LOGGER.info("Loaded {} gunner loadouts", map.size());
    }

    public static List<Loadout.Entry> get(EntityType<?> type) {
        // Entity types with no loadout file get an empty list, and Loadout.pick then returns
        // empty.
        return loadouts.getOrDefault(BuiltInRegistries.ENTITY_TYPE.getKey(type), List.of());
    }

    /**
     * Whether the entry's gun resolves to a loaded TacZ gun. Unknown guns are
     * reported once each.
     */
    public static boolean isUsable(Loadout.Entry entry) {
        // WARNED is never cleared, so each unknown gun is reported only once for the life of the
        // process.
        boolean ok = TimelessAPI.getCommonGunIndex(entry.gun()).isPresent();
        if (!ok) {
            // WARNED is a plain HashSet, so all access goes through its lock.
            synchronized (WARNED) {
                if (WARNED.add(entry.gun())) {
                    SelriNo.LOGGER.warn("Gunner loadout references unknown TacZ gun {} - skipped",
                            entry.gun());
                }
            }
        }
        return ok;
    }
}
