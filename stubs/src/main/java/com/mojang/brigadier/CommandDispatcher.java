// Stand-in for brigadier's CommandDispatcher: a tree of literal and argument nodes, run a word at a time.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {

    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    public LiteralArgumentBuilder<S> getRoot() {
        return root;
    }

    /** Runs a typed line, words split on spaces; nodes whose requirement fails are invisible to the source. */
    public int execute(String input, S source) throws CommandSyntaxException {
        ArgumentBuilder<S, ?> node = root;
        Map<String, Object> arguments = new HashMap<>();
        for (String word : input.split(" ")) {
            ArgumentBuilder<S, ?> next = null;
            CommandSyntaxException error = null;
            // Here the first visible child that parses the word wins, in registration order. Real
            // brigadier prefers a matching literal and otherwise tries every argument node,
            // keeping the best parse.
            for (ArgumentBuilder<S, ?> child : node.getChildren()) {
                if (!child.getRequirement().test(source))
                    continue;
                try {
                    Object value = child.parse(word);
                    if (value != null) {
                        next = child;
                        arguments.put(child.getName(), value);
                        break;
                    }
                } catch (CommandSyntaxException e) {
                    error = e;
                }
            }
            if (next == null) {
                throw error != null ? error : new CommandSyntaxException(
                        node == root ? "Unknown or incomplete command" : "Incorrect argument for command");
            }
            node = next;
        }
        if (node.getCommand() == null)
            throw new CommandSyntaxException("Unknown or incomplete command");
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
