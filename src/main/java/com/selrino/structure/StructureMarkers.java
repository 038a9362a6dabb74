/*
 * Turns the free-text command lines stored in template markers into typed Marker records,
 * collecting a message for each rejected line instead of throwing. parse does the work in one pass
 * and returns unmodifiable lists. log then reports those errors under a location label the caller
 * supplies.
 */
package com.selrino.structure;

import com.selrino.SelriNo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

/**
 * Parses marker text from site templates.
 *
 * <p>Content is one command per line:
 * <pre>
 *   spawn tm:bandit_rifleman 3
 *   spawn minecraft:husk
 *   boss tm:iron_captain
 *   lore selrino:lore_company
 *   loot selrino:rare_loot
 * </pre>
 * Only spawn takes a count; bad lines are collected as errors.
 */
public final class StructureMarkers {

    /** Upper bound for a spawn marker's count. */
    public static final int MAX_COUNT = 16;

    public enum Command { SPAWN, BOSS, LOOT, LORE }

    public record Marker(Command command, String argument, int count) {}

    public record Result(List<Marker> markers, List<String> errors) {}

    /**
     * Null input gives an empty result; text is split on any line break and then on runs of
     * whitespace, and since each line is stripped and blank ones skipped, parts[0] is always a
     * non-empty word.
     */
    public static Result parse(String metadata) {
        List<Marker> markers = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        if (metadata == null) {
            return new Result(markers, errors);
        }
        for (String raw : metadata.split("\\R")) {
            String line = raw.strip();
            if (line.isEmpty()) {
                continue;
            }
            String[] parts = line.split("\\s+");
            Command command = command(parts[0]);
            if (command == null) {
                errors.add("unknown command in '" + line + "'");
                continue;
            }
            if (parts.length < 2) {
                errors.add("missing argument in '" + line + "'");
                continue;
            }
            String argument = parts[1];
            // tryParse returns null for a malformed id; an id without a namespace still parses.
            if (ResourceLocation.tryParse(argument) == null) {
                errors.add("invalid id in '" + line + "'");
                continue;
            }
            int count = 1;
            if (command == Command.SPAWN && parts.length >= 3) {
                try {
                    count = Integer.parseInt(parts[2]);
                } catch (NumberFormatException e) {
                    // A non-number becomes MIN_VALUE so it falls into the same invalid-count error
                    // as zero or negatives; for example 'spawn tm:x 40' is kept with count 16,
                    // while 'spawn tm:x 0' is rejected.
                    count = Integer.MIN_VALUE;
                }
                if (count < 1) {
                    errors.add("invalid count in '" + line + "'");
                    continue;
                }
                count = Math.min(count, MAX_COUNT);
            }
            // Non-spawn commands take exactly one argument, and their count stays 1.
            if (command != Command.SPAWN && parts.length > 2) {
                errors.add("extra argument in '" + line + "'");
                continue;
            }
            markers.add(new Marker(command, argument, count));
        }
        return new Result(List.copyOf(markers), List.copyOf(errors));
    }

    /** Logs each parse error as a warning. */
    public static void log(String where, Result result) {
        for (String error : result.errors()) {
            SelriNo.LOGGER.warn("Structure marker in {}: {}", where, error);
        }
    }

    private static Command command(String word) {
        // Lower-casing with ROOT makes 'SPAWN' or 'Spawn' match regardless of system locale; an
        // unknown word gives null, which parse turns into an error.
        return switch (word.toLowerCase(Locale.ROOT)) {
            case "spawn" -> Command.SPAWN;
            case "boss" -> Command.BOSS;
            case "loot" -> Command.LOOT;
            case "lore" -> Command.LORE;
            default -> null;
        };
    }

    private StructureMarkers() {}
}
