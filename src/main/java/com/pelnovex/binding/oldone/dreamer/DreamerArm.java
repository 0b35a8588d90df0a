package com.pelnovex.binding.oldone.dreamer;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * One of the boss's two arms. While free it rests at its place or drifts
 * over the water; when sent it slams, sweeps or grasps, then goes back.
 */
public final class DreamerArm {

    public static final byte REST = 0;
    public static final byte DRIFT = 1;
    /** Slam: raised high overhead, then brought down hard. */
    public static final byte SLAM = 2;
    /** Sweep: swung across from one side to the other. */
    public static final byte SWEEP = 3;
    /** Grasp: reaches down open-handed and closes on the player. */
    public static final byte GRASP = 4;
    /** Sink: slowly goes under where it is. */
    public static final byte SINK = 5;
    /** Falter: slumps beside its resting place, trembling. */
    public static final byte FALTER = 6;

    // Slam timetable, in ticks of the act's age.
    public static final int SLAM_SINK = 8;
    /**
     * SLAM_FOLLOW is 28, SLAM_DROP 38, SLAM_HIT 42, SLAM_LIE 62 and SLAM_END 92. Each stage counts
     * from the one before, so moving one shifts all later ones.
     */
    public static final int SLAM_FOLLOW = 20 + 8;
    public static final int SLAM_DROP = SLAM_FOLLOW + 10;
    public static final int SLAM_HIT = SLAM_DROP + 4;
    public static final int SLAM_LIE = SLAM_HIT + 20;
    public static final int SLAM_END = SLAM_LIE + 30;

    // Sweep timetable.
    public static final int SWEEP_DRAW = 24;
    /**
     * SWEEP_SWING is 50 and SWEEP_END 80, so the swing itself takes 26 ticks.
     */
    public static final int SWEEP_SWING = SWEEP_DRAW + 26;
    public static final int SWEEP_END = SWEEP_SWING + 30;

    // Grasp timetable.
    public static final int GRASP_FOLLOW = 20 + 8;
    /**
     * GRASP_CLOSE is 38, GRASP_SHUT 42, GRASP_LIFT 78, GRASP_HOLD 150 and GRASP_END 186. Grasping
     * reuses SLAM_SINK, 8, as its rise tick.
     */
    public static final int GRASP_CLOSE = GRASP_FOLLOW + 10;
    public static final int GRASP_SHUT = GRASP_CLOSE + 4;
    public static final int GRASP_LIFT = GRASP_SHUT + 36;
    /** When the hold ends and the hand lets go. */
    public static final int GRASP_HOLD = GRASP_SHUT + 108;
    public static final int GRASP_END = GRASP_HOLD + 36;

    public static final int RECOIL_TICKS = 30;

    /** How far round from straight ahead the sweep starts and ends, per hand. */
    public static final double SWEEP_HALF = Math.toRadians(76);
    /** Reach of the sweep. */
    public static final double SWEEP_REACH = 30.0;
    /** Nearest and farthest radius of the sweep's arc. */
    public static final double SWEEP_NEAR = 9.5;
    public static final double SWEEP_FAR = 19.5;
    /** How far the grip sits back from a spot it reaches over. */
    public static final double MIDDLE = 4.5;
    private static final double TIP_OUT = 6.5;
    private static final double WALL_IN = 18.5;

    /** Which of the two arms this is: 0 or 1. */
    public final int index;
    /** +1 for arm 0, -1 for arm 1. */
    public final int handed;

    byte act = REST;
    int age;

    /** Where the grip is, and which way it points. */
    Vec3 pos = Vec3.ZERO;
    Vec3 dir = new Vec3(0, 0, 1);
    Vec3 palm = new Vec3(0, -1, 0);
    float curl = 0.35f;
    /** How far the hand is spread open. */
    float spread = 0;

    /** Where the arm has been sent to hit. */
    Vec3 spot = Vec3.ZERO;
    @Nullable
    ServerPlayer mark;

    /** The sweep's angle round the vertical, swept out over the timetable. */
    double arcFrom, arcTo, arcLast;
    /**
     * UUIDs already struck in the current act. start clears it, and skipTo leaves it.
     */
    final Set<UUID> hit = new HashSet<>();

    /** The thing a closed hand has hold of, for as long as it has it. */
    @Nullable
    ServerPlayer held;
    float taken;
    /** Ticks left of being knocked back towards the boss. */
    int recoil;

    /**
     * Raised whenever age jumps instead of counting up, by start and by skipTo.
     */
    boolean resync = true;

    public DreamerArm(int index) {
        this.index = index;
        this.handed = index == 0 ? 1 : -1;
    }

    // ---- reading the arm -----------------------------------------------

    public byte act() {
        return act;
    }

    public int age() {
        return age;
    }

    public Vec3 grip() {
        return pos;
    }

    public Vec3 dir() {
        return dir;
    }

    public Vec3 palm() {
        return palm;
    }

    public float curl() {
        return curl;
    }

    public float spread() {
        return spread;
    }

    // ---- placing and directing it --------------------------------------

    /** Puts the grip at a place, pointing and turned the given ways. */
    public void place(Vec3 grip, Vec3 dir, Vec3 palm) {
        this.pos = grip;
        this.dir = dir.normalize();
        this.palm = palm.normalize();
    }

    public void start(byte what) {
        this.act = what;
        this.age = 0;
        this.hit.clear();
        this.resync = true;
    }

    public void attack(byte what, Vec3 at) {
        start(what);
        this.spot = at;
        if (what == SWEEP) {
            // The sweep swings from the other side across to the arm's own.
            this.arcFrom = -handed * SWEEP_HALF;
            // For arm 0 the arc runs from -76 to +76 degrees, and arm 1 runs the mirror. arcLast
            // starts at arcFrom so the first sweepPasses begins at the arc's start.
            this.arcTo = handed * SWEEP_HALF;
            this.arcLast = arcFrom;
        }
    }

    /** Jump straight to a phase. It keeps the record of who was already hit. */
    void skipTo(int to) {
        // Only a real change of age raises resync.
        if (age == to) {
            return;
        }
        // step adds one to age before the phase runs, so after a jump to GRASP_HOLD the next tick
        // is already GRASP_HOLD + 1, and the age == GRASP_HOLD branch in grasping does not run.
        this.age = to;
        this.resync = true;
    }

    boolean threatening() {
        return switch (act) {
            case SLAM -> age < SLAM_LIE;
            case SWEEP -> age < SWEEP_SWING;
            // The grasp stays dangerous four ticks past the hold, up to age 154.
            case GRASP -> age < GRASP_HOLD + 4;
            default -> false;
        };
    }

    boolean free() {
        return act == REST || act == DRIFT;
    }

    // ---- movement helpers ----------------------------------------------

    /** Move the grip part of the way towards a point, no faster than {@code most}. */
    void toward(Vec3 goal, double ease, double most) {
        // Example: a goal 10 away with ease 0.06 gives a step of 0.6, cut to a most of 0.4.
        Vec3 d = goal.subtract(pos).scale(ease);
        double len = d.length();
        if (len > most) {
            d = d.scale(most / len);
        }
        pos = pos.add(d);
    }

    void turn(Vec3 wantDir, Vec3 wantPalm, double k) {
        dir = dir.lerp(wantDir.normalize(), k).normalize();
        palm = palm.lerp(wantPalm.normalize(), k).normalize();
    }

    void pose(float wantCurl, float wantSpread, float k) {
        curl = Mth.lerp(k, curl, wantCurl);
        spread = Mth.lerp(k, spread, wantSpread);
    }

    // ---- the phases ----------------------------------------------------

    /** Where the palm points while the hand rests: down and tilted to the arm's side. */
    Vec3 restPalm() {
        // Normalised, this is about (±0.91, -0.41, 0).
        return new Vec3(handed, -0.45, 0).normalize();
    }

    /** Step the arm one tick. */
    public void step(World w) {
        // age counts on even while recoiling, so the act's timetable keeps running through the
        // recoil while its phases are not stepped.
        age++;
        double surface = w.surface();

        // Recoil: drawn back towards the boss, first rising, then sinking,
        // never more than two below the surface.
        if (recoil > 0) {
            // Decremented before the test below. From 30 the arm rises while recoil is 29 down to
            // 21, which is nine ticks, then sinks for the last 21. The 0.35 step is level only and
            // heads towards home.
            recoil--;
            Vec3 home = w.home();
            Vec3 back = pos.add(new Vec3(home.x - pos.x, 0, home.z - pos.z).normalize().scale(0.35))
                .add(0, recoil > 20 ? 0.25 : -0.12, 0);
            // Never lower than two under the surface.
            pos = new Vec3(back.x, Math.max(surface - 2, back.y), back.z);
            pose(0.85f, 0, 0.3f);
            return;
        }

        switch (act) {
            case REST -> rest(w, false);
            case DRIFT -> rest(w, true);
            case SLAM -> slamming(w, surface);
            case SWEEP -> sweeping(w, surface);
            case GRASP -> grasping(w, surface);
            case SINK -> {
                // SINK has no end of its own. The arm stays sunk until another act is started.
                toward(new Vec3(pos.x, surface - 5, pos.z), 0.06, 0.12);
                pose(0.5f, 0, 0.05f);
            }
            // Slumped out and down from the resting place, the hand trembling.
            case FALTER -> {
                Vec3 goal = w.restGrip(this).add(handed * 1.5, -0.15, 2.0);
                toward(goal, 0.08, 0.3);
                turn(w.restDir(this).add(0, -0.10, 0), restPalm(), 0.06);
                pose(0.62f + 0.18f * Mth.sin(age * 0.37f + index), 0, 0.15f);
            }
            // Any other act falls back to REST.
            default -> start(REST);
        }
    }

    /** At rest the arm keeps to its place. Drifting, it wanders over the
        water in front of the boss. */
    private void rest(World w, boolean searching) {
        Vec3 goal = w.restGrip(this);
        Vec3 want = w.restDir(this);
        if (searching) {
            Vec3 home = w.home();
            // t grows 0.006 a tick, so one full side-to-side swing takes about 1047 ticks. The 2.3
            // offset keeps the two arms out of step.
            double t = w.now() * 0.006 + index * 2.3;
            goal = new Vec3(w.middleX() + Math.sin(t) * 12 - handed * 4, w.surface() + 0.12,
                home.z + 20 + Math.sin(t * 0.7 + 1) * 10);
            want = new Vec3(Math.cos(t) * 0.7, -0.04, 1);
        }
        // Drifting moves at most 0.22 a tick, against 0.4 at rest.
        toward(goal, 0.06, searching ? 0.22 : 0.4);
        turn(want, restPalm(), 0.08);
        pose(searching ? 0.5f : 0.38f, 0, 0.08f);
    }

    // ---- dropped in place on a particular spot --------------------------

    /** The level direction from the boss out to a spot, bent so the
        fingertips stay inside the walls. */
    Vec3 overDir(World w, Vec3 at) {
        Vec3 d = outward(w, at);
        double x = at.x - w.middleX();
        double tip = x + d.x * TIP_OUT;
        if (Math.abs(tip) > WALL_IN) {
            // The fingers, not the grip, are the thing that must not pass the
            // plane: fix the outward lean to whatever the grip allows, then
            // rebuild the unit vector around that component alone.
            double dx = Mth.clamp((Math.copySign(WALL_IN, tip) - x) / TIP_OUT, -1, 1);
            // Example: x = 15 and d.x = 0.8 put the tip at 20.2, past 18.5. dx becomes (18.5 - 15)
            // / 6.5, about 0.54, and z about 0.84. z is the positive root, so a bent direction
            // always faces +z.
            d = new Vec3(dx, 0, Math.sqrt(1 - dx * dx));
        }
        return d;
    }

    /** Where the grip sits to hold the hand {@code height} over a spot,
        reaching along {@code d}. */
    static Vec3 gripOver(Vec3 at, double height, Vec3 d) {
        return at.add(0, height, 0).subtract(d.scale(MIDDLE));
    }

    private static Vec3 outward(World w, Vec3 at) {
        Vec3 home = w.home();
        Vec3 d = new Vec3(at.x - home.x, 0, at.z - home.z);
        // A spot within 0.01 of home, measured level, gives no direction, so straight +z is used.
        return d.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : d.normalize();
    }

    // ---- Slam ------------------------------------------------------------

    /** Sink, rise over the spot, raise the hand, bring it down, lie, go back. */
    private void slamming(World w, double surface) {
        Vec3 d = overDir(w, spot);
        // Keep the raised hand under the ceiling.
        double height = Mth.clamp(w.ceilingOver(spot) - spot.y - 1.0, 1.5, 11.0);

        if (age < SLAM_SINK) {
            // Sink into the water.
            toward(new Vec3(pos.x, surface - 3.5, pos.z), 0.25, 0.9);
            pose(0.4f, 0, 0.2f);
        } else if (age == SLAM_SINK) {
            // Come up under the spot.
            pos = new Vec3(spot.x - d.x * MIDDLE, Math.min(surface, spot.y) - 3.5,
                spot.z - d.z * MIDDLE);
            // The grip starts MIDDLE back from the spot and 3.5 under the lower of the surface and
            // the spot, pointing out and steeply up.
            dir = d.add(0, 0.6, 0).normalize();
            palm = new Vec3(0, -1, 0);
            w.risen(this, false);
        } else if (age < SLAM_DROP) {
            // Rear up over the spot, trembling towards the end.
            toward(gripOver(spot, height, d), 0.28, 1.6);
            turn(d.add(0, -0.20, 0), new Vec3(0, -1, 0), 0.25);
            // Only ages 29 to 37 tremble, the last nine before the drop.
            float tremble = age > SLAM_FOLLOW ? 0.06f * Mth.sin(age * 2.1f) : 0;
            pose(0.10f + tremble, 0.45f, 0.2f);
        } else if (age < SLAM_HIT) {
            // Down: accelerating, palm flat down.
            double k = (age - SLAM_DROP + 1) / 4.0;
            // Over ages 38 to 41, k runs 0.25, 0.5, 0.75, 1, so the lerp weight k*k is 0.0625,
            // 0.25, 0.5625, 1. The hand speeds up and is already on the landing point at 41.
            pos = pos.lerp(gripOver(spot, 0.5, d), k * k);
            turn(d.add(0, -0.05, 0), new Vec3(0, -1, 0), 0.5);
            pose(0, 0, 0.6f);
        } else if (age == SLAM_HIT) {
            // Set exactly, so slamLands always sees the grip 0.5 over the spot.
            pos = gripOver(spot, 0.5, d);
            w.slamLands(this);
        } else if (age < SLAM_LIE) {
            // Lies where it landed, slowly curling.
            pose(0.05f + 0.25f * (age - SLAM_HIT) / 20.0f, 0, 0.1f);
        } else if (age < SLAM_END) {
            goBack(w, age - SLAM_LIE, SLAM_END - SLAM_LIE, surface);
        } else {
            start(REST);
        }
    }

    // ---- Sweep -----------------------------------------------------------

    /** Draw back to the start of the arc, then swing across it and go back. */
    private void sweeping(World w, double surface) {
        // The arc is drawn round the centre the boss gives, not round the grip.
        Vec3 c = w.arcCentre();
        if (age < SWEEP_DRAW) {
            // Move to the start of the arc, splashing.
            double r = SWEEP_NEAR;
            Vec3 goal = c.add(Math.sin(arcFrom) * r, 0.1, Math.cos(arcFrom) * r);
            Vec3 out = new Vec3(Math.sin(arcFrom * 0.6), -0.06, Math.cos(arcFrom * 0.6));
            // Kept 1.5 back along the pointing and lifted by ride where the ground rises.
            toward(goal.subtract(out.scale(1.5)).add(0, w.ride(goal, out, surface), 0), 0.2, 1.2);
            turn(out, new Vec3(-handed * 0.4, -1, 0), 0.2);
            pose(0.62f, 0, 0.15f);
            // Splashes on every third tick, 3, 6 and so on up to 21, since age is already 1 on the
            // first step.
            if (age % 3 == 0) {
                w.splash(pos, 8);
            }
        } else if (age < SWEEP_SWING) {
            if (age == SWEEP_DRAW) {
                w.sweepStarts(this);
            }
            // Over ages 24 to 49, k runs from 1/26 to 1. The smoothstep 3k² - 2k³ starts and ends
            // the turn slowly.
            double k = (age - SWEEP_DRAW + 1) / (double) (SWEEP_SWING - SWEEP_DRAW);
            double eased = k * k * (3 - 2 * k);
            double a = arcFrom + (arcTo - arcFrom) * eased;
            // The hand reaches out mid-swing and comes back in at the ends.
            double r = SWEEP_NEAR + (SWEEP_FAR - SWEEP_NEAR) * Math.sin(Math.PI * k);
            // At k = 0.5 the reach is SWEEP_FAR, 19.5. At k = 1 it is back to SWEEP_NEAR, 9.5.
            Vec3 out = new Vec3(Math.sin(a), -0.04, Math.cos(a));
            // Lifted over the terrain where it rises, and never dropping
            // faster than 0.4 a tick.
            Vec3 at = c.add(Math.sin(a) * r, 0.15, Math.cos(a) * r);
            double lift = w.ride(at, out, surface);
            pos = new Vec3(at.x, Math.max(at.y + lift, pos.y - 0.4), at.z);
            turn(out, new Vec3(-handed * 0.4, -1, 0), 0.6);
            pose(0.12f, 0, 0.3f);
            // sweepPasses gets the whole angle covered since the last tick, so no part of the arc
            // falls between ticks.
            w.sweepPasses(this, arcLast, a);
            arcLast = a;
        } else if (age < SWEEP_END) {
            goBack(w, age - SWEEP_SWING, SWEEP_END - SWEEP_SWING, surface);
        } else {
            start(REST);
        }
    }

    // ---- Grasp -----------------------------------------------------------

    /** Reach down over the spot, close the hand, lift what it holds to the
        boss, hold it, let go and go back. */
    private void grasping(World w, double surface) {
        Vec3 d = overDir(w, spot);
        if (age < SLAM_SINK) {
            toward(new Vec3(pos.x, surface - 3.5, pos.z), 0.25, 0.9);
        } else if (age == SLAM_SINK) {
            pos = new Vec3(spot.x - d.x * MIDDLE, Math.min(surface, spot.y) - 3.5,
                spot.z - d.z * MIDDLE);
            dir = d.add(0, 0.6, 0).normalize();
            palm = new Vec3(0, -1, 0);
            w.risen(this, true);
        } else if (age < GRASP_CLOSE) {
            // Open hand, kept low over the spot and under the ceiling.
            double height = Mth.clamp(w.ceilingOver(spot) - spot.y - 1.0, 1.5, 5.0);
            // Here the height is capped at 5, lower than the slam's 11.
            toward(gripOver(spot, height, d), 0.3, 1.5);
            turn(d.add(0, -0.35, 0), new Vec3(0, -1, 0), 0.25);
            pose(0, 1.0f, 0.2f);
        } else if (age < GRASP_SHUT) {
            // Down on the spot and shut.
            toward(gripOver(spot, 1.0, d), 0.5, 1.5);
            pose(1.0f, 0, 0.45f);
            // Fires once, at age 40, between the close and the shut.
            if (age == GRASP_CLOSE + 2) {
                w.closes(this);
            }
        } else if (age < GRASP_HOLD && w.holding(this)) {
            // k reaches 1 at GRASP_LIFT, 36 ticks after the shut, and stays there until the hold
            // ends.
            double k = Math.min(1.0, (age - GRASP_SHUT) / (double) (GRASP_LIFT - GRASP_SHUT));
            // Lift straight up from the spot, then carry over to the hold,
            // steering by the middle of the closed hand rather than the grip.
            Vec3 lifted = new Vec3(spot.x, Math.min(surface + 8, w.ceilingOver(spot) - 1.5), spot.z);
            // The lift point is 8 over the surface, but kept 1.5 under the ceiling.
            Vec3 want = lifted.lerp(w.hold(), k * k * (3 - 2 * k));
            // The offset runs from the grip to the middle of the closed hand, so that middle, not
            // the grip, arrives at want.
            Vec3 offset = DreamerShape.coilCentre(pos, dir, palm).subtract(pos);
            toward(want.subtract(offset), 0.22, 1.3);
            // Point towards the hold, level.
            Vec3 toHold = w.hold().subtract(pos);
            // With the hold straight above or below there is no level direction, so the current
            // one is kept.
            turn(new Vec3(toHold.x, 0, toHold.z).lengthSqr() < 1.0e-4 ? dir : new Vec3(toHold.x, 0, toHold.z),
                new Vec3(0, -1, 0), 0.08);
            pose(1.0f, 0, 0.3f);
        } else if (age < GRASP_HOLD) {
            // Nothing held: straight to the end of the hold.
            skipTo(GRASP_HOLD);
        } else if (age == GRASP_HOLD) {
            // The hold is over: let go.
            w.letGo(this, true);
        } else if (age < GRASP_END) {
            // Here span is 36, so the hand sinks for 12 ticks before moving under its place.
            goBack(w, age - GRASP_HOLD, GRASP_END - GRASP_HOLD, surface);
        } else {
            start(REST);
        }
    }

    /** Shared homeward leg of the attacks: sink, then come up at the arm's
        place. */
    private void goBack(World w, int age, int span, double surface) {
        // With span 30 the arm sinks for ages 0 to 9, jumps under its resting place at 10, then
        // rises for the rest.
        if (age < span / 3) {
            toward(new Vec3(pos.x, surface - 4, pos.z), 0.2, 0.7);
            pose(0.4f, 0, 0.15f);
        } else {
            if (age == span / 3) {
                // Move underwater to right under the resting place.
                Vec3 rest = w.restGrip(this);
                pos = new Vec3(rest.x, surface - 4, rest.z);
            }
            toward(w.restGrip(this), 0.15, 0.6);
            turn(w.restDir(this), restPalm(), 0.15);
            pose(0.38f, 0, 0.1f);
        }
    }

    // ---- what it holds ---------------------------------------------------

    /** The hand opens and holds nothing any more. */
    void opened() {
        this.held = null;
        // Skip ahead to the end of the hold, never back.
        skipTo(Math.max(age, GRASP_HOLD));
        pose(0, 0.6f, 0.6f);
    }

    // ---- its shape -------------------------------------------------------

    /** The arm's shape right now, rooted at {@code root}. */
    public DreamerShape.Spine shape(Vec3 root, double water) {
        return DreamerShape.arm(root, water, pos, dir, palm, curl, spread, act, 0);
    }

    /** The arm as {@code count} boxes to hit things with. */
    static AABB[] boxes(DreamerShape.Spine sp, int count) {
        AABB[] out = new AABB[count];
        // Only the part from the waterline out, and at least the last two points.
        int from = Math.min(sp.wet, sp.n - 2);
        int len = sp.n - from;
        for (int i = 0; i < count; i++) {
            int a = from + len * i / count;
            int b = from + len * (i + 1) / count;
            out[i] = sp.box(a, Math.max(a, b), 0.9);
        }
        return out;
    }

    // ----------------------------------------------------------------------

    /** Everything the arm needs from the boss and its surroundings. */
    public interface World {
        double surface();

        long now();

        // Rest and search points.
        Vec3 restGrip(DreamerArm hand);

        Vec3 restDir(DreamerArm hand);

        // Geometry.
        Vec3 home();

        double middleX();

        double ceilingOver(Vec3 at);

        double ride(Vec3 at, Vec3 dir, double surface);

        // Attacks.
        Vec3 arcCentre();

        Vec3 hold();

        void risen(DreamerArm hand, boolean grasp);

        void slamLands(DreamerArm hand);

        void sweepStarts(DreamerArm hand);

        void sweepPasses(DreamerArm hand, double from, double to);

        void closes(DreamerArm hand);

        boolean holding(DreamerArm hand);

        void letGo(DreamerArm hand, boolean release);

        void splash(Vec3 at, int n);
    }
}
