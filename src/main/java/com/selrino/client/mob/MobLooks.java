/*
 * Maps mob type ids to lists of loadout variants, each pairing a body base, a gear overlay name
 * and up to four armor pieces. texture() selects a variant through of(), resolves the base skin
 * (for HUMAN, from the mob's UUID) and hands MobSkins.get a recipe made of that base and one gear
 * overlay; MobSkins composes and caches the result. dress() runs only on the client and puts the
 * variant's pieces into armor slots that are still empty, adding dye and trim components. Variant
 * numbers wrap with floorMod, so any int selects an entry, but the mob type must be present in the
 * table, which has() checks.
 */
package com.selrino.client.mob;

import com.selrino.SelriNo;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.armortrim.ArmorTrim;
import net.minecraft.world.item.armortrim.TrimMaterial;
import net.minecraft.world.item.armortrim.TrimMaterials;
import net.minecraft.world.item.armortrim.TrimPattern;
import net.minecraft.world.item.armortrim.TrimPatterns;
import net.minecraft.world.item.component.DyedItemColor;

import org.jetbrains.annotations.Nullable;

/**
 * Static data: per mob type, the loadout variants and the texture recipe
 * (body skin + gear overlay under textures/entity/gear/).
 */
public final class MobLooks {

    /** Body texture a look is built on. */
    public enum Base {
        HUMAN,        // vanilla player skin picked from the mob's UUID
        STEVE,        // always the steve skin
        PIGLIN,
        PIGLIN_BRUTE,
        ZOMBIE
    }

    /** Vanilla wide player skins a HUMAN look picks from. */
    private static final String[] SKINS = {
            "steve", "alex", "ari", "efe", "kai", "makena", "noor", "sunny", "zuri"};

    // Leather dye palette (RGB).
    private static final int BROWN    = 0x6B4A2F;
    /**
     * Every palette value is a positive 24-bit RGB with no alpha byte, so each one passes the dye
     * >= 0 test in dressSlot; -1 is kept to mean an undyed piece.
     */
    private static final int BLACK    = 0x1E1E22;
    private static final int OLIVE    = 0x4E5A2C;
    private static final int TAN      = 0x9C8459;
    private static final int CRIMSON  = 0x7A1E1E;
    private static final int WHITE    = 0xE6E6E0;
    private static final int NAVY     = 0x23304A;
    private static final int GHILLIE  = 0x55603A;
    private static final int RUST     = 0x8A4B2A;

    /**
     * One worn piece: a vanilla armor item, an optional dye color (-1 for none)
     * and an optional armor trim.
     */
    public record Piece(Item item, int dye,
                        @Nullable ResourceKey<TrimPattern> trim,
                        @Nullable ResourceKey<TrimMaterial> trimMaterial) {
        /**
         * The -1 dye makes dressSlot skip the DYED_COLOR component, so the item keeps its default
         * look.
         */
        static Piece of(Item item) { return new Piece(item, -1, null, null); }
        /**
         * The color is applied whatever item is passed; the name does not restrict it to leather
         * items.
         */
        static Piece leather(Item item, int rgb) { return new Piece(item, rgb, null, null); }
        /**
         * Returns a new Piece that copies item and dye and adds both trim keys; for example,
         * Piece.of(IRON_HELMET).trimmed(SENTRY, COPPER) is an undyed iron helmet with a copper
         * sentry trim. dressSlot applies a trim only when both keys are non-null.
         */
        Piece trimmed(ResourceKey<TrimPattern> pattern, ResourceKey<TrimMaterial> material) {
            return new Piece(item, dye, pattern, material);
        }
    }

    /**
     * One loadout: the body base, the gear overlay (textures/entity/gear/<gear>.png)
     * and the armor pieces dressed into each slot.
     */
    public record Look(Base base, String gear,
                       @Nullable Piece head, @Nullable Piece chest,
                       @Nullable Piece legs, @Nullable Piece feet) {}

    /**
     * Pieces may be null; a null piece means dress leaves that slot untouched.
     */
    private static Look look(Base base, String gear,
                      Piece head, Piece chest, Piece legs, Piece feet) {
        return new Look(base, gear, head, chest, legs, feet);
    }

    /** Loadout variants per mob type. */
    private static final Map<String, List<Look>> LOOKS = Map.ofEntries(
            // Bandits
            Map.entry("bandit_thug", List.of(
                    look(Base.HUMAN, "bandit_thug_0", null, null, null, Piece.leather(Items.LEATHER_BOOTS, BROWN)),
                    look(Base.HUMAN, "bandit_thug_1", Piece.leather(Items.LEATHER_HELMET, RUST), null, null, Piece.leather(Items.LEATHER_BOOTS, BLACK)),
                    look(Base.HUMAN, "bandit_thug_2", null, Piece.leather(Items.LEATHER_CHESTPLATE, BROWN), null, Piece.leather(Items.LEATHER_BOOTS, BROWN)))),
            Map.entry("bandit_gunner", List.of(
                    look(Base.HUMAN, "bandit_gunner_0", null, Piece.leather(Items.LEATHER_CHESTPLATE, BLACK), null, Piece.leather(Items.LEATHER_BOOTS, BLACK)),
                    look(Base.HUMAN, "bandit_gunner_1", Piece.leather(Items.LEATHER_HELMET, BROWN), null, null, Piece.leather(Items.LEATHER_BOOTS, BROWN)),
                    look(Base.HUMAN, "bandit_gunner_2", null, Piece.of(Items.CHAINMAIL_CHESTPLATE), null, Piece.leather(Items.LEATHER_BOOTS, BLACK)))),
            Map.entry("bandit_shotgunner", List.of(
                    look(Base.HUMAN, "bandit_shotgunner_0", Piece.leather(Items.LEATHER_HELMET, BROWN), null, null, Piece.leather(Items.LEATHER_BOOTS, BROWN)),
                    look(Base.HUMAN, "bandit_shotgunner_1", Piece.leather(Items.LEATHER_HELMET, BLACK), null, null, Piece.leather(Items.LEATHER_BOOTS, RUST)))),
            Map.entry("bandit_sniper", List.of(
                    look(Base.HUMAN, "bandit_sniper_0", Piece.leather(Items.LEATHER_HELMET, GHILLIE), Piece.leather(Items.LEATHER_CHESTPLATE, GHILLIE), null, Piece.leather(Items.LEATHER_BOOTS, BROWN)),
                    look(Base.HUMAN, "bandit_sniper_1", Piece.leather(Items.LEATHER_HELMET, TAN), Piece.leather(Items.LEATHER_CHESTPLATE, TAN), null, Piece.leather(Items.LEATHER_BOOTS, BROWN)))),
            Map.entry("bandit_warlord", List.of(
                    look(Base.HUMAN, "bandit_warlord_0", Piece.of(Items.GOLDEN_HELMET).trimmed(TrimPatterns.RIB, TrimMaterials.REDSTONE), Piece.of(Items.CHAINMAIL_CHESTPLATE), Piece.leather(Items.LEATHER_LEGGINGS, BLACK), Piece.of(Items.CHAINMAIL_BOOTS)))),
            // Mercenaries
            Map.entry("merc_rifleman", List.of(
                    look(Base.HUMAN, "merc_rifleman_0", Piece.of(Items.IRON_HELMET), null, null, Piece.leather(Items.LEATHER_BOOTS, BLACK)),
                    look(Base.HUMAN, "merc_rifleman_1", Piece.of(Items.IRON_HELMET).trimmed(TrimPatterns.SENTRY, TrimMaterials.COPPER), null, null, Piece.leather(Items.LEATHER_BOOTS, BLACK)),
                    look(Base.HUMAN, "merc_rifleman_2", Piece.leather(Items.LEATHER_HELMET, OLIVE), null, null, Piece.leather(Items.LEATHER_BOOTS, BROWN)))),
            Map.entry("merc_medic", List.of(
                    look(Base.HUMAN, "merc_medic_0", Piece.leather(Items.LEATHER_HELMET, WHITE), null, null, Piece.leather(Items.LEATHER_BOOTS, BLACK)),
                    look(Base.HUMAN, "merc_medic_1", Piece.of(Items.IRON_HELMET), null, null, Piece.leather(Items.LEATHER_BOOTS, BLACK)))),
            Map.entry("merc_grenadier", List.of(
                    look(Base.HUMAN, "merc_grenadier_0", Piece.of(Items.IRON_HELMET), null, null, Piece.leather(Items.LEATHER_BOOTS, BLACK)),
                    look(Base.HUMAN, "merc_grenadier_1", Piece.of(Items.IRON_HELMET).trimmed(TrimPatterns.SENTRY, TrimMaterials.COPPER), Piece.of(Items.CHAINMAIL_CHESTPLATE), null, Piece.leather(Items.LEATHER_BOOTS, BLACK)))),
            Map.entry("merc_riot", List.of(
                    look(Base.HUMAN, "merc_riot_0", Piece.of(Items.IRON_HELMET), Piece.of(Items.IRON_CHESTPLATE), Piece.of(Items.IRON_LEGGINGS), Piece.of(Items.IRON_BOOTS)),
                    look(Base.HUMAN, "merc_riot_1", Piece.of(Items.IRON_HELMET).trimmed(TrimPatterns.WARD, TrimMaterials.IRON), Piece.of(Items.IRON_CHESTPLATE), Piece.leather(Items.LEATHER_LEGGINGS, NAVY), Piece.of(Items.IRON_BOOTS)))),
            Map.entry("merc_commander", List.of(
                    look(Base.HUMAN, "merc_commander_0", null, null, null, Piece.leather(Items.LEATHER_BOOTS, BLACK)))),
            Map.entry("heavy_gunner", List.of(
                    look(Base.HUMAN, "heavy_gunner_0", Piece.of(Items.NETHERITE_HELMET), Piece.of(Items.NETHERITE_CHESTPLATE), Piece.of(Items.IRON_LEGGINGS), Piece.of(Items.IRON_BOOTS)),
                    look(Base.HUMAN, "heavy_gunner_1", Piece.of(Items.IRON_HELMET).trimmed(TrimPatterns.DUNE, TrimMaterials.NETHERITE), Piece.of(Items.NETHERITE_CHESTPLATE), Piece.of(Items.NETHERITE_LEGGINGS), Piece.of(Items.IRON_BOOTS)))),
            // Legion
            Map.entry("legion_trooper", List.of(
                    look(Base.PIGLIN, "legion_trooper_0", Piece.of(Items.GOLDEN_HELMET), null, null, null),
                    look(Base.PIGLIN, "legion_trooper_1", Piece.of(Items.GOLDEN_HELMET).trimmed(TrimPatterns.SNOUT, TrimMaterials.NETHERITE), null, null, null),
                    look(Base.PIGLIN, "legion_trooper_2", null, Piece.of(Items.CHAINMAIL_CHESTPLATE), null, null))),
            Map.entry("legion_breacher", List.of(
                    look(Base.PIGLIN_BRUTE, "legion_breacher_0", Piece.of(Items.GOLDEN_HELMET), Piece.of(Items.CHAINMAIL_CHESTPLATE), null, null),
                    look(Base.PIGLIN_BRUTE, "legion_breacher_1", Piece.of(Items.IRON_HELMET).trimmed(TrimPatterns.SNOUT, TrimMaterials.GOLD), null, null, null))),
            Map.entry("legion_marksman", List.of(
                    look(Base.PIGLIN, "legion_marksman_0", Piece.leather(Items.LEATHER_HELMET, CRIMSON), null, null, null),
                    look(Base.PIGLIN, "legion_marksman_1", Piece.leather(Items.LEATHER_HELMET, BLACK), null, null, null))),
            Map.entry("legion_officer", List.of(
                    look(Base.PIGLIN_BRUTE, "legion_officer_0", Piece.of(Items.GOLDEN_HELMET).trimmed(TrimPatterns.SNOUT, TrimMaterials.REDSTONE), Piece.of(Items.GOLDEN_CHESTPLATE), null, null),
                    look(Base.PIGLIN_BRUTE, "legion_officer_1", Piece.of(Items.GOLDEN_HELMET), Piece.of(Items.GOLDEN_CHESTPLATE).trimmed(TrimPatterns.RIB, TrimMaterials.NETHERITE), null, null))),
            Map.entry("legion_heavy", List.of(
                    look(Base.PIGLIN_BRUTE, "legion_heavy_0", Piece.of(Items.NETHERITE_HELMET), Piece.of(Items.GOLDEN_CHESTPLATE), Piece.of(Items.NETHERITE_LEGGINGS), null),
                    look(Base.PIGLIN_BRUTE, "legion_heavy_1", Piece.of(Items.GOLDEN_HELMET), Piece.of(Items.NETHERITE_CHESTPLATE), Piece.of(Items.GOLDEN_LEGGINGS), null))),
            // Commandos
            Map.entry("commando_steve", List.of(
                    look(Base.STEVE, "commando_steve_0", null, null, null, null),
                    look(Base.STEVE, "commando_steve_1", null, null, null, null))),
            Map.entry("giga_steve", List.of(
                    look(Base.STEVE, "giga_steve_0", null, null, null, null))),
            Map.entry("herobrine_steve", List.of(
                    look(Base.STEVE, "herobrine_steve_0", null, null, null, null))),
            // Zombies
            Map.entry("miner_zombie", List.of(
                    look(Base.ZOMBIE, "miner_zombie_0", null, null, null, Piece.leather(Items.LEATHER_BOOTS, BROWN)),
                    look(Base.ZOMBIE, "miner_zombie_1", null, null, null, Piece.leather(Items.LEATHER_BOOTS, BLACK)),
                    look(Base.ZOMBIE, "miner_zombie_2", null, null, null, Piece.leather(Items.LEATHER_BOOTS, BROWN)))),
            Map.entry("soldier_zombie", List.of(
                    look(Base.ZOMBIE, "soldier_zombie_0", Piece.of(Items.IRON_HELMET), null, null, Piece.leather(Items.LEATHER_BOOTS, BLACK)),
                    look(Base.ZOMBIE, "soldier_zombie_1", Piece.leather(Items.LEATHER_HELMET, OLIVE), Piece.of(Items.CHAINMAIL_CHESTPLATE), null, Piece.leather(Items.LEATHER_BOOTS, BLACK)))),
            Map.entry("frozen_zombie", List.of(
                    look(Base.ZOMBIE, "frozen_zombie_0", null, null, null, null),
                    look(Base.ZOMBIE, "frozen_zombie_1", Piece.leather(Items.LEATHER_HELMET, 0x9FC4D9), null, null, null))),
            Map.entry("brute_zombie", List.of(
                    look(Base.ZOMBIE, "brute_zombie_0", null, null, null, null),
                    look(Base.ZOMBIE, "brute_zombie_1", null, Piece.of(Items.CHAINMAIL_CHESTPLATE), null, null),
                    look(Base.ZOMBIE, "brute_zombie_2", Piece.of(Items.IRON_HELMET), null, Piece.of(Items.CHAINMAIL_LEGGINGS), null)))
    );

    /** True when looks are defined for the mob type. */
    public static boolean has(String breedId) {
        // Callers should check this before of() or texture(), because those methods assume the id
        // is a key of LOOKS.
        return LOOKS.containsKey(breedId);
    }

    /**
     * Selects one look for a mob type. An id missing from LOOKS makes l null, and the next line
     * then throws NullPointerException. Every list in the table has at least one entry, so the
     * modulo below never divides by zero.
     */
    public static Look of(String breedId, int variant) {
        List<Look> l = LOOKS.get(breedId);
        // floorMod keeps the index within 0..size-1 even for large or negative variants; for
        // example, with 3 looks, variant 5 gives index 2 and variant -1 also gives index 2.
        return l.get(Math.floorMod(variant, l.size()));
    }

    /** Resolves (and caches) the composed texture for a spawn. */
    public static ResourceLocation texture(String breedId, int variant, UUID uuid) {
        // Uses the variant's own gear name as the overlay. For example, bandit_thug with variant 4
        // wraps to index 1, so the overlay is textures/entity/gear/bandit_thug_1.png.
        return texture(breedId, variant, uuid, of(breedId, variant).gear());
    }

    /** Same, with an explicit gear overlay; the body still comes from the variant's look. */
    public static ResourceLocation texture(String breedId, int variant, UUID uuid, String gear) {
        // The body base always comes from the wrapped variant's look, even when the gear argument
        // names an overlay from another look.
        Look look = of(breedId, variant);
        ResourceLocation base = switch (look.base()) {
            case HUMAN -> {
                // XORing the two 64-bit halves of the UUID means the same mob always maps to the
                // same skin, so repeated calls hit the same MobSkins cache entry. floorMod keeps a
                // negative salt in range: a salt of -1 gives index 8, which is "zuri".
                long salt = uuid.getLeastSignificantBits() ^ uuid.getMostSignificantBits();
                yield ResourceLocation.withDefaultNamespace(
                        "textures/entity/player/wide/" + SKINS[Math.floorMod(salt, SKINS.length)] + ".png");
            }
            // Unlike HUMAN, this case ignores the UUID, so every STEVE look for a given gear name
            // shares one composite.
            case STEVE -> ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png");
            case PIGLIN -> ResourceLocation.withDefaultNamespace("textures/entity/piglin/piglin.png");
            case PIGLIN_BRUTE -> ResourceLocation.withDefaultNamespace("textures/entity/piglin/piglin_brute.png");
            case ZOMBIE -> ResourceLocation.withDefaultNamespace("textures/entity/zombie/zombie.png");
        };
        // The outer skin layer is cleared on every base except zombie.
        return MobSkins.get(new MobSkins.Recipe(base,
                List.of(SelriNo.id("textures/entity/gear/" + gear + ".png")),
                look.base() != Base.ZOMBIE));
    }

    /**
     * Client-side dressing: fills only empty armor slots with the variant's pieces.
     */
    public static void dress(Mob mob, String breedId, int variant) {
        // Returns on the logical server, so only the client-side entity's equipment is changed
        // here.
        if (!mob.level().isClientSide()) return;
        // The same wrapping lookup as texture(), so the armor matches the texture chosen for the
        // same breedId and variant.
        Look look = of(breedId, variant);
        // Each slot is handled on its own: a null piece or an occupied slot skips just that slot.
        // Equipment the mob already has therefore takes priority over the look's piece.
        dressSlot(mob, EquipmentSlot.HEAD, look.head());
        dressSlot(mob, EquipmentSlot.CHEST, look.chest());
        dressSlot(mob, EquipmentSlot.LEGS, look.legs());
        dressSlot(mob, EquipmentSlot.FEET, look.feet());
    }

    /**
     * Accepts any LivingEntity, although dress() passes only Mobs.
     */
    private static void dressSlot(LivingEntity mob, EquipmentSlot slot, @Nullable Piece piece) {
        // Skipping occupied slots makes repeated dress() calls harmless: after the first call the
        // slots hold the pieces, so later calls change nothing.
        if (piece == null || !mob.getItemBySlot(slot).isEmpty()) return;
        ItemStack stack = new ItemStack(piece.item());
        // The false flag on DyedItemColor hides the color line in the item tooltip; undyed pieces
        // (dye -1) get no component at all.
        if (piece.dye() >= 0) stack.set(DataComponents.DYED_COLOR, new DyedItemColor(piece.dye(), false));
        if (piece.trim() != null && piece.trimMaterial() != null) {
            // Trim patterns and materials are data-driven registries, so the ResourceKeys must be
            // resolved to holders through the level's registry access.
            RegistryAccess reg = mob.level().registryAccess();
            // getHolder yields an empty Optional when the key is not registered in the current
            // registry.
            Optional<Holder.Reference<TrimPattern>> pattern =
                    reg.registryOrThrow(Registries.TRIM_PATTERN).getHolder(piece.trim());
            Optional<Holder.Reference<TrimMaterial>> material =
                    reg.registryOrThrow(Registries.TRIM_MATERIAL).getHolder(piece.trimMaterial());
            // The trim is set only when both pattern and material resolve; if either is missing,
            // the stack is still equipped, just without a trim.
            if (pattern.isPresent() && material.isPresent()) {
                // ArmorTrim takes the material first, then the pattern; the false flag keeps the
                // trim out of the tooltip.
                stack.set(DataComponents.TRIM, new ArmorTrim(material.get(), pattern.get(), false));
            }
        }
        // Runs whether or not the trim was applied, so an unresolved trim never leaves the slot
        // empty.
        mob.setItemSlot(slot, stack);
    }

    /**
     * The private constructor prevents instances; all members are static.
     */
    private MobLooks() {}
}
