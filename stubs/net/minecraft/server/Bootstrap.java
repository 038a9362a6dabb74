// Stand-in for Minecraft's Bootstrap: run once before mods load; initializes the vanilla constant classes so
// their static initializers register the minecraft: entries in the built-in registries.
package net.minecraft.server;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluids;

public class Bootstrap {
    private static volatile boolean isBootstrapped;

    public static void bootStrap() {
        if (isBootstrapped) {
            return;
        }
        isBootstrapped = true;
        // The game also runs BuiltInRegistries.bootStrap(), which validates and freezes the
        // built-in registries. This stub only forces the listed classes to initialize, so those
        // registries are never frozen here.
        for (Class<?> holder : new Class<?>[]{BuiltInRegistries.class, SoundEvents.class, Fluids.class, Blocks.class,
                Items.class, EntityType.class, BlockEntityType.class, DataComponents.class, ParticleTypes.class,
                MobEffects.class, Attributes.class, MenuType.class, RecipeType.class, RecipeSerializer.class,
                CreativeModeTabs.class, ArmorMaterials.class}) {
            try {
                Class.forName(holder.getName(), true, holder.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
