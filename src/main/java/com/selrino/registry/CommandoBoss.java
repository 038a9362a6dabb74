/*
 * Declares the boss content as deferred registry entries and attaches them to the mod event bus.
 * Four DeferredRegisters under the "selrino" namespace collect entity types, items, structure
 * types and structure piece types. Each static field hands its register a supplier at class
 * initialization, and the suppliers run only after register(IEventBus) has attached the registers
 * and the game fires registration. The static block stores one TacticalSpec for each Steve tier,
 * keyed by the same path as that tier's entity type. register also hooks fillCreativeTab, which
 * takes two of the spawn eggs out of the creative tabs as they are built.
 */
package com.selrino.registry;

import com.selrino.boss.CommandoCigarItem;
import com.selrino.boss.CommandoSteve;
import com.selrino.boss.CommandoSteveEgg;
import com.selrino.boss.GigaSteve;
import com.selrino.boss.GroundZeroPiece;
import com.selrino.boss.GroundZeroStructure;
import com.selrino.boss.HerobrineSteve;
import com.selrino.boss.WorldRift;
import com.selrino.boss.WorldRiftPiece;
import com.selrino.boss.fight.BossFx;
import com.selrino.boss.fight.Claymore;
import com.selrino.boss.fight.GigaBoulder;
import com.selrino.mob.tactical.Faction;
import com.selrino.mob.tactical.TacticalSpec;
import com.selrino.mob.tactical.TacticalSpecs;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Wires the boss content into NeoForge registries: the three Commando Steve tiers (entity types + spawn eggs +
 * their {@link TacticalSpec}s), the Commando Cigar, the Ground Zero structure/piece, the boss-fight entities and the
 * World Rift piece.
 */
public final class CommandoBoss {

    /* ----- registers ----- */
    public static final DeferredRegister<EntityType<?>> TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "selrino");
    /**
     * createItems gives DeferredItem holders, so callers can reach the concrete item class through
     * get() without a cast.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("selrino");
    public static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES =
            DeferredRegister.create(Registries.STRUCTURE_TYPE, "selrino");
    public static final DeferredRegister<StructurePieceType> STRUCTURE_PIECES =
            DeferredRegister.create(Registries.STRUCTURE_PIECE, "selrino");

    /* ----- tactical specs ----- */
    static {
        // All three specs chain the same builder calls and differ only in their numbers, ending in
        // asBoss(); the keys repeat the entity type paths registered below, so a renamed type
        // needs its key renamed too.
        TacticalSpecs.register("commando_steve",
                TacticalSpec.of(Faction.COMMANDO, TacticalSpec.Role.WARLORD, 800.0, 20.0, 0.3, 2, 1500).follow(64.0)
                        .knockback(1.0).melee(8.0).scaled(1.25F).asBoss());
        TacticalSpecs.register("giga_steve",
                TacticalSpec.of(Faction.COMMANDO, TacticalSpec.Role.WARLORD, 1200.0, 24.0, 0.36, 1, 3000).follow(80.0)
                        .knockback(1.0).melee(12.0).scaled(1.2F).asBoss());
        TacticalSpecs.register("herobrine_steve",
                TacticalSpec.of(Faction.COMMANDO, TacticalSpec.Role.WARLORD, 2000.0, 30.0, 0.4, 1, 6000).follow(80.0)
                        .knockback(1.0).melee(16.0).scaled(1.3F).asBoss());
    }

    /* ----- entity types ----- */
    public static final DeferredHolder<EntityType<?>, EntityType<CommandoSteve>> COMMANDO_STEVE = TYPES.register("commando_steve", () -> EntityType.Builder.of(CommandoSteve::new, MobCategory.MONSTER)
            .sized(0.75F, 2.4375F).eyeHeight(2.025F).passengerAttachments(2.5F).ridingOffset(-0.7F).fireImmune().clientTrackingRange(16).build("commando_steve"));
    /**
     * Every tier is a fire-immune MONSTER with a client tracking range of 16 chunks and the same
     * riding offset; only the hitbox, eye height and passenger attachment point change from tier
     * to tier.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GigaSteve>> GIGA_STEVE = TYPES.register("giga_steve", () -> EntityType.Builder.of(GigaSteve::new, MobCategory.MONSTER)
            .sized(0.72F, 2.3400002F).eyeHeight(1.9440001F).passengerAttachments(2.4F).ridingOffset(-0.7F).fireImmune().clientTrackingRange(16).build("giga_steve"));
    public static final DeferredHolder<EntityType<?>, EntityType<HerobrineSteve>> HEROBRINE_STEVE = TYPES.register("herobrine_steve", () -> EntityType.Builder.of(HerobrineSteve::new, MobCategory.MONSTER)
            .sized(0.78000003F, 2.535F).eyeHeight(2.106F).passengerAttachments(2.6F).ridingOffset(-0.7F).fireImmune().clientTrackingRange(16).build("herobrine_steve"));

    /** All Steve tiers, in tier order. */
    public static List<DeferredHolder<EntityType<?>, ? extends EntityType<? extends Mob>>> units() {
        // The list holds the holders rather than the resolved types, so it can be built before
        // registration; only calling get() on an element needs registration to have run.
        return List.of(COMMANDO_STEVE, GIGA_STEVE, HEROBRINE_STEVE);
    }

    /* ----- spawn eggs ----- */
    public static final DeferredItem<CommandoSteveEgg> COMMANDO_STEVE_SPAWN_EGG =
            ITEMS.register("commando_steve_spawn_egg", () -> new CommandoSteveEgg(0x1F8F85, 0x5A3E22));
    /** Giga + Herobrine eggs are removed from the creative tabs in {@link #fillCreativeTab}. */
    public static final DeferredItem<DeferredSpawnEggItem> GIGA_STEVE_SPAWN_EGG =
            ITEMS.register("giga_steve_spawn_egg", () -> new DeferredSpawnEggItem(GIGA_STEVE, 0xC9A43B, 0x1E1E22, new Item.Properties()));
    /**
     * DeferredSpawnEggItem takes the entity holder rather than the type, so the type is resolved
     * only when the egg needs it, not when the item is constructed.
     */
    public static final DeferredItem<DeferredSpawnEggItem> HEROBRINE_STEVE_SPAWN_EGG =
            ITEMS.register("herobrine_steve_spawn_egg", () -> new DeferredSpawnEggItem(HEROBRINE_STEVE, 0xF0F0F0, 0x0A0A0A, new Item.Properties()));

    /* ----- items ----- */
    public static final DeferredItem<CommandoCigarItem> COMMANDO_CIGAR =
            ITEMS.register("commando_cigar", () -> new CommandoCigarItem(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)));

    /* ----- structure + piece (Ground Zero) ----- */
    public static final DeferredHolder<StructureType<?>, StructureType<GroundZeroStructure>> GROUND_ZERO_TYPE =
            STRUCTURE_TYPES.register("ground_zero", () -> () -> GroundZeroStructure.CODEC);
    /**
     * The cast makes GroundZeroPiece::new bind to the constructor that takes only the saved tag;
     * the contextless variant supplies the two-argument load that ignores the serialization
     * context. "ground_zero" is also the structure type's name, which does not clash because each
     * register targets a separate registry.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> GROUND_ZERO_PIECE =
            STRUCTURE_PIECES.register("ground_zero", () -> (StructurePieceType.ContextlessType) GroundZeroPiece::new);

    /* ----- boss-fight entities ----- */
    public static final DeferredHolder<EntityType<?>, EntityType<WorldRift>> WORLD_RIFT = TYPES.register("world_rift", () -> EntityType.Builder.of(WorldRift::new, MobCategory.MISC)
            .sized(1.2F, 5.5F).clientTrackingRange(12).updateInterval(10).fireImmune().build("world_rift"));
    /**
     * Claymore, GigaBoulder and BossFx are built with noSave(), so they are dropped when their
     * chunk unloads; WorldRift has no such call and is saved with the chunk. The boulder and the
     * effect entity sync their position every tick (updateInterval 1), while the claymore does so
     * every 20 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Claymore>> CLAYMORE = TYPES.register("claymore", () -> EntityType.Builder.of(Claymore::new, MobCategory.MISC)
            .sized(0.4F, 0.35F).clientTrackingRange(8).updateInterval(20).noSave().fireImmune().build("claymore"));
    public static final DeferredHolder<EntityType<?>, EntityType<GigaBoulder>> GIGA_BOULDER = TYPES.register("giga_boulder", () -> EntityType.Builder.of(GigaBoulder::new, MobCategory.MISC)
            .sized(1.4F, 1.4F).clientTrackingRange(8).updateInterval(1).noSave().build("giga_boulder"));
    public static final DeferredHolder<EntityType<?>, EntityType<BossFx>> BOSS_FX = TYPES.register("boss_fx", () -> EntityType.Builder.of(BossFx::new, MobCategory.MISC)
            .sized(0.5F, 0.5F).clientTrackingRange(10).updateInterval(1).noSave().fireImmune().build("boss_fx"));
    /**
     * Same contextless-cast pattern as the Ground Zero piece; it shares the path "world_rift" with
     * the entity type above without conflict because the two live in different registries.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> WORLD_RIFT_PIECE =
            STRUCTURE_PIECES.register("world_rift", () -> (StructurePieceType.ContextlessType) WorldRiftPiece::new);

    /**
     * The event fires once for each creative tab being built, so both removals run against every
     * tab; the stacks are created fresh each time, and get() is safe here because tab contents are
     * built after item registration.
     */
    private static void fillCreativeTab(BuildCreativeModeTabContentsEvent event) {
        event.remove(new ItemStack(GIGA_STEVE_SPAWN_EGG.get()), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
        event.remove(new ItemStack(HEROBRINE_STEVE_SPAWN_EGG.get()), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
    }

    /**
     * Call once with the mod bus during construction: each register must be attached before the
     * registry events fire, or none of its entries are created.
     */
    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
        ITEMS.register(modBus);
        STRUCTURE_TYPES.register(modBus);
        STRUCTURE_PIECES.register(modBus);
        // This class has no @EventBusSubscriber annotation, so the tab listener must be added here
        // by hand; the event type is inferred from the method's parameter.
        modBus.addListener(CommandoBoss::fillCreativeTab);
    }

    /**
     * Only static members; the private constructor keeps the class from being instantiated.
     */
    private CommandoBoss() {}
}
