// Stand-in for Minecraft's TrimPattern: an armour trim pattern (data-driven registry entry).
package net.minecraft.world.item.armortrim;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public record TrimPattern(ResourceLocation assetId, Holder<Item> templateItem, Component description, boolean decal) {
    public static final Codec<TrimPattern> DIRECT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ResourceLocation.CODEC.fieldOf("asset_id").forGetter(TrimPattern::assetId),
            BuiltInRegistries.ITEM.holderByNameCodec().fieldOf("template_item").forGetter(TrimPattern::templateItem),
            ComponentSerialization.CODEC.fieldOf("description").forGetter(TrimPattern::description),
            Codec.BOOL.fieldOf("decal").orElse(false).forGetter(TrimPattern::decal)
    ).apply(instance, TrimPattern::new));
    public static final Codec<Holder<TrimPattern>> CODEC = RegistryFileCodec.create(Registries.TRIM_PATTERN, DIRECT_CODEC);
    /**
     * Handles only registered patterns, while the game's stream codec can also send one inline.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Holder<TrimPattern>> STREAM_CODEC =
            ByteBufCodecs.holderRegistry(Registries.TRIM_PATTERN);
}
