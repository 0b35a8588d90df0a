/*
 * Fixed set of cult constants, each pairing a string id with a colour packed as 0xRRGGBB. The
 * accessors derive everything else from the constant: a translation component built from the id,
 * the colour split into float channels, and, through exhaustive switches, one binding and four
 * sound events per cult. Sound holders are resolved with get() on each call, not cached. byId
 * walks the constants to turn an id back into a cult.
 */
package com.pelnovex.binding.cult;

import com.pelnovex.binding.binding.Binding;
import com.pelnovex.binding.binding.Bindings;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;

import org.joml.Vector3f;

/**
 * The three cults: the Watchful, the Drowned, the Flesh-Wed. Each has an id,
 * a signature colour, a hex binding and its own sounds.
 */
public enum Cult {
    /**
     * The second argument packs the red, green and blue bytes into one int, with the top byte left
     * at zero.
     */
    WATCHFUL("watchful", 0x8C5CD6),
    DROWNED("drowned", 0x3FA39A),
    FLESH_WED("flesh_wed", 0x9E1C22);

    private final String id;
    private final int colour;

    Cult(String id, int colour) {
        this.id = id;
        this.colour = colour;
    }

    public String id() {
        return id;
    }

    public Component displayName() {
        return Component.translatable("cult.binding." + id);
    }

    /** The cult's signature colour as RGB floats. */
    public Vector3f colour() {
        // Each channel is shifted down, masked to one byte and divided by 255: 0x8C5CD6 gives 140,
        // 92 and 214, so about 0.549, 0.361 and 0.839.
        return new Vector3f(
                ((colour >> 16) & 0xFF) / 255f,
                ((colour >> 8) & 0xFF) / 255f,
                (colour & 0xFF) / 255f);
    }

    /** The binding this cult casts. */
    public Binding hex() {
        // There is no default branch, so a new constant makes each switch in this enum fail to
        // compile until it gets its own case.
        return switch (this) {
            case WATCHFUL -> Bindings.SHROUD;
            case DROWNED -> Bindings.SLUGGISH;
            case FLESH_WED -> Bindings.FRAILTY;
        };
    }

    public SoundEvent chant() {
        return switch (this) {
            case WATCHFUL -> CultSounds.WATCHFUL_CHANT.get();
            case DROWNED -> CultSounds.DROWNED_CHANT.get();
            case FLESH_WED -> CultSounds.FLESH_WED_CHANT.get();
        };
    }

    public SoundEvent hurt() {
        return switch (this) {
            case WATCHFUL -> CultSounds.WATCHFUL_HURT.get();
            case DROWNED -> CultSounds.DROWNED_HURT.get();
            case FLESH_WED -> CultSounds.FLESH_WED_HURT.get();
        };
    }

    public SoundEvent death() {
        return switch (this) {
            case WATCHFUL -> CultSounds.WATCHFUL_DEATH.get();
            case DROWNED -> CultSounds.DROWNED_DEATH.get();
            case FLESH_WED -> CultSounds.FLESH_WED_DEATH.get();
        };
    }

    public SoundEvent cast() {
        return switch (this) {
            case WATCHFUL -> CultSounds.WATCHFUL_CAST.get();
            case DROWNED -> CultSounds.DROWNED_CAST.get();
            case FLESH_WED -> CultSounds.FLESH_WED_CAST.get();
        };
    }

    /** Reverse lookup by id, {@code null} if no cult has it. */
    @Nullable
    public static Cult byId(String id) {
        // The scan is linear and case-sensitive, and a null id matches no constant, so it returns
        // null.
        for (Cult cult : values()) {
            if (cult.id.equals(id)) return cult;
        }
        return null;
    }
}
