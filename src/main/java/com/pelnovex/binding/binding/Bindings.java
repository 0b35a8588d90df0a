/*
 * Builds a fixed, ordered catalogue of every blessing and curse, each a Binding with an id, a
 * table tier from 1 to 7, a curse flag, a colour, a duration in ticks and one or more effect
 * specs. Each public constant is created through blessing or curse, which wrap the varargs specs
 * in an immutable list and register the result in BY_ID as a side effect of static initialization.
 * Because the map keeps insertion order, all and forTier return bindings in declaration order,
 * tier by tier. Code holding only an id, such as Curses turning stored curse ids back into
 * bindings, goes through byId, which yields null for anything not registered.
 */
package com.pelnovex.binding.binding;

import com.pelnovex.binding.binding.crown.CrownEffects;
import com.pelnovex.binding.fleshtier.FleshEffects;
import com.pelnovex.binding.registry.ModEffects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;

/**
 * The complete catalogue of blessings and curses, in table order from Tier I
 * to Tier VII, keyed by id in registration order.
 */
public final class Bindings {

    /**
     * BY_ID must stay declared above every binding constant: static initializers run in textual
     * order, so a constant declared before it would call add while the map is still null and class
     * initialization would fail. A repeated id would replace the earlier entry but keep its first
     * position in the order.
     */
    private static final Map<String, Binding> BY_ID = new LinkedHashMap<>();

    /** Ticks in a second. */
    private static final int SEC = 20;

    /** Ticks in a minute. */
    private static final int MIN = 20 * 60;

    /**
     * Never instantiated; the class only holds static constants and lookups.
     */
    private Bindings() {
    }

    public static List<Binding> all() {
        // Copies the values into a fresh list before wrapping it, so callers get a snapshot they
        // cannot change and that later puts do not alter.
        return Collections.unmodifiableList(new ArrayList<>(BY_ID.values()));
    }

    public static List<Binding> forTier(int tier) {
        // Scans every binding and keeps those whose tier equals the argument, in catalogue order.
        // The tier is not clamped, so 0 or 8 gives an empty list; Stream.toList returns an
        // unmodifiable list.
        return BY_ID.values().stream().filter(b -> b.tier() == tier).toList();
    }

    /**
     * Looks a binding up by its id; {@code null} for a null id or anything
     * uncatalogued.
     */
    @Nullable
    public static Binding byId(@Nullable String id) {
        return id == null ? null : BY_ID.get(id);
    }

    private static Binding.Spec spec(Holder<MobEffect> effect, int amplifier) {
        // Specs keep the order they are passed in, so each has a stable index in effects();
        // Curses.maintain walks them by that index.
        return new Binding.Spec(effect, amplifier);
    }

    private static Binding blessing(String id, int tier, int color, int duration, Binding.Spec... effects) {
        // The third Binding argument is the curse flag, false here and true in curse. List.of
        // copies the varargs array into an immutable list and throws NullPointerException on a
        // null spec, which would fail class loading.
        return add(new Binding(id, tier, false, color, duration, List.of(effects)));
    }

    private static Binding curse(String id, int tier, int color, int duration, Binding.Spec... effects) {
        // Curses stores only the id of a curse, and maintain and liftAll map it back to this
        // constant through byId.
        return add(new Binding(id, tier, true, color, duration, List.of(effects)));
    }

    private static Binding add(Binding binding) {
        // Returning the same binding lets each constant be declared and catalogued in one
        // expression.
        BY_ID.put(binding.id(), binding);
        return binding;
    }

    // =========================================================
    //  TIER I
    // =========================================================

    public static final Binding SWIFTNESS = blessing("swiftness", 1, 0x7CAFC6, 3600,
            spec(MobEffects.MOVEMENT_SPEED, 1));

    /**
     * Durations are in ticks at 20 per second: 3600 here is 180 seconds, and 20 * 60 on VITALITY
     * below is 60 seconds.
     */
    public static final Binding MIGHT = blessing("might", 1, 0xC0392B, 3600,
            spec(MobEffects.DAMAGE_BOOST, 0));

    public static final Binding VITALITY = blessing("vitality", 1, 0xE84393, 20 * 60,
            spec(MobEffects.REGENERATION, 0));

    /**
     * 20 * 480 is 9600 ticks, eight minutes.
     */
    public static final Binding NIGHTSIGHT = blessing("nightsight", 1, 0x2E3F9C, 20 * 480,
            spec(MobEffects.NIGHT_VISION, 0));

    /**
     * Two specs, each its own entry in effects(), both at amplifier 0.
     */
    public static final Binding FEATHERFALL = blessing("featherfall", 1, 0xF3EAD3, 3600,
            spec(MobEffects.SLOW_FALLING, 0), spec(MobEffects.JUMP, 0));

    public static final Binding TIDECALLER = blessing("tidecaller", 1, 0x2E86DE, 20 * 240,
            spec(MobEffects.WATER_BREATHING, 0), spec(MobEffects.DOLPHINS_GRACE, 0));

    /**
     * Curses.maintain applies, for each spec index, the amplifier from curse.amplifier(index,
     * level), with the level read as 1 when no entry is stored.
     */
    public static final Binding SLUGGISH = curse("sluggish", 1, 0x5A6C80, 20 * 60,
            spec(MobEffects.MOVEMENT_SLOWDOWN, 1));

    public static final Binding FRAILTY = curse("frailty", 1, 0x6B6B6B, 20 * 60,
            spec(MobEffects.WEAKNESS, 1));

    /**
     * 20 * 45 is 900 ticks, 45 seconds; the hunger amplifier is 2.
     */
    public static final Binding FAMINE = curse("famine", 1, 0x7A8B33, 20 * 45,
            spec(MobEffects.HUNGER, 2));

    // =========================================================
    //  TIER II
    // =========================================================

    public static final Binding DEEPDELVER = blessing("deepdelver", 2, 0xE1B12C, 20 * 240,
            spec(MobEffects.DIG_SPEED, 1), spec(MobEffects.NIGHT_VISION, 0));

    public static final Binding IRONSKIN = blessing("ironskin", 2, 0x9AA5B1, 20 * 120,
            spec(MobEffects.DAMAGE_RESISTANCE, 1), spec(MobEffects.ABSORPTION, 1));

    public static final Binding BLAZEBLOOD = blessing("blazeblood", 2, 0xFF6B1A, 20 * 240,
            spec(MobEffects.FIRE_RESISTANCE, 0), spec(MobEffects.DAMAGE_BOOST, 1));

    public static final Binding WILDHEART = blessing("wildheart", 2, 0x44BD32, 20 * 240,
            spec(MobEffects.MOVEMENT_SPEED, 1), spec(MobEffects.JUMP, 1), spec(MobEffects.LUCK, 1));

    public static final Binding SHROUD = curse("shroud", 2, 0x1E1E2A, 20 * 30,
            spec(MobEffects.BLINDNESS, 0), spec(MobEffects.DARKNESS, 0));

    public static final Binding VENOM = curse("venom", 2, 0x4E9A06, 20 * 20,
            spec(MobEffects.POISON, 0));

    public static final Binding UPLIFT = curse("uplift", 2, 0xDADAFF, 20 * 8,
            spec(ModEffects.UPLIFT, 0));

    /**
     * Two specs at different amplifiers, 2 for mining slowdown and 0 for movement; keep the order,
     * since maintain and amplifier address specs by index.
     */
    public static final Binding RUST = curse("rust", 2, 0x8D5524, 20 * 120,
            spec(MobEffects.DIG_SLOWDOWN, 2), spec(MobEffects.MOVEMENT_SLOWDOWN, 0));

    // =========================================================
    //  TIER III
    // =========================================================

    public static final Binding TITAN = blessing("titan_form", 3, 0xD9A43A, 20 * 300,
            spec(ModEffects.TITAN_FORM, 0));

    public static final Binding PIXIE = blessing("pixie_form", 3, 0xF59BE6, 20 * 300,
            spec(ModEffects.PIXIE_FORM, 0));

    /**
     * Shares colour 0xC0392B with MIGHT; nothing here requires colours to be unique.
     */
    public static final Binding MAGNETISM = blessing("magnetism", 3, 0xC0392B, 20 * 480,
            spec(ModEffects.MAGNETISM, 0));

    public static final Binding LIFESTEAL = blessing("lifesteal", 3, 0x8E1B2E, 20 * 300,
            spec(ModEffects.LIFESTEAL, 0));

    public static final Binding FAR_REACH = blessing("far_reach", 3, 0x4FB3BF, 20 * 480,
            spec(ModEffects.FAR_REACH, 0));

    public static final Binding MOONLEAP = blessing("moonleap", 3, 0xCFD8F0, 20 * 300,
            spec(ModEffects.MOONLEAP, 0));

    public static final Binding GLASS_BONES = curse("glass_bones", 3, 0xDDE8EE, 20 * 120,
            spec(ModEffects.GLASS_BONES, 0));

    public static final Binding BUTTERFINGERS = curse("butterfingers", 3, 0xE8C95A, 20 * 120,
            spec(ModEffects.BUTTERFINGERS, 0));

    public static final Binding LEADEN = curse("leaden", 3, 0x5A5F6B, 20 * 120,
            spec(ModEffects.LEADEN, 0));

    // =========================================================
    //  TIER IV
    // =========================================================

    public static final Binding ASCENSION = blessing("ascension", 4, 0xFFF2B0, 20 * 180,
            spec(ModEffects.ASCENSION, 0));

    /**
     * 20 * 600 is 12000 ticks, ten minutes, matched only by DEEPWALKER.
     */
    public static final Binding UNDYING = blessing("undying", 4, 0xF0C419, 20 * 600,
            spec(ModEffects.UNDYING, 0));

    public static final Binding STORMCALLER = blessing("stormcaller", 4, 0x6FA8FF, 20 * 240,
            spec(ModEffects.STORMCALLER, 0), spec(MobEffects.DAMAGE_BOOST, 0));

    public static final Binding WRAITH_VEIL = blessing("wraith_veil", 4, 0x3B2A5C, 20 * 180,
            spec(ModEffects.WRAITH_VEIL, 0), spec(MobEffects.INVISIBILITY, 0));

    public static final Binding STORM_LURE = curse("storm_lure", 4, 0x3D5AFE, 20 * 90,
            spec(ModEffects.STORM_LURE, 0));

    public static final Binding WITHERING_HEX = curse("withering_hex", 4, 0x2B2B2B, 20 * 120,
            spec(ModEffects.WITHERING_HEX, 0));

    public static final Binding ANCHOR = curse("anchor", 4, 0x37474F, 20 * 120,
            spec(ModEffects.ANCHOR, 0));

    // =========================================================
    //  TIER V
    // =========================================================

    public static final Binding ABYSSAL_SIGHT = blessing("abyssal_sight", 5, 0x6CE0A0, 20 * 480,
            spec(ModEffects.ABYSSAL_SIGHT, 0), spec(MobEffects.NIGHT_VISION, 0));

    public static final Binding TENTACLE_LASH = blessing("tentacle_lash", 5, 0x3FA66B, 20 * 360,
            spec(ModEffects.TENTACLE_LASH, 0), spec(MobEffects.DAMAGE_BOOST, 0));

    public static final Binding ICHOR_BLOOD = blessing("ichor_blood", 5, 0x4CC25A, 20 * 360,
            spec(ModEffects.ICHOR_BLOOD, 0));

    public static final Binding DEEPWALKER = blessing("deepwalker", 5, 0x2F8F7A, 20 * 600,
            spec(ModEffects.DEEPWALKER, 0));

    /**
     * Every curse in tiers V to VII has duration 0; Curses.maintain still keeps each bound curse
     * as an infinite hidden effect with duration -1, whatever this field says.
     */
    public static final Binding DEEP_CALLS = curse("deep_calls", 5, 0x2E6B3A, 0,
            spec(ModEffects.DEEP_CALLS, 0));

    public static final Binding LIGHTBANE = curse("lightbane", 5, 0xE8D16A, 0,
            spec(ModEffects.LIGHTBANE, 0));

    /**
     * Pairs the mod effect with vanilla glowing, so Curses.lift removes both effects when this
     * curse is lifted.
     */
    public static final Binding MARKED = curse("marked", 5, 0x7BD88F, 0,
            spec(ModEffects.MARKED, 0), spec(MobEffects.GLOWING, 0));

    public static final Binding GRASP = curse("grasp", 5, 0x355E3B, 0,
            spec(ModEffects.GRASP, 0));

    // =========================================================
    //  TIER VI
    // =========================================================

    public static final Binding REGROWTH = blessing("regrowth", 6, 0xE8707E, 20 * 360,
            spec(FleshEffects.REGROWTH, 0));

    /**
     * Tier VI bindings take their effects from FleshEffects instead of ModEffects.
     */
    public static final Binding THICK_HIDE = blessing("thick_hide", 6, 0xA87858, 20 * 360,
            spec(FleshEffects.THICK_HIDE, 0));

    public static final Binding GORGE = blessing("gorge", 6, 0xB8323E, 20 * 480,
            spec(FleshEffects.GORGE, 0));

    public static final Binding BLOODSENSE = blessing("bloodsense", 6, 0xD0182E, 20 * 480,
            spec(FleshEffects.BLOODSENSE, 0));

    public static final Binding ROT = curse("rot", 6, 0x6E7A3A, 0,
            spec(FleshEffects.ROT, 0));

    public static final Binding PARASITE = curse("parasite", 6, 0xD8A2A6, 0,
            spec(FleshEffects.PARASITE, 0));

    public static final Binding FLAYED = curse("flayed", 6, 0x9A1424, 0,
            spec(FleshEffects.FLAYED, 0));

    public static final Binding HOLLOW_HUNGER = curse("hollow_hunger", 6, 0x4E2A32, 0,
            spec(FleshEffects.HOLLOW_HUNGER, 0));

    // =========================================================
    //  TIER VII — THE CROWNED TIER
    // =========================================================

    public static final Binding STILLNESS = blessing("stillness", 7, 0xE8D9A0, 20 * 240,
            spec(CrownEffects.STILLNESS, 0));

    /**
     * Tier 7 equals TableTier.CROWNED; TierKnowledge.knows admits these only once the player's
     * known tier reaches 7.
     */
    public static final Binding MIREGUARD = blessing("mireguard", 7, 0x3FB39A, 20 * 360,
            spec(CrownEffects.MIREGUARD, 0));

    public static final Binding ONE_HEART = blessing("one_heart", 7, 0xE0485A, 20 * 300,
            spec(CrownEffects.ONE_HEART, 0));

    public static final Binding UNFADING = blessing("unfading", 7, 0xFFE9A8, 20 * 240,
            spec(CrownEffects.UNFADING, 0));

    public static final Binding OUT_OF_TIME = curse("out_of_time", 7, 0x9A8AD0, 0,
            spec(CrownEffects.OUT_OF_TIME, 0));

    public static final Binding MIRELUNG = curse("mirelung", 7, 0x2F5E57, 0,
            spec(CrownEffects.MIRELUNG, 0));

    public static final Binding RAW_NERVES = curse("raw_nerves", 7, 0xC2263A, 0,
            spec(CrownEffects.RAW_NERVES, 0));

    /**
     * Declared last, so it is the final element of both all() and forTier(7).
     */
    public static final Binding FORSAKEN = curse("forsaken", 7, 0x6E6450, 0,
            spec(CrownEffects.FORSAKEN, 0));

}
