package com.pelnovex.binding.oldone.dreamer.client;

import com.pelnovex.binding.oldone.MomentSounds;
import com.pelnovex.binding.oldone.client.Rim;

import java.lang.ref.WeakReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;

/**
 * Short screen-rim effects for mire moments (stir 10, wake 11, sleep 12), plus the lullaby
 * hush, the under-water and drown fades, and the brief flash when the dream turns lucid.
 * All of them are drawn as {@link Rim} layers.
 */
public final class MireMoments {

    public static final int STIR_TICKS = 110;
    public static final int WAKE_TICKS = 130;
    public static final int SLEEP_TICKS = 100;
    /** How long the lucid flash lasts. */
    public static final int LUCID_TICKS = 40;
    public static final int HEARD_TAIL = 20;

    static final int MURK = 0x0C2A1D;
    static final int MURK_LINE = 0x9FE0B8;
    static final int DEEP = 0x04120B;
    static final int DEEP_LINE = 0x4F8C6C;
    static final int STILL = 0x2E5A48;
    static final int STILL_LINE = 0xBFE8D4;
    static final int CLEAR = 0xDFF7EA;
    static final int HUSH = 0x061A12;
    static final int BUBBLE = 0x9FD8B8;

    private MireMoments() {}

    private static int kind = -1;
    private static int total = 1;
    private static long startedAt;
    /**
     * Held weakly so a level that has been left can be collected. Comparing it with mc.level
     * detects a level change.
     */
    private static WeakReference<ClientLevel> startedIn = new WeakReference<>(null);

    /** Game time at which the lucid state last switched on; reset when the level changes. */
    private static long lucidAt = -100_000;
    /**
     * Holds the previous frame's lucid state, so lucidAt is set only when lucid switches from off
     * to on.
     */
    private static boolean lucidSeen;
    private static WeakReference<ClientLevel> lucidIn = new WeakReference<>(null);

    /** Starts a moment in the current level and plays its sound, if it has one. */
    public static void start(int moment, int ticks) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        kind = moment;
        // At least one tick, so a zero or negative length still gives a valid moment.
        total = Math.max(1, ticks);
        startedAt = mc.level.getGameTime();
        startedIn = new WeakReference<>(mc.level);
        SoundEvent sound = switch (moment) {
            case 10 -> MomentSounds.MIRE_STIR.get();   // stir
            case 11 -> MomentSounds.MIRE_WAKE.get();   // wake
            default -> null;
        };
        // Non-positional, heard at full volume regardless of where the player stands.
        if (sound != null) {
            mc.getSoundManager().play(new SimpleSoundInstance(sound.getLocation(), SoundSource.HOSTILE,
                    1.0f, 1.0f, SoundInstance.createUnseededRandom(), false, 0,
                    SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true));
        }
    }

    /** How many ticks the given moment runs. */
    public static int ticksOf(int moment) {
        return switch (moment) {
            case 10 -> STIR_TICKS;
            case 11 -> WAKE_TICKS;
            default -> SLEEP_TICKS;
        };
    }

    static void render(GuiGraphics g, float pt) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }

        long now = mc.level.getGameTime();
        // The partial tick keeps the animations smooth between game ticks.
        float age = (now - startedAt) + pt;
        // The moment ends when its time is up or the level changed.
        if (kind >= 0 && (age > total || startedIn.get() != mc.level)) {
            kind = -1;
        }
        // A new level forgets the lucid clock.
        if (lucidIn.get() != mc.level) {
            lucidIn = new WeakReference<>(mc.level);
            // This puts pulse far beyond LUCID_TICKS, so a fresh level shows no flash.
            lucidAt = -100_000;
            lucidSeen = false;
        }

        // A value of -1 marks an effect as inactive. Each draw below checks for >= 0.
        float heard = DreamerClient.inHall() ? DreamerClient.lullaby(pt) : -1;

        int fade = DreamerClient.fadeKind();
        float under = fade == 4 ? DreamerClient.fadeTicksPassed(pt) : -1;
        float drown = fade == 3 ? DreamerClient.fade(pt) : -1;

        boolean lucid = DreamerClient.inHall() && DreamerClient.lucid();
        if (lucid && !lucidSeen) {
            lucidAt = now;
        }
        lucidSeen = lucid;
        float pulse = now - lucidAt + pt;

        // Return before Rim.begin only when every effect is inactive.
        if (kind < 0 && heard < 0 && under < 0 && drown < 0 && pulse > LUCID_TICKS) {
            return;   // nothing to draw
        }
        int h = g.guiHeight();

        Rim.begin(g);
        if (heard >= 0) {
            // The time wraps to keep the hush phase small enough for float precision in sin.
            hush(heard, h, (now % 72_000) + pt);
        }
        if (kind == 10) {
            stirs(age, h);
        } else if (kind == 11) {
            wakes(age, h);
        } else if (kind == 12) {
            sleeps(age, h);
        }
        if (under >= 0) {
            under(under, h);
        }
        if (drown >= 0) {
            drains(drown, h);
        }
        Rim.end(false);

        if (pulse >= 0 && pulse <= LUCID_TICKS) {
            // The lucid flash is drawn in its own Rim pass, ended with a different flag from the
            // pass above.
            Rim.begin(g);   // separate pass for the lucid flash
            clarity(pulse, h);
            Rim.end(true);
        }
    }

    /** Stir: a dark band rising from the bottom edge, rippling, then sinking again. */
    static void stirs(float age, int h) {
        // The envelope rises over ticks 0-30, holds, then falls over ticks 70-110, ending with
        // STIR_TICKS.
        float fev = Rim.smooth(0, 30, age) * (1 - Rim.smooth(70, 110, age));
        if (fev <= 0) {
            return;
        }
        Rim.Depth bed = (side, u) -> {
            // Side 2 is the bottom edge, and side 0 is the top.
            if (side != 2) {
                return 0f;   // bottom edge only
            }
            float bow = h * (0.025f + 0.12f * fev);
            // Two travelling ripples along the band, scaled by its strength.
            float gulp = h * fev * (0.014f * Mth.sin(13.823009f * (1 - u) + 0.09f * age)
                    + 0.007f * Mth.sin(32.044247f * (1 - u) - 0.13f * age));
            return bow + gulp;
        };
        Rim.band(bed, s -> MURK, 0.62f * fev, Rim.BODY);
        Rim.edgeLine(bed, s -> MURK_LINE, 0.42f * fev, 1.5f);
    }

    /** Wake: water rising on every side of the screen, with bubbles. */
    static void wakes(float age, int h) {
        // Fast in, slow out.
        float rise = Rim.smooth(0, 18, age) * (1 - Rim.smooth(80, 130, age));
        if (rise <= 0) {
            return;
        }
        Rim.Depth climb = water(h, rise, age, 0.045f, 0.075f, 0.16f, 0.012f, 0.16f);
        Rim.band(climb, s -> DEEP, 0.66f * rise, Rim.BODY);
        // A faint line and a brighter one along the water's edge.
        Rim.edgeLine(climb, s -> DEEP_LINE, 0.14f * rise, 1.2f, 11);
        Rim.edgeLine(climb, s -> DEEP_LINE, 0.30f * rise, 1.3f, 4);
        bubbles(age, h, rise, 14, 5.5f, 0.35f, 0.35f, 0.16f);
    }

    /** Sleep: a calm band along the bottom edge that slowly sinks away. */
    static void sleeps(float age, int h) {
        float k = Rim.smooth(0, 8, age) * (1 - Rim.smooth(60, 100, age));
        if (k <= 0) {
            return;
        }
        // The band height shrinks across the whole 100 ticks, while k fades it out over ticks
        // 60-100.
        float fall = h * 0.075f * (1 - Rim.smooth(0, 100, age));
        Rim.Depth pull = (side, u) -> side != 2 ? 0f
                : fall + h * 0.003f * Mth.sin(9.424778f * (1 - u) + 0.05f * age);
        Rim.band(pull, s -> STILL, 0.30f * k, Rim.BODY);
        Rim.edgeLine(pull, s -> STILL_LINE, 0.20f * k, 1.0f);
    }

    /** Hush: a soft band all around the screen while the lullaby plays. */
    static void hush(float heard, int h, float gt) {
        // This fades in while heard goes from 0 to 0.2, and fades out from 0.75 to 1.
        float k = Rim.smooth(0, 0.20f, heard) * (1 - Rim.smooth(0.75f, 1, heard));
        if (k <= 0) {
            return;
        }
        Rim.band((side, u) -> h * 0.085f * k + h * 0.004f * Mth.sin(12.566371f * u + 0.04f * gt + side),
                s -> HUSH, 0.34f * k, Rim.SOFT);
    }

    // ---- UNDER / DROWN ----

    /** Under water: the water line rises on all sides, with bubbles. */
    static void under(float age, int h) {
        float k = Rim.smooth(0, 5, age) * (1 - Rim.smooth(40, 60, age));
        if (k <= 0) {
            return;
        }
        Rim.Depth sea = water(h, k, age, 0.07f, 0.10f, 0.20f, 0.012f, 0.30f);
        Rim.band(sea, s -> DEEP, 0.55f * k, Rim.BODY);
        Rim.edgeLine(sea, s -> DEEP_LINE, 0.14f * k, 1.2f, 11);
        Rim.edgeLine(sea, s -> DEEP_LINE, 0.30f * k, 1.3f, 4);
        bubbles(age, h, k, 10, 3.0f, 0.9f, 0.5f, 0.20f);
    }

    /** Drown: a dark rim that withdraws as the fade progresses. */
    static void drains(float t, int h) {
        float k = 1 - Rim.smooth(0.15f, 1, t);
        if (k <= 0) {
            return;
        }
        // The top recedes fastest, the bottom slowest.
        float top = h * 0.08f * k * k, sides = h * 0.10f * (float) Math.pow(k, 1.5),
                bottom = h * 0.20f * k;
        Rim.band((side, u) -> side == 0 ? top : side == 2 ? bottom : sides,
                side -> DEEP, 0.60f * k, Rim.BODY);
    }

    /** Lucid: a brief pale band around the screen. */
    static void clarity(float age, int h) {
        float k = Rim.smooth(0, 5, age) * (1 - Rim.smooth(12, 40, age));
        if (k <= 0) {
            return;
        }
        Rim.band((side, u) -> h * 0.10f, side -> CLEAR, 0.24f * k, Rim.SOFT);
    }

    /** A water line scaled by k, with per-side base heights and two travelling waves. */
    private static Rim.Depth water(int h, float k, float age, float rest, float sway1,
            float sway2, float amp1, float speed) {
        return (side, u) -> {
            // Side 0 uses rest, side 2 uses sway2 and the other two sides use sway1.
            float base = side == 0 ? rest : side == 2 ? sway2 : sway1;
            float shape = amp1 * Mth.sin(18.849556f * u + speed * age + side)
                    + amp1 * 0.5f * Mth.sin(43.9823f * u - speed * 1.3f * age);
            return h * k * (base + shape);
        };
    }

    /**
     * Bubbles rising from below the bottom edge, mostly near the left and right sides, fading
     * out as they climb.
     */
    private static void bubbles(float age, int h, float depth, int n, float cadence,
            float lead, float shoulder, float top) {
        int w = Rim.width();
        for (int i = 0; i < n; i++) {
            // Multiplying by 37 shuffles the start order. With n = 14, bubble 1 starts at 9 * 5.5
            // = 49.5 ticks. Since 37 shares no factor with 14 or 10, each slot is used exactly
            // once.
            float birth = ((i * 37) % n) * cadence;   // staggered start times
            float a = age - birth;
            if (a <= 0) continue;
            // Fractional parts of these multiples give each bubble a spread-out position and
            // speed.
            float fy = (i * 0.618034f) % 1f;
            float fx = (i * 0.414214f + 0.3f) % 1f;
            // Every fourth bubble near the left edge, every fourth near the right, the rest anywhere.
            float side = switch (i % 4) {
                case 0 -> w * (0.015f + 0.04f * fy);
                case 1 -> w * (0.945f + 0.04f * fy);
                default -> w * (0.06f + 0.88f * fy);
            };
            side += 1.5f * Mth.sin(0.25f * a + i);
            float climb = (lead + shoulder * fx) * a;
            float y = h + 3 - climb;
            float fill = h * top + 10;
            // A bubble has fully faded by the time its climb reaches fill. With h = 240 and top =
            // 0.16, fill is 48.4.
            float fade = 0.42f * depth * Rim.smooth(0, 6, a) * (1 - Rim.smooth(fill * 0.60f, fill, climb));
            Rim.ring(side, y, 1.6f + 1.8f * fx, 0.9f, BUBBLE, fade);
        }
    }
}
