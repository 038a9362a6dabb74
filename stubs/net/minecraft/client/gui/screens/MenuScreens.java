// Stand-in for Minecraft's MenuScreens: the screen factory per menu type (filled through NeoForge's RegisterMenuScreensEvent).
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.fml.ModLoader;

public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> Optional<ScreenConstructor<T, ?>> getScreenFactory(MenuType<T> type) {
        return Optional.ofNullable((ScreenConstructor<T, ?>) SCREENS.get(type));
    }

    public static <T extends AbstractContainerMenu> void create(MenuType<T> type, Minecraft mc, int windowId,
            Component title) {
        // A menu type with no factory does nothing here; Minecraft also logs a warning naming it.
        getScreenFactory(type).ifPresent(factory -> factory.fromPacket(title, type, mc, windowId));
    }

    /** Collects the screen factories: NeoForge posts RegisterMenuScreensEvent over this table once. */
    public static void init() {
        ModLoader.postEvent(new RegisterMenuScreensEvent(SCREENS));
    }

    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen & MenuAccess<T>> {
        default void fromPacket(Component title, MenuType<T> type, Minecraft mc, int windowId) {
            U screen = create(type.create(windowId, mc.player.getInventory()), mc.player.getInventory(), title);
            mc.player.containerMenu = screen.getMenu();
            mc.setScreen(screen);
        }

        U create(T menu, Inventory inventory, Component title);
    }
}
