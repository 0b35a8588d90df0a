// Stand-in for Minecraft's EntityArgument: an entity or player argument (selector, name or UUID).
package net.minecraft.commands.arguments;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class EntityArgument implements ArgumentType<EntitySelector> {
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_ENTITY = new SimpleCommandExceptionType(
            new LiteralMessage("Only one entity is allowed, but the provided selector allows more than one"));
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_PLAYER = new SimpleCommandExceptionType(
            new LiteralMessage("Only one player is allowed, but the provided selector allows more than one"));
    public static final SimpleCommandExceptionType ERROR_ONLY_PLAYERS_ALLOWED = new SimpleCommandExceptionType(
            new LiteralMessage("Only players may be affected by this command, but the provided selector includes entities"));
    public static final SimpleCommandExceptionType NO_ENTITIES_FOUND = EntitySelector.NO_ENTITIES;
    public static final SimpleCommandExceptionType NO_PLAYERS_FOUND = EntitySelector.NO_PLAYERS;
    private static final DynamicCommandExceptionType UNKNOWN_SELECTOR =
            new DynamicCommandExceptionType(v -> new LiteralMessage("Unknown selector type '" + v + "'"));
    private static final DynamicCommandExceptionType UNKNOWN_OPTION =
            new DynamicCommandExceptionType(v -> new LiteralMessage("Unknown option '" + v + "'"));

    private final boolean single;
    private final boolean playersOnly;

    protected EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    public static EntityArgument entity() {
        return new EntityArgument(true, false);
    }

    public static EntityArgument entities() {
        return new EntityArgument(false, false);
    }

    public static EntityArgument player() {
        return new EntityArgument(true, true);
    }

    public static EntityArgument players() {
        return new EntityArgument(false, true);
    }

    public static Entity getEntity(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSingleEntity(context.getSource());
    }

    public static Collection<? extends Entity> getEntities(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        Collection<? extends Entity> found = getOptionalEntities(context, name);
        if (found.isEmpty()) {
            throw NO_ENTITIES_FOUND.create();
        }
        return found;
    }

    public static Collection<? extends Entity> getOptionalEntities(CommandContext<CommandSourceStack> context,
                                                                   String name) {
        return context.getArgument(name, EntitySelector.class).findEntities(context.getSource());
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        List<ServerPlayer> found = context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
        if (found.isEmpty()) {
            throw NO_PLAYERS_FOUND.create();
        }
        return found;
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        EntitySelector selector;
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead()) {
                throw UNKNOWN_SELECTOR.createWithContext(reader, "");
            }
            char kind = reader.read();
            if ("spaern".indexOf(kind) < 0) {
                reader.setCursor(start);
                throw UNKNOWN_SELECTOR.createWithContext(reader, "@" + kind);
            }
            int limit = kind == 'a' || kind == 'e' ? Integer.MAX_VALUE : 1;
            ResourceLocation type = null;
            double distance = Double.MAX_VALUE;
            if (reader.canRead() && reader.peek() == '[') {
                reader.skip();
                while (reader.canRead() && reader.peek() != ']') {
                    reader.skipWhitespace();
                    int optionStart = reader.getCursor();
                    String key = reader.readUnquotedString();
                    reader.skipWhitespace();
                    reader.expect('=');
                    reader.skipWhitespace();
                    // Only limit, type and distance are known here, so options Minecraft also
                    // takes, such as name, tag, sort, x, y, z or scores, throw as unknown.
                    switch (key) {
                        // Any int is kept, zero and negatives included, while Minecraft rejects a
                        // limit below 1.
                        case "limit" -> limit = reader.readInt();
                        case "type" -> {
                            int at = reader.getCursor();
                            // No '!' negation or '#' tag prefix, both of which Minecraft accepts
                            // for type.
                            while (reader.canRead() && ResourceLocationArgument.isAllowed(reader.peek())) {
                                reader.skip();
                            }
                            type = ResourceLocation.parse(reader.getString().substring(at, reader.getCursor()));
                        }
                        case "distance" -> {
                            // Only one number, with an optional leading '..' ('..5' reads as 5),
                            // while Minecraft reads full ranges such as '1..5' or '2..'.
                            if (reader.canRead(2) && reader.peek() == '.' && reader.peek(1) == '.') {
                                reader.skip();
                                reader.skip();
                            }
                            distance = reader.readDouble();
                        }
                        default -> {
                            reader.setCursor(optionStart);
                            throw UNKNOWN_OPTION.createWithContext(reader, key);
                        }
                    }
                    reader.skipWhitespace();
                    if (reader.canRead() && reader.peek() == ',') {
                        reader.skip();
                    }
                }
                reader.expect(']');
            }
            selector = new EntitySelector(kind, null, null, type, limit, distance);
        } else {
            // Takes every character up to a space and accepts an empty or over-16-character name,
            // while Minecraft reads a possibly quoted string and rejects an empty name or one over
            // 16 characters.
            String word = readName(reader);
            UUID uuid = null;
            try {
                uuid = UUID.fromString(word);
            } catch (IllegalArgumentException e) {
                // a player name
            }
            selector = new EntitySelector((char) 0, uuid == null ? word : null, uuid, null, 1, Double.MAX_VALUE);
        }
        if (single && selector.getMaxResults() > 1) {
            reader.setCursor(start);
            throw (playersOnly ? ERROR_NOT_SINGLE_PLAYER : ERROR_NOT_SINGLE_ENTITY).createWithContext(reader);
        }
        if (playersOnly && !selector.isPlayersOnly()) {
            reader.setCursor(start);
            throw ERROR_ONLY_PLAYERS_ALLOWED.createWithContext(reader);
        }
        return selector;
    }

    private static String readName(StringReader reader) {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') {
            reader.skip();
        }
        return reader.getString().substring(start, reader.getCursor());
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        // Fixed selectors plus online player names, filtered by prefix, while Minecraft also
        // suggests the options inside '[...]'.
        List<String> names = new ArrayList<>(List.of("@p", "@a", "@r", "@s"));
        if (!playersOnly) {
            names.add("@e");
            names.add("@n");
        }
        if (context.getSource() instanceof CommandSourceStack source) {
            for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
                names.add(player.getName().getString());
            }
        }
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        return SharedSuggestionProvider.suggest(names.stream().filter(n -> n.toLowerCase(Locale.ROOT).startsWith(typed)),
                builder);
    }
}
