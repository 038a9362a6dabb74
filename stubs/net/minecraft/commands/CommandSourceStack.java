// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, with which permission; records the feedback.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import javax.annotation.Nullable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

public class CommandSourceStack {
    private final CommandSource source;
    private final Vec3 worldPosition;
    private final Vec2 rotation;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    @Nullable
    private final Entity entity;
    private final boolean silent;
    /** Stand-in only: the feedback shown by this stack and the stacks derived from it, in order. */
    private final List<Component> feedback;

    public CommandSourceStack(CommandSource source, Vec3 worldPosition, Vec2 rotation, ServerLevel level,
                              int permissionLevel, String textName, Component displayName, MinecraftServer server,
                              @Nullable Entity entity) {
        this(source, worldPosition, rotation, level, permissionLevel, textName, displayName, server, entity, false,
                Collections.synchronizedList(new ArrayList<>()));
    }

    private CommandSourceStack(CommandSource source, Vec3 worldPosition, Vec2 rotation, ServerLevel level,
                               int permissionLevel, String textName, Component displayName, MinecraftServer server,
                               @Nullable Entity entity, boolean silent, List<Component> feedback) {
        this.source = source;
        this.worldPosition = worldPosition;
        this.rotation = rotation;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
        this.feedback = feedback;
    }

    public CommandSourceStack withPosition(Vec3 pos) {
        // Always a new stack, even for an equal position, where Minecraft's returns this.
        return new CommandSourceStack(source, pos, rotation, level, permissionLevel, textName, displayName, server,
                entity, silent, feedback);
    }

    public CommandSourceStack withSuppressedOutput() {
        return silent ? this : new CommandSourceStack(source, worldPosition, rotation, level, permissionLevel, textName,
                displayName, server, entity, true, feedback);
    }

    public CommandSourceStack withPermission(int permissionLevel) {
        return permissionLevel == this.permissionLevel ? this : new CommandSourceStack(source, worldPosition, rotation,
                level, permissionLevel, textName, displayName, server, entity, silent, feedback);
    }

    public CommandSourceStack withLevel(ServerLevel level) {
        // Keeps worldPosition unchanged, unlike Minecraft, which scales x and z by the
        // teleportation scale between the two dimension types, e.g. x 800 entering a dimension
        // with scale 1/8 becomes 100.
        return level == this.level ? this : new CommandSourceStack(source, worldPosition, rotation, level,
                permissionLevel, textName, displayName, server, entity, silent, feedback);
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public Vec3 getPosition() {
        return worldPosition;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Nullable
    public Entity getEntity() {
        return entity;
    }

    public void sendSuccess(Supplier<Component> messageSupplier, boolean allowLogging) {
        // allowLogging is ignored and admins are never told, unlike Minecraft, which also
        // broadcasts logged successes when the source should inform admins.
        if (source.acceptsSuccess() && !silent) {
            Component message = messageSupplier.get();
            feedback.add(message);
            source.sendSystemMessage(message);
        }
    }

    public void sendFailure(Component message) {
        if (source.acceptsFailure() && !silent) {
            feedback.add(message);
            // Sends the message unstyled; Minecraft's wraps it in red first.
            source.sendSystemMessage(message);
        }
    }

    /** Stand-in only: what this stack (and every stack derived from it) showed, so the loader can print it. */
    public List<Component> feedback() {
        return feedback;
    }
}
