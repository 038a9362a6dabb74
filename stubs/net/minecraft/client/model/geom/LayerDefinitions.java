// Stand-in for Minecraft's LayerDefinitions: the vanilla layers the mod uses, plus those registered through NeoForge.
package net.minecraft.client.model.geom;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.IllagerModel;
import net.minecraft.client.model.PiglinModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.SkeletonModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.neoforged.neoforge.client.ClientHooks;

public class LayerDefinitions {
    private static final CubeDeformation OUTER_ARMOR_DEFORMATION = new CubeDeformation(1.0F);
    private static final CubeDeformation INNER_ARMOR_DEFORMATION = new CubeDeformation(0.5F);

    public static Map<ModelLayerLocation, LayerDefinition> createRoots() {
        // A LinkedHashMap lets a later put for the same location replace an earlier one, including
        // a put made in ClientHooks.loadLayerDefinitions. Minecraft builds an ImmutableMap, which
        // throws on a duplicate. It also throws when a known layer has no definition, a check this
        // stub does not make.
        Map<ModelLayerLocation, LayerDefinition> builder = new LinkedHashMap<>();
        LayerDefinition humanoid = LayerDefinition.create(HumanoidModel.createMesh(CubeDeformation.NONE, 0.0F), 64, 64);
        LayerDefinition outerArmor = LayerDefinition.create(HumanoidArmorModel.createBodyLayer(OUTER_ARMOR_DEFORMATION), 64, 32);
        LayerDefinition innerArmor = LayerDefinition.create(HumanoidArmorModel.createBodyLayer(INNER_ARMOR_DEFORMATION), 64, 32);
        LayerDefinition piglin = LayerDefinition.create(PiglinModel.createMesh(CubeDeformation.NONE), 64, 64);
        LayerDefinition piglinOuterArmor = LayerDefinition.create(
                HumanoidArmorModel.createBodyLayer(new CubeDeformation(1.02F)), 64, 32);
        LayerDefinition skeleton = SkeletonModel.createBodyLayer();
        builder.put(ModelLayers.HUSK, humanoid);
        builder.put(ModelLayers.HUSK_INNER_ARMOR, innerArmor);
        builder.put(ModelLayers.HUSK_OUTER_ARMOR, outerArmor);
        builder.put(ModelLayers.PIGLIN, piglin);
        builder.put(ModelLayers.PIGLIN_INNER_ARMOR, innerArmor);
        builder.put(ModelLayers.PIGLIN_OUTER_ARMOR, piglinOuterArmor);
        builder.put(ModelLayers.PIGLIN_BRUTE, piglin);
        builder.put(ModelLayers.PIGLIN_BRUTE_INNER_ARMOR, innerArmor);
        builder.put(ModelLayers.PIGLIN_BRUTE_OUTER_ARMOR, piglinOuterArmor);
        builder.put(ModelLayers.PILLAGER, IllagerModel.createBodyLayer());
        builder.put(ModelLayers.PLAYER, LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, false), 64, 64));
        builder.put(ModelLayers.PLAYER_INNER_ARMOR, innerArmor);
        builder.put(ModelLayers.PLAYER_OUTER_ARMOR, outerArmor);
        builder.put(ModelLayers.SKELETON, skeleton);
        builder.put(ModelLayers.SKELETON_INNER_ARMOR, innerArmor);
        builder.put(ModelLayers.SKELETON_OUTER_ARMOR, outerArmor);
        builder.put(ModelLayers.STRAY, skeleton);
        builder.put(ModelLayers.STRAY_INNER_ARMOR, innerArmor);
        builder.put(ModelLayers.STRAY_OUTER_ARMOR, outerArmor);
        builder.put(ModelLayers.STRAY_OUTER_LAYER,
                LayerDefinition.create(HumanoidModel.createMesh(new CubeDeformation(0.25F), 0.0F), 64, 32));
        builder.put(ModelLayers.WITHER_SKELETON, skeleton);
        builder.put(ModelLayers.WITHER_SKELETON_INNER_ARMOR, innerArmor);
        builder.put(ModelLayers.WITHER_SKELETON_OUTER_ARMOR, outerArmor);
        builder.put(ModelLayers.ZOMBIE, humanoid);
        builder.put(ModelLayers.ZOMBIE_INNER_ARMOR, innerArmor);
        builder.put(ModelLayers.ZOMBIE_OUTER_ARMOR, outerArmor);
        builder.put(ModelLayers.ZOMBIFIED_PIGLIN, piglin);
        builder.put(ModelLayers.ZOMBIFIED_PIGLIN_INNER_ARMOR, innerArmor);
        builder.put(ModelLayers.ZOMBIFIED_PIGLIN_OUTER_ARMOR, piglinOuterArmor);
        ClientHooks.loadLayerDefinitions(builder);
        return builder;
    }
}
