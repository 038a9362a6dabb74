package com.selrino.boss;

import com.selrino.registry.CommandoBoss;

import java.util.Locale;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;

/// Spawn egg for [CommandoSteve]
///
/// Renamed to one of the secret names, it spawns [GigaSteve] instead
public class CommandoSteveEgg extends DeferredSpawnEggItem {
    public CommandoSteveEgg(int backgroundColor, int highlightColor) {
        super(CommandoBoss.COMMANDO_STEVE, backgroundColor, highlightColor, new Item.Properties());
    }

    /// What an egg carrying this name spawns.
    public static EntityType<? extends Mob> resolve(ItemStack stack) {
        return wantsGiga(stack) ? CommandoBoss.GIGA_STEVE.get() : CommandoBoss.COMMANDO_STEVE.get();
    }

    /// Whether the egg's custom name is one of the secret names.
    public static boolean wantsGiga(ItemStack stack) {
        // Only renamed eggs are checked, so an egg with its default name never matches
        if (!stack.has(DataComponents.CUSTOM_NAME)) return false;
        // Lowercasing and dropping non-letters means "Giga Chad!" matches "gigachad"
        var name = stack.getHoverName().getString()
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z]", "");
        return name.equals("gigachad") || name.equals("psycho") || name.equals("sigmachad");
    }

    // The spawned type follows the egg's name.
    @Override
    public EntityType<?> getType(ItemStack stack) {
        return resolve(stack);
    }

    // An egg counts as spawning whatever its name resolves to.
    @Override
    public boolean spawnsEntity(ItemStack stack, EntityType<?> entityType) {
        return resolve(stack) == entityType;
    }
}
