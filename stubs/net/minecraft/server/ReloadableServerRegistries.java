// Stand-in for Minecraft's ReloadableServerRegistries: the data-pack registries reloaded with /reload (loot tables).
package net.minecraft.server;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

public class ReloadableServerRegistries {
    public static class Holder {
        private final RegistryAccess.Frozen registries;

        public Holder(RegistryAccess.Frozen registries) {
            this.registries = registries;
        }

        /** The loaded table, or LootTable.EMPTY when there is none under that key. */
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return registries.registry(Registries.LOOT_TABLE).flatMap(r -> r.getOptional(key)).orElse(LootTable.EMPTY);
        }
    }
}
