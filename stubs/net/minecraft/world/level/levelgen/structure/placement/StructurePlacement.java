// Stand-in for Minecraft's StructurePlacement: where in the world a structure set may start.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import net.minecraft.resources.ResourceLocation;

public abstract class StructurePlacement {
    private static final ResourceLocation RANDOM_SPREAD = ResourceLocation.withDefaultNamespace("random_spread");

    /**
     * A placement's JSON by its "type". The game dispatches over the structure placement type registry; the
     * stand-in knows the one type it holds, minecraft:random_spread.
     */
    public static final Codec<StructurePlacement> CODEC = ResourceLocation.CODEC.dispatch(placement -> RANDOM_SPREAD,
            type -> {
                // An unknown type throws here, where Minecraft's registry-based codec reports a
                // decode error instead.
                if (!RANDOM_SPREAD.equals(type)) {
                    throw new IllegalArgumentException("Unknown structure placement type " + type);
                }
                return RandomSpreadStructurePlacement.CODEC;
            });
}
