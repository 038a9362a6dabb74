package com.selrino.boss.henry;

import com.tacz.guns.api.item.IGun;
import com.selrino.SelriNo;
import com.selrino.armor.TacticalArmorItem;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Giga-Henry's damage vocabulary: dedicated {@link DamageType}s and the conductivity model
 * that scales shock and magnetic pull by the victim's gear.
 *
 * <p>Metal armor (iron, chain, gold, netherite material) adds +12.5% shock and +50% pull per
 * piece; leather, turtle and tactical armor subtract 17.5% shock per piece. Holding a TacZ gun
 * or a non-wooden sword adds +25% shock and +60% pull. Being in water doubles the shock.
 */
public final class HenryDamage {
    public static final ResourceKey<DamageType> TESLA_ARC =
            ResourceKey.create(Registries.DAMAGE_TYPE, SelriNo.id("tesla_arc"));
    public static final ResourceKey<DamageType> QUENCH =
            ResourceKey.create(Registries.DAMAGE_TYPE, SelriNo.id("quench"));
    public static final ResourceKey<DamageType> COILGUN =
            ResourceKey.create(Registries.DAMAGE_TYPE, SelriNo.id("coilgun"));

    /** Blocks that shield against arcs passing through them. */
    public static final TagKey<Block> FARADAY =
            TagKey.create(Registries.BLOCK, SelriNo.id("faraday_conductive"));

    /**
     * Throws if the damage type is missing from the registry. A null attacker yields a source with
     * no causing entity.
     */
    public static DamageSource source(Level level, ResourceKey<DamageType> type, @Nullable Entity attacker) {
        Holder<DamageType> holder = level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(type);
        return new DamageSource(holder, attacker);
    }

    /**
     * Shock multiplier from the victim's gear: +0.125 per metal piece, -0.175 per insulating
     * piece, +0.25 when holding metal, clamped to 0.3&ndash;1.75, then &times;2 if in water.
     */
    public static float shockFactor(LivingEntity entity) {
        // Worked example: four iron pieces plus a gun give 1 + 0.5 + 0.25 = 1.75, the cap, and 3.5
        // in water. Four leather pieces give 0.3, the floor, and 0.6 in water.
        float f = 1.0f;
        for (ItemStack armor : entity.getArmorSlots()) {
            if (isMetal(armor)) f += 0.125f;
            else if (isInsulating(armor)) f -= 0.175f;
        }
        if (holdsMetal(entity)) f += 0.25f;
        // The clamp comes before the water doubling, so results range from 0.3 to 3.5.
        f = Math.max(0.3f, Math.min(1.75f, f));
        if (entity.isInWater()) f *= 2.0f;
        return f;
    }

    /** Magnetic-pull multiplier: metal-suited/wielding targets are yanked harder. */
    public static double pullFactor(LivingEntity entity) {
        // Not clamped, and insulation does not lower it. Full netherite plus a sword gives 1 + 2.0
        // + 0.6 = 3.6.
        double f = 1.0;
        for (ItemStack armor : entity.getArmorSlots()) {
            if (isMetal(armor)) f += 0.5;
        }
        if (holdsMetal(entity)) f += 0.6;
        return f;
    }

    public static boolean holdsMetal(LivingEntity entity) {
        ItemStack main = entity.getMainHandItem();
        // Reads as gun OR (swords-tagged AND not a wooden sword). Only the main hand counts.
        return main.getItem() instanceof IGun || main.is(ItemTags.SWORDS)
                // wooden sword isn't metal; everything else swords-tagged is
                && !main.is(Items.WOODEN_SWORD);
    }

    public static boolean isMetal(ItemStack stack) {
        // Non-armor stacks, including empty slots, count as neither metal nor insulating.
        if (!(stack.getItem() instanceof ArmorItem armor)) return false;
        // Tactical armor counts as insulating, not conductive, whatever its material.
        if (stack.getItem() instanceof TacticalArmorItem) return false;
        Holder<ArmorMaterial> mat = armor.getMaterial();
        return same(mat, ArmorMaterials.IRON) || same(mat, ArmorMaterials.CHAIN)
                || same(mat, ArmorMaterials.GOLD) || same(mat, ArmorMaterials.NETHERITE);
    }

    /** Insulating: tactical armor, or leather/turtle armor. */
    public static boolean isInsulating(ItemStack stack) {
        if (stack.getItem() instanceof TacticalArmorItem) return true;
        if (!(stack.getItem() instanceof ArmorItem armor)) return false;
        Holder<ArmorMaterial> mat = armor.getMaterial();
        return same(mat, ArmorMaterials.LEATHER) || same(mat, ArmorMaterials.TURTLE);
    }

    private static boolean same(Holder<ArmorMaterial> holder, Holder<ArmorMaterial> other) {
        // The presence check stops two unregistered holders from matching through equal empty
        // Optionals.
        return holder == other
                || holder.unwrapKey().isPresent() && holder.unwrapKey().equals(other.unwrapKey());
    }

    /**
     * True if any block tagged {@link #FARADAY} lies between the two points, sampling the
     * segment a quarter-block apart and skipping both endpoints.
     */
    public static boolean shielded(Level level, Vec3 from, Vec3 to) {
        Vec3 delta = to.subtract(from);
        double dist = delta.length();
        // Segments shorter than 0.01 are never shielded.
        if (dist < 0.01) {
            return false;
        }
        // For example, a 1-block segment gives 4 steps, sampling at 0.25, 0.5 and 0.75. The seen
        // set skips repeat lookups of the same block.
        int steps = (int) Math.ceil(dist / 0.25);
        Set<BlockPos> seen = new HashSet<>();
        for (int i = 1; i < steps; i++) { // endpoints excluded
            BlockPos pos = BlockPos.containing(from.add(delta.scale(i / (double) steps)));
            if (seen.add(pos) && level.getBlockState(pos).is(FARADAY)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The nearest lightning rod within {@code radius} horizontally of the point, scanning from
     * 2 below to {@code radius + 2} above it. Null when none is found.
     */
    @Nullable
    public static BlockPos lightningRod(Level level, Vec3 center, int radius) {
        BlockPos origin = BlockPos.containing(center);
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        // Scans (2r+1)² × (r+5) positions, for example 1210 for radius 5. betweenClosed reuses one
        // mutable position, hence the immutable() copy below.
        for (BlockPos pos : BlockPos.betweenClosed(
                origin.offset(-radius, -2, -radius), origin.offset(radius, radius + 2, radius))) {
            if (!level.getBlockState(pos).is(Blocks.LIGHTNING_ROD)) continue;
            // Ranking uses squared 3D distance to the block centre. Ties keep the first rod found.
            double dist = pos.distToCenterSqr(center);
            if (dist < bestDist) {
                bestDist = dist;
                best = pos.immutable();
            }
        }
        return best;
    }

    private HenryDamage() {
    }
}
