package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Brigadier's CommandDispatcher. A line is split into words and matched against the
 * registered trees, skipping every node whose requirement refuses the source.
 */
public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /** Runs the line's command, or throws IllegalArgumentException when no command the source may use matches. */
    public int execute(String input, S source) {
        List<ArgumentBuilder<S, ?>> options = roots;
        Map<String, Object> arguments = new HashMap<>();
        ArgumentBuilder<S, ?> node = null;
        String[] words = input.trim().split("\\s+");
        int matched = 0;
        for (String word : words) {
            ArgumentBuilder<S, ?> match = null;
            for (ArgumentBuilder<S, ?> option : options) {
                Object value = option.getRequirement().test(source) ? option.parse(word) : null;
                if (value == null) continue;
                if (option instanceof RequiredArgumentBuilder<?, ?> argument) arguments.put(argument.getName(), value);
                match = option;
                break;
            }
            if (match == null) break;
            node = match;
            options = match.getArguments();
            matched++;
        }
        if (node == null || node.getCommand() == null || matched < words.length) {
            throw new IllegalArgumentException("Unknown or incomplete command");
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
