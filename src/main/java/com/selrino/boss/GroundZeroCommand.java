/*
 * Registers the operator-only groundzero command when the command event fires, building a tree
 * where every branch ends in create with a position and a boss choice. The position defaults to
 * the executor's block, and the boss defaults to RANDOM. create checks the position, has
 * WorldRiftPiece build the base, and reports the base coordinates and the boss back to the source.
 */
package com.selrino.boss;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.selrino.registry.CommandoBoss;

import net.minecraft.commands.Commands;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/// `/groundzero` builds a rift base right away.
///
/// An optional position and an optional boss can be given; without a boss one is picked at random.
@EventBusSubscriber(modid = "selrino")
public final class GroundZeroCommand {
    /**
     * Thrown by create for positions outside the world border or the level's height limits, so the
     * command fails with this translated message.
     */
    private static final SimpleCommandExceptionType OUTSIDE =
            new SimpleCommandExceptionType(Component.translatable("command.selrino.groundzero.outside"));

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        var root = Commands.literal("groundzero").requires(s -> s.hasPermission(2));

        // Without arguments: random boss at the executor's position
        root.executes(c -> create(c.getSource(), BlockPos.containing(c.getSource().getPosition()), GroundZeroTrigger.Boss.RANDOM));

        // With a position: random boss there
        var at = Commands.argument("pos", BlockPosArgument.blockPos())
                .executes(c -> create(c.getSource(), BlockPosArgument.getBlockPos(c, "pos"), GroundZeroTrigger.Boss.RANDOM));

        // Every Boss constant, RANDOM included, gets a literal both directly under the root and
        // after the position argument.
        for (var boss : GroundZeroTrigger.Boss.values()) {
            root.then(Commands.literal(boss.id())
                    .executes(c -> create(c.getSource(), BlockPos.containing(c.getSource().getPosition()), boss)));
            at.then(Commands.literal(boss.id())
                    .executes(c -> create(c.getSource(), BlockPosArgument.getBlockPos(c, "pos"), boss)));
        }
        // The position node is attached only after the loop, so it carries all the boss literals
        // added above.
        event.getDispatcher().register(root.then(at));
    }


    /// Checks the position, builds the base and reports where the boss spawns
    static int create(CommandSourceStack source, BlockPos at, GroundZeroTrigger.Boss boss) throws CommandSyntaxException {
        var level = source.getLevel();
        if (!level.getWorldBorder().isWithinBounds(at) || !level.isInWorldBounds(at)) throw OUTSIDE.create();

        // Only the x and z of the given position are passed; the reported base position comes from
        // the built piece.
        var piece = WorldRiftPiece.buildAt(level, at.getX(), at.getZ(), boss);
        var base = piece.riftBase();

        var who = switch (boss) {
            case SIGMA -> CommandoBoss.COMMANDO_STEVE.get().getDescription();
            case GIGA -> CommandoBoss.GIGA_STEVE.get().getDescription();
            case HEROBRINE -> CommandoBoss.HEROBRINE_STEVE.get().getDescription();
            // The RANDOM message names only the Commando and Giga bosses.
            case RANDOM -> Component.translatable("command.selrino.groundzero.random",
                    CommandoBoss.COMMANDO_STEVE.get().getDescription(),
                    CommandoBoss.GIGA_STEVE.get().getDescription());
        };
        // Passing true also broadcasts the feedback to other operators; returning 1 counts the
        // command as one success.
        source.sendSuccess(() -> Component.translatable("command.selrino.groundzero.done",
                base.getX(), base.getY(), base.getZ(), who, 24), true);
        return 1;
    }

    private GroundZeroCommand() {
    }
}
