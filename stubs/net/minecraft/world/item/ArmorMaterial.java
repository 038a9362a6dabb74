// Stand-in for Minecraft's ArmorMaterial: defence per armour type, enchantability, sound, repair item and textures.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.crafting.Ingredient;

public record ArmorMaterial(Map<ArmorItem.Type, Integer> defense, int enchantmentValue, Holder<SoundEvent> equipSound,
                            Supplier<Ingredient> repairIngredient, List<ArmorMaterial.Layer> layers, float toughness,
                            float knockbackResistance) {
    public static final Codec<Holder<ArmorMaterial>> CODEC = BuiltInRegistries.ARMOR_MATERIAL.holderByNameCodec();

    public int getDefense(ArmorItem.Type type) {
        return defense.getOrDefault(type, 0);
    }

    public static final class Layer {
        private final ResourceLocation assetName;
        private final String suffix;
        /**
         * The game's Layer exposes this flag through dyeable(); this stub stores it with no
         * accessor.
         */
        private final boolean dyeable;
        private final ResourceLocation innerTexture;
        private final ResourceLocation outerTexture;

        public Layer(ResourceLocation assetName, String suffix, boolean dyeable) {
            this.assetName = assetName;
            this.suffix = suffix;
            this.dyeable = dyeable;
            this.innerTexture = resolveTexture(true);
            this.outerTexture = resolveTexture(false);
        }

        public Layer(ResourceLocation assetName) {
            this(assetName, "", false);
        }

        private ResourceLocation resolveTexture(boolean inner) {
            return assetName.withPath(path -> "textures/models/armor/" + path + "_layer_" + (inner ? 2 : 1) + suffix + ".png");
        }

        public ResourceLocation texture(boolean inner) {
            return inner ? innerTexture : outerTexture;
        }
    }
}
