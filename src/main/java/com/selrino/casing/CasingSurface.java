/*
 * Sorts the block a casing lands on into one of thirteen surfaces, each with a loudness gain and a
 * bounce factor. The two-argument of checks block tags and a few specific blocks first, then hands
 * off to the sound-type lookup. That lookup tries an identity map filled by the static initializer
 * and, for sound types not in it, falls back to keyword matching on the step and break sound
 * paths, ending at STONE. perCasing marks the four surfaces whose clink depends on the casing
 * type.
 */
package com.selrino.casing;

import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The surfaces a landing casing can clink on. Stone, metal, wood and glass
 * are the per-casing ones.
 */
public enum CasingSurface {
    /**
     * Each constant passes gain then bounce; WOOL is the quietest at 0.35 and WATER the only one
     * with zero bounce.
     */
    STONE(1.0f, 0.25),
    METAL(1.0f, 0.28),
    WOOD(0.85f, 0.18),
    GLASS(0.9f, 0.25),
    GRASS(0.55f, 0.10),
    DIRT(0.6f, 0.08),
    SAND(0.5f, 0.04),
    GRAVEL(0.8f, 0.12),
    SNOW(0.5f, 0.04),
    WOOL(0.35f, 0.05),
    LEAVES(0.6f, 0.08),
    MUD(0.6f, 0.02),
    WATER(0.7f, 0.0);

    /** Relative loudness of a landing on this surface. */
    public final float gain;
    /** Bounce factor of this surface. */
    public final double bounce;

    CasingSurface(float gain, double bounce) {
        this.gain = gain;
        this.bounce = bounce;
    }

    /** Whether the clink sound depends on the casing type. */
    public boolean perCasing() {
        // These are exactly the surfaces CasingSounds.sound resolves through the casing type, and
        // CasingSounds.pitch uses a flat 1.0 base for them instead of a per-type one.
        return this == STONE || this == METAL || this == WOOD || this == GLASS;
    }

    /** Maps a landing state to its surface: tags first, then vanilla sound types, names last. */
    public static CasingSurface of(BlockState state, SoundType sound) {
        // The first matching check wins, so a block in both the leaves and snow tags becomes
        // LEAVES; ice is treated as GLASS.
        if (state.is(BlockTags.LEAVES)) return LEAVES;
        if (state.is(BlockTags.ICE)) return GLASS;
        if (state.is(BlockTags.SNOW)) return SNOW;
        if (state.is(BlockTags.WOOL) || state.is(BlockTags.WOOL_CARPETS)) return WOOL;
        if (state.is(BlockTags.SAND)) return SAND;
        // Farmland and dirt paths are pinned to DIRT by block identity before any sound type is
        // consulted.
        if (state.is(Blocks.FARMLAND) || state.is(Blocks.DIRT_PATH)) return DIRT;
        // blocks that only borrow the gravel sound count as dirt
        if (sound == SoundType.GRAVEL && !state.is(Blocks.GRAVEL)) return DIRT;
        // No tag or block rule matched, so the surface comes from the sound type alone.
        return of(sound);
    }

    /**
     * Keyed by reference identity, so only the exact SoundType constants registered below hit; any
     * other instance, even with the same sounds, misses and goes to byName. The static block that
     * fills it must stay below this line, or it would run before the map exists.
     */
    private static final Map<SoundType, CasingSurface> VANILLA = new IdentityHashMap<>();

    /** Maps a known vanilla sound type directly, anything else by its sound names. */
    public static CasingSurface of(SoundType sound) {
        var known = VANILLA.get(sound);
        // A null lookup means the sound type was never registered, so its sound paths are used
        // instead.
        return known != null ? known : byName(sound);
    }

    /** Whether this sound type is mapped directly rather than guessed from names. */
    public static boolean known(SoundType sound) {
        // True only for the sound types registered in the static block; those never reach byName.
        return VANILLA.containsKey(sound);
    }

    /** Guesses the surface from the step and break sound paths. */
    static CasingSurface byName(SoundType sound) {
        // Both paths are joined with a space and lowercased with Locale.ROOT, so matching does not
        // depend on the system locale. For example, paths block.foo_glass.step and
        // block.foo_glass.break give "block.foo_glass.step block.foo_glass.break", which matches
        // "glass".
        var sounds = (sound.getStepSound().getLocation().getPath()
                + " " + sound.getBreakSound().getLocation().getPath()).toLowerCase(Locale.ROOT);
        // The groups are tried in order and the first hit wins, so a path holding both "glass" and
        // "metal" is GLASS, and "leaves" beats "grass". Matching is plain substring, so a word
        // also hits inside a longer one.
        if (has(sounds, "glass", "amethyst", "ice", "crystal")) return GLASS;
        if (has(sounds, "metal", "iron", "copper", "anvil", "chain",
                "netherite", "lantern", "steel", "bronze", "heavy_core", "vault")) return METAL;
        if (has(sounds, "wood", "bamboo", "ladder", "scaffold", "bookshelf",
                "plank", "log")) return WOOD;
        if (has(sounds, "gravel")) return GRAVEL;
        if (has(sounds, "sand")) return SAND;
        if (has(sounds, "snow")) return SNOW;
        if (has(sounds, "wool", "cloth", "carpet")) return WOOL;
        if (has(sounds, "mud", "slime", "honey", "sculk")) return MUD;
        if (has(sounds, "dirt", "soil")) return DIRT;
        if (has(sounds, "leaves", "leaf", "vine", "crop", "plant", "azalea",
                "petal", "fungus", "roots")) return LEAVES;
        if (has(sounds, "grass", "moss", "nylium")) return GRASS;
        // Nothing matched, so unknown sound types default to stone.
        return STONE;
    }

    /**
     * True if any word occurs anywhere in path; with no words it is false.
     */
    private static boolean has(String path, String... words) {
        for (var word : words) {
            if (path.contains(word)) return true;
        }
        return false;
    }

    /**
     * A sound type passed again later overwrites its earlier surface.
     */
    private static void put(CasingSurface surface, SoundType... sounds) {
        for (var sound : sounds) VANILLA.put(sound, surface);
    }

    static {
        // EMPTY is registered here, so the empty sound type counts as stone rather than going
        // through name matching.
        put(STONE, SoundType.EMPTY, SoundType.STONE, SoundType.BASALT, SoundType.NETHERRACK,
                SoundType.NETHER_BRICKS, SoundType.NETHER_ORE, SoundType.NETHER_GOLD_ORE,
                SoundType.GILDED_BLACKSTONE, SoundType.BONE_BLOCK, SoundType.ANCIENT_DEBRIS,
                SoundType.TUFF, SoundType.TUFF_BRICKS, SoundType.POLISHED_TUFF,
                SoundType.CALCITE, SoundType.DRIPSTONE_BLOCK, SoundType.POINTED_DRIPSTONE,
                SoundType.DEEPSLATE, SoundType.DEEPSLATE_BRICKS, SoundType.DEEPSLATE_TILES,
                SoundType.POLISHED_DEEPSLATE, SoundType.MUD_BRICKS, SoundType.PACKED_MUD,
                SoundType.CORAL_BLOCK, SoundType.DECORATED_POT, SoundType.DECORATED_POT_CRACKED,
                SoundType.SCULK_CATALYST, SoundType.SCULK_SENSOR, SoundType.SCULK_SHRIEKER);
        put(METAL, SoundType.METAL, SoundType.ANVIL, SoundType.NETHERITE_BLOCK, SoundType.CHAIN,
                SoundType.LANTERN, SoundType.LODESTONE, SoundType.COPPER, SoundType.COPPER_BULB,
                SoundType.COPPER_GRATE, SoundType.HEAVY_CORE, SoundType.VAULT, SoundType.TRIAL_SPAWNER);
        put(WOOD, SoundType.WOOD, SoundType.NETHER_WOOD, SoundType.BAMBOO_WOOD,
                SoundType.CHERRY_WOOD, SoundType.LADDER, SoundType.SCAFFOLDING,
                SoundType.BAMBOO, SoundType.HANGING_SIGN, SoundType.NETHER_WOOD_HANGING_SIGN,
                SoundType.BAMBOO_WOOD_HANGING_SIGN, SoundType.CHERRY_WOOD_HANGING_SIGN,
                SoundType.CHISELED_BOOKSHELF, SoundType.MANGROVE_ROOTS, SoundType.CANDLE);
        put(GLASS, SoundType.GLASS, SoundType.AMETHYST, SoundType.AMETHYST_CLUSTER,
                SoundType.SMALL_AMETHYST_BUD, SoundType.MEDIUM_AMETHYST_BUD,
                SoundType.LARGE_AMETHYST_BUD);
        put(GRASS, SoundType.GRASS, SoundType.WET_GRASS, SoundType.MOSS,
                SoundType.MOSS_CARPET, SoundType.NYLIUM);
        put(DIRT, SoundType.ROOTED_DIRT, SoundType.SOUL_SOIL);
        put(SAND, SoundType.SAND, SoundType.SUSPICIOUS_SAND, SoundType.SOUL_SAND);
        put(GRAVEL, SoundType.GRAVEL, SoundType.SUSPICIOUS_GRAVEL);
        put(SNOW, SoundType.SNOW, SoundType.POWDER_SNOW);
        put(WOOL, SoundType.WOOL, SoundType.SPONGE, SoundType.COBWEB,
                SoundType.FROGLIGHT, SoundType.SHROOMLIGHT, SoundType.WART_BLOCK);
        put(LEAVES, SoundType.AZALEA_LEAVES, SoundType.CHERRY_LEAVES, SoundType.CHERRY_SAPLING,
                SoundType.VINE, SoundType.CROP, SoundType.HARD_CROP, SoundType.SWEET_BERRY_BUSH,
                SoundType.STEM, SoundType.NETHER_WART, SoundType.CAVE_VINES,
                SoundType.HANGING_ROOTS, SoundType.FUNGUS, SoundType.ROOTS,
                SoundType.NETHER_SPROUTS, SoundType.WEEPING_VINES, SoundType.TWISTING_VINES,
                SoundType.BAMBOO_SAPLING, SoundType.AZALEA, SoundType.FLOWERING_AZALEA,
                SoundType.PINK_PETALS, SoundType.BIG_DRIPLEAF, SoundType.SMALL_DRIPLEAF,
                SoundType.SPORE_BLOSSOM, SoundType.LILY_PAD, SoundType.GLOW_LICHEN);
        put(MUD, SoundType.MUD, SoundType.MUDDY_MANGROVE_ROOTS, SoundType.SLIME_BLOCK,
                SoundType.HONEY_BLOCK, SoundType.SCULK, SoundType.SCULK_VEIN,
                SoundType.FROGSPAWN, SoundType.WET_SPONGE);
    }
}
