// Stand-in for Minecraft's RandomSpreadStructurePlacement: one start per grid cell of spacing chunks, separation apart.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public class RandomSpreadStructurePlacement extends StructurePlacement {
    /** The fields the stand-in reads: spacing, separation, spread type and salt (exclusion zones and the like are not). */
    public static final MapCodec<RandomSpreadStructurePlacement> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.intRange(0, 4096).fieldOf("spacing").forGetter(RandomSpreadStructurePlacement::spacing),
            Codec.intRange(0, 4096).fieldOf("separation").forGetter(RandomSpreadStructurePlacement::separation),
            RandomSpreadType.CODEC.optionalFieldOf("spread_type", RandomSpreadType.LINEAR)
                    .forGetter(RandomSpreadStructurePlacement::spreadType),
            Codec.intRange(0, Integer.MAX_VALUE).fieldOf("salt").forGetter(RandomSpreadStructurePlacement::salt)
    ).apply(instance, RandomSpreadStructurePlacement::new));
    private final int spacing;
    private final int separation;
    private final RandomSpreadType spreadType;
    private final int salt;

    /**
     * Nothing here checks that separation is below spacing. Minecraft's codec rejects such a
     * placement with an error, while this stub accepts it.
     */
    public RandomSpreadStructurePlacement(int spacing, int separation, RandomSpreadType spreadType, int salt) {
        this.spacing = spacing;
        this.separation = separation;
        this.spreadType = spreadType;
        this.salt = salt;
    }

    public int spacing() {
        return spacing;
    }

    public int separation() {
        return separation;
    }

    public RandomSpreadType spreadType() {
        return spreadType;
    }

    protected int salt() {
        return salt;
    }

}
