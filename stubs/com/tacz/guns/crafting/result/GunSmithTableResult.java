// Stand-in for TACZ's GunSmithTableResult: the stack a gunsmith-table recipe makes, and its tab group; read from {"type", "id", "count"}.
package com.tacz.guns.crafting.result;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.init.ModItems;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class GunSmithTableResult {
    // TACZ only reads results, never writes them
    public static final Codec<GunSmithTableResult> CODEC = RecordCodecBuilder.<Raw>create(instance -> instance.group(
            Codec.STRING.fieldOf("type").forGetter(Raw::type),
            ResourceLocation.CODEC.fieldOf("id").forGetter(Raw::id),
            Codec.INT.optionalFieldOf("count", 1).forGetter(Raw::count)
    ).apply(instance, Raw::new)).flatComapMap(Raw::result, result -> DataResult.error(() -> "gunsmith results are not written"));

    private final ItemStack result;
    private final String group;

    public GunSmithTableResult(ItemStack result, String group) {
        this.result = result;
        this.group = group;
    }

    public ItemStack getResult() {
        return result;
    }

    // TACZ builds a "gun" result, and its tab group, from the gun's index, which its loaded gun packs hold; no pack
    // is read here, so the stand-in puts the gun id on TACZ's gun item itself. Other kinds of result are empty.
    private record Raw(String type, ResourceLocation id, int count) {
        GunSmithTableResult result() {
            ItemStack stack = "gun".equals(type) ? new ItemStack(ModItems.MODERN_KINETIC_GUN, count) : ItemStack.EMPTY;
            if (stack.getItem() instanceof IGun gun) {
                gun.setGunId(stack, id);
            }
            return new GunSmithTableResult(stack, "");
        }
    }
}
