package com.selrino.gametest;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Stand-in for NuclearCraft's primed fission bomb.
 *
 * <p>When the system property {@code selrino.fakeNuclearcraft} is set and NuclearCraft is
 * not loaded, an inert marker entity type is registered under the registry id of the real bomb.
 * Otherwise this class registers nothing.
 */
@EventBusSubscriber(modid = "selrino", bus = EventBusSubscriber.Bus.MOD)
public final class FakeNuclearCraft {
    public static final ResourceLocation BOMB =
            ResourceLocation.fromNamespaceAndPath("nuclearcraft", "primed_fission_bomb");

    /** Opt-in and absent-mod check. */
    private static boolean enabled() {
        // Boolean.getBoolean is true only when the property is set to "true", ignoring case.
        if (!Boolean.getBoolean("selrino.fakeNuclearcraft")) {
            return false;
        }
        LoadingModList mods = LoadingModList.get();
        // A null mod list counts as NuclearCraft being absent. When the mod is loaded, the real
        // bomb keeps its id and nothing is registered under it twice.
        return mods == null
                || mods.getModFileById("nuclearcraft") == null;
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        if (!enabled()) {
            return;
        }
        // Using the real bomb's id lets code that looks the bomb up by that id find an entity type
        // in tests.
        event.register(Registries.ENTITY_TYPE, BOMB, () -> EntityType.Builder
                .<Marker>of(Marker::new, MobCategory.MISC)
                .sized(0.98f, 0.98f)
                .build(BOMB.toString()));
    }

    private FakeNuclearCraft() {}
}
