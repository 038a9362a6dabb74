/*
 * Registers the mod's client-side pieces with NeoForge. On the mod bus it binds menus to screens,
 * block entities and entities to renderers, and registers layer definitions, item tints, item
 * decorations, extra models, reload listeners and key mappings. During client setup it fills
 * static hooks that common code calls, so common classes never reference client classes directly.
 * On the game bus, a per-tick handler drains pending pouch and night-vision key presses. Renderer
 * and layer registration for tactical mobs both read BONE_MOBS and MobLooks, so a mob's renderer
 * choice and whether it gets a layer come from the same data.
 */
package com.selrino.client;

import com.selrino.client.bossfight.BossFxRenderer;
import com.selrino.client.bossfight.ClaymoreRenderer;
import com.selrino.client.bossfight.GigaBoulderRenderer;
import com.selrino.client.machine.AmmoPressScreen;
import com.selrino.client.machine.CaseTumblerScreen;
import com.selrino.client.machine.ChipFabScreen;
import com.selrino.client.machine.MachineEffects;
import com.selrino.client.machine.MachinePartRenderer;
import com.selrino.client.machine.MagazineLoaderScreen;
import com.selrino.client.machine.MaterialWorksScreen;
import com.selrino.client.mob.GunnerSkeletonRenderer;
import com.selrino.client.mob.GunnerZombieRenderer;
import com.selrino.client.mob.TacticalBoneModel;
import com.selrino.client.mob.TacticalRenderers;
import com.selrino.client.rift.WorldRiftRenderer;
import com.selrino.magazine.MagazineStyle;
import com.selrino.registry.CommandoBoss;
import com.selrino.registry.ModBlockEntities;
import com.selrino.registry.ModEntities;
import com.selrino.registry.ModMenus;
import com.selrino.tutorial.FieldManualItem;

import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.PillagerRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterItemDecorationsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * All client-only wiring for Munitions — menu screens, renderers, colours, decorations, model
 * registrations and key mappings. Nothing here loads on a dedicated server.
 */
public final class ClientSetup {

    /** The MOD-bus events. Every body touches client-only classes (screens, renderers, model locations). */
    @EventBusSubscriber(modid = "selrino", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ModEvents {

        /** Bind each menu type to its screen. */
        @SubscribeEvent
        public static void registerScreens(RegisterMenuScreensEvent event) {
            // Screens are passed as constructor references, so the game builds a new screen each
            // time a menu of that type opens.
            event.register(ModMenus.POUCH.get(), PouchScreen::new);
            // The unit inventory screen is written with its full name because its package is not
            // imported.
            event.register(ModMenus.UNIT_INVENTORY.get(), com.selrino.client.companion.UnitInventoryScreen::new);
            event.register(ModMenus.AMMO_PRESS.get(), AmmoPressScreen::new);
            event.register(ModMenus.MATERIAL_WORKS.get(), MaterialWorksScreen::new);
            event.register(ModMenus.CHIP_FAB.get(), ChipFabScreen::new);
            event.register(ModMenus.CASE_TUMBLER.get(), CaseTumblerScreen::new);
            event.register(ModMenus.MAGAZINE_LOADER.get(), MagazineLoaderScreen::new);
        }

        @SubscribeEvent
        public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
            // All five machine block entity types share one renderer class; the same class also
            // supplies the PARTS whose models registerModels registers.
            event.registerBlockEntityRenderer(ModBlockEntities.AMMO_PRESS.get(), MachinePartRenderer::new);
            event.registerBlockEntityRenderer(ModBlockEntities.MATERIAL_WORKS.get(), MachinePartRenderer::new);
            event.registerBlockEntityRenderer(ModBlockEntities.CHIP_FAB.get(), MachinePartRenderer::new);
            event.registerBlockEntityRenderer(ModBlockEntities.CASE_TUMBLER.get(), MachinePartRenderer::new);
            event.registerBlockEntityRenderer(ModBlockEntities.MAGAZINE_LOADER.get(), MachinePartRenderer::new);
            // Zombie and husk gunners use two factory methods on one renderer class instead of a
            // constructor.
            event.registerEntityRenderer(ModEntities.GUNNER_ZOMBIE.get(), GunnerZombieRenderer::zombie);
            event.registerEntityRenderer(ModEntities.GUNNER_HUSK.get(), GunnerZombieRenderer::husk);
            event.registerEntityRenderer(ModEntities.GUNNER_SKELETON.get(), GunnerSkeletonRenderer::new);
            // The pillager gunner reuses the vanilla pillager renderer unchanged.
            event.registerEntityRenderer(ModEntities.GUNNER_PILLAGER.get(), PillagerRenderer::new);
            // Tactical mobs are registered in a loop over the registry's tactical list rather than
            // one line each.
            registerTactical(event);
            event.registerEntityRenderer(ModEntities.PHYSICS_ITEM.get(), PhysicsItemRenderer::new);
            // The boss-fight entities come from CommandoBoss rather than ModEntities.
            event.registerEntityRenderer(CommandoBoss.WORLD_RIFT.get(), WorldRiftRenderer::new);
            event.registerEntityRenderer(CommandoBoss.BOSS_FX.get(), BossFxRenderer::new);
            event.registerEntityRenderer(CommandoBoss.CLAYMORE.get(), ClaymoreRenderer::new);
            event.registerEntityRenderer(CommandoBoss.GIGA_BOULDER.get(), GigaBoulderRenderer::new);
        }

        /** Tactical mobs drawn on a bone model, keyed to their bone kind and scale. */
        private static final java.util.Map<String, Object[]> BONE_MOBS = java.util.Map.of(
                "war_hound", new Object[]{TacticalBoneModel.Kind.HOUND, 0.5f},
                "sentry_turret", new Object[]{TacticalBoneModel.Kind.TURRET, 0.6f},
                "scout_drone", new Object[]{TacticalBoneModel.Kind.DRONE, 0.4f},
                "combat_walker", new Object[]{TacticalBoneModel.Kind.WALKER, 1.0f},
                "iron_colossus", new Object[]{TacticalBoneModel.Kind.COLOSSUS, 1.6f});

        /** Each tactical mob gets a bone renderer, a human-look renderer, or the humanoid fallback. */
        private static void registerTactical(EntityRenderersEvent.RegisterRenderers event) {
            // The registry path of each holder's id, such as "war_hound", is the key looked up in
            // BONE_MOBS, MobLooks and BlockyModelLoader.
            for (var holder : com.selrino.registry.ModEntities.tactical()) {
                String name = holder.getId().getPath();
                // A null result means the mob has no bone entry; for "scout_drone" the entry is
                // {DRONE, 0.4f}, which is cast back to a kind and a float below.
                Object[] bone = BONE_MOBS.get(name);
                // The choice is ordered: a bone entry wins even if MobLooks also knows the name;
                // otherwise a MobLooks entry picks Human; any other name falls back to Humanoid.
                // Each lambda captures its own name and bone, so every provider builds the
                // renderer for its own mob when the game calls it.
                EntityRendererProvider provider =
                        bone != null ? ctx -> new TacticalRenderers.Bones<>(ctx, name,
                                                (TacticalBoneModel.Kind) bone[0], (float) bone[1])
                        : com.selrino.client.mob.MobLooks.has(name)
                                ? ctx -> new TacticalRenderers.Human(ctx, name)
                        : ctx -> new TacticalRenderers.Humanoid(ctx, name);
                // The holder's value is cast to a raw EntityType to match the raw provider, since
                // the list's element type is not tied to one entity class.
                event.registerEntityRenderer((net.minecraft.world.entity.EntityType) holder.get(), provider);
            }
        }

        /** Reload listeners for the mob and machine skins. */
        @SubscribeEvent
        public static void mobSkinReload(net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent event) {
            // Both skin sets are singletons registered as reload listeners, so they are refreshed
            // whenever client resources reload.
            event.registerReloadListener(com.selrino.client.mob.MobSkins.INSTANCE);
            event.registerReloadListener(com.selrino.client.mob.MachineSkins.INSTANCE);
        }

        @SubscribeEvent
        public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
            // The bandolier layer is registered once, apart from the per-mob layers.
            event.registerLayerDefinition(com.selrino.client.mob.BandolierLayer.LAYER,
                    com.selrino.client.mob.BandolierLayer::createLayer);
            // Every tactical mob gets a layer, except human-look ones with neither a bone model
            // nor a model file of their own.
            for (var holder : com.selrino.registry.ModEntities.tactical()) {
                String name = holder.getId().getPath();
                // Names missing from MobLooks are the ones registerTactical gives a Bones or
                // Humanoid renderer. For a MobLooks name, a bone entry or a model file reported by
                // BlockyModelLoader still earns a layer. For example, a MobLooks name with no bone
                // entry and no model file registers nothing here.
                if (!com.selrino.client.mob.MobLooks.has(name)
                        || BONE_MOBS.containsKey(name)
                        || com.selrino.client.mob.BlockyModelLoader.exists(name)) {
                    // The supplier defers BlockyModelLoader.load(name) until the game builds layer
                    // definitions, instead of loading during registration.
                    event.registerLayerDefinition(
                            com.selrino.client.mob.BlockyModelLoader.layer(name),
                            () -> com.selrino.client.mob.BlockyModelLoader.load(name));
                }
            }
        }

        /** Tint magazines, belts and speedloaders by their loaded ammo; neutral stacks get a fixed grey. */
        @SubscribeEvent
        public static void itemColors(RegisterColorHandlersEvent.Item event) {
            // One colour handler serves all three magazine-like items. Only tint index 1 is
            // coloured; any other index returns opaque white, which leaves that layer as drawn.
            event.register((stack, tint) -> {
                if (tint != 1) return 0xFFFFFFFF;
                // The neutral check runs before the contents lookup, so a neutral stack shows the
                // grey whatever its contents are.
                if (com.selrino.magazine.MagazineItem.isNeutral(stack)) {
                    return 0xFF8A8F96; // the grey a neutral stack shows
                }
                // ORing with 0xFF000000 makes the alpha byte opaque whatever MagazineStyle returns
                // in it; for example 0x00C04020 becomes 0xFFC04020. A stack with no contents gets
                // opaque white.
                return com.selrino.magazine.MagazineItem.contents(stack)
                        .map(c -> 0xFF000000 | MagazineStyle.color(c.ammoId()))
                        .orElse(0xFFFFFFFF);
            }, com.selrino.registry.ModItems.MAGAZINE.get(),
               com.selrino.registry.ModItems.AMMO_BELT.get(),
               com.selrino.registry.ModItems.SPEEDLOADER.get());
            // Tint tacz ammo items by their tip colour, when tacz's ammo item is present.
            net.minecraft.world.item.Item taczAmmo = net.minecraft.core.registries.BuiltInRegistries.ITEM
                    .get(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("tacz", "ammo"));
            // The item registry returns air for an id it lacks, so comparing with AIR tells
            // whether the tacz ammo item exists; without the check the handler would be registered
            // on air.
            if (taczAmmo != net.minecraft.world.item.Items.AIR) {
                // This follows the same tint-index rule as above; the tip colour from
                // CartridgeModels has its alpha forced to opaque.
                event.register((stack, tint) -> tint != 1 ? 0xFFFFFFFF
                                : 0xFF000000 | CartridgeModels.tipColor(stack),
                        taczAmmo);
            }
        }

        /** Decorate magazine stacks with their fill and label tacz ammo stacks. */
        @SubscribeEvent
        public static void itemDecorations(RegisterItemDecorationsEvent event) {
            // Each of the three items gets its own MagazineDecorator instance.
            event.register(com.selrino.registry.ModItems.MAGAZINE.get(), new MagazineDecorator());
            event.register(com.selrino.registry.ModItems.AMMO_BELT.get(), new MagazineDecorator());
            event.register(com.selrino.registry.ModItems.SPEEDLOADER.get(), new MagazineDecorator());
            // The tacz ammo item is looked up by the same id as in itemColors.
            event.register(net.minecraft.core.registries.BuiltInRegistries.ITEM.get(
                            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("tacz", "ammo")),
                    new AmmoLabelDecorator());
        }

        /** Clear the cached variant ammo textures when resources reload. */
        @SubscribeEvent
        public static void reloadListeners(net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent event) {
            // The cast selects ResourceManagerReloadListener, so the lambda serves as its single
            // reload method. The resource manager is ignored, and the only effect of each reload
            // is to clear VariantAmmoTextures.
            event.registerReloadListener((net.minecraft.server.packs.resources.ResourceManagerReloadListener)
                    rm -> com.selrino.client.ammo.VariantAmmoTextures.clear());
        }

        /** Extra models for the machine parts and the cartridges. */
        @SubscribeEvent
        public static void registerModels(ModelEvent.RegisterAdditional event) {
            // PARTS maps to lists of parts, and the model of every part in every list is
            // registered. RegisterAdditional makes the game load and bake models that no block or
            // item refers to.
            MachinePartRenderer.PARTS.values().forEach(list -> list.forEach(part -> event.register(part.model())));
            // Every model location in CartridgeModels.ALL is registered the same way.
            CartridgeModels.ALL.forEach(event::register);
        }

        /**
         * The static hook assignments below are plain writes. Item property registration goes
         * through enqueueWork, which defers it to the main thread because mod setup events can run
         * in parallel across mods.
         */
        @SubscribeEvent
        public static void clientSetup(FMLClientSetupEvent event) {
            // FieldManualItem is common code, so it opens the screen through this hook.
            FieldManualItem.clientOpener = () -> net.minecraft.client.Minecraft.getInstance()
                    .setScreen(new FieldManualScreen());
            // The common-side machines defer their rendering-only work here.
            com.selrino.machine.MachineBlockEntity.clientEffects = new MachineEffects();
            // Common-side payloads dispatch through these static handlers: probe data goes to the
            // machine info overlay, and spawned casing flights go to the first-person casing
            // effect.
            com.selrino.network.MachineProbePayload.Data.clientHandler =
                    MachineInfoOverlay::receive;
            com.selrino.casing.CasingFlight.Spawned.clientHandler =
                    FirstPersonCasings::onSpawned;
            // The boss fight's client sinks, wired where the client lives.
            com.selrino.boss.fight.FightNet.barSink = com.selrino.client.bossfight.BarLinks::accept;
            // FightNet holds one sink for each boss-fight message kind: boss bar, camera shake and
            // screen flash.
            com.selrino.boss.fight.FightNet.shakeSink = com.selrino.client.bossfight.CameraShake::accept;
            com.selrino.boss.fight.FightNet.flashSink = com.selrino.client.bossfight.FlashOverlay::accept;
            // Goggle info lines come from the same overlay that receives probe data.
            com.selrino.machine.MachineGoggles.provider =
                    MachineInfoOverlay::goggleLines;
            // The pouch may only be opened from the player's own inventory screen.
            com.selrino.pouch.PouchView.clientScreenAllows =
                    () -> net.minecraft.client.Minecraft.getInstance().screen instanceof InventoryScreen;
            // The "empty" property is 1.0 only when contents exist and are empty. A stack with no
            // contents reads 0.0, the same as a loaded one, so model overrides can only tell empty
            // from not empty.
            event.enqueueWork(() -> net.minecraft.client.renderer.item.ItemProperties.register(
                    com.selrino.registry.ModItems.MAGAZINE.get(),
                    com.selrino.SelriNo.id("empty"),
                    (stack, level, entity, seed) -> com.selrino.magazine.MagazineItem.contents(stack)
                            .map(contents -> contents.isEmpty() ? 1.0f : 0.0f).orElse(0.0f)));
            // Item-model property by the casing kind of the loaded ammo.
            event.enqueueWork(() -> net.minecraft.client.renderer.item.ItemProperties.register(
                    com.selrino.registry.ModItems.MAGAZINE.get(),
                    com.selrino.SelriNo.id("kind"),
                    (stack, level, entity, seed) -> {
                        // The level argument can be null, so the client's current level is used
                        // instead; when both are null the property is 0.
                        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
                        net.minecraft.client.multiplayer.ClientLevel lvl =
                                level != null ? level : mc.level;
                        if (lvl == null) return 0f;
                        // The casing type is looked up from the ammo id through the level, and
                        // MagazineStyle.kind maps it, with the contents, to a float. No contents,
                        // or a casing that cannot be found, gives 0.
                        return com.selrino.magazine.MagazineItem.contents(stack)
                                .flatMap(contents -> com.selrino.ammo.CaliberIndex.casingFor(lvl, contents.ammoId())
                                        .map(type -> MagazineStyle.kind(type, contents)))
                                .orElse(0f);
                    }));
        }

        @SubscribeEvent
        public static void registerKeys(RegisterKeyMappingsEvent event) {
            // OPEN_POUCH and NIGHT_VISION are polled in GameEvents.onClientTick; LOOKUP is not
            // polled in this file.
            event.register(ModKeys.OPEN_POUCH);
            event.register(ModKeys.LOOKUP);
            event.register(ModKeys.NIGHT_VISION);
        }

        private ModEvents() {}
    }

    /** The GAME-bus events client code needs. */
    @EventBusSubscriber(modid = "selrino", value = Dist.CLIENT)
    public static final class GameEvents {

        @SubscribeEvent
        public static void onClientTick(net.neoforged.neoforge.client.event.ClientTickEvent.Post event) {
            // This runs after every client tick, draining the clicks each key has queued since the
            // last tick.
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            // The pouch key opens the pouch only while no screen is open.
            while (ModKeys.OPEN_POUCH.consumeClick()) {
                // Each click is consumed even when it cannot open the pouch, so presses made while
                // a screen is open, or before a player exists, are dropped rather than kept until
                // the screen closes.
                if (mc.player != null && mc.screen == null) {
                    PouchInventoryView.openFromKey(mc);
                }
            }
            // One request per press.
            // Gated on the channel so a vanilla server never receives an unknown payload.
            while (ModKeys.NIGHT_VISION.consumeClick()) {
                // A press with no player or connection, such as on the title screen, is consumed
                // and dropped, just like one made on a server without the channel.
                if (mc.player != null && mc.getConnection() != null && mc
                        .getConnection()
                        .hasChannel(com.selrino.network.NightVisionPayload.TYPE)) {
                    // The same shared INSTANCE is sent on every press.
                    net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                            com.selrino.network.NightVisionPayload.INSTANCE);
                }
            }
        }

        private GameEvents() {}
    }

    /**
     * The outer class holds only nested classes, and its private constructor stops it from being
     * instantiated.
     */
    private ClientSetup() {}
}
