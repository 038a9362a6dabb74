// Stand-in for Minecraft's EntitySelectorParser: reads a player name or a bare selector (@s, @p, @r, @a, @e).
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.network.chat.Component;

public class EntitySelectorParser {
    public static final SimpleCommandExceptionType ERROR_INVALID_NAME_OR_UUID =
            new SimpleCommandExceptionType(Component.translatable("argument.entity.invalid"));
    public static final SimpleCommandExceptionType ERROR_UNKNOWN_SELECTOR_TYPE =
            new SimpleCommandExceptionType(Component.translatable("argument.entity.selector.unknown"));
    public static final SimpleCommandExceptionType ERROR_EXPECTED_OPTION_VALUE =
            new SimpleCommandExceptionType(Component.translatable("argument.entity.options.unknown"));

    private final StringReader reader;

    public EntitySelectorParser(StringReader reader) {
        this.reader = reader;
    }

    public EntitySelector parse() throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead()) {
                throw ERROR_UNKNOWN_SELECTOR_TYPE.createWithContext(reader);
            }
            char type = reader.read();
            EntitySelector selector = switch (type) {
                // @s gets includesEntities false here, while Minecraft's parser sets it true for
                // @s.
                case 's' -> new EntitySelector(1, false, null, true, EntitySelector.Order.ARBITRARY);
                case 'p' -> new EntitySelector(1, false, null, false, EntitySelector.Order.NEAREST);
                case 'r' -> new EntitySelector(1, false, null, false, EntitySelector.Order.RANDOM);
                case 'a' -> new EntitySelector(Integer.MAX_VALUE, false, null, false, EntitySelector.Order.ARBITRARY);
                case 'e' -> new EntitySelector(Integer.MAX_VALUE, true, null, false, EntitySelector.Order.ARBITRARY);
                default -> {
                    reader.setCursor(start);
                    throw ERROR_UNKNOWN_SELECTOR_TYPE.createWithContext(reader);
                }
            };
            if (reader.canRead() && reader.peek() == '[') {
                // Selector options are not read by the stand-in.
                throw ERROR_EXPECTED_OPTION_VALUE.createWithContext(reader);
            }
            return selector;
        }
        String name = readName();
        // A string over 16 characters that contains a hyphen is kept as a player name here,
        // whereas Minecraft parses a valid UUID string as an entity UUID and looks the entity up
        // by it.
        if (name.isEmpty() || name.length() > 16 && !name.contains("-")) {
            reader.setCursor(start);
            throw ERROR_INVALID_NAME_OR_UUID.createWithContext(reader);
        }
        return new EntitySelector(1, false, name, false, EntitySelector.Order.ARBITRARY);
    }

    private String readName() {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') {
            reader.skip();
        }
        return reader.getString().substring(start, reader.getCursor());
    }
}
