// Stand-in for Minecraft's LootContextParamSets: the vanilla kinds of loot roll.
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParamSets {
    public static final LootContextParamSet CHEST = LootContextParamSet.builder()
            .required(LootContextParams.ORIGIN).optional(LootContextParams.THIS_ENTITY).build();
    /**
     * Unlike Minecraft's entity set, this one lacks the optional attacking-entity and
     * last-damage-player parameters.
     */
    public static final LootContextParamSet ENTITY = LootContextParamSet.builder()
            .required(LootContextParams.THIS_ENTITY).required(LootContextParams.ORIGIN)
            .required(LootContextParams.DAMAGE_SOURCE).build();
    public static final LootContextParamSet BLOCK = LootContextParamSet.builder()
            .required(LootContextParams.BLOCK_STATE).required(LootContextParams.ORIGIN).required(LootContextParams.TOOL)
            .optional(LootContextParams.THIS_ENTITY).optional(LootContextParams.BLOCK_ENTITY).build();
}
