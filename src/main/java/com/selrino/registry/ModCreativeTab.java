/*
 * Registers five creative inventory tabs under the selrino namespace and fills each with a fixed
 * item list. One factory builds every tab, deriving its title key and background texture from its
 * name and applying the shared colors and scroller sprite. The tabs are chained through their
 * before-lists: ammo follows the spawn-egg tab and create:base, and gear, machines, drones and
 * enemies each follow the tab above, so the declaration order must stay as written. Fill methods
 * run when the game builds tab contents, and items appear in the order they are pushed. tabSprite
 * lets client code swap vanilla tab sprites for this mod's own copies.
 */
package com.selrino.registry;

import com.selrino.SelriNo;
import com.selrino.armor.TacticalArmorItem;
import com.selrino.defense.DefenseRegistry;
import com.selrino.gunparts.GunPartsRegistry;
import com.selrino.induction.InductionRegistry;
import com.selrino.magazine.AmmoBeltItem;
import com.selrino.magazine.MagazineItem;
import com.selrino.magazine.SpeedloaderItem;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModCreativeTab {

    /**
     * Entries are only queued here; they reach the game once register(modBus) has attached this
     * register to the mod event bus.
     */
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "selrino");

    public static final int LABEL_COLOR = 0xE8C46A;
    /**
     * Same RGB as the label color with 0x70 (112 of 255, about 44%) in the alpha byte, so the slot
     * highlight is a translucent version of the label gold.
     */
    public static final int SLOT_COLOR = 0x70E8C46A;

    /**
     * The tab from the "create" namespace is named by key only, so ordering against it needs no
     * code from that namespace.
     */
    private static final ResourceKey<CreativeModeTab> CREATE_BASE =
            ResourceKey.create(Registries.CREATIVE_MODE_TAB,
                    ResourceLocation.fromNamespaceAndPath("create", "base"));

    /**
     * The icon supplier is only called when the icon is built, after item registration, so calling
     * ModItems.RIFLE_CASING.get() here does not run too early.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> AMMO = tab("ammo",
            new ResourceKey[]{CreativeModeTabs.SPAWN_EGGS, CREATE_BASE},
            () -> new ItemStack(ModItems.RIFLE_CASING.get()),
            ModCreativeTab::fillAmmo);

    /**
     * Uses AMMO.getKey(), which exists as soon as AMMO is registered, so GEAR must stay declared
     * below AMMO. Each later tab likewise names the one before it.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> GEAR = tab("gear",
            new ResourceKey[]{AMMO.getKey()},
            () -> new ItemStack(ModItems.MAGAZINE.get()),
            ModCreativeTab::fillGear);

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MACHINES = tab("machines",
            new ResourceKey[]{GEAR.getKey()},
            () -> new ItemStack(ModItems.AMMO_PRESS.get()),
            ModCreativeTab::fillMachines);

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> DRONES = tab("drones",
            new ResourceKey[]{MACHINES.getKey()},
            () -> new ItemStack(Companions.COMBAT_DRONE.get()),
            ModCreativeTab::fillDrones);

    /**
     * The Commando Steve spawn egg is both this tab's icon and the last entry filled by
     * fillEnemies.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> ENEMIES = tab("enemies",
            new ResourceKey[]{DRONES.getKey()},
            () -> new ItemStack(CommandoBoss.COMMANDO_STEVE_SPAWN_EGG.get()),
            ModCreativeTab::fillEnemies);

    /**
     * The name sets both the translation key and the background path. For example, "ammo" gives
     * itemGroup.selrino.ammo and textures/gui/container/creative_inventory/tab_ammo.png. A
     * new tab therefore needs a matching lang entry and texture. All tabs share one scroller
     * sprite.
     */
    private static DeferredHolder<CreativeModeTab, CreativeModeTab> tab(String name,
                                                                        ResourceKey<CreativeModeTab>[] after,
                                                                        Supplier<ItemStack> icon,
                                                                        Consumer<CreativeModeTab.Output> fill) {
        // The builder lambda runs only when the registry fires, and the name feeds three places:
        // the title key, the background file and the registry id.
        return TABS.register(name, () -> CreativeModeTab.builder()
                .title(Component.translatable("itemGroup.selrino." + name))
                .icon(icon)
                .backgroundTexture(SelriNo.id(
                        "textures/gui/container/creative_inventory/tab_" + name + ".png"))
                .withLabelColor(LABEL_COLOR)
                .withSlotColor(SLOT_COLOR)
                .withScrollBarSpriteLocation(SelriNo.id(
                        "container/creative_inventory/scroller"))
                .withTabsBefore(after)
                .displayItems((params, output) -> fill.accept(output))
                .build());
    }

    /**
     * Resolves a tab sprite. For this mod's tabs, sprites in the "minecraft"
     * namespace are moved to this mod's namespace with the same path. Other
     * mods' tabs and non-vanilla sprites pass through unchanged.
     */
    public static ResourceLocation tabSprite(CreativeModeTab tab, ResourceLocation sprite) {
        ResourceLocation id = BuiltInRegistries.CREATIVE_MODE_TAB.getKey(tab);
        if (id == null || !id.getNamespace().equals("selrino")
                || !sprite.getNamespace().equals("minecraft")) {
            return sprite;
        }
        return SelriNo.id(sprite.getPath());
    }

    /**
     * Pushes the items in argument order, so call order sets slot order, and an empty call adds
     * nothing. The vanilla tab builder rejects the same stack twice within one tab, so each item
     * must appear only once per fill method.
     */
    private static void add(CreativeModeTab.Output output, ItemLike... items) {
        for (ItemLike item : items) output.accept(item);
    }

    /**
     * Lists the casings first, then bullet and shell components, then grenade and rocket parts,
     * and finally the belt entries.
     */
    private static void fillAmmo(CreativeModeTab.Output out) {
        // Casings: clean, then fired, then scrap
        add(out, ModItems.PISTOL_CASING.get(), ModItems.RIFLE_CASING.get(),
                ModItems.SNIPER_CASING.get(), ModItems.SHOTGUN_HULL.get(),
                ModItems.GRENADE_CASING.get(), ModItems.P90_CASING.get(),
                ModItems.FIRED_PISTOL_CASING.get(), ModItems.FIRED_RIFLE_CASING.get(),
                ModItems.FIRED_SNIPER_CASING.get(), ModItems.FIRED_SHOTGUN_HULL.get(),
                ModItems.FIRED_GRENADE_CASING.get(), ModItems.FIRED_P90_CASING.get(),
                ModItems.CASING_SCRAP.get());
        // Components
        add(out, ModItems.BRASS_INGOT.get(), ModItems.BRASS_SHEET.get(),
                ModItems.PROPELLANT.get(),
                // Bullet head types
                ModItems.PROJECTILE_STANDARD.get(), ModItems.PROJECTILE_MATCH.get(),
                ModItems.PROJECTILE_AP.get(), ModItems.PROJECTILE_INCENDIARY.get(),
                ModItems.PROJECTILE_BLANK.get(),
                // Shotgun shell fillings
                ModItems.SHOT_BIRDSHOT.get(), ModItems.SHOT_DRAGONS_BREATH.get(),
                ModItems.SHOT_SLUG.get(),
                ModItems.TRACER_POWDER.get());
        // Grenade and rocket parts follow the cartridge components as a separate group.
        add(out, ModItems.GRENADE_HEAD.get(), ModItems.ROCKET_MOTOR.get(),
                ModItems.ROCKET_WARHEAD_HEAT.get(), ModItems.ROCKET_WARHEAD_THERMOBARIC.get());
        // AmmoBeltItem appends its own entries, which come after every fixed item above.
        AmmoBeltItem.fillCreativeTab(out);
    }

    private static void fillGear(CreativeModeTab.Output out) {
        // Pouches, the casing box and the magazine-building parts come before the loaders and
        // magazines that the item classes push themselves.
        add(out, ModItems.AMMO_POUCH.get(), ModItems.CASING_BOX.get(),
                ModItems.FIELD_MANUAL.get(),
                ModItems.MAGAZINE_BLANK.get(), ModItems.SPRING.get(),
                ModItems.MAGAZINE_EXTENSION.get());
        // Loading tools
        SpeedloaderItem.fillCreativeTab(out);
        // Magazines
        MagazineItem.fillCreativeTab(out);

        // Armor materials are listed just ahead of the armor pieces that follow them.
        add(out, ModItems.ARAMID_FABRIC.get(), ModItems.CERAMIC_PLATE.get(),
                ModItems.STEEL_PLATE.get(),
                ModItems.RUBBER.get(), ModItems.POLYMER.get(),
                ModItems.CARRIER_BLANK.get());
        // Armor pieces are added in the order ModArmor.all() returns them.
        for (TacticalArmorItem piece : ModArmor.all()) out.accept(piece);
    }

    private static void fillMachines(CreativeModeTab.Output out) {
        // Machines, their frame, the microchip and the upgrades lead this tab; gun-part items come
        // after them.
        add(out, ModItems.MATERIAL_WORKS.get(), ModItems.AMMO_PRESS.get(),
                ModItems.CASE_TUMBLER.get(), ModItems.MAGAZINE_LOADER.get(),
                ModItems.CHIP_FAB.get(), ModItems.MACHINE_FRAME.get(),
                ModItems.MICROCHIP.get(),
                ModItems.SPEED_UPGRADE.get(), ModItems.EFFICIENCY_UPGRADE.get());
        // The barrel forge is added by itself, ahead of the parts map.
        out.accept(GunPartsRegistry.BARREL_FORGE_ITEM.get());
        // Every registered gun part follows the forge in the iteration order of PARTS.values().
        for (DeferredItem<? extends Item> part : GunPartsRegistry.PARTS.values()) out.accept(part.get());
    }

    /**
     * Combines entries from Companions and DefenseRegistry; the combat drone comes first and also
     * serves as this tab's icon.
     */
    private static void fillDrones(CreativeModeTab.Output out) {
        add(out, Companions.COMBAT_DRONE.get(), Companions.FPV_DRONE_ITEM.get(),
                DefenseRegistry.SENTRY_TURRET.get(),
                Companions.DRONE_CONTROLLER.get(), Companions.OVERRIDE_CHIP.get());
        // Charger, guard station and battery form the drone support group.
        add(out, DefenseRegistry.DRONE_CHARGER.get(), DefenseRegistry.DRONE_GUARD_STATION.get(),
                DefenseRegistry.EMERGENCY_BATTERY.get());
        // Induction: station, then its cores.
        add(out, InductionRegistry.STATION.get(),
                InductionRegistry.FERRITE_CORE.get(), InductionRegistry.TRANSFORMER_CORE.get(),
                InductionRegistry.SUPERCONDUCTING_COIL.get(), InductionRegistry.MAGNETAR_CORE.get());
    }

    /**
     * Adds 36 spawn eggs in six groups: bandits (5), mercenaries and their machines (9), Nether
     * Legion (5), zombie and undead gunner variants (10), piglin and pillager gunners (3), then
     * bosses (4).
     */
    private static void fillEnemies(CreativeModeTab.Output out) {
        add(out, ModItems.BANDIT_THUG_SPAWN_EGG.get(),
                ModItems.BANDIT_GUNNER_SPAWN_EGG.get(),
                ModItems.BANDIT_SHOTGUNNER_SPAWN_EGG.get(),
                ModItems.BANDIT_SNIPER_SPAWN_EGG.get(),
                ModItems.WAR_HOUND_SPAWN_EGG.get());
        add(out, ModItems.MERC_RIFLEMAN_SPAWN_EGG.get(),
                ModItems.MERC_MEDIC_SPAWN_EGG.get(),
                ModItems.MERC_GRENADIER_SPAWN_EGG.get(),
                ModItems.MERC_RIOT_SPAWN_EGG.get(),
                ModItems.MERC_COMMANDER_SPAWN_EGG.get(),
                ModItems.HEAVY_GUNNER_SPAWN_EGG.get(),
                ModItems.SENTRY_TURRET_SPAWN_EGG.get(),
                ModItems.SCOUT_DRONE_SPAWN_EGG.get(),
                Companions.KAMIKAZE_DRONE_SPAWN_EGG.get());
        add(out, NetherLegion.LEGION_TROOPER_SPAWN_EGG.get(),
                NetherLegion.LEGION_BREACHER_SPAWN_EGG.get(),
                NetherLegion.LEGION_MARKSMAN_SPAWN_EGG.get(),
                NetherLegion.LEGION_OFFICER_SPAWN_EGG.get(),
                NetherLegion.LEGION_HEAVY_SPAWN_EGG.get());
        add(out, ZombieVariants.MINER_ZOMBIE_SPAWN_EGG.get(),
                ZombieVariants.SOLDIER_ZOMBIE_SPAWN_EGG.get(),
                ZombieVariants.FROZEN_ZOMBIE_SPAWN_EGG.get(),
                ZombieVariants.BRUTE_ZOMBIE_SPAWN_EGG.get(),
                ModItems.GUNNER_ZOMBIE_SPAWN_EGG.get(),
                ModItems.GUNNER_HUSK_SPAWN_EGG.get(),
                ModItems.GUNNER_SKELETON_SPAWN_EGG.get(),
                ArmedVariants.GUNNER_STRAY_SPAWN_EGG.get(),
                ArmedVariants.GUNNER_WITHER_SKELETON_SPAWN_EGG.get(),
                ArmedVariants.GUNNER_ZOMBIFIED_PIGLIN_SPAWN_EGG.get());
        add(out, ModItems.GUNNER_PILLAGER_SPAWN_EGG.get(),
                ArmedVariants.GUNNER_PIGLIN_SPAWN_EGG.get(),
                ArmedVariants.GUNNER_PIGLIN_BRUTE_SPAWN_EGG.get());
        add(out, ModItems.BANDIT_WARLORD_SPAWN_EGG.get(),
                ModItems.COMBAT_WALKER_SPAWN_EGG.get(),
                ModItems.IRON_COLOSSUS_SPAWN_EGG.get(),
                CommandoBoss.COMMANDO_STEVE_SPAWN_EGG.get());
    }

    /**
     * Must be called with the mod event bus during mod construction, otherwise none of the tabs
     * above are registered.
     */
    public static void register(IEventBus modBus) { TABS.register(modBus); }

    private ModCreativeTab() {}
}
