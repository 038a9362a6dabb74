// Stand-in for Brigadier's CommandDispatcher: holds the command tree, parses input against it and runs the command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ParsedArgument;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    public static final char ARGUMENT_SEPARATOR_CHAR = ' ';

    private static final SimpleCommandExceptionType UNKNOWN_COMMAND =
            new SimpleCommandExceptionType(new LiteralMessage("Unknown or incomplete command, see below for error"));
    private static final SimpleCommandExceptionType UNKNOWN_ARGUMENT =
            new SimpleCommandExceptionType(new LiteralMessage("Incorrect argument for command"));
    private static final SimpleCommandExceptionType EXPECTED_SEPARATOR =
            new SimpleCommandExceptionType(new LiteralMessage("Expected whitespace to end one argument, but found trailing data"));

    private final RootCommandNode<S> root;

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> build = command.build();
        root.addChild(build);
        return (LiteralCommandNode<S>) root.getChild(build.getName());
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(new StringReader(input), source);
    }

    public int execute(StringReader input, S source) throws CommandSyntaxException {
        CommandSyntaxException[] error = {null};
        Parsed<S> parsed = parse(root, new StringReader(input), source, new LinkedHashMap<>(), error);
        if (parsed == null) {
            throw error[0] != null ? error[0] : UNKNOWN_COMMAND.createWithContext(input);
        }
        return parsed.command().run(new CommandContext<>(source, input.getString(), parsed.arguments(), parsed.command()));
    }

    private record Parsed<S>(Command<S> command, Map<String, ParsedArgument<S, ?>> arguments) {
    }

    /** Depth-first: a literal that matches the next word wins over arguments, as in Brigadier. */
    private Parsed<S> parse(CommandNode<S> node, StringReader reader, S source,
                            Map<String, ParsedArgument<S, ?>> arguments, CommandSyntaxException[] error) {
        if (!reader.canRead()) {
            if (node.getCommand() != null) {
                return new Parsed<>(node.getCommand(), arguments);
            }
            error[0] = UNKNOWN_COMMAND.createWithContext(reader);
            return null;
        }
        if (node != root) {
            if (reader.peek() != ARGUMENT_SEPARATOR_CHAR) {
                error[0] = EXPECTED_SEPARATOR.createWithContext(reader);
                return null;
            }
            reader.skip();
        }
        int start = reader.getCursor();
        String remaining = reader.getRemaining();
        int space = remaining.indexOf(ARGUMENT_SEPARATOR_CHAR);
        String word = space < 0 ? remaining : remaining.substring(0, space);
        List<CommandNode<S>> candidates = new ArrayList<>();
        CommandNode<S> literal = node.getChild(word);
        if (literal instanceof LiteralCommandNode<S>) {
            candidates.add(literal);
        } else {
            for (CommandNode<S> child : node.getChildren()) {
                if (child instanceof ArgumentCommandNode<S, ?>) {
                    candidates.add(child);
                }
            }
        }
        boolean tried = false;
        for (CommandNode<S> child : candidates) {
            if (!child.canUse(source)) {
                continue;
            }
            tried = true;
            StringReader r = new StringReader(reader);
            Map<String, ParsedArgument<S, ?>> next = new LinkedHashMap<>(arguments);
            try {
                if (child instanceof LiteralCommandNode<S> lit) {
                    r.setCursor(start + lit.getLiteral().length());
                } else if (child instanceof ArgumentCommandNode<S, ?> arg) {
                    Object value = arg.getType().parse(r);
                    next.put(arg.getName(), new ParsedArgument<>(start, r.getCursor(), value));
                }
                if (r.canRead() && r.peek() != ARGUMENT_SEPARATOR_CHAR) {
                    throw EXPECTED_SEPARATOR.createWithContext(r);
                }
            } catch (CommandSyntaxException e) {
                error[0] = e;
                continue;
            }
            // The first candidate whose remaining input reaches a node with a command is taken at
            // once, and later candidates are never parsed. Brigadier instead parses every
            // candidate and ranks the results, putting first those that used up all the input and
            // then those without errors.
            Parsed<S> parsed = parse(child, r, source, next, error);
            if (parsed != null) {
                return parsed;
            }
        }
        if (!tried) {
            StringReader at = new StringReader(reader);
            at.setCursor(start);
            error[0] = (node == root ? UNKNOWN_COMMAND : UNKNOWN_ARGUMENT).createWithContext(at);
        }
        return null;
    }
}
