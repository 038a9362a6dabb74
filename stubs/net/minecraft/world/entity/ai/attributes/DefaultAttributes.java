// Stand-in for Minecraft's DefaultAttributes: the attribute supplier of each living entity type
// (vanilla ones here, the mod's from NeoForge's EntityAttributeCreationEvent through CommonHooks).
package net.minecraft.world.entity.ai.attributes;

import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombifiedPiglin;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.piglin.PiglinBrute;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.CommonHooks;

public class DefaultAttributes {
    /**
     * Holds only these types, while the game's table covers every vanilla living entity, so
     * another vanilla type falls through to the NeoForge view and throws if absent there.
     */
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> SUPPLIERS = Map.ofEntries(
            Map.entry(EntityType.COW, Cow.createAttributes().build()),
            Map.entry(EntityType.CREEPER, Creeper.createAttributes().build()),
            Map.entry(EntityType.HUSK, Zombie.createAttributes().build()),
            Map.entry(EntityType.IRON_GOLEM, IronGolem.createAttributes().build()),
            Map.entry(EntityType.PIG, Pig.createAttributes().build()),
            Map.entry(EntityType.PIGLIN, Piglin.createAttributes().build()),
            Map.entry(EntityType.PIGLIN_BRUTE, PiglinBrute.createAttributes().build()),
            Map.entry(EntityType.PILLAGER, Pillager.createAttributes().build()),
            Map.entry(EntityType.PLAYER, Player.createAttributes().build()),
            Map.entry(EntityType.SKELETON, AbstractSkeleton.createAttributes().build()),
            Map.entry(EntityType.STRAY, AbstractSkeleton.createAttributes().build()),
            Map.entry(EntityType.VILLAGER, Villager.createAttributes().build()),
            Map.entry(EntityType.WITHER_SKELETON, WitherSkeleton.createAttributes().build()),
            Map.entry(EntityType.ZOMBIE, Zombie.createAttributes().build()),
            Map.entry(EntityType.ZOMBIFIED_PIGLIN, ZombifiedPiglin.createAttributes().build()));

    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        AttributeSupplier supplier = SUPPLIERS.get(type);
        if (supplier == null) {
            supplier = CommonHooks.getAttributesView().get(type);
        }
        if (supplier == null) {
            throw new IllegalStateException("No attributes registered for entity type " + type);
        }
        return supplier;
    }

}
