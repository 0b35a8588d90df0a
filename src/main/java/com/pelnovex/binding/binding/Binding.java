/*
 * Describes one binding as an immutable record. Its id builds every translation key, and its tier
 * decides whether it is leveled (tier 5 and up) and which color its name takes. Every method that
 * takes a level first clamps it to 1..maxLevel and then scales the base duration and the first
 * effect's amplifier from there. apply hands the scaled effects to an entity, and the text methods
 * give the name, description and time to show.
 */
package com.pelnovex.binding.binding;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/**
 * duration is in ticks, since the text methods divide it by 20 for seconds. color is packed
 * 0xRRGGBB, as BindingEffects unpacks it. Effects are applied in list order.
 */
public record Binding(String id, int tier, boolean curse, int color, int duration,
                      List<Spec> effects) {

    /** A leveled binding's level reads I, II, III. */
    public static final int MAX_LEVEL = 3;

    public record Spec(Holder<MobEffect> effect, int amplifier) {}

    public MutableComponent name() {
        return Component.translatable("binding.binding." + id);
    }

    public MutableComponent description() {
        return Component.translatable("binding.binding." + id + ".desc");
    }

    public MutableComponent typeName() {
        return Component.translatable(curse ? "binding.binding.type.curse" : "binding.binding.type.blessing");
    }

    /** Bindings of the Eldritch tier (Tier 5). */
    public boolean eldritch() {
        return tier == 5;
    }

    /** Bindings of the Flesh tier (Tier 6). */
    public boolean flesh() {
        return tier == 6;
    }

    /** Bindings of the Crown (Tier 7 and up). */
    public boolean crowned() {
        return tier >= 7;
    }

    /** The Eldritch, Flesh and Crowned bindings have graded levels. */
    public boolean leveled() {
        return tier >= 5;
    }

    /**
     * Each tier gives a curse the darker shade and a blessing the brighter one. The lowest tiers
     * fall through to red for curses and light purple for blessings.
     */
    public ChatFormatting textColor() {
        if (crowned()) return curse ? ChatFormatting.GOLD : ChatFormatting.YELLOW;
        if (flesh()) return curse ? ChatFormatting.DARK_RED : ChatFormatting.RED;
        if (eldritch()) return curse ? ChatFormatting.DARK_GREEN : ChatFormatting.GREEN;
        return curse ? ChatFormatting.RED : ChatFormatting.LIGHT_PURPLE;
    }

    /** Curses last until broken, so they show no countdown. */
    public String durationText() {
        // A leveled curse reads Forever and any other curse reads Permanent. A blessing of 2400
        // ticks is 120 seconds and shows as 2:00.
        if (curse) return leveled() ? "Forever" : "Permanent";
        int seconds = duration / 20;
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    public int maxLevel() {
        return leveled() ? MAX_LEVEL : 1;
    }

    /**
     * For a binding that is not leveled, every input becomes 1. For a leveled binding, 0 becomes 1
     * and 5 becomes 3.
     */
    public int clampLevel(int level) {
        return Math.max(1, Math.min(maxLevel(), level));
    }

    /** Each level longer, up to half again at the top. */
    public int duration(int level) {
        // Integer arithmetic: a base of 1200 gives 1200 at level 1, 1200 + 1200*1/4 = 1500 at
        // level 2, and 1200 + 1200*2/4 = 1800 at level 3.
        return duration + duration * (clampLevel(level) - 1) / (MAX_LEVEL + 1);
    }

    /** Only the binding's first effect climbs with level. */
    public int amplifier(int index, int level) {
        // With a base amplifier of 0, the first effect gets 2 at level 3 while the others keep
        // their base. An index outside the list throws.
        return effects.get(index).amplifier() + (index == 0 ? clampLevel(level) - 1 : 0);
    }

    /** The level for leveled bindings, otherwise the tier. */
    public int cost(int level) {
        // A tier-6 binding at level 2 costs 2, while a tier-3 binding costs 3 at any level.
        return leveled() ? clampLevel(level) : tier;
    }

    public MutableComponent name(int level) {
        // Only leveled bindings get a numeral, so a non-leveled name stays bare even when it is
        // asked for level 2.
        return maxLevel() > 1
                ? name().append(" " + numeral(clampLevel(level)))
                : name();
    }

    public MutableComponent levelDescription(int level) {
        // Level 1 uses the plain description. Levels 2 and 3 use their own keys,
        // binding.binding.<id>.level2 and binding.binding.<id>.level3.
        return clampLevel(level) <= 1
                ? description()
                : Component.translatable("binding.binding." + id + ".level" + clampLevel(level));
    }

    public String durationText(int level) {
        // Curses fall back to the levelless text. Blessings format the level-scaled duration the
        // same way durationText() does.
        if (curse) return durationText();
        int seconds = duration(level) / 20;
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Any value other than 2 or 3, including 0 and negatives, reads I.
     */
    public static String numeral(int level) {
        return switch (level) {
            case 2 -> "II";
            case 3 -> "III";
            default -> "I";
        };
    }

    public void apply(LivingEntity entity) {
        apply(entity, 1);
    }

    public void apply(LivingEntity entity, int level) {
        for (int i = 0; i < effects.size(); i++) {
            // Every effect gets the same scaled duration. The flags mean not ambient, with
            // particles shown and with an icon shown.
            entity.addEffect(new MobEffectInstance(effects.get(i).effect(), duration(level),
                    amplifier(i, level), false, true, true));
        }
    }
}
