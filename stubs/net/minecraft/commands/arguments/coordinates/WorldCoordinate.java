// Stand-in for Minecraft's WorldCoordinate: one absolute or ~relative coordinate.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.network.chat.Component;

public class WorldCoordinate {
    public static final SimpleCommandExceptionType ERROR_EXPECTED_INT =
            new SimpleCommandExceptionType(Component.translatable("argument.pos.missing.int"));

    private final boolean relative;
    private final double value;

    public WorldCoordinate(boolean relative, double value) {
        this.relative = relative;
        this.value = value;
    }

    public double get(double source) {
        return relative ? value + source : value;
    }

    public boolean isRelative() {
        return relative;
    }

    public static WorldCoordinate parseInt(StringReader reader) throws CommandSyntaxException {
        if (!reader.canRead()) {
            throw ERROR_EXPECTED_INT.createWithContext(reader);
        }
        // A leading ^ gets no mixed-type error here as it does in Minecraft; it falls through to
        // readInt, which fails with a plain number error.
        boolean relative = reader.peek() == '~';
        if (relative) {
            reader.skip();
        }
        double value = 0;
        if (reader.canRead() && reader.peek() != ' ') {
            value = relative ? reader.readDouble() : reader.readInt();
        } else if (!relative) {
            throw ERROR_EXPECTED_INT.createWithContext(reader);
        }
        return new WorldCoordinate(relative, value);
    }
}
