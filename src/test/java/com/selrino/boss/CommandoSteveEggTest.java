/*
 * Renames a Commando Steve spawn egg and uses it on the top face of a floor block, as a player
 * would. It checks that exactly one boss of the GIGA_STEVE type came out and that the egg was
 * spent.
 */
package com.selrino.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selrino.TestMod;
import com.selrino.registry.CommandoBoss;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The Commando Steve egg, renamed to a secret name, hatches Giga Steve. */
class CommandoSteveEggTest {

    @Test
    void eggNamedGigachadSpawnsGigaSteve() {
        BlockPos floor = new BlockPos(1400, 63, 1200);
        ServerPlayer player = TestMod.player(1400.5, 64, 1198.5);
        ItemStack egg = new ItemStack(CommandoBoss.COMMANDO_STEVE_SPAWN_EGG.get());
        // The name goes on the stack as the custom-name data component, the same place an anvil
        // rename writes it.
        egg.set(DataComponents.CUSTOM_NAME, Component.literal("Giga Chad!"));
        player.setItemInHand(InteractionHand.MAIN_HAND, egg);

        egg.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false)));

        // A boss makes his entrance from above the spot.
        List<CommandoSteve> spawned = player.level().getEntitiesOfClass(CommandoSteve.class, new AABB(floor).inflate(3, 16, 3));
        // The query by CommandoSteve finds Giga Steve too, so the type check is what tells him
        // apart from an ordinary Commando Steve.
        try {
            assertEquals(1, spawned.size());
            assertEquals(CommandoBoss.GIGA_STEVE.get(), spawned.getFirst().getType());
            assertEquals(0, egg.getCount(), "the egg is used up");
        } finally {
            // The finally block removes the boss and the player even when an assertion fails, so
            // neither stays in the level.
            spawned.forEach(CommandoSteve::discard);
            player.discard();
        }
    }
}
