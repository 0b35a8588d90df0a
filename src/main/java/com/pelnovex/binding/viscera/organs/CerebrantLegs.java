package com.pelnovex.binding.viscera.organs;

import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The cerebrant's feet. Each foot holds a rest point in the world until the body
 * has carried it far enough, then lifts, arcs forward, and sets down. Feet step
 * in diagonal groups, so one group stays planted while the other swings.
 */
public final class CerebrantLegs {

    /**
     * This must equal the lengths of REST_X, REST_Z, GROUP and the step array.
     */
    public static final int LEGS = 6;

    /** Where each foot sets down, in body-local space, as the body carries it.
     *  Order: front-left, front-right, mid-left, mid-right, back-left, back-right. */
    public static final float[] REST_X = {1.0f, -1.0f, 1.45f, -1.45f, 1.05f, -1.05f};
    public static final float[] REST_Z = {1.1f, 1.1f, 0.1f, 0.1f, -1.0f, -1.0f};

    /** Diagonal gait groups. Group 0 = FL, MR, BL; group 1 = FR, ML, BR. */
    private static final int[] GROUP = {0, 1, 1, 0, 0, 1};

    private static final double STRIDE = 0.55;               // horizontal lag that triggers a step
    private static final float LIFT = 0.35f;                 // peak arc height, blocks

    private final Vec3[] foot = new Vec3[LEGS];              // current plant/target, world
    private final Vec3[] footO = new Vec3[LEGS];             // previous tick (render lerp)
    private final Vec3[] from = new Vec3[LEGS];
    private final Vec3[] to = new Vec3[LEGS];
    private final int[] step = {-1, -1, -1, -1, -1, -1};     // -1 planted, else swing phase ticks
    private int stepTicks = 5;
    private Vec3 last;

    public void tick(CerebrantEntity cerebrant) {
        Level level = cerebrant.level();
        Vec3 pos = cerebrant.position();
        // 16 is four squared, so a move of more than four blocks in one tick re-plants every foot
        // instead of letting them stride across the gap.
        if (last == null || pos.distanceToSqr(last) > 16.0) {
            reset(cerebrant);                                // spawned, loaded, or just teleported
        }
        last = pos;

        // yBodyRot is in degrees. rest() needs radians.
        float yaw = cerebrant.yBodyRot * Mth.DEG_TO_RAD;
        // This is horizontal motion since the previous tick. Vertical movement never feeds the
        // gait.
        Vec3 motion = new Vec3(pos.x - cerebrant.xo, 0.0, pos.z - cerebrant.zo);
        double speed = motion.length();
        // Faster movement means quicker swings.
        stepTicks = speed > 0.12 ? 3 : speed > 0.05 ? 4 : 5;

        // A foot steps once it lags a stride behind its rest point while the other group
        // is planted, or unconditionally once it lags far behind.
        double stridePlant = STRIDE;
        // A foot more than 1.375 blocks behind steps even while the other group is swinging.
        double inGait = STRIDE * 2.5;
        // Which diagonal groups currently have a foot in the air.
        boolean[] lifted = new boolean[2];
        for (int i = 0; i < LEGS; i++) {
            // This is taken before any foot advances, so a foot that touches down this tick still
            // counts its group as lifted.
            if (step[i] >= 0) lifted[GROUP[i]] = true;
        }

        for (int i = 0; i < LEGS; i++) {
            footO[i] = foot[i];
            if (step[i] >= 0) {
                // This uses the current stepTicks, so a speed change mid-swing shortens or
                // stretches the remaining arc. With 5 ticks, t runs 0.2, 0.4 … 1.0.
                float t = (++step[i]) / (float) stepTicks;
                if (t >= 1.0f) {
                    foot[i] = to[i];                         // touchdown, planted exactly
                    step[i] = -1;
                } else {
                    // At t = 0.2, e ≈ 0.10. At t = 0.5, e = 0.5. The sine lift peaks at 0.35
                    // blocks when t = 0.5.
                    float e = t * t * (3.0f - 2.0f * t);     // ease in/out: slow contact
                    foot[i] = from[i].lerp(to[i], e)
                            .add(0, LIFT * Mth.sin(t * Mth.PI), 0);
                }
                continue;
            }

            // At a speed of 0.1 (4-tick steps) the target leads the rest point by 0.6 blocks.
            Vec3 ideal = rest(i, pos, yaw).add(motion.scale(stepTicks * 1.5));  // carried ahead of the body
            double reach = Math.sqrt(Mth.square(foot[i].x - ideal.x) + Mth.square(foot[i].z - ideal.z));
            // This is true only while no foot of the other group is in the air.
            boolean partnerBusy = !lifted[1 - GROUP[i]];
            // A still cerebrant twitches a foot now and then, in its turn.
            boolean twitch = partnerBusy && speed < 0.01 && cerebrant.getRandom().nextInt(260) == 0;

            // Reach is horizontal only. Height differences are caught by the 2.5-block check
            // instead.
            boolean needStep =
                reach > stridePlant && partnerBusy                    // other group planted
                || reach > inGait                                     // override — no stranded feet
                || twitch
                || Math.abs(foot[i].y - pos.y) > 2.5;                 // off a ledge — new ground
            if (!needStep) continue;

            from[i] = foot[i];
            // The landing height is searched around the body's height, not the foot's.
            to[i] = ground(level, ideal, pos.y, cerebrant);
            step[i] = 0;
            // Marking the group at once keeps later feet of the other group from starting in the
            // same tick, unless they pass inGait.
            lifted[GROUP[i]] = true;
        }
    }

    /**
     * Every foot is planted at once. footO matches foot, so rendering draws no streak from the old
     * spot.
     */
    private void reset(CerebrantEntity cerebrant) {
        Vec3 pos = cerebrant.position();
        float yaw = cerebrant.yBodyRot * Mth.DEG_TO_RAD;
        for (int i = 0; i < LEGS; i++) {
            foot[i] = ground(cerebrant.level(), rest(i, pos, yaw), pos.y, cerebrant);
            footO[i] = foot[i];
            step[i] = -1;
        }
    }

    /** A foot's rest position in world space for the given body pose. */
    public static Vec3 rest(int i, Vec3 pos, float yaw) {
        float c = Mth.cos(yaw), s = Mth.sin(yaw);
        // At yaw 0, foot 0 sits at (+1.0, +1.1). At 90°, it sits at (−1.1, +1.0).
        return pos.add(REST_X[i] * c - REST_Z[i] * s, 0, REST_X[i] * s + REST_Z[i] * c);
    }

    /** Settle a foot onto the nearest support near the body's own height. With no
     *  support found, the foot hangs a little below the body. */
    private static Vec3 ground(Level level, Vec3 at, double bodyY, CerebrantEntity cerebrant) {
        // The ray runs from 1.2 above the body to 2.5 below it. Fluids are ignored.
        Vec3 top = new Vec3(at.x, bodyY + 1.2, at.z);
        Vec3 bottom = new Vec3(at.x, bodyY - 2.5, at.z);     // 3.7 blocks of descent
        BlockHitResult hit = level.clip(new ClipContext(top, bottom, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, cerebrant));
        return hit.getType() == HitResult.Type.MISS
                ? new Vec3(at.x, bodyY - 0.4, at.z)          // dangling below the body
                : hit.getLocation().add(0, 0.02, 0);
    }

    /** Current world position of foot i, lerped for smooth rendering. */
    public Vec3 foot(int i, float partialTick) {
        // This is null until the first tick.
        if (foot[i] == null) return null;
        return footO[i] == null ? foot[i] : footO[i].lerp(foot[i], partialTick);
    }
}
