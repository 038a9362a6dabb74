/*
 * Rebuilds the client's screen lookups and renderer maps after loading the mod, and checks that
 * every selrino menu, entity type and machine block entity is covered. The renderer maps are
 * created here through the vanilla factory methods, with contexts assembled from the running
 * Minecraft instance, and then looked up by type. Missing ids are gathered into lists so that a
 * failure names every gap at once.
 */
package com.selrino.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.TestMod;
import com.selrino.client.machine.MachinePartRenderer;
import com.selrino.gunparts.GunPartsRegistry;
import com.selrino.registry.ModBlockEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.junit.jupiter.api.Test;

/** The client load gives every menu a screen, every entity a renderer and the machines their part renderer. */
class ClientSetupClientTest {

    @Test
    void everyMenuTypeHasAScreen() {
        // Loads the mod so its menu types and screen factories are registered.
        TestMod.load();
        List<String> missing = new ArrayList<>();
        // Only this mod's menus are checked; an empty factory lookup means no screen was
        // registered for the type.
        BuiltInRegistries.MENU.entrySet().stream()
                .filter(e -> e.getKey().location().getNamespace().equals("selrino"))
                .filter(e -> MenuScreens.getScreenFactory(e.getValue()).isEmpty())
                .forEach(e -> missing.add(e.getKey().location().toString()));
        // Comparing against an empty list prints every missing id on failure.
        assertEquals(List.of(), missing);
    }

    @Test
    void everyEntityTypeHasARenderer() {
        TestMod.load();
        Minecraft mc = Minecraft.getInstance();
        // The renderers are built as the game builds them on a resource reload.
        Map<EntityType<?>, EntityRenderer<?>> renderers = EntityRenderers.createEntityRenderers(
                new EntityRendererProvider.Context(mc.getEntityRenderDispatcher(), mc.getItemRenderer(),
                        mc.getBlockRenderer(), new ItemInHandRenderer(mc, mc.getEntityRenderDispatcher(), mc.getItemRenderer()),
                        mc.getResourceManager(), mc.getEntityModels(), mc.font));
        List<String> missing = new ArrayList<>();
        // A null lookup means the entity type had no renderer provider.
        BuiltInRegistries.ENTITY_TYPE.entrySet().stream()
                .filter(e -> e.getKey().location().getNamespace().equals("selrino"))
                .filter(e -> renderers.get(e.getValue()) == null)
                .forEach(e -> missing.add(e.getKey().location().toString()));
        assertEquals(List.of(), missing);
    }

    @Test
    void machinesGetTheirPartRenderer() {
        TestMod.load();
        Minecraft mc = Minecraft.getInstance();
        // A fresh dispatcher feeds the block entity renderer context; its suppliers read the
        // client's current models and renderers.
        BlockEntityRenderDispatcher dispatcher = new BlockEntityRenderDispatcher(mc.font, mc::getEntityModels,
                mc::getBlockRenderer, mc::getItemRenderer, mc::getEntityRenderDispatcher);
        Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = BlockEntityRenderers.createEntityRenderers(
                new BlockEntityRendererProvider.Context(dispatcher, mc.getBlockRenderer(), mc.getItemRenderer(),
                        mc.getEntityRenderDispatcher(), mc.getEntityModels(), mc.font));
        List<BlockEntityType<?>> machines = new ArrayList<>();
        // The mod's block entity types plus the barrel forge from GunPartsRegistry; the count
        // check fails if a type is added to or dropped from either source.
        ModBlockEntities.TYPES.getEntries().forEach(h -> machines.add(h.get()));
        machines.add(GunPartsRegistry.BARREL_FORGE_ENTITY.get());
        assertEquals(6, machines.size());
        for (BlockEntityType<?> type : machines) {
            // The failure message names the type by its registry key.
            assertInstanceOf(MachinePartRenderer.class, renderers.get(type), BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type).toString());
        }
        // The map also holds vanilla block entity renderers, so it only needs to be at least as
        // large.
        assertTrue(renderers.size() >= machines.size());
    }
}
