// Stand-in for Minecraft's TrimMaterial: an armour trim material (data-driven registry entry).
package net.minecraft.world.item.armortrim;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;

public record TrimMaterial(String assetName, Holder<Item> ingredient, float itemModelIndex,
                           Map<Holder<ArmorMaterial>, String> overrideArmorMaterials, Component description) {
    /**
     * Takes any string as asset_name, where the game's codec accepts only valid resource path
     * characters.
     */
    public static final Codec<TrimMaterial> DIRECT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("asset_name").forGetter(TrimMaterial::assetName),
            BuiltInRegistries.ITEM.holderByNameCodec().fieldOf("ingredient").forGetter(TrimMaterial::ingredient),
            Codec.FLOAT.fieldOf("item_model_index").forGetter(TrimMaterial::itemModelIndex),
            Codec.unboundedMap(ArmorMaterial.CODEC, Codec.STRING).optionalFieldOf("override_armor_materials", Map.of())
                    .forGetter(TrimMaterial::overrideArmorMaterials),
            ComponentSerialization.CODEC.fieldOf("description").forGetter(TrimMaterial::description)
    ).apply(instance, TrimMaterial::new));
    public static final Codec<Holder<TrimMaterial>> CODEC = RegistryFileCodec.create(Registries.TRIM_MATERIAL, DIRECT_CODEC);
    /**
     * Handles only registered materials, while the game's stream codec can also send one inline.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Holder<TrimMaterial>> STREAM_CODEC =
            ByteBufCodecs.holderRegistry(Registries.TRIM_MATERIAL);
}
