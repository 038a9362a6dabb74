// Stand-in for Minecraft's EntitySelector: common entity predicates.
package net.minecraft.world.entity;

import java.util.function.Predicate;
import net.minecraft.world.entity.player.Player;

public final class EntitySelector {
    public static final Predicate<Entity> NO_CREATIVE_OR_SPECTATOR = entity ->
            !(entity instanceof Player player) || !player.isSpectator() && !player.isCreative();

    private EntitySelector() {
    }
}
