// Stand-in for Minecraft's SharedSuggestionProvider: helpers that offer the candidates matching the typed word.
package net.minecraft.commands;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import net.minecraft.resources.ResourceLocation;

public interface SharedSuggestionProvider {
    /** True when {@code candidate} starts with {@code typed}, or one of its words (after '_' or '.') does. */
    static boolean matchesSubStr(String typed, String candidate) {
        for (int i = 0; !candidate.startsWith(typed, i); i++) {
            int under = candidate.indexOf('_', i);
            int dot = candidate.indexOf('.', i);
            int next = under < 0 ? dot : dot < 0 ? under : Math.min(under, dot);
            if (next < 0) {
                return false;
            }
            i = next;
        }
        return true;
    }

    static CompletableFuture<Suggestions> suggest(Iterable<String> candidates, SuggestionsBuilder builder) {
        return suggest(StreamSupport.stream(candidates.spliterator(), false), builder);
    }

    static CompletableFuture<Suggestions> suggest(Stream<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        candidates.filter(c -> matchesSubStr(typed, c.toLowerCase(Locale.ROOT))).forEach(builder::suggest);
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(String[] candidates, SuggestionsBuilder builder) {
        return suggest(Arrays.stream(candidates), builder);
    }

    static CompletableFuture<Suggestions> suggestResource(Iterable<ResourceLocation> candidates,
                                                          SuggestionsBuilder builder) {
        return suggestResource(StreamSupport.stream(candidates.spliterator(), false), builder);
    }

    static CompletableFuture<Suggestions> suggestResource(Stream<ResourceLocation> candidates,
                                                          SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        boolean full = typed.indexOf(':') > -1;
        candidates.forEach(id -> {
            if (full ? matchesSubStr(typed, id.toString())
                    : matchesSubStr(typed, id.getNamespace()) || id.getNamespace().equals("minecraft")
                    && matchesSubStr(typed, id.getPath())) {
                builder.suggest(id.toString());
            }
        });
        return builder.buildFuture();
    }
}
