// Stand-in for brigadier's CommandDispatcher: holds the command tree, parses a line against it and runs the command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    public static final char ARGUMENT_SEPARATOR = ' ';

    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        String input = parse.getInput();
        if (parse.getCursor() < input.length()) {
            if (parse.getError() != null) {
                throw parse.getError();
            }
            StringReader at = new StringReader(input);
            at.setCursor(parse.getCursor());
            if (parse.getNode() == root) {
                throw CommandSyntaxException.BuiltIn.UNKNOWN_COMMAND.createWithContext(at);
            }
            throw CommandSyntaxException.BuiltIn.UNKNOWN_ARGUMENT.createWithContext(at);
        }
        Command<S> command = parse.getNode().getCommand();
        if (command == null) {
            StringReader at = new StringReader(input);
            at.setCursor(input.length());
            throw CommandSyntaxException.BuiltIn.UNKNOWN_COMMAND.createWithContext(at);
        }
        // Runs only this node's command, once, with the parsed arguments. Brigadier's execute also
        // applies redirect modifiers, runs forks for each resulting source and sums their results.
        return command.run(parse.context());
    }

    public ParseResults<S> parse(String input, S source) {
        return parse(input, source, true);
    }

    /** Walks the tree depth first; the first path that reads the whole line (to a command, if asked) wins. */
    private ParseResults<S> parse(String input, S source, boolean needCommand) {
        // Unlike brigadier, which parses every candidate child and ranks the results by how much
        // input they consumed and how many errors they hit, this returns the first successful
        // depth-first path. If no path succeeds, it falls back to the furthest failure recorded
        // through Walk.offer. A failure wins a cursor tie over a success, so a reported error is
        // not lost to an earlier partial match.
        Walk<S> best = new Walk<>(root, new LinkedHashMap<>(), 0, null);
        Walk<S> found = walk(root, new StringReader(input), source, new LinkedHashMap<>(), needCommand, best);
        Walk<S> result = found != null ? found : best.furthest;
        return new ParseResults<>(source, input, result.node, result.arguments, result.cursor, result.error);
    }

    private static final class Walk<S> {
        final CommandNode<S> node;
        final Map<String, CommandContext.ParsedArgument<?>> arguments;
        final int cursor;
        CommandSyntaxException error;
        Walk<S> furthest = this;

        Walk(CommandNode<S> node, Map<String, CommandContext.ParsedArgument<?>> arguments, int cursor,
             CommandSyntaxException error) {
            this.node = node;
            this.arguments = arguments;
            this.cursor = cursor;
            this.error = error;
        }

        void offer(Walk<S> other) {
            if (other.cursor > furthest.cursor || furthest.error == null && other.error != null
                    && other.cursor == furthest.cursor) {
                furthest = other;
            }
        }
    }

    private Walk<S> walk(CommandNode<S> node, StringReader reader, S source,
                         Map<String, CommandContext.ParsedArgument<?>> arguments, boolean needCommand, Walk<S> best) {
        int start = reader.getCursor();
        for (CommandNode<S> child : relevant(node, reader)) {
            if (!child.canUse(source)) {
                continue;
            }
            StringReader r = new StringReader(reader);
            Map<String, CommandContext.ParsedArgument<?>> args = new LinkedHashMap<>(arguments);
            try {
                if (child instanceof LiteralCommandNode<S> literal) {
                    String word = readWord(r);
                    if (!word.equals(literal.getLiteral())) {
                        continue;
                    }
                } else if (child instanceof ArgumentCommandNode<S, ?> argument) {
                    Object value = argument.getType().parse(r);
                    args.put(argument.getName(), new CommandContext.ParsedArgument<>(start, r.getCursor(), value));
                }
                if (r.canRead() && r.peek() != ARGUMENT_SEPARATOR) {
                    throw CommandSyntaxException.BuiltIn.EXPECTED_SEPARATOR.createWithContext(r);
                }
            } catch (CommandSyntaxException e) {
                best.offer(new Walk<>(node, arguments, start, e));
                continue;
            }
            CommandNode<S> target = child.getRedirect() != null ? child.getRedirect() : child;
            if (!r.canRead()) {
                Walk<S> done = new Walk<>(target == child ? child : target, args, r.getCursor(), null);
                if (!needCommand || child.getCommand() != null) {
                    return new Walk<>(child, args, r.getCursor(), null);
                }
                best.offer(done);
                continue;
            }
            best.offer(new Walk<>(child, args, r.getCursor(), null));
            r.skip();
            Walk<S> deeper = walk(target, r, source, args, needCommand, best);
            if (deeper != null) {
                return deeper;
            }
        }
        return null;
    }

    /** A literal that matches the next word shadows the other children, as in brigadier. */
    private List<CommandNode<S>> relevant(CommandNode<S> node, StringReader reader) {
        StringReader r = new StringReader(reader);
        String word = readWord(r);
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof LiteralCommandNode<S> literal) {
                if (literal.getLiteral().equals(word)) {
                    return List.of(child);
                }
            } else {
                arguments.add(child);
            }
        }
        return arguments;
    }

    private static String readWord(StringReader r) {
        int start = r.getCursor();
        while (r.canRead() && r.peek() != ARGUMENT_SEPARATOR) {
            r.skip();
        }
        return r.getString().substring(start, r.getCursor());
    }

    /** Completions for the last (partial) word of the line. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String input = parse.getInput();
        S source = parse.getSource();
        int lastSpace = input.lastIndexOf(ARGUMENT_SEPARATOR);
        CommandNode<S> parent = root;
        Map<String, CommandContext.ParsedArgument<?>> arguments = new LinkedHashMap<>();
        // Only the text before the last space is reparsed and only the last word is completed, so
        // the cursor is always taken to be at the end. Brigadier instead finds the suggestion
        // context from the parsed nodes at any cursor position.
        if (lastSpace >= 0) {
            ParseResults<S> prefix = parse(input.substring(0, lastSpace), source, false);
            if (prefix.getCursor() < lastSpace) {
                return Suggestions.empty();
            }
            parent = prefix.getNode();
            arguments = prefix.getArguments();
        }
        int start = lastSpace + 1;
        List<Suggestion> all = new ArrayList<>();
        CommandContext<S> context = new CommandContext<>(source, input, arguments, null);
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
            try {
                if (child instanceof LiteralCommandNode<S> literal) {
                    // The literal is compared as written; brigadier lowercases the literal too, so
                    // a mixed-case literal can fail to match here where brigadier would suggest
                    // it.
                    if (literal.getLiteral().startsWith(builder.getRemainingLowerCase())) {
                        builder.suggest(literal.getLiteral());
                    }
                    all.addAll(builder.build().getList());
                } else if (child instanceof ArgumentCommandNode<S, ?> argument) {
                    Suggestions s = argument.getCustomSuggestions() != null
                            ? argument.getCustomSuggestions().getSuggestions(context, builder).join()
                            : argument.getType().listSuggestions(context, builder).join();
                    all.addAll(s.getList());
                }
            } catch (CommandSyntaxException e) {
                // no completions from this child
            }
        }
        // Suggestions are simply concatenated in child order; brigadier merges them, dropping
        // duplicates and sorting the result.
        return CompletableFuture.completedFuture(new Suggestions(all));
    }
}
