/*
 * Supplies client-side rendering for the mod's tactical armor pieces. On the mod event bus it
 * registers a model layer for each piece that has a JSON model, and it attaches one shared
 * IClientItemExtensions to every armor item. At render time, baked() turns each piece into a
 * HumanoidModel on first use and caches it in MODELS until the next model bake. It also finds the
 * vest pocket bones so that setupModelAnimations can show each pocket only while its slot holds an
 * item. The EOD helmet additionally draws a full-screen visor overlay.
 */
package com.selrino.client.armor;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;
import com.selrino.SelriNo;
import com.selrino.armor.ArmorSet;
import com.selrino.armor.TacticalArmorItem;
import com.selrino.armor.VestContents;
import com.selrino.client.mob.BlockyModelLoader;
import com.selrino.registry.ModArmor;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Armor model layers, item extensions and pocket visibility. Armor models are
 * blocky JSON files baked into HumanoidModels; each vest pocket bone is shown
 * only while the matching vest slot holds an item.
 */
@EventBusSubscriber(modid = "selrino", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ArmorClient {
    /**
     * These are the children of a HumanoidModel root. Pocket bones are searched for only directly
     * beneath these parts.
     */
    private static final String[] VANILLA_PARTS = {"head", "hat", "body", "right_arm", "left_arm",
            "right_leg", "left_leg"};

    public static ModelLayerLocation layer(String pieceId) {
        return new ModelLayerLocation(SelriNo.id("armor/" + pieceId), "main");
    }

    private static String path(String pieceId) {
        return "/assets/selrino/armor_models/" + pieceId + ".json";
    }

    /**
     * Checks the classpath, not the resource manager, so resource packs cannot add armor models.
     */
    public static boolean hasModel(String pieceId) {
        return ArmorClient.class.getResource(path(pieceId)) != null;
    }

    static LayerDefinition load(String pieceId) {
        try (InputStream in = ArmorClient.class.getResourceAsStream(path(pieceId))) {
            // getResourceAsStream returns null for a missing file. That case and read errors both
            // become IllegalStateException, so a broken model fails while layers are being loaded.
            if (in == null) throw new IllegalStateException("Missing armor model " + path(pieceId));
            return BlockyModelLoader.parse(JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject(), pieceId);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read armor model " + path(pieceId), e);
        }
    }

    @SubscribeEvent
    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        for (ArmorSet set : ArmorSet.values()) {
            for (ArmorSet.Piece piece : set.pieces()) {
                if (hasModel(piece.id())) {
                    // Pieces without a JSON file get no layer and keep the original armor model at
                    // render time. The supplier parses the JSON only when layers are baked.
                    event.registerLayerDefinition(layer(piece.id()), () -> load(piece.id()));
                }
            }
        }
    }

    @SubscribeEvent
    public static void registerExtensions(RegisterClientExtensionsEvent event) {
        // One extensions instance serves every armor item, and it uses the stack's piece id to
        // pick the model.
        event.registerItem(EXTENSIONS, ModArmor.PIECES.values().stream()
                .map(DeferredHolder::get).toArray(Item[]::new));
    }

    // Model layers are baked again after a reload; drop the cached models so
    // the next render bakes them lazily.
    @SubscribeEvent
    public static void onBakingCompleted(ModelEvent.BakingCompleted event) {
        // Baked ModelParts from before a reload would be stale, so they are dropped here.
        MODELS.clear();
    }

    // --- runtime -------------------------------------------------------------

    /** Resolved once per piece id: the baked model plus per-pocket bone refs. */
    record Baked(HumanoidModel<LivingEntity> model, List<ModelPart> pockets) {
    }

    /**
     * Stored as Optional so that pieces without a model cache their empty result and are not
     * checked on every frame. The map is concurrent because computeIfAbsent may run from
     * rendering.
     */
    private static final Map<String, Optional<Baked>> MODELS = new ConcurrentHashMap<>();

    static Baked baked(ItemStack stack) {
        if (!(stack.getItem() instanceof TacticalArmorItem armor)) return null;
        // Stacks that are not TacticalArmorItem, and pieces without a model, both give null.
        return MODELS.computeIfAbsent(armor.piece().id(), ArmorClient::bake).orElse(null);
    }

    private static Optional<Baked> bake(String pieceId) {
        if (!hasModel(pieceId)) return Optional.empty();
        ModelPart root = Minecraft.getInstance().getEntityModels().bakeLayer(layer(pieceId));
        List<ModelPart> pockets = new ArrayList<>();
        // The pockets list follows the order of VestContents.BONES, so index i matches vest slot
        // i. A bone that is not found is stored as null.
        for (String bone : VestContents.BONES) pockets.add(find(root, bone));
        return Optional.of(new Baked(new HumanoidModel<>(root), pockets));
    }

    private static ModelPart find(ModelPart root, String bone) {
        for (String part : VANILLA_PARTS) {
            // Each vanilla part must exist, because getChild fails when a child is missing.
            ModelPart p = root.getChild(part);
            if (p.hasChild(bone)) return p.getChild(bone);
        }
        return null;
    }

    static final ResourceLocation EOD_VISOR = SelriNo.id("textures/misc/eod_visor.png");

    static final IClientItemExtensions EXTENSIONS = new IClientItemExtensions() {
        @Override
        public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack,
                EquipmentSlot slot, HumanoidModel<?> original) {
            Baked baked = baked(stack);
            // Falls back to the model the renderer would otherwise use.
            return baked != null ? baked.model() : original;
        }

        // The EOD helmet draws a visor over the whole screen.
        @Override
        public void renderHelmetOverlay(ItemStack stack, Player player, GuiGraphics graphics,
                DeltaTracker delta) {
            // Only pieces of the EOD set draw the visor.
            if (stack.getItem() instanceof TacticalArmorItem armor
                    && armor.set() == ArmorSet.EOD) {
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                // With depth test and depth writes off, the visor covers whatever was drawn before
                // it. Both are turned back on afterwards.
                RenderSystem.disableDepthTest();
                RenderSystem.depthMask(false);
                // The UV range and the texture size are both set to the GUI size, so the whole
                // visor texture is stretched exactly once across the screen.
                graphics.blit(EOD_VISOR, 0, 0, -90, 0.0f, 0.0f, graphics.guiWidth(),
                        graphics.guiHeight(), graphics.guiWidth(), graphics.guiHeight());
                RenderSystem.depthMask(true);
                RenderSystem.enableDepthTest();
            }
        }

        @Override
        public void setupModelAnimations(LivingEntity entity, ItemStack stack, EquipmentSlot slot,
                Model model, float limbSwing, float limbSwingAmount, float partialTick,
                float ageInTicks, float netHeadYaw, float headPitch) {
            Baked baked = baked(stack);
            // Acts only when this piece's own baked model is being rendered, so a model passed in
            // from elsewhere is never changed.
            if (baked == null || model != baked.model()) return;
            List<ItemStack> contents = VestContents.read(stack);
            for (int i = 0; i < baked.pockets().size(); i++) {
                ModelPart pocket = baked.pockets().get(i);
                if (pocket != null) {
                    // A pocket is visible when its slot exists and is non-empty. Slots beyond the
                    // stored contents hide their pocket.
                    pocket.visible = i < contents.size() && !contents.get(i).isEmpty();
                }
            }
        }
    };

    private ArmorClient() {
    }
}
