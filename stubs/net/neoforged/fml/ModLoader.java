// Stand-in for FML's ModLoader: posts a mod-bus event to every loaded mod's bus.
package net.neoforged.fml;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public final class ModLoader {
    /** Posts the event on each mod container's bus, in mod order (nothing happens before ModList is set up). */
    public static <T extends Event & IModBusEvent> void postEvent(T e) {
        ModList list = ModList.get();
        if (list == null) {
            return;
        }
        list.forEachModContainer((id, container) -> {
            if (container.getEventBus() != null) {
                container.getEventBus().post(e);
            }
        });
    }

    private ModLoader() {}
}
