// Stand-in for Minecraft's DamageEffects: the hurt effect a damage type plays (no sounds here).
package net.minecraft.world.damagesource;

import com.mojang.serialization.Codec;
import net.minecraft.util.StringRepresentable;

public enum DamageEffects implements StringRepresentable {
    HURT("hurt"),
    THORNS("thorns"),
    DROWNING("drowning"),
    BURNING("burning"),
    POKING("poking"),
    FREEZING("freezing");

    public static final Codec<DamageEffects> CODEC = StringRepresentable.fromEnum(DamageEffects::values);

    private final String id;

    DamageEffects(String id) {
        this.id = id;
    }

    @Override
    public String getSerializedName() {
        return id;
    }
}
