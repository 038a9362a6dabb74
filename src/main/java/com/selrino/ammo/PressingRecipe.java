/*
 * Defines the press recipe as a data-driven record that is read from JSON through CODEC, sent to
 * clients through STREAM_CODEC, matched against a PressingInput and turned into TacZ ammo stacks
 * built from ammoId. matches checks the item and count in each slot, while assemble takes the
 * output variant from the projectile stack and stamps it onto resultStack. The propellant item is
 * not part of the recipe data: every recipe tests it against the shared POWDER ingredient and
 * stores only the amount needed.
 */
package com.selrino.ammo;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.tacz.guns.api.item.builder.AmmoItemBuilder;
import com.selrino.registry.ModRecipes;
import com.selrino.registry.ModTags;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

/**
 * One press-craftable cartridge: empty case + propellant + projectile ->
 * loaded round.
 */
public record PressingRecipe(
        Ingredient casing, int casingCount,
        int powderCount, Ingredient projectile, int projectileCount,
        ResourceLocation ammoId, int resultCount,
        int energy, int time
)   implements Recipe<PressingInput> {
    /**
     * Shared propellant ingredient, meaning any item in the propellants tag; each recipe stores
     * only how many it needs.
     */
    public static final Ingredient POWDER = Ingredient.of(ModTags.PROPELLANTS);

    /**
     * Omitted optional fields take their defaults, so a minimal recipe names casing, projectile
     * and ammo and needs one of each input, 400 energy and 40 time. Out-of-range values fail
     * decoding, for example count 0 or time 7000.
     */
    public static final MapCodec<PressingRecipe> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Ingredient.CODEC_NONEMPTY.fieldOf("casing").forGetter(PressingRecipe::casing),
            Codec.intRange(1, 64).optionalFieldOf("casing_count", 1).forGetter(PressingRecipe::casingCount),
            Codec.intRange(0, 64).optionalFieldOf("powder_count", 1).forGetter(PressingRecipe::powderCount),
            Ingredient.CODEC_NONEMPTY.fieldOf("projectile").forGetter(PressingRecipe::projectile),
            Codec.intRange(0, 64).optionalFieldOf("projectile_count", 1).forGetter(PressingRecipe::projectileCount),
            ResourceLocation.CODEC.fieldOf("ammo").forGetter(PressingRecipe::ammoId),
            Codec.intRange(1, 64).optionalFieldOf("count", 1).forGetter(PressingRecipe::resultCount),
            Codec.intRange(0, 100_000).optionalFieldOf("energy", 400).forGetter(PressingRecipe::energy),
            Codec.intRange(1, 6000).optionalFieldOf("time", 40).forGetter(PressingRecipe::time)
    ).apply(i, PressingRecipe::new));

    /**
     * Fields are written in constructor order and read back in the same order, so the two lambdas
     * must stay aligned or every later field decodes into the wrong component. No range checks run
     * here, unlike CODEC.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PressingRecipe> STREAM_CODEC = StreamCodec.of(
            (buf, r) -> {
                Ingredient.CONTENTS_STREAM_CODEC.encode(buf, r.casing);
                ByteBufCodecs.VAR_INT.encode(buf, r.casingCount);
                ByteBufCodecs.VAR_INT.encode(buf, r.powderCount);
                Ingredient.CONTENTS_STREAM_CODEC.encode(buf, r.projectile);
                ByteBufCodecs.VAR_INT.encode(buf, r.projectileCount);
                ResourceLocation.STREAM_CODEC.encode(buf, r.ammoId);
                ByteBufCodecs.VAR_INT.encode(buf, r.resultCount);
                ByteBufCodecs.VAR_INT.encode(buf, r.energy);
                ByteBufCodecs.VAR_INT.encode(buf, r.time);
            },
            buf -> new PressingRecipe(
                    Ingredient.CONTENTS_STREAM_CODEC.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    Ingredient.CONTENTS_STREAM_CODEC.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ResourceLocation.STREAM_CODEC.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf)));

    /** The produced cartridge stack, {@code resultCount} rounds. */
    public ItemStack resultStack() {
        return AmmoItemBuilder.create().setId(ammoId).setCount(resultCount).build();
    }

    /** Whether this recipe can produce {@code variant}: press variants only, and
     *  shotgun-only variants only for shotgun ammo. */
    public boolean allows(AmmoVariant variant) {
        // A non-press variant is always refused. A shotgun-only variant also needs ammoId to
        // resolve to the shotgun class; an unknown id becomes null and is refused.
        return variant.fromPress()
                && (!variant.shotgunOnly() || AmmoClass.ofAmmoId(ammoId).orElse(null) == AmmoClass.SHOTGUN);
    }

    /** {@link #resultStack()} stamped with {@code variant}. */
    public ItemStack resultStack(AmmoVariant variant) {
        return AmmoVariants.with(resultStack(), variant);
    }

    /** One cartridge of this type. */
    public ItemStack singleCartridge() {
        return AmmoItemBuilder.create().setId(ammoId).setCount(1).build();
    }

    @Override
    public boolean matches(PressingInput input, Level level) {
        // A count of 0 for powder or projectile skips that slot, so its stack may be empty or hold
        // anything. Counts are minimums, so a slot holding 5 casings satisfies casingCount 2.
        return casing.test(input.casing()) && input.casing().getCount() >= casingCount
                && (powderCount == 0
                || (POWDER.test(input.powder()) && input.powder().getCount() >= powderCount))
                && (projectileCount == 0
                || (projectile.test(input.projectile())
                && input.projectile().getCount() >= projectileCount));
    }

    /** Output follows the projectile pressed — the only variant-bearing slot. */
    @Override
    public ItemStack assemble(PressingInput input, HolderLookup.Provider registries) {
        // A plain, non-projectile item in the projectile slot yields STANDARD through variantOf.
        return resultStack(ProjectileItem.variantOf(input.projectile()));
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        // The press has no crafting grid, so any size fits.
        return true;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        // Shows the unstamped stack, with no variant applied.
        return resultStack();
    }

    @Override
    public boolean isSpecial() {
        // Marking the recipe special keeps it out of the vanilla recipe book.
        return true;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModRecipes.PRESSING_SERIALIZER.get();
    }

    @Override
    public RecipeType<?> getType() {
        return ModRecipes.PRESSING_TYPE.get();
    }

    /**
     * Registered serializer that hands the recipe system the two codecs.
     */
    public static final class Serializer implements RecipeSerializer<PressingRecipe> {
        @Override
        public MapCodec<PressingRecipe> codec() {
            return CODEC;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, PressingRecipe> streamCodec() {
            return STREAM_CODEC;
        }
    }
}
