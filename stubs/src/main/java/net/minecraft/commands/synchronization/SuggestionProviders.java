// Stand-in for Minecraft's SuggestionProviders: shared suggestion providers (the summonable entity types).
package net.minecraft.commands.synchronization;

import com.mojang.brigadier.suggestion.SuggestionProvider;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;

public final class SuggestionProviders {
    /**
     * Filters on canSummon alone; Minecraft also drops entity types disabled by the source's
     * enabled features and adds name tooltips.
     */
    public static final SuggestionProvider<CommandSourceStack> SUMMONABLE_ENTITIES = (context, builder) ->
            SharedSuggestionProvider.suggestResource(BuiltInRegistries.ENTITY_TYPE.stream()
                    .filter(EntityType::canSummon)
                    .map(BuiltInRegistries.ENTITY_TYPE::getKey), builder);

    private SuggestionProviders() {
    }
}
