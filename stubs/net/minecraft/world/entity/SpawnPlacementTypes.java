// Stand-in for Minecraft's SpawnPlacementTypes: the vanilla placement rules (ground: solid below, room above).
package net.minecraft.world.entity;

public interface SpawnPlacementTypes {
    SpawnPlacementType NO_RESTRICTIONS = (level, pos, type) -> true;
    /**
     * Unlike the game, ignores type and world border.
     */
    SpawnPlacementType ON_GROUND = (level, pos, type) -> !level.getBlockState(pos.below()).isAir()
            && level.getBlockState(pos).isAir() && level.getBlockState(pos.above()).isAir();
}
