package com.pelnovex.binding.spoils;

import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * The Firstdark arms' tooltips, lines coloured by what they say.
 *
 * <p>Each slot carries its own colour, so a translation keeps the colour its
 * slot has, whatever order the words arrive in.
 */
public final class FirstdarkArmsText {

    private FirstdarkArmsText() {}

    /** What a line is for, which decides its colour. */
    private enum Kind {
        /** What the item will do; in the spoil's colour. */
        POWER,
        /** A supporting number; gray. */
        DETAIL,
        /** A rest time; dark gray. */
        REST,
        /** The hint; dark gray italic. */
        HINT
    }

    /** One translatable line: which text, and what it is for. */
    private record Line(String suffix, Kind kind) {}

    /**
     * List order is tooltip order. Map.of is immutable, so an arm can only be added here.
     */
    private static final Map<String, List<Line>> LINES = Map.of(
            "slumber", List.of(
                    line(".power", Kind.POWER),
                    line(".power2", Kind.DETAIL),
                    line(".power3", Kind.POWER),
                    line(".split", Kind.POWER),
                    line(".split2", Kind.DETAIL),
                    line(".split3", Kind.DETAIL),
                    line(".hint", Kind.HINT)),
            "starcaller", List.of(
                    line(".power", Kind.POWER),
                    line(".power2", Kind.DETAIL),
                    line(".power3", Kind.DETAIL),
                    line(".phases", Kind.POWER),
                    line(".phases2", Kind.DETAIL),
                    line(".rest2", Kind.REST),
                    line(".hint", Kind.HINT)),
            "levity", List.of(
                    line(".power", Kind.POWER),
                    line(".power2", Kind.DETAIL),
                    line(".rest", Kind.REST),
                    line(".leap", Kind.POWER),
                    line(".leap2", Kind.DETAIL),
                    line(".leap_rest", Kind.REST),
                    line(".hint", Kind.HINT)));

    private static Line line(String suffix, Kind kind) {
        return new Line(suffix, kind);
    }

    /**
     * Appends the arm's lines to an already-built tooltip.
     */
    public static void tooltip(String id, List<Component> tooltip) {
        // For example, slumber with ".split2" gives item.binding.slumber.split2.
        String key = "item.binding." + id;
        // An id missing from LINES makes get return null and the loop throw, so only slumber,
        // starcaller and levity may be passed.
        for (Line line : LINES.get(id)) {
            MutableComponent text = SpoilsText.line(key + line.suffix());
            // The switch has no default, so a new Kind does not compile until it is given a style
            // here.
            tooltip.add(switch (line.kind()) {
                case POWER -> text.withStyle(Spoil.FIRSTDARK.colour());
                case DETAIL -> text.withStyle(ChatFormatting.GRAY);
                case REST -> text.withStyle(ChatFormatting.DARK_GRAY);
                case HINT -> text.withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC);
            });
        }
    }

    /**
     * The keys the {@code /darkarms text} check prints and tests for gaps.
     */
    static final List<String> KEYS = List.of(
            "item.binding.slumber.split",
            "item.binding.slumber.split2",
            "item.binding.slumber.split3",
            "item.binding.starcaller.phases",
            "item.binding.starcaller.phases2",
            "item.binding.starcaller.rest2",
            "item.binding.levity.leap",
            "item.binding.levity.leap2",
            "item.binding.levity.leap_rest",
            "codex.binding.firstdark_gear.slumber_split",
            "codex.binding.firstdark_gear.starcaller_phases",
            "codex.binding.firstdark_gear.levity_leap",
            "jei.binding.info.slumber.3",
            "jei.binding.info.starcaller.3",
            "jei.binding.info.levity.3");

    /**
     * The ordered arguments one key formats with, or {@link SpoilsText#NONE}
     * for the lines that carry no numbers.
     */
    static Object[] args(String key) {
        // The arguments go in the order the translation's placeholders expect. The numbers are
        // literals, not read from the gameplay code, and several appear twice (6.0, 26.0, 18.0,
        // 160), so each item line and its codex entry must change together.
        return switch (key) {
            case "item.binding.slumber.split3" ->
                    SpoilsText.of(SpoilsText.num(6.0));
            case "codex.binding.firstdark_gear.slumber_split" ->
                    SpoilsText.of(SpoilsText.num(2.2),
                            SpoilsText.num(13.0),
                            SpoilsText.num(10.0),
                            SpoilsText.num(6.0));
            case "item.binding.starcaller.phases2" ->
                    SpoilsText.of(SpoilsText.num(26.0));
            // The first and last REST entries are the two ends of the rest shown.
            case "item.binding.starcaller.rest2" ->
                    SpoilsText.of(SpoilsText.secs(StarcallerPhases.REST[0]),
                            SpoilsText.secs(StarcallerPhases.REST[StarcallerPhases.REST.length - 1]));
            case "codex.binding.firstdark_gear.starcaller_phases" ->
                    SpoilsText.of(SpoilsText.num(5.0),
                            SpoilsText.num(26.0),
                            SpoilsText.secs(StarcallerPhases.REST[0]),
                            SpoilsText.secs(StarcallerPhases.REST[StarcallerPhases.REST.length - 1]));
            case "item.binding.levity.leap2" ->
                    SpoilsText.of(SpoilsText.num(18.0));
            case "item.binding.levity.leap_rest" ->
                    SpoilsText.of(SpoilsText.secs(160));
            case "codex.binding.firstdark_gear.levity_leap" ->
                    SpoilsText.of(SpoilsText.num(13.0),
                            SpoilsText.num(2.5),
                            SpoilsText.num(6.5),
                            SpoilsText.num(18.0),
                            SpoilsText.secs(160));
            // Any other key, including one misspelled here, formats with no arguments.
            default -> SpoilsText.NONE;
        };
    }
}
