// Stand-in for brigadier's Suggestion: one completion text for the part of the line from a start index.
package com.mojang.brigadier.suggestion;

public record Suggestion(int start, String text) {
    public String getText() {
        return text;
    }
}
