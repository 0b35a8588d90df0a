package com.pelnovex.binding.viscera.horrors;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Hand paths for the Amalgam's arms, keyed by attack state and tick. Positions
 * are in model space: sixteenths of a block, y pointing down, origin 1.501
 * blocks above the entity's feet.
 */
public final class AmalgamMotion {
    private AmalgamMotion() {}

    // The arm, in model units
    public static final float SHOULDER_X = 13.0F;
    public static final float SHOULDER_Y = -3.0F;
    public static final float SHOULDER_Z = -9.0F;
    public static final float UPPER = 20.0F;
    public static final float FORE = 21.0F;
    public static final float GRIP = 6.0F;
    /**
     * REACH is 1.5 units short of UPPER + FORE + GRIP (20 + 21 + 6 = 47). clampToReach measures it
     * from the shoulder to the grip point.
     */
    public static final float REACH = 45.5F;

    // attack states, then tick marks within them
    public static final int NONE = 0;
    public static final int ROAR = 1;
    public static final int GRAB = 2;
    public static final int SLAM = 3;
    public static final int SWIPE_RIGHT = 4;
    public static final int SWIPE_LEFT = 5;
    public static final int MEND = 6;
    /**
     * Tick marks count within one state, so values repeat across states: STRUCK and RAISED are
     * both 14. grab hard-codes 10, 14, 28, 46, 58 and 62, the values of WOUND through FLUNG, so
     * change those together.
     */
    public static final int WOUND = 10;
    public static final int STRUCK = 14;
    public static final int LIFTED = 28;
    public static final int BITE = 38;
    public static final int CHEWED = 46;
    public static final int COCKED = 58;
    public static final int FLUNG = 62;
    public static final int RELEASE = 61;
    public static final int GRAB_END = 78;
    /**
     * MISS_END is 14 + 16: an empty grip eases back to rest over 16 ticks from STRUCK.
     */
    public static final int MISS_END = 30;
    public static final int RAISED = 14;
    public static final int IMPACT = 17;
    public static final int SMASHED = 18;
    public static final int SLAM_END = 34;
    public static final int REARED = 8;
    public static final int ROARING = 8;
    public static final int ROARED = 44;
    public static final int ROAR_END = 54;
    public static final int SWUNG = 6;
    public static final int SWIPE_HIT = 8;
    public static final int SWEPT = 10;
    public static final int SWIPE_END = 20;

    /**
     * Poses are for the right arm, and mirror negates x for the left. y points down, so a negative
     * y is raised.
     */
    private static final Vec3 REST = new Vec3(-28, 21, -24);
    private static final Vec3 WIND = new Vec3(-18, -22, 2);     // hauled back and up
    private static final Vec3 LIFT = new Vec3(-6, -26, -18);    // up, ready to bring down
    private static final Vec3 MAW = new Vec3(-2, -2, -26);      // the grip meets the mouth
    private static final Vec3 COCK = new Vec3(-10, -30, 8);     // high behind
    private static final Vec3 FLING = new Vec3(-6, -18, -40);   // thrown forward

    private static final Vec3 FISTS_UP = new Vec3(-10, -34, -6);
    private static final Vec3 FISTS_DOWN = new Vec3(-7, 22, -34);

    private static final Vec3 SPREAD = new Vec3(-34, -12, -12);
    private static final Vec3 SWING_OUT = new Vec3(-40, 0, -4);
    private static final Vec3 SWING_ACROSS = new Vec3(16, 6, -40); // across the chest

    private static final Vec3 CLUTCH = new Vec3(-12, 14, -15);  // hands about the throat

    /**
     * Where the grip is, in model space, kept within reach of the shoulder.
     * {@code metre} is the tick within the attack {@code state}; {@code held}
     * tells whether something is in the grip and {@code quarry} is where the
     * grab reaches; {@code walk}, {@code speed} and {@code age} drive the
     * resting sway.
     */
    public static Vec3 grip(
        boolean left,
        int state,
        float metre,
        boolean held,
        Vec3 quarry,
        float walk,
        float speed,
        float age
    ) {
        Vec3 rest = rest(left, walk, speed, age);
        // Only the right arm grabs or swipes right, and only the left swipes left. The idle arm
        // keeps its walking rest.
        Vec3 reached = switch (state) {
            case GRAB -> left ? rest : grab(metre, held, quarry, rest);
            case SLAM -> slam(left, metre, rest);
            case SWIPE_RIGHT -> left ? rest : swipe(false, metre, rest);
            case SWIPE_LEFT -> left ? swipe(true, metre, rest) : rest;
            case ROAR -> roar(left, metre, rest, age);
            case MEND -> clutch(left, metre, rest, age);
            default -> rest;
        };
        // Every pose, rest included, is pulled back inside REACH here.
        return clampToReach(left, reached);
    }

    /**
     * At rest the arms swing with the walk, one lifted as the other comes
     * forward, scaled by the walk amount, with a slow sway on top.
     */
    private static Vec3 rest(boolean left, float walk, float speed, float age) {
        // Adding π puts the left arm half a stride out of phase with the right.
        float stride = walk * 0.45F + (left ? (float) Math.PI : 0.0F);
        float swing = Mth.sin(stride);
        // Only the forward half of the cycle lifts the arm. The other half leaves y at rest.
        float plant = Math.max(0.0F, Mth.cos(stride));
        // The sway sign follows the mirrored x, so a positive sine moves either hand outward. The
        // 2-radian offset keeps the two arms out of step.
        double dx = mirror(left, REST.x) + (left ? 1 : -1) * Mth.sin(age * 0.05F + (left ? 2.0F : 0.0F)) * 0.6;
        double dy = REST.y - plant * 7.0 * speed;
        double dz = REST.z - swing * 9.0 * speed;
        return new Vec3(dx, dy, dz);
    }

    private static Vec3 grab(float metre, boolean held, Vec3 quarry, Vec3 rest) {
        // The arm winds back over ticks 0 to 10, then strikes the quarry over ticks 10 to 14 with
        // an ease-out, leaving fast and settling on the target.
        if (metre < 10) {
            return ease(rest, WIND, metre / 10);
        }
        if (metre < 14) {
            return ease(WIND, quarry, (metre - 10) / 4, true);
        }
        // A miss eases back to rest over 16 ticks, done by MISS_END (30). Later ticks stay clamped
        // at rest.
        if (!held) {
            return ease(quarry, rest, (metre - 14) / 16F);
        } else if (metre < 28) {
            return ease(quarry, LIFT, (metre - 14) / 14);
        } else if (metre < 46) {
            float bring = (metre - 28) / 18;
            // bring * 2.5 reaches 1 at bring 0.4, which is tick 35.2, so the grip sits at MAW for
            // the rest of this window.
            Vec3 to = ease(LIFT, MAW, Math.min(1, bring * 2.5F));
            // Between ticks 36 and 44 the grip shakes by up to 1.5 in x and moves by half that in
            // y. Since y is down, that is a dip.
            float tear = metre > 36 && metre < 44 ? Mth.sin(metre * 2.3F) * 1.5F : 0;
            return to.add(tear, Math.abs(tear) * 0.5, 0);
        } else if (metre < 58) {
            return ease(MAW, COCK, (metre - 46) / 12);
        } else if (metre < 62) {
            return ease(COCK, FLING, (metre - 58) / 4, true);
        }
        // The arm returns to rest over GRAB_END - 62 = 16 ticks. Past GRAB_END it stays at rest.
        return ease(FLING, rest, Math.min(1, (metre - 62) / (GRAB_END - 62F)));
    }

    private static Vec3 slam(boolean left, float metre, Vec3 rest) {
        Vec3 overhead = mirror(left, FISTS_UP);
        Vec3 down = mirror(left, FISTS_DOWN);
        // The fists rise over 14 ticks, drop in 4 with an ease-out, and return over 16 ticks by
        // SLAM_END.
        if (metre < RAISED) {
            return ease(rest, overhead, metre / RAISED);
        } else if (metre < SMASHED) {
            return ease(overhead, down, (metre - RAISED) / (float) (SMASHED - RAISED), true);
        }
        return ease(down, rest, Math.min(1, (metre - SMASHED) / (float) (SLAM_END - SMASHED)));
    }

    private static Vec3 roar(boolean left, float metre, Vec3 rest, float age) {
        // The arms go out over 12 ticks and hold there with a fast tremor until ROARED. They come
        // back over 10 ticks by ROAR_END.
        Vec3 out = mirror(left, SPREAD).add(0, Mth.sin(age * 1.9F + (left ? 1.0F : 0.0F)) * 1.5, 0);
        if (metre < 12.0F) {
            return ease(rest, out, metre / 12.0F);
        } else if (metre < ROARED) {
            return out;
        }
        return ease(out, rest, Math.min(1, (metre - ROARED) / (float) (ROAR_END - ROARED)));
    }

    private static Vec3 swipe(boolean left, float metre, Vec3 rest) {
        Vec3 out = mirror(left, SWING_OUT);
        Vec3 across = mirror(left, SWING_ACROSS);
        // The arm swings out over 6 ticks, across in 4, and back over 10 by SWIPE_END.
        if (metre < SWUNG) {
            return ease(rest, out, metre / SWUNG);
        } else if (metre < SWEPT) {
            return ease(out, across, (metre - SWUNG) / (float) (SWEPT - SWUNG), true);
        }
        return ease(across, rest, Math.min(1, (metre - SWEPT) / (float) (SWIPE_END - SWEPT)));
    }

    private static Vec3 clutch(boolean left, float metre, Vec3 rest, float age) {
        Vec3 hold = mirror(left, CLUTCH)
            .add(Mth.sin(age * 1.3F + (left ? 1.0F : 0.0F)) * 0.6,
                 Mth.sin(age * 0.9F + (left ? 2.0F : 0.0F)) * 0.5, 0);
        // The hands reach the throat by tick 10 and hold there with a tremor. Nothing brings them
        // back while the state stays MEND.
        return ease(rest, hold, metre / 10.0F);
    }

    private static Vec3 ease(Vec3 a, Vec3 b, float t) {
        return ease(a, b, t, false);
    }

    private static Vec3 ease(Vec3 a, Vec3 b, float t, boolean linearIn) {
        // t is clamped first, so callers may pass ticks beyond a phase's end.
        t = Mth.clamp(t, 0, 1);
        // For t = 0.5 the ease-out branch gives 0.75 and smoothstep gives 0.5. Both map 0 to 0 and
        // 1 to 1.
        float e = linearIn ? 1 - (1 - t) * (1 - t) : t * t * (3 - 2 * t); // smoothstep or ease-out
        return a.lerp(b, e);
    }

    /**
     * Flips a pose across the model's centre line for the left arm.
     */
    private static Vec3 mirror(boolean left, Vec3 p) {
        return left ? new Vec3(-p.x, p.y, p.z) : p;
    }

    private static double mirror(boolean left, double x) {
        return left ? -x : x;
    }

    private static Vec3 clampToReach(boolean left, Vec3 p) {
        Vec3 from = shoulder(left);
        Vec3 d = p.subtract(from);
        double len = d.length();
        // A zero-length offset passes the first test, so the division never sees a len of 0.
        return len <= REACH ? p : from.add(d.scale(REACH / len));
    }

    public static Vec3 shoulder(boolean left) {
        // The left shoulder sits at +x, which matches the left poses that mirror negates.
        return new Vec3(left ? SHOULDER_X : -SHOULDER_X, SHOULDER_Y, SHOULDER_Z);
    }

    /**
     * Model space to the world: sixteenths to blocks, x flipped, rotated by the
     * body yaw, and y measured down from 1.501 blocks above the feet.
     */
    public static Vec3 toWorld(Vec3 model, double x, double y, double z, float bodyYaw) {
        // For example, model (0, 24, 0) lands 0.001 blocks above the feet, at the entity's x and
        // z.
        double lx = -model.x / 16;
        double ly = 1.501 - model.y / 16;
        double lz = model.z / 16;
        // At yaw 0 the angle is 180°, so world x gains about model.x / 16 and world z loses about
        // model.z / 16.
        float angle = (180 - bodyYaw) * Mth.DEG_TO_RAD;
        double c = Mth.cos(angle);
        double s = Mth.sin(angle);
        return new Vec3(x + lx * c + lz * s, y + ly, z - lx * s + lz * c);
    }

    /** Exactly {@link #toWorld}, reversed. */
    public static Vec3 toModel(Vec3 world, double x, double y, double z, float bodyYaw) {
        double wx = world.x - x;
        double wz = world.z - z;
        float angle = (180 - bodyYaw) * Mth.DEG_TO_RAD;
        double c = Mth.cos(angle);
        double s = Mth.sin(angle);
        // The transposed rotation undoes the one in toWorld. For y, only the offset and sign need
        // undoing.
        double lx = wx * c - wz * s;
        double lz = wx * s + wz * c;
        return new Vec3(-lx * 16, (1.501 - (world.y - y)) * 16, lz * 16);
    }
}
