package com.pelnovex.binding.outer;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Action ids, phase ticks and tip poses for the Dark Young, plus conversions
 * between its model space and world space.
 */
public final class YoungMotion {

    /**
     * grip compares the action with == against SEIZE, so every id must stay distinct.
     */
    public static final int NONE  = 0, EMERGE = 1, ROAR = 2, TRAMPLE = 3, SEIZE = 4, SPIT = 5, BROOD = 6;
    /** emerge: fully risen. */
    public static final int RISEN = 44;

    /** roar phase ticks. */
    public static final int ROARING = 8, ROAR_END = 40;
    public static final int REARED = 16;

    /** trample phase ticks. */
    public static final int STAMP = 20, TRAMPLE_END = 36;

    /**
     * seize: 0-8 winding back, 8-13 lashing out, 13-28 pulling in,
     * 28-88 holding, 88-92 flinging, 92-108 recovering.
     */
    public static final int WOUND = 8, STRUCK = 13, REELED = 28, CHEWED = 88, LET_GO = 92, SEIZE_END = 108;
    /** End of a seize that caught nothing. */
    public static final int MISS_END = 28;

    /** spit phase ticks. */
    public static final int SPAT = 12, SPIT_END = 22;
    /** brood phase ticks. */
    public static final int BURST = 20;
    public static final int BROOD_END = 40;

    private YoungMotion() {
    }

    /** The root of the reaching chain, in model space. */
    public static final Vec3 ROOT = new Vec3(-5.5, -16.0, 0.5);

    /** The main mouth, in model space. */
    public static final Vec3 MAW = new Vec3(0.0, -15.0, -9.5);

    /** The five mouths, in model space, the maw first. */
    public static final Vec3[] MOUTHS = {
        MAW,
        new Vec3(5.5, -4.0, -5.5),
        new Vec3(-6.0, -5.0, -4.5),
        new Vec3(0.0, -3.0, -6.0),
        new Vec3(7.0, -3.0, 3.0)
    };

    /** Longest reach from ROOT, in model units. */
    public static final double REACH = 128.0;

    private static final Vec3
            /** The tip's resting pose. */
            REST = new Vec3(-14.0, 8.0, -5.0),
            /** The wind-up pose. */
            WIND = new Vec3(-18.0, -26.0, 14.0),
            /** The tip after the throw. */
            FLING = new Vec3(-6.0, -4.0, -34.0);

    /**
     * The tip's target at tick t of a seize; for any other action, the swaying
     * rest pose.
     */
    public static Vec3 grip(int action, float t, boolean holding, Vec3 aim, float time) {
        Vec3 rest = rest(time);
        if (action != SEIZE) {
            return rest;
        }
        // These literal ticks mirror WOUND, STRUCK, REELED, CHEWED and LET_GO. Changing those
        // constants alone does not move the pose.
        if (t < 8.0F) {
            return ease(rest, WIND, t / 8.0F, false);
        }
        if (t < 13.0F) {
            // Lash out toward the aim.
            return ease(WIND, aim, (t - 8.0F) / 5.0F, true);
        }
        // The fraction stays negative until tick 92 and clamps to 0, so from 88 to 92 this returns
        // FLING itself.
        if (t >= 92.0F || !holding && t >= 88.0F) {
            return ease(FLING, rest, (t - 92.0F) / 16.0F, false);
        }
        if (!holding) {
            // A miss eases back over ticks 13 to 28, which matches MISS_END.
            return ease(aim, rest, (t - 13.0F) / 15.0F, false);
        }
        Vec3 maw = held();
        if (t < 28.0F) {
            return ease(aim, maw, (t - 13.0F) / 15.0F, false);
        }
        if (t < 88.0F) {
            // Shake the held victim.
            float shake = Mth.sin(t * 1.7F) * 0.8F;
            // x swings within ±0.8 and y only rises, by up to 0.48, so the victim bobs upward.
            return maw.add(shake, Math.abs(shake) * 0.6, 0.0);
        }
        // Fling it away.
        return ease(maw, FLING, (t - 88.0F) / 4.0F, true);
    }

    /** Where a seized victim is held, just off the maw. */
    public static Vec3 held() {
        return MAW.add(0.0, 3.0, -1.5);
    }

    /** A swaying rest, so an idle tip is never still. */
    private static Vec3 rest(float time) {
        return REST.add(Mth.sin(time * 0.041F) * 2.0, Mth.sin(time * 0.057F + 1.0F) * 1.5, Mth.cos(time * 0.033F) * 2.5);
    }

    private static Vec3 ease(Vec3 a, Vec3 b, float f, boolean snap) {
        f = Mth.clamp(f, 0.0F, 1.0F);
        // snap eases out, so it starts fast. Otherwise it uses smoothstep. At f = 0.5, snap gives
        // 0.75 and smoothstep gives 0.5.
        float s = snap ? 1.0F - (1.0F - f) * (1.0F - f) : f * f * (3.0F - 2.0F * f);
        return a.lerp(b, s);
    }

    /** Clamp an aim to within REACH of ROOT, keeping its direction. */
    public static Vec3 reachable(Vec3 aim) {
        Vec3 d = aim.subtract(ROOT);
        double len = d.length();
        // An aim at ROOT has len 0 and returns before the division. An aim 256 units out is pulled
        // in to 128 on the same line.
        return len <= REACH ? aim : ROOT.add(d.scale(REACH / len));
    }

    /**
     * The emergence's rise, 0 to 1 over RISEN ticks, with a tremor that fades
     * as it rises. Past RISEN this holds at 1.
     */
    public static float risen(float t) {
        // The tremor is ±0.03 at t = 0 and shrinks to nothing at RISEN. The outer clamp keeps it
        // within 0 to 1.
        float f = Mth.clamp(t / RISEN, 0.0F, 1.0F);
        return Mth.clamp(f + Mth.sin(t * 0.9F) * 0.03F * (1.0F - f), 0.0F, 1.0F);
    }

    /**
     * Model space (pixels) to world coordinates, for an entity at x, y, z
     * facing bodyYaw.
     */
    public static Vec3 toWorld(Vec3 model, double x, double y, double z, float bodyYaw) {
        // 16 model pixels make one block. Model x is mirrored, and y is flipped about 1.501 blocks
        // above the entity's y, so model y -16 maps to 2.501 above it.
        double lx = -model.x / 16.0;
        double ly = 1.501 - model.y / 16.0;
        double lz = model.z / 16.0;
        float a = (180.0F - bodyYaw) * Mth.DEG_TO_RAD;
        double c = Mth.cos(a);
        double s = Mth.sin(a);
        return new Vec3(x + lx * c + lz * s, y + ly, z - lx * s + lz * c);
    }

    /** The inverse of toWorld. */
    public static Vec3 toModel(Vec3 world, double x, double y, double z, float bodyYaw) {
        double wx = world.x - x;
        double wz = world.z - z;
        float a = (180.0F - bodyYaw) * Mth.DEG_TO_RAD;
        double c = Mth.cos(a);
        double s = Mth.sin(a);
        // This is the transpose of toWorld's rotation, so it undoes it exactly for the same
        // bodyYaw.
        double lx = wx * c - wz * s;
        double lz = wx * s + wz * c;
        return new Vec3(-lx * 16.0, (1.501 - (world.y - y)) * 16.0, lz * 16.0);
    }
}
