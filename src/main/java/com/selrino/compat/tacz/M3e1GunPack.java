package com.selrino.compat.tacz;

import com.tacz.guns.api.resource.ResourceManager;
import com.selrino.SelriNo;

import java.nio.file.Path;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Registers this mod's gun packs with TACZ: moves retired packs out of the TACZ folder,
 * then registers the M3E1 pack and the ammo pack for export.
 */
@EventBusSubscriber(modid = "selrino", bus = EventBusSubscriber.Bus.MOD)
public final class M3e1GunPack {
    public static final String PACK_NAME = "selrino_m3e1";
    public static final String PACK_SRC = "/assets/selrino/custom/selrino_m3e1";

    static {
        // Runs once, when the class is loaded for its event subscription, which is earlier than
        // onCommonSetup. Retired packs leave the TACZ folder first; then the M3E1 pack and the
        // ammo pack are registered.
        Path game = FMLPaths.GAMEDIR.get();

        // Move retired packs of this mod out of the TACZ folder into a backup folder
        for (Path p : RetiredGunPacks.retire(
                game.resolve("tacz"),      // TACZ gun packs folder
                game.resolve("tacz_backup") // Backup location for retired packs
        )) {
            // Logged relative to the game directory, e.g.
            // tacz_backup/selrino_rpg29/retired-<stamp>.
            SelriNo.LOGGER.info("Retired gun pack moved out of <gamedir>/tacz to {}",
                game.relativize(p));
        }

        // Register gun pack with TACZ resource system
        ResourceManager.registerExportResource(SelriNo.class, PACK_SRC);

        // Register ammo pack
        AmmoGunPack.register(game);
    }

    private M3e1GunPack() {
    }

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        // Gun pack registration is handled in static initializer
        SelriNo.LOGGER.info("M3E1 MAAWS gun pack registered with TacZ ({}), exported to <gamedir>/tacz/{}",
            PACK_SRC, PACK_NAME);
    }
}
