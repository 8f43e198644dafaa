package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Brigadier's CommandDispatcher, for commands made of literal words only.
 */
public final class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.put(command.getLiteral(), command);
    }

    /**
     * Walks the typed words, such as "notifyme status", down the literal nodes and runs the last
     * node's command. An unknown word, a node whose requirement the source fails, or a last node
     * with no command is refused with an IllegalArgumentException.
     */
    public int execute(String input, S source) {
        Map<String, LiteralArgumentBuilder<S>> children = roots;
        LiteralArgumentBuilder<S> node = null;
        for (String word : input.trim().split("\\s+")) {
            node = children.get(word);
            if (node == null || !node.getRequirement().test(source)) {
                node = null;
                break;
            }
            children = node.getChildren();
        }
        if (node == null || node.getCommand() == null) {
            throw new IllegalArgumentException("Unknown or incomplete command: " + input.trim());
        }
        return node.getCommand().run(new CommandContext<>(source));
    }
}
