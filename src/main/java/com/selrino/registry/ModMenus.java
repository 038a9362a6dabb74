/*
 * Registers the mod's menu types: a pouch menu, a unit inventory menu, and five machine menus
 * built by one shared helper. Each machine entry passes the helper a supplier that reads back its
 * own holder, so MachineMenu receives its MenuType only when a menu opens. The register(bus)
 * method must attach MENUS to the mod bus before any holder here is read.
 */
package com.selrino.registry;

import com.selrino.companion.UnitInventoryMenu;
import com.selrino.machine.AmmoPressBlockEntity;
import com.selrino.machine.CaseTumblerBlockEntity;
import com.selrino.machine.ChipFabBlockEntity;
import com.selrino.machine.MachineLayout;
import com.selrino.machine.MachineMenu;
import com.selrino.machine.MagazineLoaderBlockEntity;
import com.selrino.machine.MaterialWorksBlockEntity;
import com.selrino.pouch.PouchMenu;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Menu types for "selrino". Each holder resolves only after menu registration. The server
 * and the client must open and build a menu with the same type.
 */
public final class ModMenus {

    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "selrino");

    /**
     * The plain MenuType constructor builds its menu from only the window id and inventory, with
     * no extra data sent. The IMenuTypeExtension entries below instead receive a buffer written
     * when the menu is opened.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<PouchMenu>> POUCH = MENUS.register(
            "ammo_pouch",
            () -> new MenuType<>(PouchMenu::new, FeatureFlags.DEFAULT_FLAGS));

    public static final DeferredHolder<MenuType<?>, MenuType<UnitInventoryMenu>> UNIT_INVENTORY = MENUS.register(
            "unit_inventory",
            () -> IMenuTypeExtension.create(UnitInventoryMenu::new));

    // machine menus — creator functions capture their own holder, resolved when a menu opens
    public static final DeferredHolder<MenuType<?>, MenuType<MachineMenu>> AMMO_PRESS =
            machine("ammo_press", () -> ModMenus.AMMO_PRESS.get(), AmmoPressBlockEntity.LAYOUT, 4, 3);
    /**
     * The last two arguments become MachineMenu's inputSlots and outputSlots. For example,
     * material_works gets 3 inputs and 2 outputs, and magazine_loader gets 6 and 2.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<MachineMenu>> MATERIAL_WORKS =
            machine("material_works", () -> ModMenus.MATERIAL_WORKS.get(), MaterialWorksBlockEntity.LAYOUT, 3, 2);
    public static final DeferredHolder<MenuType<?>, MenuType<MachineMenu>> CHIP_FAB =
            machine("chip_fab", () -> ModMenus.CHIP_FAB.get(), ChipFabBlockEntity.LAYOUT, 5, 1);
    public static final DeferredHolder<MenuType<?>, MenuType<MachineMenu>> CASE_TUMBLER =
            machine("case_tumbler", () -> ModMenus.CASE_TUMBLER.get(), CaseTumblerBlockEntity.LAYOUT, 3, 3);
    public static final DeferredHolder<MenuType<?>, MenuType<MachineMenu>> MAGAZINE_LOADER =
            machine("magazine_loader", () -> ModMenus.MAGAZINE_LOADER.get(),
                    MagazineLoaderBlockEntity.LAYOUT, 6, 2);

    /**
     * The helper calls self.get() only inside the factory, when a menu is created, after
     * registration has bound the holder. The qualified ModMenus. prefix in each caller's lambda is
     * what lets a field's own initializer refer to the field it is defining.
     */
    private static DeferredHolder<MenuType<?>, MenuType<MachineMenu>> machine(
            String name, Supplier<MenuType<MachineMenu>> self, MachineLayout layout,
            int inputSlots, int outputSlots) {
        return MENUS.register(name, () -> IMenuTypeExtension.create((windowId, inv, buf) ->
                new MachineMenu(self.get(), windowId, inv, buf, layout, inputSlots, outputSlots)));
    }

    /**
     * Call this once with the mod event bus; until then every holder above is unbound.
     */
    public static void register(IEventBus bus) {
        MENUS.register(bus);
    }

    /**
     * The constructor is private so the class only holds static handles and is never instantiated.
     */
    private ModMenus() {}
}
