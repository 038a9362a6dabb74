/*
 * Mod entry point. The constructor runs once with the mod event bus and container: it first
 * registers a server and a client config spec from TmConfig, then passes that bus to each registry
 * holder's register method in one fixed sequence. The static id helper builds resource locations
 * in this mod's namespace. Other code, such as AmmoClass when it builds its ammo ids, reads MODID
 * as the namespace.
 */
package com.selrino;

import com.mojang.logging.LogUtils;
import com.selrino.boss.henry.HenryEntities;
import com.selrino.config.TmConfig;
import com.selrino.defense.DefenseRegistry;
import com.selrino.gunparts.GunPartsRegistry;
import com.selrino.induction.InductionRegistry;
import com.selrino.registry.ArmedVariants;
import com.selrino.registry.CommandoBoss;
import com.selrino.registry.Companions;
import com.selrino.registry.FactionSites;
import com.selrino.registry.ModArmor;
import com.selrino.registry.ModAttachments;
import com.selrino.registry.ModBlockEntities;
import com.selrino.registry.ModBlocks;
import com.selrino.registry.ModCreativeTab;
import com.selrino.registry.ModDataComponents;
import com.selrino.registry.ModEntities;
import com.selrino.registry.ModItems;
import com.selrino.registry.ModMenus;
import com.selrino.registry.ModParticles;
import com.selrino.registry.ModRecipes;
import com.selrino.registry.ModSounds;
import com.selrino.registry.NetherLegion;
import com.selrino.registry.ZombieVariants;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.slf4j.Logger;

/** Main mod entry: registers the configs and every registry on the mod bus. */
@Mod("selrino")
public final class SelriNo {

    public static final String MODID = "selrino";
    public static final Logger LOGGER = LogUtils.getLogger();

    public SelriNo(IEventBus modBus, ModContainer container) {
        // Both specs come from TmConfig. The config type decides which side loads each one: SERVER
        // for the server-side world, CLIENT for the game client only.
        container.registerConfig(ModConfig.Type.SERVER, TmConfig.SERVER_SPEC);
        container.registerConfig(ModConfig.Type.CLIENT, TmConfig.CLIENT_SPEC);

        // Every holder receives the same mod bus. The order below is the order in which their
        // register methods run.
        ModBlocks.register(modBus);
        ModItems.register(modBus);
        ModArmor.register(modBus);
        DefenseRegistry.register(modBus);
        InductionRegistry.register(modBus);
        GunPartsRegistry.register(modBus);
        HenryEntities.register(modBus);
        ModBlockEntities.register(modBus);
        ModEntities.register(modBus);
        ZombieVariants.register(modBus);
        NetherLegion.register(modBus);
        Companions.register(modBus);
        ArmedVariants.register(modBus);
        CommandoBoss.register(modBus);
        FactionSites.register(modBus);
        ModCreativeTab.register(modBus);
        ModRecipes.register(modBus);
        ModAttachments.register(modBus);
        ModMenus.register(modBus);
        ModSounds.register(modBus);
        ModDataComponents.register(modBus);
        ModParticles.register(modBus);
    }

    /**
     * Builds a namespaced id, e.g. id("rifle") gives selrino:rifle; a path with characters a
     * resource location rejects throws rather than returning.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MODID, path);
    }
}
