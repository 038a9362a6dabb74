/*
 * Declares the mod's item register and a static handle for each item: casings, bullet heads,
 * crafting materials, magazines, machine block items, upgrades, spawn eggs and more. Each handle
 * is created during class initialization by registering a supplier or factory on the single ITEMS
 * register. The register(bus) method must then attach ITEMS to the mod event bus so those
 * suppliers run when the item registry fires. The block items read ModBlocks fields directly, so
 * loading this class also initializes ModBlocks. The spawn eggs read ModEntities only inside their
 * suppliers.
 */
package com.selrino.registry;

import com.selrino.ammo.AmmoVariant;
import com.selrino.ammo.CasingItem;
import com.selrino.ammo.CasingType;
import com.selrino.ammo.GrenadeHeadItem;
import com.selrino.ammo.ProjectileItem;
import com.selrino.ammo.TracerPowderItem;
import com.selrino.casing.CasingBoxItem;
import com.selrino.compat.BrassItem;
import com.selrino.machine.MicrochipItem;
import com.selrino.machine.UpgradeItem;
import com.selrino.magazine.AmmoBeltItem;
import com.selrino.magazine.MagazineBlankItem;
import com.selrino.magazine.MagazineItem;
import com.selrino.magazine.SpeedloaderItem;
import com.selrino.pouch.AmmoPouchItem;
import com.selrino.tutorial.FieldManualItem;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registration handles for every item in the "selrino" namespace. Each field is a
 * DeferredItem whose supplier runs only when the item registry fires, so calling get() on a field
 * before then, for example while other classes are initializing, fails.
 */
public final class ModItems {

    /**
     * This must stay the first static field. Java runs static initializers from top to bottom, and
     * every field below calls ITEMS.register, so moving this lower would leave the register null
     * when those calls run. Every id registered through it lands in the selrino namespace.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("selrino");

    // casings
    public static final DeferredItem<CasingItem> PISTOL_CASING = ITEMS.register("pistol_casing",
            () -> new CasingItem(CasingType.PISTOL, false, new Item.Properties()));
    /**
     * Casings come in pairs for each CasingType: the boolean is false on the plain entry and true
     * on its fired_ twin. The six types PISTOL, RIFLE, SHOTGUN, SNIPER, GRENADE and P90 therefore
     * each map to exactly two items in this class.
     */
    public static final DeferredItem<CasingItem> RIFLE_CASING = ITEMS.register("rifle_casing",
            () -> new CasingItem(CasingType.RIFLE, false, new Item.Properties()));
    /** Unfired shotgun shell hull. */
    public static final DeferredItem<CasingItem> SHOTGUN_HULL = ITEMS.register("shotgun_hull",
            () -> new CasingItem(CasingType.SHOTGUN, false, new Item.Properties()));
    /**
     * Each fired entry differs from its unfired counterpart only in the true flag; it has the same
     * CasingType and the same default properties.
     */
    public static final DeferredItem<CasingItem> FIRED_PISTOL_CASING = ITEMS.register("fired_pistol_casing",
            () -> new CasingItem(CasingType.PISTOL, true, new Item.Properties()));
    public static final DeferredItem<CasingItem> FIRED_RIFLE_CASING = ITEMS.register("fired_rifle_casing",
            () -> new CasingItem(CasingType.RIFLE, true, new Item.Properties()));
    public static final DeferredItem<CasingItem> FIRED_SHOTGUN_HULL = ITEMS.register("fired_shotgun_hull",
            () -> new CasingItem(CasingType.SHOTGUN, true, new Item.Properties()));

    // sniper + grenade casings
    public static final DeferredItem<CasingItem> SNIPER_CASING = ITEMS.register("sniper_casing",
            () -> new CasingItem(CasingType.SNIPER, false, new Item.Properties()));
    /**
     * Sniper casings follow the same false/true pair pattern as the three types above.
     */
    public static final DeferredItem<CasingItem> FIRED_SNIPER_CASING = ITEMS.register("fired_sniper_casing",
            () -> new CasingItem(CasingType.SNIPER, true, new Item.Properties()));
    /**
     * The grenade pair is still a CasingItem pair. The grenade_head below is a separate
     * GrenadeHeadItem, not a casing.
     */
    public static final DeferredItem<CasingItem> GRENADE_CASING = ITEMS.register("grenade_casing",
            () -> new CasingItem(CasingType.GRENADE, false, new Item.Properties()));
    public static final DeferredItem<CasingItem> FIRED_GRENADE_CASING = ITEMS.register("fired_grenade_casing",
            () -> new CasingItem(CasingType.GRENADE, true, new Item.Properties()));

    // P90 casing
    public static final DeferredItem<CasingItem> P90_CASING = ITEMS.register("p90_casing",
            () -> new CasingItem(CasingType.P90, false, new Item.Properties()));
    /**
     * P90 completes the sixth casing pair, again with only the flag differing from the unfired
     * entry.
     */
    public static final DeferredItem<CasingItem> FIRED_P90_CASING = ITEMS.register("fired_p90_casing",
            () -> new CasingItem(CasingType.P90, true, new Item.Properties()));

    /**
     * This entry is built with default properties; whatever it does is defined in GrenadeHeadItem,
     * not here.
     */
    public static final DeferredItem<GrenadeHeadItem> GRENADE_HEAD = ITEMS.register("grenade_head",
            () -> new GrenadeHeadItem(new Item.Properties()));

    // spring component
    public static final DeferredItem<Item> SPRING = ITEMS.registerSimpleItem("spring");
    // projectiles (bullet heads)
    public static final DeferredItem<ProjectileItem> PROJECTILE_STANDARD = ITEMS.register("projectile_standard",
            () -> new ProjectileItem(AmmoVariant.STANDARD, new Item.Properties()));
    /**
     * Each ProjectileItem carries exactly one AmmoVariant. The eight entries here cover STANDARD,
     * MATCH, ARMOR_PIERCING, INCENDIARY, BLANK, BIRDSHOT, DRAGONS_BREATH and SLUG, with each
     * variant used once.
     */
    public static final DeferredItem<ProjectileItem> PROJECTILE_MATCH = ITEMS.register("projectile_match",
            () -> new ProjectileItem(AmmoVariant.MATCH, new Item.Properties()));
    public static final DeferredItem<ProjectileItem> PROJECTILE_AP = ITEMS.register("projectile_ap",
            () -> new ProjectileItem(AmmoVariant.ARMOR_PIERCING, new Item.Properties()));
    public static final DeferredItem<ProjectileItem> PROJECTILE_INCENDIARY = ITEMS.register("projectile_incendiary",
            () -> new ProjectileItem(AmmoVariant.INCENDIARY, new Item.Properties()));
    public static final DeferredItem<ProjectileItem> PROJECTILE_BLANK = ITEMS.register("projectile_blank",
            () -> new ProjectileItem(AmmoVariant.BLANK, new Item.Properties()));
    /**
     * The shotgun loads use the shot_ id prefix instead of projectile_, but they are the same
     * ProjectileItem class, set apart only by their AmmoVariant.
     */
    public static final DeferredItem<ProjectileItem> SHOT_BIRDSHOT = ITEMS.register("shot_birdshot",
            () -> new ProjectileItem(AmmoVariant.BIRDSHOT, new Item.Properties()));
    public static final DeferredItem<ProjectileItem> SHOT_DRAGONS_BREATH = ITEMS.register("shot_dragons_breath",
            () -> new ProjectileItem(AmmoVariant.DRAGONS_BREATH, new Item.Properties()));
    public static final DeferredItem<ProjectileItem> SHOT_SLUG = ITEMS.register("shot_slug",
            () -> new ProjectileItem(AmmoVariant.SLUG, new Item.Properties()));
    /**
     * registerSimpleItem builds a plain Item with default properties, so this entry has no
     * behavior of its own.
     */
    public static final DeferredItem<Item> PROPELLANT = ITEMS.registerSimpleItem("propellant");
    /**
     * Unlike the plain propellant above, tracer powder gets its own class, TracerPowderItem.
     */
    public static final DeferredItem<TracerPowderItem> TRACER_POWDER = ITEMS.register("tracer_powder",
            () -> new TracerPowderItem(new Item.Properties()));

    // casing logistics
    public static final DeferredItem<CasingBoxItem> CASING_BOX = ITEMS.register("casing_box",
            () -> new CasingBoxItem(new Item.Properties().stacksTo(1)));
    /**
     * The casing box just above is capped at one per stack. Scrap uses registerSimpleItem with
     * default properties, so it stacks normally.
     */
    public static final DeferredItem<Item> CASING_SCRAP = ITEMS.registerSimpleItem("casing_scrap");

    // armor materials
    public static final DeferredItem<Item> ARAMID_FABRIC = ITEMS.registerSimpleItem("aramid_fabric");
    /**
     * The armor materials are plain items with default properties, the same as aramid_fabric
     * above.
     */
    public static final DeferredItem<Item> CERAMIC_PLATE = ITEMS.registerSimpleItem("ceramic_plate");
    public static final DeferredItem<Item> STEEL_PLATE = ITEMS.registerSimpleItem("steel_plate");

    // magazine materials and items
    public static final DeferredItem<Item> RUBBER = ITEMS.registerSimpleItem("rubber");
    /**
     * The magazine materials are plain items; only MAGAZINE_BLANK, MAGAZINE and AMMO_BELT below
     * get their own classes.
     */
    public static final DeferredItem<Item> POLYMER = ITEMS.registerSimpleItem("polymer");
    public static final DeferredItem<Item> CARRIER_BLANK = ITEMS.registerSimpleItem("carrier_blank");
    public static final DeferredItem<MagazineBlankItem> MAGAZINE_BLANK = ITEMS.register("magazine_blank",
            () -> new MagazineBlankItem(new Item.Properties()));
    /**
     * Only one magazine id is registered, so different magazines are not separate items in this
     * class.
     */
    public static final DeferredItem<MagazineItem> MAGAZINE = ITEMS.register("magazine",
            () -> new MagazineItem(new Item.Properties()));
    public static final DeferredItem<AmmoBeltItem> AMMO_BELT = ITEMS.register("ammo_belt",
            () -> new AmmoBeltItem(new Item.Properties()));

    // rocket components
    public static final DeferredItem<Item> ROCKET_MOTOR = ITEMS.registerSimpleItem("rocket_motor");
    /**
     * This warhead uses default properties, unlike the thermobaric one below, which sets a rarity.
     */
    public static final DeferredItem<Item> ROCKET_WARHEAD_HEAT = ITEMS.registerSimpleItem("rocket_warhead_heat");
    /**
     * The properties passed here change only the rarity, which colors the item name in tooltips.
     * This warhead is UNCOMMON, and the magazine extension below is RARE.
     */
    public static final DeferredItem<Item> ROCKET_WARHEAD_THERMOBARIC =
            ITEMS.registerSimpleItem("rocket_warhead_thermobaric", new Item.Properties().rarity(Rarity.UNCOMMON));
    public static final DeferredItem<Item> MAGAZINE_EXTENSION =
            ITEMS.registerSimpleItem("magazine_extension", new Item.Properties().rarity(Rarity.RARE));

    // speedloader
    public static final DeferredItem<SpeedloaderItem> SPEEDLOADER = ITEMS.register("speedloader",
            () -> new SpeedloaderItem(new Item.Properties()));

    // machine blocks
    public static final DeferredItem<BlockItem> AMMO_PRESS = ITEMS.registerSimpleBlockItem(ModBlocks.AMMO_PRESS);
    /**
     * registerSimpleBlockItem takes its item id from the block holder's id, so each of these items
     * shares its block's name. Reading the ModBlocks field here runs ModBlocks' static
     * initialization first. The BlockItem itself is built only when the item registry fires, which
     * happens after blocks are registered.
     */
    public static final DeferredItem<BlockItem> MATERIAL_WORKS =
            ITEMS.registerSimpleBlockItem(ModBlocks.MATERIAL_WORKS);
    public static final DeferredItem<BlockItem> CHIP_FAB = ITEMS.registerSimpleBlockItem(ModBlocks.CHIP_FAB);
    /**
     * The microchip sits among the machine block items but is a standalone MicrochipItem, not tied
     * to any block.
     */
    public static final DeferredItem<MicrochipItem> MICROCHIP = ITEMS.register("microchip",
            () -> new MicrochipItem(new Item.Properties()));
    public static final DeferredItem<BlockItem> CASE_TUMBLER =
            ITEMS.registerSimpleBlockItem(ModBlocks.CASE_TUMBLER);
    public static final DeferredItem<BlockItem> MAGAZINE_LOADER =
            ITEMS.registerSimpleBlockItem(ModBlocks.MAGAZINE_LOADER);
    /**
     * Both upgrades are the same UpgradeItem class, told apart only by Kind: SPEED here and
     * EFFICIENCY below.
     */
    public static final DeferredItem<UpgradeItem> SPEED_UPGRADE = ITEMS.register("speed_upgrade",
            () -> new UpgradeItem(UpgradeItem.Kind.SPEED, new Item.Properties()));
    public static final DeferredItem<UpgradeItem> EFFICIENCY_UPGRADE = ITEMS.register("efficiency_upgrade",
            () -> new UpgradeItem(UpgradeItem.Kind.EFFICIENCY, new Item.Properties()));
    /**
     * The machine frame is a plain item with default properties.
     */
    public static final DeferredItem<Item> MACHINE_FRAME = ITEMS.registerSimpleItem("machine_frame");

    /**
     * The field manual gets its own FieldManualItem class and default properties.
     */
    public static final DeferredItem<FieldManualItem> FIELD_MANUAL = ITEMS.register("field_manual",
            () -> new FieldManualItem(new Item.Properties()));

    // brass alloy + stock
    public static final DeferredItem<Item> BRASS_INGOT = ITEMS.registerItem("brass_ingot", p -> new BrassItem(p));
    /**
     * registerItem hands a fresh Item.Properties to the factory, so each BrassItem gets default
     * properties. Both brass fields are typed as Item, so code that needs BrassItem members must
     * cast.
     */
    public static final DeferredItem<Item> BRASS_SHEET = ITEMS.registerItem("brass_sheet", p -> new BrassItem(p));

    // ammo pouch
    public static final DeferredItem<AmmoPouchItem> AMMO_POUCH = ITEMS.register("ammo_pouch",
            () -> new AmmoPouchItem(new Item.Properties().stacksTo(1)));

    // gunner spawn eggs
    public static final DeferredItem<DeferredSpawnEggItem> GUNNER_ZOMBIE_SPAWN_EGG = ITEMS.register("gunner_zombie_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.GUNNER_ZOMBIE, 0x00AFAF, 0xC9A43B, new Item.Properties()));
    /**
     * DeferredSpawnEggItem takes the entity holder rather than a resolved EntityType, so the
     * entity does not have to be registered when the egg is built. The two ints are the egg's base
     * and spot colors in RGB.
     */
    public static final DeferredItem<DeferredSpawnEggItem> GUNNER_HUSK_SPAWN_EGG = ITEMS.register("gunner_husk_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.GUNNER_HUSK, 0x797061, 0xC9A43B, new Item.Properties()));
    public static final DeferredItem<DeferredSpawnEggItem> GUNNER_SKELETON_SPAWN_EGG = ITEMS.register("gunner_skeleton_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.GUNNER_SKELETON, 0xC1C1C1, 0x4A4E54, new Item.Properties()));
    public static final DeferredItem<DeferredSpawnEggItem> GUNNER_PILLAGER_SPAWN_EGG = ITEMS.register("gunner_pillager_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.GUNNER_PILLAGER, 0x532F36, 0xC9A43B, new Item.Properties()));

    // bandit spawn eggs
    public static final DeferredItem<DeferredSpawnEggItem> BANDIT_THUG_SPAWN_EGG = ITEMS.register("bandit_thug_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.BANDIT_THUG, 0x6B4A2B, 0xA33A2E, new Item.Properties()));
    /**
     * Four bandit eggs (thug, gunner, shotgunner and sniper) share the base color 0x6B4A2B, and
     * the warlord uses 0x3A2A1A. Egg colors are cosmetic and do not need to be unique.
     */
    public static final DeferredItem<DeferredSpawnEggItem> BANDIT_GUNNER_SPAWN_EGG = ITEMS.register("bandit_gunner_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.BANDIT_GUNNER, 0x6B4A2B, 0x3A5A8C, new Item.Properties()));
    public static final DeferredItem<DeferredSpawnEggItem> BANDIT_SHOTGUNNER_SPAWN_EGG = ITEMS.register("bandit_shotgunner_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.BANDIT_SHOTGUNNER, 0x6B4A2B, 0x8C2B25, new Item.Properties()));
    public static final DeferredItem<DeferredSpawnEggItem> BANDIT_SNIPER_SPAWN_EGG = ITEMS.register("bandit_sniper_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.BANDIT_SNIPER, 0x6B4A2B, 0x5E6B3A, new Item.Properties()));
    public static final DeferredItem<DeferredSpawnEggItem> BANDIT_WARLORD_SPAWN_EGG = ITEMS.register("bandit_warlord_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.BANDIT_WARLORD, 0x3A2A1A, 0xC9A43B, new Item.Properties()));

    // hound, mercenary and heavy spawn eggs
    public static final DeferredItem<DeferredSpawnEggItem> WAR_HOUND_SPAWN_EGG = ITEMS.register("war_hound_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.WAR_HOUND, 0x4A3F2A, 0x9E2B25, new Item.Properties()));
    /**
     * Several mercenary eggs repeat the base color 0x4A5240; each egg is still bound to its own
     * ModEntities holder.
     */
    public static final DeferredItem<DeferredSpawnEggItem> MERC_RIFLEMAN_SPAWN_EGG = ITEMS.register("merc_rifleman_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.MERC_RIFLEMAN, 0x4A5240, 0x2E3136, new Item.Properties()));
    public static final DeferredItem<DeferredSpawnEggItem> MERC_MEDIC_SPAWN_EGG = ITEMS.register("merc_medic_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.MERC_MEDIC, 0x4A5240, 0xE8E8E8, new Item.Properties()));
    public static final DeferredItem<DeferredSpawnEggItem> MERC_GRENADIER_SPAWN_EGG = ITEMS.register("merc_grenadier_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.MERC_GRENADIER, 0x4A5240, 0xB8653A, new Item.Properties()));
    public static final DeferredItem<DeferredSpawnEggItem> MERC_RIOT_SPAWN_EGG = ITEMS.register("merc_riot_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.MERC_RIOT, 0x2E3136, 0x9FD3E6, new Item.Properties()));
    public static final DeferredItem<DeferredSpawnEggItem> MERC_COMMANDER_SPAWN_EGG = ITEMS.register("merc_commander_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.MERC_COMMANDER, 0x2E3136, 0xC9A43B, new Item.Properties()));
    public static final DeferredItem<DeferredSpawnEggItem> HEAVY_GUNNER_SPAWN_EGG = ITEMS.register("heavy_gunner_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.HEAVY_GUNNER, 0x4A5240, 0x1E1F22, new Item.Properties()));

    // turret, drone, walker and colossus spawn eggs
    public static final DeferredItem<DeferredSpawnEggItem> SENTRY_TURRET_SPAWN_EGG = ITEMS.register("sentry_turret_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.SENTRY_TURRET, 0x6F757C, 0xFFB040, new Item.Properties()));
    /**
     * The turret and drone eggs share the base color 0x6F757C and differ only in their spot color.
     */
    public static final DeferredItem<DeferredSpawnEggItem> SCOUT_DRONE_SPAWN_EGG = ITEMS.register("scout_drone_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.SCOUT_DRONE, 0x6F757C, 0x4FA3D9, new Item.Properties()));
    public static final DeferredItem<DeferredSpawnEggItem> COMBAT_WALKER_SPAWN_EGG = ITEMS.register("combat_walker_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.COMBAT_WALKER, 0x4A4E54, 0xFFB040, new Item.Properties()));
    /**
     * This is the last item registered; any entry added later follows the same ITEMS.register
     * pattern.
     */
    public static final DeferredItem<DeferredSpawnEggItem> IRON_COLOSSUS_SPAWN_EGG = ITEMS.register("iron_colossus_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.IRON_COLOSSUS, 0x2E3136, 0xE04A3A, new Item.Properties()));

    /**
     * Call this once, with the mod event bus, during mod construction. Without it none of the
     * suppliers above run, and get() on any of these fields fails because the holders are never
     * bound.
     */
    public static void register(IEventBus bus) {
        ITEMS.register(bus);
    }

    /**
     * The constructor is private so the class only holds static handles and is never instantiated.
     */
    private ModItems() {}
}
