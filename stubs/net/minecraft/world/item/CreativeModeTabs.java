// Stand-in for Minecraft's CreativeModeTabs: the keys of the vanilla creative tabs; the ones the mod names are registered.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> COMBAT = createKey("combat");
    public static final ResourceKey<CreativeModeTab> SPAWN_EGGS = createKey("spawn_eggs");

    static {
        // The game registers every vanilla tab in its bootstrap; the stand-in registers the two the mod names.
        Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, COMBAT, new CreativeModeTab.Builder(CreativeModeTab.Row.TOP, 5)
                .title(Component.translatable("itemGroup.combat")).build());
        Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, SPAWN_EGGS, new CreativeModeTab.Builder(CreativeModeTab.Row.BOTTOM, 4)
                .title(Component.translatable("itemGroup.spawnEggs")).build());
    }

    private static ResourceKey<CreativeModeTab> createKey(String name) {
        return ResourceKey.create(Registries.CREATIVE_MODE_TAB, ResourceLocation.withDefaultNamespace(name));
    }
}
