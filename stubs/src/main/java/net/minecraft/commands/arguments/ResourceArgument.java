// Stand-in for Minecraft's ResourceArgument: an argument naming an entry of a registry (an entity type, ...).
package net.minecraft.commands.arguments;

import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

public class ResourceArgument<T> implements ArgumentType<Holder.Reference<T>> {
    /**
     * The message is fixed English text here, while the real class builds it from a translation
     * key.
     */
    private static final DynamicCommandExceptionType ERROR_NOT_SUMMONABLE_ENTITY = new DynamicCommandExceptionType(
            id -> new LiteralMessage("The entity " + id + " can't be summoned"));
    /**
     * Here one argument carries the id and the registry as one literal string. The real class uses
     * a two-argument exception type with a translated message.
     */
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_RESOURCE = new DynamicCommandExceptionType(
            v -> new LiteralMessage("Can't find element " + v));
    /**
     * Here one pre-joined argument is used. The real class uses a three-argument type (the
     * element, its registry and the expected registry) with a translated message.
     */
    public static final DynamicCommandExceptionType ERROR_INVALID_RESOURCE_TYPE = new DynamicCommandExceptionType(
            v -> new LiteralMessage("Element " + v + " has the wrong type"));

    private final ResourceKey<? extends Registry<T>> registryKey;
    private final Registry<T> registry;

    public ResourceArgument(CommandBuildContext context, ResourceKey<? extends Registry<T>> registryKey) {
        this.registryKey = registryKey;
        this.registry = context.lookupOrThrow(registryKey);
    }

    public static <T> ResourceArgument<T> resource(CommandBuildContext context,
                                                   ResourceKey<? extends Registry<T>> registryKey) {
        return new ResourceArgument<>(context, registryKey);
    }

    @SuppressWarnings("unchecked")
    public static <T> Holder.Reference<T> getResource(CommandContext<CommandSourceStack> context, String name,
                                                      ResourceKey<Registry<T>> registryKey)
            throws CommandSyntaxException {
        Holder.Reference<T> holder = context.getArgument(name, Holder.Reference.class);
        if (!holder.key().isFor(registryKey)) {
            throw ERROR_INVALID_RESOURCE_TYPE.create("'" + holder.key().location() + "' (" + registryKey.location() + ")");
        }
        return holder;
    }

    public static Holder.Reference<EntityType<?>> getEntityType(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        return getResource(context, name, Registries.ENTITY_TYPE);
    }

    public static Holder.Reference<EntityType<?>> getSummonableEntityType(CommandContext<CommandSourceStack> context,
                                                                         String name) throws CommandSyntaxException {
        Holder.Reference<EntityType<?>> holder = getEntityType(context, name);
        if (!holder.value().canSummon()) {
            throw ERROR_NOT_SUMMONABLE_ENTITY.create(holder.key().location().toString());
        }
        return holder;
    }

    @Override
    public Holder.Reference<T> parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        ResourceLocation id = ResourceLocationArgument.read(reader);
        ResourceKey<T> key = ResourceKey.create(registryKey, id);
        return registry.getHolder(key).orElseThrow(() -> {
            // The cursor goes back to where the id began before the error is made, so the error
            // context points at the id's start. The real class does not reset the cursor here.
            reader.setCursor(start);
            return ERROR_UNKNOWN_RESOURCE.createWithContext(reader, "'" + id + "' of type '" + registryKey.location() + "'");
        });
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        return SharedSuggestionProvider.suggestResource(registry.keySet(), builder);
    }
}
