/*
 * Maps a Firstdark text key to the format arguments its translation needs, built with SpoilsText
 * helpers. Codex keys repeat the values of the item keys they summarize. Keys not matched here go
 * on to FirstdarkArmsText.args.
 */
package com.pelnovex.binding.spoils;

/** Format arguments for Firstdark's text keys; other keys go on to {@link FirstdarkArmsText}. */
final class FirstdarkText {

    private FirstdarkText() {}

    /**
     * A switch on a String compares with equals and throws NullPointerException on a null key.
     */
    static Object[] args(String key) {
        return switch (key) {
            // Both keys share one argument list, so the tooltip and codex show the same number.
            case "item.binding.firstdark_chestplate.power",
                 "codex.binding.firstdark_gear.chestplate" ->
                SpoilsText.of(SpoilsText.num(5.0));
            case "item.binding.firstdark_armor.set.detail" -> SpoilsText.of(SpoilsText.pct(0.2F));
            case "item.binding.firstdark_armor.set.detail3" -> SpoilsText.of(SpoilsText.pct(0.3F));
            case "item.binding.firstdark_armor.set.rest" -> SpoilsText.of(SpoilsText.secs(900));
            // The arguments fill placeholders in order: the two percentages match detail and
            // detail3, and 900 matches rest.
            case "codex.binding.firstdark_gear.2" -> SpoilsText.of(SpoilsText.pct(0.2F),
                    SpoilsText.num(6.0),
                    SpoilsText.pct(0.3F),
                    SpoilsText.num(6.0), SpoilsText.hearts(8.0),
                    SpoilsText.secs(900));
            case "codex.binding.firstdark_gear.3" ->
                SpoilsText.of(SpoilsText.num(4.0), SpoilsText.num(3.0));
            case "item.binding.slumber.power2" -> SpoilsText.of(SpoilsText.secs(60));
            case "item.binding.slumber.power3" -> SpoilsText.of(SpoilsText.num(2.0));
            // Repeats the power2 and power3 values in that order; change them together.
            case "codex.binding.firstdark_gear.4" ->
                SpoilsText.of(SpoilsText.secs(60), SpoilsText.num(2.0));
            case "item.binding.starcaller.power2" -> SpoilsText.of(SpoilsText.num(14.0));
            case "item.binding.starcaller.power3" -> SpoilsText.of(SpoilsText.num(3.5));
            // Reads StarcallerItem.REST, so the text follows the constant; other values here are
            // literals repeated by hand.
            case "item.binding.starcaller.rest" -> SpoilsText.of(SpoilsText.secs(StarcallerItem.REST));
            case "item.binding.starcaller.hint" -> SpoilsText.of(SpoilsText.pct(1.0));
            case "codex.binding.firstdark_gear.5" -> SpoilsText.of(SpoilsText.secs(20),
                    SpoilsText.num(14.0), SpoilsText.num(3.5),
                    SpoilsText.secs(StarcallerItem.REST));
            case "item.binding.levity.power2" -> SpoilsText.of(SpoilsText.num(8.0));
            case "item.binding.levity.rest" -> SpoilsText.of(SpoilsText.secs(50));
            case "codex.binding.firstdark_gear.6" ->
                SpoilsText.of(SpoilsText.num(8.0), SpoilsText.secs(50));
            // Unmatched keys go on to the arms table.
            default -> FirstdarkArmsText.args(key);
        };
    }
}
