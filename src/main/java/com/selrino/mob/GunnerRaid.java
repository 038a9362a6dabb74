package com.selrino.mob;

import com.selrino.registry.ModEntities;

import net.minecraft.world.entity.raid.Raid;
import net.neoforged.fml.common.asm.enumextension.EnumProxy;

/**
 * Adds the gun pillager as a raider type. The array gives its spawn count
 * for each raid wave.
 */
public final class GunnerRaid {

    /**
     * Entry n is the base count for wave n: none before wave 3, rising to three by wave 7.
     */
    public static final EnumProxy<Raid.RaiderType> GUNNER_PILLAGER = new EnumProxy<>(Raid.RaiderType.class,
            ModEntities.GUNNER_PILLAGER, new int[]{0, 0, 0, 1, 1, 2, 2, 3});

    private GunnerRaid() {}
}
