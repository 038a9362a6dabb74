// Stand-in for Minecraft's Raid: only its raider types (an enum mods extend through NeoForge's enum extension).
package net.minecraft.world.entity.raid;

import java.util.function.Supplier;
import net.minecraft.world.entity.EntityType;
import net.neoforged.fml.common.asm.enumextension.IExtensibleEnum;

public class Raid {
    public enum RaiderType implements IExtensibleEnum {
        /**
         * Minecraft also lists vindicator, evoker, witch and ravager; this stub has only the
         * pillager entry.
         */
        PILLAGER(EntityType.PILLAGER, new int[]{0, 4, 3, 3, 4, 4, 4, 2});

        private final Supplier<EntityType<? extends Raider>> entityTypeSupplier;
        private final int[] spawnsPerWaveBeforeBonus;

        RaiderType(EntityType<? extends Raider> entityType, int[] spawnsPerWaveBeforeBonus) {
            this(() -> entityType, spawnsPerWaveBeforeBonus);
        }

        RaiderType(Supplier<EntityType<? extends Raider>> entityTypeSupplier, int[] spawnsPerWaveBeforeBonus) {
            this.entityTypeSupplier = entityTypeSupplier;
            this.spawnsPerWaveBeforeBonus = spawnsPerWaveBeforeBonus;
        }
    }
}
