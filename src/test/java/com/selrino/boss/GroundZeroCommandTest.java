/*
 * Runs /groundzero through StandInLauncher, which returns the command's feedback lines, and checks
 * the rift entity the command leaves. The first test finds the single rift near the given spot and
 * matches the success message against the rift's actual block position. It then places a player
 * nearby and ticks the level until the rift opens and releases Commando Steve. The second test
 * shows that out-of-range positions produce only the OUTSIDE error and place no rift.
 */
package com.selrino.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.selrino.TestMod;
import com.selrino.registry.CommandoBoss;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;

/** /groundzero builds a rift crater whose rift opens and lets its boss out when a player comes near. */
class GroundZeroCommandTest {

    /**
     * A refusal comes back as one line: the translated outside message after an "Error: " prefix.
     */
    private static final String OUTSIDE = "Error: " + Component.translatable("command.selrino.groundzero.outside").getString();
    /**
     * A box over the whole horizontal range and build height, used to count every rift in the
     * level.
     */
    private static final AABB WORLD = new AABB(-3.0E7, -64, -3.0E7, 3.0E7, 320, 3.0E7);

    @Test
    void groundzeroBuildsTheCraterAndItsRiftSpawnsTheBossWhenAPlayerComesNear() {
        ServerLevel level = TestMod.level();
        List<String> feedback = StandInLauncher.runCommand("groundzero 4000 70 4000 sigma");
        List<WorldRift> rifts = level.getEntitiesOfClass(WorldRift.class, new AABB(3970, -64, 3970, 4030, 320, 4030));
        assertEquals(1, rifts.size());
        WorldRift rift = rifts.getFirst();
        BlockPos base = rift.blockPosition();
        // The done message carries the rift's block coordinates, the boss type's name and 24, the
        // same figure used later as the radius for finding the boss.
        assertEquals(List.of(Component.translatable("command.selrino.groundzero.done", base.getX(), base.getY(), base.getZ(),
                CommandoBoss.COMMANDO_STEVE.get().getDescription(), 24).getString()), feedback);
        ServerPlayer player = null;
        List<CommandoSteve> bosses = List.of();
        try {
            assertEquals(WorldRift.State.DORMANT, rift.state());
            assertFalse(level.getBlockState(rift.blockPosition().below()).isAir(), "the crater has a floor");

            player = TestMod.player(rift.getX() + 10, rift.getY(), rift.getZ());
            // OPEN_TICKS plus 20 spare ticks gives the rift time to finish opening after the
            // player arrives 10 blocks east of it.
            for (int i = 0; i < WorldRift.OPEN_TICKS + 20; i++) {
                level.tick(() -> true);
            }
            assertEquals(WorldRift.State.OPEN, rift.state());
            bosses = level.getEntitiesOfClass(CommandoSteve.class, rift.getBoundingBox().inflate(24));
            assertEquals(1, bosses.size());
            assertEquals(CommandoBoss.COMMANDO_STEVE.get(), bosses.getFirst().getType());
        } finally {
            bosses.forEach(CommandoSteve::discard);
            rift.discard();
            if (player != null) {
                player.discard();
            }
        }
    }

    @Test
    void positionsOutsideTheWorldBorderOrBuildHeightAreRefused() {
        ServerLevel level = TestMod.level();
        int rifts = level.getEntitiesOfClass(WorldRift.class, WORLD).size();
        WorldBorder border = level.getWorldBorder();
        // A 2000-wide border reaches 1000 blocks either side of its centre, so x 1500 lies beyond
        // it when that centre is at the origin. The finally block widens the border back to the
        // maximum.
        border.setSize(2000);
        try {
            assertEquals(List.of(OUTSIDE),
                    StandInLauncher.runCommand("groundzero 1500 70 0 sigma"));
        } finally {
            border.setSize(WorldBorder.MAX_SIZE);
        }
        assertEquals(List.of(OUTSIDE),
                StandInLauncher.runCommand("groundzero 0 400 0 giga"));
        assertEquals(rifts, level.getEntitiesOfClass(WorldRift.class, WORLD).size(), "nothing was placed");
    }
}
