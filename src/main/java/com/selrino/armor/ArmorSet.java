/*
 * Defines four armor sets as enum constants. Each constant carries a durability factor, an
 * enchantability, a material family, an explosion reduction per piece and an immutable list of
 * four piece records, one per armor type. A piece record holds its armor, toughness, knockback,
 * ballistic block and pocket count. The accessors expose these values and a few totals derived
 * from the pieces. combinedBallistic folds the blocks of the worn pieces into one, and byId maps
 * the lowercase id back to its constant. Because id() is built from the constant name, renaming a
 * constant changes both its item tag and its id string.
 */
package com.selrino.armor;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;

/**
 * The four sets of the tactical kit, each with its four pieces.
 */
public enum ArmorSet {
    /**
     * Only this set's vest has pockets: 6, the same as VestContents.KEVLAR_SLOTS. Every other
     * piece in every set has 0.
     */
    KEVLAR_TM12(25, 12, Family.ARAMID, 0.0F,
            piece("kevlar_tm12_helmet", ArmorItem.Type.HELMET, 3, 0.5F, 0.0F, 0.05F, 0),
            piece("kevlar_tm12_vest", ArmorItem.Type.CHESTPLATE, 7, 0.5F, 0.05F, 0.12F, 6),
            piece("kevlar_tm12_legs", ArmorItem.Type.LEGGINGS, 5, 0.5F, 0.05F, 0.06F, 0),
            piece("kevlar_tm12_boots", ArmorItem.Type.BOOTS, 2, 0.5F, 0.0F, 0.05F, 0)),
    NIGHT_RAIDER(20, 15, Family.ARAMID, 0.0F,
            piece("night_raider_helmet", ArmorItem.Type.HELMET, 2, 0.3F, 0.05F, 0.04F, 0),
            piece("night_raider_chest", ArmorItem.Type.CHESTPLATE, 6, 0.3F, 0.05F, 0.10F, 0),
            piece("night_raider_legs", ArmorItem.Type.LEGGINGS, 4, 0.3F, 0.05F, 0.05F, 0),
            piece("night_raider_boots", ArmorItem.Type.BOOTS, 2, 0.3F, 0.0F, 0.03F, 0)),
    /**
     * Ghillie pieces block no bullets and have no toughness or knockback; only their armor points
     * and the sneaking sight effect set them apart.
     */
    GHILLIE(12, 18, Family.WOOL, 0.0F,
            piece("ghillie_helmet", ArmorItem.Type.HELMET, 2, 0.0F, 0.0F, 0.02F, 0),
            piece("ghillie_chest", ArmorItem.Type.CHESTPLATE, 5, 0.0F, 0.0F, 0.04F, 0),
            piece("ghillie_legs", ArmorItem.Type.LEGGINGS, 3, 0.0F, 0.0F, 0.02F, 0),
            piece("ghillie_boots", ArmorItem.Type.BOOTS, 1, 0.0F, 0.0F, 0.01F, 0)),
    /**
     * EOD is the only set with a nonzero explosion reduction per piece. Four pieces give 4 × 0.15
     * = 0.6, which is exactly the MAX_EXPLOSION cap in ArmorEffects.
     */
    EOD(30, 9, Family.CERAMIC, 0.15F,
            piece("eod_helmet", ArmorItem.Type.HELMET, 5, 1.0F, 0.15F, 0.10F, 0),
            piece("eod_chest", ArmorItem.Type.CHESTPLATE, 8, 1.0F, 0.15F, 0.15F, 0),
            piece("eod_legs", ArmorItem.Type.LEGGINGS, 5, 1.0F, 0.15F, 0.03F, 0),
            piece("eod_boots", ArmorItem.Type.BOOTS, 2, 1.0F, 0.15F, 0.03F, 0));

    public enum Family {
        ARAMID, WOOL, CERAMIC
    }

    /** @param ballistic fraction of bullet damage the piece blocks */
    public record Piece(String id, ArmorItem.Type type, int armor,
                        float toughness, float knockback, float ballistic, int pockets) {
    }

    private final int durabilityFactor;
    private final int enchantability;
    private final Family family;
    private final float explosionPerPiece;
    private final List<Piece> pieces;

    ArmorSet(int durabilityFactor, int enchantability, Family family, float explosionPerPiece,
             Piece... pieces) {
        this.durabilityFactor = durabilityFactor;
        this.enchantability = enchantability;
        this.family = family;
        this.explosionPerPiece = explosionPerPiece;
        // List.of keeps the declaration order and makes the list unmodifiable, so callers of
        // pieces() cannot alter a set.
        this.pieces = List.of(pieces);
    }

    /**
     * This static factory overloads the instance lookup piece(ArmorItem.Type). The two are told
     * apart by their parameter lists.
     */
    private static Piece piece(String id, ArmorItem.Type type, int armor,
                               float toughness, float knockback, float ballistic, int pockets) {
        return new Piece(id, type, armor, toughness, knockback, ballistic, pockets);
    }

    public String id() {
        // For example, NIGHT_RAIDER becomes "night_raider". Locale.ROOT keeps the lowercasing
        // independent of the machine's locale.
        return name().toLowerCase(Locale.ROOT);
    }

    /** Item tag holding the set's pieces: selrino:armor/<id>. */
    public TagKey<Item> tag() {
        // A new key is built on each call, for example selrino:armor/eod for EOD.
        return TagKey.create(Registries.ITEM,
                ResourceLocation.fromNamespaceAndPath("selrino", "armor/" + id()));
    }

    public int durabilityFactor() {
        return durabilityFactor;
    }

    public int enchantability() {
        return enchantability;
    }

    public Family family() {
        return family;
    }

    public float explosionPerPiece() {
        return explosionPerPiece;
    }

    public List<Piece> pieces() {
        return pieces;
    }

    public Optional<Piece> piece(ArmorItem.Type type) {
        // Returns the first piece of that type, or empty if the set has none.
        return pieces.stream().filter(p -> p.type() == type).findFirst();
    }

    public int totalArmor() {
        // For KEVLAR_TM12 this is 3 + 7 + 5 + 2 = 17.
        return pieces.stream().mapToInt(Piece::armor).sum();
    }

    public float maxToughness() {
        // orElse(0) applies only to an empty piece list. For EOD the result is 1.0.
        return (float) pieces.stream().mapToDouble(Piece::toughness).max().orElse(0);
    }

    public float maxKnockback() {
        return (float) pieces.stream().mapToDouble(Piece::knockback).max().orElse(0);
    }

    /** Combines per-piece blocks multiplicatively, each clamped to 0..1. */
    public static float combinedBallistic(Iterable<Float> values) {
        // rest is the share of damage that passes through. With blocks 0.12 and 0.06, rest = 0.88
        // × 0.94 = 0.8272, so the result is 0.1728. An empty input gives 0, and any value of 1 or
        // more drives the result to 1.
        double rest = 1.0D;
        for (float b : values) {
            rest *= 1.0D - Math.max(0F, Math.min(1F, b));
        }
        return (float) (1.0D - rest);
    }

    public static Optional<ArmorSet> byId(String id) {
        for (ArmorSet s : values()) {
            // Matching is exact and case-sensitive against the lowercase id, so "EOD" returns
            // empty.
            if (s.id().equals(id)) {
                return Optional.of(s);
            }
        }
        return Optional.empty();
    }
}
