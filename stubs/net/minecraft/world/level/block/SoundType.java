// Stand-in for Minecraft's SoundType: a block's break, step, place, hit and fall sounds (the vanilla set).
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/**
 * Unlike Minecraft's SoundType, each constant here builds its own events from minecraft: paths
 * through vanilla() and event(), and none is put in a registry, whereas the game's constants hold
 * the entries registered in SoundEvents.
 */
public class SoundType {
    public static final SoundType EMPTY = vanilla(1.0F, 1.0F, "intentionally_empty", "intentionally_empty", "intentionally_empty", "intentionally_empty", "intentionally_empty");
    public static final SoundType STONE = vanilla(1.0F, 1.0F, "block.stone.break", "block.stone.step", "block.stone.place", "block.stone.hit", "block.stone.fall");
    public static final SoundType BASALT = vanilla(1.0F, 1.0F, "block.basalt.break", "block.basalt.step", "block.basalt.place", "block.basalt.hit", "block.basalt.fall");
    public static final SoundType NETHERRACK = vanilla(1.0F, 1.0F, "block.netherrack.break", "block.netherrack.step", "block.netherrack.place", "block.netherrack.hit", "block.netherrack.fall");
    public static final SoundType NETHER_BRICKS = vanilla(1.0F, 1.0F, "block.nether_bricks.break", "block.nether_bricks.step", "block.nether_bricks.place", "block.nether_bricks.hit", "block.nether_bricks.fall");
    public static final SoundType NETHER_ORE = vanilla(1.0F, 1.0F, "block.nether_ore.break", "block.nether_ore.step", "block.nether_ore.place", "block.nether_ore.hit", "block.nether_ore.fall");
    public static final SoundType NETHER_GOLD_ORE = vanilla(1.0F, 1.0F, "block.nether_gold_ore.break", "block.nether_gold_ore.step", "block.nether_gold_ore.place", "block.nether_gold_ore.hit", "block.nether_gold_ore.fall");
    public static final SoundType GILDED_BLACKSTONE = vanilla(1.0F, 1.0F, "block.gilded_blackstone.break", "block.gilded_blackstone.step", "block.gilded_blackstone.place", "block.gilded_blackstone.hit", "block.gilded_blackstone.fall");
    public static final SoundType BONE_BLOCK = vanilla(1.0F, 1.0F, "block.bone_block.break", "block.bone_block.step", "block.bone_block.place", "block.bone_block.hit", "block.bone_block.fall");
    public static final SoundType ANCIENT_DEBRIS = vanilla(1.0F, 1.0F, "block.ancient_debris.break", "block.ancient_debris.step", "block.ancient_debris.place", "block.ancient_debris.hit", "block.ancient_debris.fall");
    public static final SoundType TUFF = vanilla(1.0F, 1.0F, "block.tuff.break", "block.tuff.step", "block.tuff.place", "block.tuff.hit", "block.tuff.fall");
    public static final SoundType TUFF_BRICKS = vanilla(1.0F, 1.0F, "block.tuff_bricks.break", "block.tuff_bricks.step", "block.tuff_bricks.place", "block.tuff_bricks.hit", "block.tuff_bricks.fall");
    public static final SoundType POLISHED_TUFF = vanilla(1.0F, 1.0F, "block.polished_tuff.break", "block.polished_tuff.step", "block.polished_tuff.place", "block.polished_tuff.hit", "block.polished_tuff.fall");
    public static final SoundType CALCITE = vanilla(1.0F, 1.0F, "block.calcite.break", "block.calcite.step", "block.calcite.place", "block.calcite.hit", "block.calcite.fall");
    public static final SoundType DRIPSTONE_BLOCK = vanilla(1.0F, 1.0F, "block.dripstone_block.break", "block.dripstone_block.step", "block.dripstone_block.place", "block.dripstone_block.hit", "block.dripstone_block.fall");
    public static final SoundType POINTED_DRIPSTONE = vanilla(1.0F, 1.0F, "block.pointed_dripstone.break", "block.pointed_dripstone.step", "block.pointed_dripstone.place", "block.pointed_dripstone.hit", "block.pointed_dripstone.fall");
    public static final SoundType DEEPSLATE = vanilla(1.0F, 1.0F, "block.deepslate.break", "block.deepslate.step", "block.deepslate.place", "block.deepslate.hit", "block.deepslate.fall");
    public static final SoundType DEEPSLATE_BRICKS = vanilla(1.0F, 1.0F, "block.deepslate_bricks.break", "block.deepslate_bricks.step", "block.deepslate_bricks.place", "block.deepslate_bricks.hit", "block.deepslate_bricks.fall");
    public static final SoundType DEEPSLATE_TILES = vanilla(1.0F, 1.0F, "block.deepslate_tiles.break", "block.deepslate_tiles.step", "block.deepslate_tiles.place", "block.deepslate_tiles.hit", "block.deepslate_tiles.fall");
    public static final SoundType POLISHED_DEEPSLATE = vanilla(1.0F, 1.0F, "block.polished_deepslate.break", "block.polished_deepslate.step", "block.polished_deepslate.place", "block.polished_deepslate.hit", "block.polished_deepslate.fall");
    public static final SoundType MUD_BRICKS = vanilla(1.0F, 1.0F, "block.mud_bricks.break", "block.mud_bricks.step", "block.mud_bricks.place", "block.mud_bricks.hit", "block.mud_bricks.fall");
    public static final SoundType PACKED_MUD = vanilla(1.0F, 1.0F, "block.packed_mud.break", "block.packed_mud.step", "block.packed_mud.place", "block.packed_mud.hit", "block.packed_mud.fall");
    public static final SoundType CORAL_BLOCK = vanilla(1.0F, 1.0F, "block.coral_block.break", "block.coral_block.step", "block.coral_block.place", "block.coral_block.hit", "block.coral_block.fall");
    public static final SoundType DECORATED_POT = vanilla(1.0F, 1.0F, "block.decorated_pot.break", "block.decorated_pot.step", "block.decorated_pot.place", "block.decorated_pot.hit", "block.decorated_pot.fall");
    public static final SoundType DECORATED_POT_CRACKED = vanilla(1.0F, 1.0F, "block.decorated_pot_cracked.break", "block.decorated_pot_cracked.step", "block.decorated_pot_cracked.place", "block.decorated_pot_cracked.hit", "block.decorated_pot_cracked.fall");
    public static final SoundType SCULK_CATALYST = vanilla(1.0F, 1.0F, "block.sculk_catalyst.break", "block.sculk_catalyst.step", "block.sculk_catalyst.place", "block.sculk_catalyst.hit", "block.sculk_catalyst.fall");
    public static final SoundType SCULK_SENSOR = vanilla(1.0F, 1.0F, "block.sculk_sensor.break", "block.sculk_sensor.step", "block.sculk_sensor.place", "block.sculk_sensor.hit", "block.sculk_sensor.fall");
    public static final SoundType SCULK_SHRIEKER = vanilla(1.0F, 1.0F, "block.sculk_shrieker.break", "block.sculk_shrieker.step", "block.sculk_shrieker.place", "block.sculk_shrieker.hit", "block.sculk_shrieker.fall");
    public static final SoundType METAL = vanilla(1.0F, 1.0F, "block.metal.break", "block.metal.step", "block.metal.place", "block.metal.hit", "block.metal.fall");
    public static final SoundType ANVIL = vanilla(0.3F, 1.0F, "block.anvil.break", "block.anvil.step", "block.anvil.place", "block.anvil.hit", "block.anvil.fall");
    public static final SoundType NETHERITE_BLOCK = vanilla(1.0F, 1.0F, "block.netherite_block.break", "block.netherite_block.step", "block.netherite_block.place", "block.netherite_block.hit", "block.netherite_block.fall");
    public static final SoundType CHAIN = vanilla(1.0F, 1.0F, "block.chain.break", "block.chain.step", "block.chain.place", "block.chain.hit", "block.chain.fall");
    public static final SoundType LANTERN = vanilla(1.0F, 1.0F, "block.lantern.break", "block.lantern.step", "block.lantern.place", "block.lantern.hit", "block.lantern.fall");
    public static final SoundType LODESTONE = vanilla(1.0F, 1.0F, "block.lodestone.break", "block.lodestone.step", "block.lodestone.place", "block.lodestone.hit", "block.lodestone.fall");
    public static final SoundType COPPER = vanilla(1.0F, 1.0F, "block.copper.break", "block.copper.step", "block.copper.place", "block.copper.hit", "block.copper.fall");
    public static final SoundType COPPER_BULB = vanilla(1.0F, 1.0F, "block.copper_bulb.break", "block.copper_bulb.step", "block.copper_bulb.place", "block.copper_bulb.hit", "block.copper_bulb.fall");
    public static final SoundType COPPER_GRATE = vanilla(1.0F, 1.0F, "block.copper_grate.break", "block.copper_grate.step", "block.copper_grate.place", "block.copper_grate.hit", "block.copper_grate.fall");
    public static final SoundType HEAVY_CORE = vanilla(1.0F, 1.0F, "block.heavy_core.break", "block.heavy_core.step", "block.heavy_core.place", "block.heavy_core.hit", "block.heavy_core.fall");
    public static final SoundType VAULT = vanilla(1.0F, 1.0F, "block.vault.break", "block.vault.step", "block.vault.place", "block.vault.hit", "block.vault.fall");
    public static final SoundType TRIAL_SPAWNER = vanilla(1.0F, 1.0F, "block.trial_spawner.break", "block.trial_spawner.step", "block.trial_spawner.place", "block.trial_spawner.hit", "block.trial_spawner.fall");
    public static final SoundType WOOD = vanilla(1.0F, 1.0F, "block.wood.break", "block.wood.step", "block.wood.place", "block.wood.hit", "block.wood.fall");
    public static final SoundType NETHER_WOOD = vanilla(1.0F, 1.0F, "block.nether_wood.break", "block.nether_wood.step", "block.nether_wood.place", "block.nether_wood.hit", "block.nether_wood.fall");
    public static final SoundType BAMBOO_WOOD = vanilla(1.0F, 1.0F, "block.bamboo_wood.break", "block.bamboo_wood.step", "block.bamboo_wood.place", "block.bamboo_wood.hit", "block.bamboo_wood.fall");
    public static final SoundType CHERRY_WOOD = vanilla(1.0F, 1.0F, "block.cherry_wood.break", "block.cherry_wood.step", "block.cherry_wood.place", "block.cherry_wood.hit", "block.cherry_wood.fall");
    public static final SoundType LADDER = vanilla(1.0F, 1.0F, "block.ladder.break", "block.ladder.step", "block.ladder.place", "block.ladder.hit", "block.ladder.fall");
    public static final SoundType SCAFFOLDING = vanilla(1.0F, 1.0F, "block.scaffolding.break", "block.scaffolding.step", "block.scaffolding.place", "block.scaffolding.hit", "block.scaffolding.fall");
    public static final SoundType BAMBOO = vanilla(1.0F, 1.0F, "block.bamboo.break", "block.bamboo.step", "block.bamboo.place", "block.bamboo.hit", "block.bamboo.fall");
    public static final SoundType HANGING_SIGN = vanilla(1.0F, 1.0F, "block.hanging_sign.break", "block.hanging_sign.step", "block.hanging_sign.place", "block.hanging_sign.hit", "block.hanging_sign.fall");
    public static final SoundType NETHER_WOOD_HANGING_SIGN = vanilla(1.0F, 1.0F, "block.nether_wood_hanging_sign.break", "block.nether_wood_hanging_sign.step", "block.nether_wood_hanging_sign.place", "block.nether_wood_hanging_sign.hit", "block.nether_wood_hanging_sign.fall");
    public static final SoundType BAMBOO_WOOD_HANGING_SIGN = vanilla(1.0F, 1.0F, "block.bamboo_wood_hanging_sign.break", "block.bamboo_wood_hanging_sign.step", "block.bamboo_wood_hanging_sign.place", "block.bamboo_wood_hanging_sign.hit", "block.bamboo_wood_hanging_sign.fall");
    public static final SoundType CHERRY_WOOD_HANGING_SIGN = vanilla(1.0F, 1.0F, "block.cherry_wood_hanging_sign.break", "block.cherry_wood_hanging_sign.step", "block.cherry_wood_hanging_sign.place", "block.cherry_wood_hanging_sign.hit", "block.cherry_wood_hanging_sign.fall");
    public static final SoundType CHISELED_BOOKSHELF = vanilla(1.0F, 1.0F, "block.chiseled_bookshelf.break", "block.chiseled_bookshelf.step", "block.chiseled_bookshelf.place", "block.chiseled_bookshelf.hit", "block.chiseled_bookshelf.fall");
    public static final SoundType MANGROVE_ROOTS = vanilla(1.0F, 1.0F, "block.mangrove_roots.break", "block.mangrove_roots.step", "block.mangrove_roots.place", "block.mangrove_roots.hit", "block.mangrove_roots.fall");
    public static final SoundType CANDLE = vanilla(1.0F, 1.0F, "block.candle.break", "block.candle.step", "block.candle.place", "block.candle.hit", "block.candle.fall");
    public static final SoundType GLASS = vanilla(1.0F, 1.0F, "block.glass.break", "block.glass.step", "block.glass.place", "block.glass.hit", "block.glass.fall");
    public static final SoundType AMETHYST = vanilla(1.0F, 1.0F, "block.amethyst.break", "block.amethyst.step", "block.amethyst.place", "block.amethyst.hit", "block.amethyst.fall");
    public static final SoundType AMETHYST_CLUSTER = vanilla(1.0F, 1.0F, "block.amethyst_cluster.break", "block.amethyst_cluster.step", "block.amethyst_cluster.place", "block.amethyst_cluster.hit", "block.amethyst_cluster.fall");
    public static final SoundType SMALL_AMETHYST_BUD = vanilla(1.0F, 1.0F, "block.small_amethyst_bud.break", "block.small_amethyst_bud.step", "block.small_amethyst_bud.place", "block.small_amethyst_bud.hit", "block.small_amethyst_bud.fall");
    public static final SoundType MEDIUM_AMETHYST_BUD = vanilla(1.0F, 1.0F, "block.medium_amethyst_bud.break", "block.medium_amethyst_bud.step", "block.medium_amethyst_bud.place", "block.medium_amethyst_bud.hit", "block.medium_amethyst_bud.fall");
    public static final SoundType LARGE_AMETHYST_BUD = vanilla(1.0F, 1.0F, "block.large_amethyst_bud.break", "block.large_amethyst_bud.step", "block.large_amethyst_bud.place", "block.large_amethyst_bud.hit", "block.large_amethyst_bud.fall");
    public static final SoundType GRASS = vanilla(1.0F, 1.0F, "block.grass.break", "block.grass.step", "block.grass.place", "block.grass.hit", "block.grass.fall");
    public static final SoundType WET_GRASS = vanilla(1.0F, 1.0F, "block.wet_grass.break", "block.wet_grass.step", "block.wet_grass.place", "block.wet_grass.hit", "block.wet_grass.fall");
    public static final SoundType MOSS = vanilla(1.0F, 1.0F, "block.moss.break", "block.moss.step", "block.moss.place", "block.moss.hit", "block.moss.fall");
    public static final SoundType MOSS_CARPET = vanilla(1.0F, 1.0F, "block.moss_carpet.break", "block.moss_carpet.step", "block.moss_carpet.place", "block.moss_carpet.hit", "block.moss_carpet.fall");
    public static final SoundType NYLIUM = vanilla(1.0F, 1.0F, "block.nylium.break", "block.nylium.step", "block.nylium.place", "block.nylium.hit", "block.nylium.fall");
    public static final SoundType ROOTED_DIRT = vanilla(1.0F, 1.0F, "block.rooted_dirt.break", "block.rooted_dirt.step", "block.rooted_dirt.place", "block.rooted_dirt.hit", "block.rooted_dirt.fall");
    public static final SoundType SOUL_SOIL = vanilla(1.0F, 1.0F, "block.soul_soil.break", "block.soul_soil.step", "block.soul_soil.place", "block.soul_soil.hit", "block.soul_soil.fall");
    public static final SoundType SAND = vanilla(1.0F, 1.0F, "block.sand.break", "block.sand.step", "block.sand.place", "block.sand.hit", "block.sand.fall");
    public static final SoundType SUSPICIOUS_SAND = vanilla(1.0F, 1.0F, "block.suspicious_sand.break", "block.suspicious_sand.step", "block.suspicious_sand.place", "block.suspicious_sand.hit", "block.suspicious_sand.fall");
    public static final SoundType SOUL_SAND = vanilla(1.0F, 1.0F, "block.soul_sand.break", "block.soul_sand.step", "block.soul_sand.place", "block.soul_sand.hit", "block.soul_sand.fall");
    public static final SoundType GRAVEL = vanilla(1.0F, 1.0F, "block.gravel.break", "block.gravel.step", "block.gravel.place", "block.gravel.hit", "block.gravel.fall");
    public static final SoundType SUSPICIOUS_GRAVEL = vanilla(1.0F, 1.0F, "block.suspicious_gravel.break", "block.suspicious_gravel.step", "block.suspicious_gravel.place", "block.suspicious_gravel.hit", "block.suspicious_gravel.fall");
    public static final SoundType SNOW = vanilla(1.0F, 1.0F, "block.snow.break", "block.snow.step", "block.snow.place", "block.snow.hit", "block.snow.fall");
    public static final SoundType POWDER_SNOW = vanilla(1.0F, 1.0F, "block.powder_snow.break", "block.powder_snow.step", "block.powder_snow.place", "block.powder_snow.hit", "block.powder_snow.fall");
    public static final SoundType WOOL = vanilla(1.0F, 1.0F, "block.wool.break", "block.wool.step", "block.wool.place", "block.wool.hit", "block.wool.fall");
    public static final SoundType SPONGE = vanilla(1.0F, 1.0F, "block.sponge.break", "block.sponge.step", "block.sponge.place", "block.sponge.hit", "block.sponge.fall");
    public static final SoundType COBWEB = vanilla(1.0F, 1.0F, "block.cobweb.break", "block.cobweb.step", "block.cobweb.place", "block.cobweb.hit", "block.cobweb.fall");
    public static final SoundType FROGLIGHT = vanilla(1.0F, 1.0F, "block.froglight.break", "block.froglight.step", "block.froglight.place", "block.froglight.hit", "block.froglight.fall");
    public static final SoundType SHROOMLIGHT = vanilla(1.0F, 1.0F, "block.shroomlight.break", "block.shroomlight.step", "block.shroomlight.place", "block.shroomlight.hit", "block.shroomlight.fall");
    public static final SoundType WART_BLOCK = vanilla(1.0F, 1.0F, "block.wart_block.break", "block.wart_block.step", "block.wart_block.place", "block.wart_block.hit", "block.wart_block.fall");
    public static final SoundType AZALEA_LEAVES = vanilla(1.0F, 1.0F, "block.azalea_leaves.break", "block.azalea_leaves.step", "block.azalea_leaves.place", "block.azalea_leaves.hit", "block.azalea_leaves.fall");
    public static final SoundType CHERRY_LEAVES = vanilla(1.0F, 1.0F, "block.cherry_leaves.break", "block.cherry_leaves.step", "block.cherry_leaves.place", "block.cherry_leaves.hit", "block.cherry_leaves.fall");
    public static final SoundType CHERRY_SAPLING = vanilla(1.0F, 1.0F, "block.cherry_sapling.break", "block.cherry_sapling.step", "block.cherry_sapling.place", "block.cherry_sapling.hit", "block.cherry_sapling.fall");
    public static final SoundType VINE = vanilla(1.0F, 1.0F, "block.vine.break", "block.vine.step", "block.vine.place", "block.vine.hit", "block.vine.fall");
    public static final SoundType CROP = vanilla(1.0F, 1.0F, "block.crop.break", "block.grass.step", "item.crop.plant", "block.grass.hit", "block.grass.fall");
    public static final SoundType HARD_CROP = vanilla(1.0F, 1.0F, "block.wood.break", "block.wood.step", "item.crop.plant", "block.wood.hit", "block.wood.fall");
    public static final SoundType SWEET_BERRY_BUSH = vanilla(1.0F, 1.0F, "block.sweet_berry_bush.break", "block.sweet_berry_bush.step", "block.sweet_berry_bush.place", "block.sweet_berry_bush.hit", "block.sweet_berry_bush.fall");
    public static final SoundType STEM = vanilla(1.0F, 1.0F, "block.stem.break", "block.stem.step", "block.stem.place", "block.stem.hit", "block.stem.fall");
    public static final SoundType NETHER_WART = vanilla(1.0F, 1.0F, "block.nether_wart.break", "block.stone.step", "item.nether_wart.plant", "block.stone.hit", "block.stone.fall");
    public static final SoundType CAVE_VINES = vanilla(1.0F, 1.0F, "block.cave_vines.break", "block.cave_vines.step", "block.cave_vines.place", "block.cave_vines.hit", "block.cave_vines.fall");
    public static final SoundType HANGING_ROOTS = vanilla(1.0F, 1.0F, "block.hanging_roots.break", "block.hanging_roots.step", "block.hanging_roots.place", "block.hanging_roots.hit", "block.hanging_roots.fall");
    public static final SoundType FUNGUS = vanilla(1.0F, 1.0F, "block.fungus.break", "block.fungus.step", "block.fungus.place", "block.fungus.hit", "block.fungus.fall");
    public static final SoundType ROOTS = vanilla(1.0F, 1.0F, "block.roots.break", "block.roots.step", "block.roots.place", "block.roots.hit", "block.roots.fall");
    public static final SoundType NETHER_SPROUTS = vanilla(1.0F, 1.0F, "block.nether_sprouts.break", "block.nether_sprouts.step", "block.nether_sprouts.place", "block.nether_sprouts.hit", "block.nether_sprouts.fall");
    public static final SoundType WEEPING_VINES = vanilla(1.0F, 1.0F, "block.weeping_vines.break", "block.weeping_vines.step", "block.weeping_vines.place", "block.weeping_vines.hit", "block.weeping_vines.fall");
    public static final SoundType TWISTING_VINES = vanilla(1.0F, 1.0F, "block.twisting_vines.break", "block.twisting_vines.step", "block.twisting_vines.place", "block.twisting_vines.hit", "block.twisting_vines.fall");
    public static final SoundType BAMBOO_SAPLING = vanilla(1.0F, 1.0F, "block.bamboo_sapling.break", "block.bamboo_sapling.step", "block.bamboo_sapling.place", "block.bamboo_sapling.hit", "block.bamboo_sapling.fall");
    public static final SoundType AZALEA = vanilla(1.0F, 1.0F, "block.azalea.break", "block.azalea.step", "block.azalea.place", "block.azalea.hit", "block.azalea.fall");
    public static final SoundType FLOWERING_AZALEA = vanilla(1.0F, 1.0F, "block.flowering_azalea.break", "block.flowering_azalea.step", "block.flowering_azalea.place", "block.flowering_azalea.hit", "block.flowering_azalea.fall");
    public static final SoundType PINK_PETALS = vanilla(1.0F, 1.0F, "block.pink_petals.break", "block.pink_petals.step", "block.pink_petals.place", "block.pink_petals.hit", "block.pink_petals.fall");
    public static final SoundType BIG_DRIPLEAF = vanilla(1.0F, 1.0F, "block.big_dripleaf.break", "block.big_dripleaf.step", "block.big_dripleaf.place", "block.big_dripleaf.hit", "block.big_dripleaf.fall");
    public static final SoundType SMALL_DRIPLEAF = vanilla(1.0F, 1.0F, "block.small_dripleaf.break", "block.small_dripleaf.step", "block.small_dripleaf.place", "block.small_dripleaf.hit", "block.small_dripleaf.fall");
    public static final SoundType SPORE_BLOSSOM = vanilla(1.0F, 1.0F, "block.spore_blossom.break", "block.spore_blossom.step", "block.spore_blossom.place", "block.spore_blossom.hit", "block.spore_blossom.fall");
    public static final SoundType LILY_PAD = vanilla(1.0F, 1.0F, "block.lily_pad.break", "block.lily_pad.step", "block.lily_pad.place", "block.lily_pad.hit", "block.lily_pad.fall");
    public static final SoundType GLOW_LICHEN = vanilla(1.0F, 1.0F, "block.glow_lichen.break", "block.glow_lichen.step", "block.glow_lichen.place", "block.glow_lichen.hit", "block.glow_lichen.fall");
    public static final SoundType MUD = vanilla(1.0F, 1.0F, "block.mud.break", "block.mud.step", "block.mud.place", "block.mud.hit", "block.mud.fall");
    public static final SoundType MUDDY_MANGROVE_ROOTS = vanilla(1.0F, 1.0F, "block.muddy_mangrove_roots.break", "block.muddy_mangrove_roots.step", "block.muddy_mangrove_roots.place", "block.muddy_mangrove_roots.hit", "block.muddy_mangrove_roots.fall");
    public static final SoundType SLIME_BLOCK = vanilla(1.0F, 1.0F, "block.slime_block.break", "block.slime_block.step", "block.slime_block.place", "block.slime_block.hit", "block.slime_block.fall");
    public static final SoundType HONEY_BLOCK = vanilla(1.0F, 1.0F, "block.honey_block.break", "block.honey_block.step", "block.honey_block.place", "block.honey_block.hit", "block.honey_block.fall");
    public static final SoundType SCULK = vanilla(1.0F, 1.0F, "block.sculk.break", "block.sculk.step", "block.sculk.place", "block.sculk.hit", "block.sculk.fall");
    public static final SoundType SCULK_VEIN = vanilla(1.0F, 1.0F, "block.sculk_vein.break", "block.sculk_vein.step", "block.sculk_vein.place", "block.sculk_vein.hit", "block.sculk_vein.fall");
    public static final SoundType FROGSPAWN = vanilla(1.0F, 1.0F, "block.frogspawn.break", "block.frogspawn.step", "block.frogspawn.place", "block.frogspawn.hit", "block.frogspawn.fall");
    public static final SoundType WET_SPONGE = vanilla(1.0F, 1.0F, "block.wet_sponge.break", "block.wet_sponge.step", "block.wet_sponge.place", "block.wet_sponge.hit", "block.wet_sponge.fall");

    /**
     * These are public as in Minecraft, but this stub has no getVolume or getPitch, so callers
     * must read the fields directly.
     */
    public final float volume;
    public final float pitch;
    private final SoundEvent breakSound;
    private final SoundEvent stepSound;
    /**
     * The place, hit and fall events are stored but, unlike Minecraft's SoundType, have no getters
     * here, so nothing outside the class can read them.
     */
    private final SoundEvent placeSound;
    private final SoundEvent hitSound;
    private final SoundEvent fallSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound,
                     SoundEvent hitSound, SoundEvent fallSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.stepSound = stepSound;
        this.placeSound = placeSound;
        this.hitSound = hitSound;
        this.fallSound = fallSound;
    }

    /** A vanilla sound type, its events named by their minecraft: paths. */
    private static SoundType vanilla(float volume, float pitch, String breakSound, String stepSound, String placeSound,
                                     String hitSound, String fallSound) {
        return new SoundType(volume, pitch, event(breakSound), event(stepSound), event(placeSound), event(hitSound),
                event(fallSound));
    }

    private static SoundEvent event(String path) {
        // CROP's step path is the same one GRASS uses; in Minecraft both fields name the one
        // registered SoundEvents.GRASS_STEP, while here event() is called once for each use.
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(path));
    }

    public SoundEvent getBreakSound() {
        return breakSound;
    }

    public SoundEvent getStepSound() {
        return stepSound;
    }

}
