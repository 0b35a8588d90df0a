/*
 * Each constant ties one Old One to a lowercase key, two chat colours, a boss-bar colour and a dim
 * and a bright tint. The key is spliced into translation keys, a loot table location and an event
 * name, so changing a key moves all of them at once. realmOf walks the constants to find which one
 * lists a dimension among its realms, while of and byKey find a constant from its god or its key.
 */
package com.pelnovex.binding.invasion;

import com.pelnovex.binding.backofsky.BackOfSky;
import com.pelnovex.binding.oldone.OldOne;
import com.pelnovex.binding.oldone.dreamer.SunkenHall;
import com.pelnovex.binding.oldone.mother.WombRealm;
import com.pelnovex.binding.registry.ModDimensions;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.BossEvent;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

/**
 * The invasion of an Old One. Four kinds, one per god, each with its own realms, colours and lines.
 */
public enum InvasionKind {

    /**
     * Arguments run god, key, name colour, line colour, bar colour, then the dim and the bright
     * tint as three-component vectors, every component here lying between 0 and 1.
     */
    GATE(OldOne.YOG_SOTHOTH, "gate", ChatFormatting.LIGHT_PURPLE, ChatFormatting.DARK_PURPLE,
            BossEvent.BossBarColor.PURPLE, new Vector3f(0.20f, 0.10f, 0.34f), new Vector3f(0.62f, 0.36f, 0.95f)),
    MIRE(OldOne.DREAMER, "mire", ChatFormatting.GREEN, ChatFormatting.DARK_GREEN,
            BossEvent.BossBarColor.GREEN, new Vector3f(0.10f, 0.20f, 0.14f), new Vector3f(0.30f, 0.78f, 0.46f)),
    VISCERA(OldOne.MOTHER, "viscera", ChatFormatting.RED, ChatFormatting.DARK_RED,
            BossEvent.BossBarColor.RED, new Vector3f(0.30f, 0.06f, 0.07f), new Vector3f(0.92f, 0.22f, 0.20f)),
    WHORL(OldOne.OLDEST, "whorl", ChatFormatting.WHITE, ChatFormatting.GRAY,
            BossEvent.BossBarColor.WHITE, new Vector3f(0.09f, 0.08f, 0.20f), new Vector3f(0.82f, 0.86f, 1.00f));

    private final OldOne one;
    private final String key;
    private final ChatFormatting name;
    private final ChatFormatting line;
    private final BossEvent.BossBarColor bar;
    // The dim and the bright tint of this kind.
    private final Vector3f fog;
    private final Vector3f light;

    InvasionKind(OldOne one, String key, ChatFormatting name, ChatFormatting line,
                 BossEvent.BossBarColor bar, Vector3f fog, Vector3f light) {
        this.one = one;
        this.key = key;
        this.name = name;
        this.line = line;
        this.bar = bar;
        this.fog = fog;
        this.light = light;
    }

    public OldOne one() { return one; }
    public String key() { return key; }
    public ChatFormatting nameColour() { return name; }
    public ChatFormatting lineColour() { return line; }
    public BossEvent.BossBarColor barColour() { return bar; }

    /** @return the dim fog colour of this kind. */
    public Vector3f fog() { return fog; }

    /** @return the bright tint of this kind. */
    public Vector3f light() { return light; }

    /**
     * @return whether this country holds the given dimension.
     */
    public boolean isRealm(ResourceKey<Level> level) {
        return realms().contains(level);
    }

    /**
     * A fresh set is built on each call. The switch has no default, so a new constant without a
     * case here will not compile. Set.of rejects repeated elements, so the two realms listed for
     * one kind must be different keys.
     */
    private Set<ResourceKey<Level>> realms() {
        return switch (this) {
            case GATE -> Set.of(ModDimensions.END_OF_TIMES);
            case MIRE -> Set.of(ModDimensions.ELDRITCH_DEEP, SunkenHall.REALM);
            case VISCERA -> Set.of(ModDimensions.VISCERA, WombRealm.WOMB);
            case WHORL -> Set.of(BackOfSky.LEVEL);
        };
    }

    /** @return which country a dimension belongs to, or null if it is none. */
    @Nullable
    public static InvasionKind realmOf(ResourceKey<Level> level) {
        // Constants are tried in declaration order and the first match wins; a dimension listed by
        // no kind gives null.
        for (InvasionKind k : values()) if (k.isRealm(level)) return k;
        return null;
    }

    /**
     * The inverse of one(); as a switch expression with no default, it must name every OldOne
     * constant to compile.
     */
    public static InvasionKind of(OldOne one) {
        return switch (one) {
            case YOG_SOTHOTH -> GATE;
            case DREAMER -> MIRE;
            case MOTHER -> VISCERA;
            case OLDEST -> WHORL;
        };
    }

    @Nullable
    public static InvasionKind byKey(String key) {
        // A case-sensitive linear scan, so "Gate" finds nothing; a null or unknown key also
        // returns null.
        for (InvasionKind k : values()) if (k.key.equals(key)) return k;
        return null;
    }

    /** The invasion title. */
    public MutableComponent titleName() {
        // GATE, for example, gives the translation key "invasion.binding.gate.name", styled in its
        // name colour.
        return Component.translatable("invasion.binding." + key + ".name").withStyle(name);
    }

    /** The sentence that goes with it. */
    public MutableComponent titleLine() {
        return Component.translatable("invasion.binding." + key + ".recognises")
                .withStyle(line, ChatFormatting.ITALIC);
    }

    /** Who it is, for the chat line that goes with it. */
    public MutableComponent which() {
        return Component.translatable(one.titleKey());
    }

    /** The objective's name. */
    public MutableComponent objectiveName() {
        return Component.translatable("invasion.binding." + key + ".objective");
    }

    public ResourceLocation loot() {
        // For VISCERA this gives binding:invasion/viscera.
        return ResourceLocation.fromNamespaceAndPath("binding", "invasion/" + key);
    }

    public String event() {
        // For MIRE this gives "invasion_mire".
        return "invasion_" + key;
    }

    public MutableComponent say(String what, Object... args) {
        // The key becomes "invasion.binding.<key>.<what>", with args filling the translation's
        // placeholders, styled italic in the line colour.
        return Component.translatable("invasion.binding." + key + "." + what, args).withStyle(line, ChatFormatting.ITALIC);
    }
}
