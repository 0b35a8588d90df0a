// Stand-in for brigadier's ParseResults: how far a line parsed, the arguments met, the command found or the error.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.Map;

/**
 * Holds the deepest node, the arguments, a cursor and one error directly, unlike brigadier, whose
 * ParseResults wraps a context builder, a reader and a map of exceptions per node.
 */
public class ParseResults<S> {
    private final S source;
    private final String input;
    private final CommandNode<S> node;
    private final Map<String, CommandContext.ParsedArgument<?>> arguments;
    private final int cursor;
    private final CommandSyntaxException error;

    public ParseResults(S source, String input, CommandNode<S> node,
                        Map<String, CommandContext.ParsedArgument<?>> arguments, int cursor,
                        CommandSyntaxException error) {
        this.source = source;
        this.input = input;
        this.node = node;
        this.arguments = arguments;
        this.cursor = cursor;
        this.error = error;
    }

    public S getSource() {
        return source;
    }

    public String getInput() {
        return input;
    }

    /** The deepest node reached. */
    public CommandNode<S> getNode() {
        return node;
    }

    public Map<String, CommandContext.ParsedArgument<?>> getArguments() {
        return arguments;
    }

    public int getCursor() {
        return cursor;
    }

    /** The parse error met at the furthest point, or null. */
    public CommandSyntaxException getError() {
        return error;
    }

    public boolean isComplete() {
        return cursor >= input.length() && node.getCommand() != null;
    }

    public CommandContext<S> context() {
        return new CommandContext<>(source, input, arguments, node.getCommand());
    }
}
