package com.pelnovex.binding.viscera.taker;

import static com.pelnovex.binding.viscera.taker.ArmMath.*;

/**
 * The shared, pure motion model.
 *
 * <p>Given the wound's pose and a time, this class computes where the arm is, one per visitor,
 * each made unique by its seed. It draws nothing and talks to no game state; the renderer just
 * draws what pose() leaves behind.</p>
 *
 * <p>Three principles carry the whole illusion:</p>
 * <ol>
 *   <li><b>The face is the spline's end.</b> The guide curve starts inside the mouth and leaves
 *       it along the outward direction, so the arm always roots in the wound.</li>
 *   <li><b>Length is conserved by construction.</b> The guide's bow is solved so the curve spans
 *       the length the arm is given, so the limb never stretches or snaps as the hand moves.</li>
 *   <li><b>Curve is a choice, not an accident.</b> The guide's bow is the minimum the length
 *       asks, plus a small per-visitor wobble.</li>
 * </ol>
 */
public final class ArmMotion {

    private static final float PI = (float) Math.PI;

    /** age at which the hand starts to emerge from the mouth. */
    public static final int OPEN = 7;
    /** age at which the hand has emerged and starts drifting to the loom point. */
    public static final int OUT = 21;
    /** age at which the hand holds and sways at the loom point. */
    public static final int LOOM = 39;
    /** age at which the hand lunges toward the target. */
    public static final int LUNGE = 52;
    /** age at which the hand closes on the target. */
    public static final int GRAB = 64;
    /** age at which the fist has the prize: the lamp lights and the tug begins. */
    public static final int TAKE = 66;
    /** age at which the tug ends and the lift begins. */
    public static final int TUG = 73;
    /** age at which the hand arrives at the lift point and lingers there. */
    public static final int LIFT = 97;
    /** default age at which the arm withdraws. */
    public static final int WITHDRAW = 151;
    /** ticks the retreat into the mouth takes. */
    public static final int RETREAT = 26;
    /** ticks the mouth takes to close after the retreat. */
    public static final int CLOSE = 12;
    public static final int MAX_BONES = 72;
    /** distance from the wrist to the hand point, along the hand. */
    public static final float PALM = 0.33f;
    /** lantern: distance from the hand point along the hand. */
    public static final float LANTERN_ALONG = 0.44f;
    /** lantern: distance from the hand point along the palm normal. */
    public static final float LANTERN_OUT = 0.5f;
    /** Tension budget: extra length factor at the loom (FOLD) and at the grab (SLACK), with ceilings. */
    private static final float FOLD = 1.45f, SLACK = 1.22f, MOST_FOLD = 7f, MOST_SLACK = 5f;
    /** How deep inside the mouth the arm roots. */
    private static final float INSIDE = 0.9f;
    /** Finger segment lengths per phalanx (root->tip). */
    private static final float[] FINGER_BONES = {0.44f, 0.37f, 0.31f, 0.25f};
    private static final float[] FINGER_SCALE = {1.0f, 1.1f, 1.03f, 0.84f};
    private static final float[] THUMB_BONES = {0.36f, 0.30f, 0.24f};
    /** Per-joint bend for the relaxed, clawed and clenched hand (mixed by claw and grip). */
    private static final float[] RELAXED = {0.12f, 0.14f, 0.12f, 0.10f};
    private static final float[] CLAW    = {-0.22f, 0.10f, 0.30f, 0.45f};
    private static final float[] CLENCHED = {0.55f, 0.62f, 0.62f, 0.55f};
    private static final float[] THUMB_RELAXED = {0.10f, 0.12f, 0.10f};
    private static final float[] THUMB_CLAW    = {-0.05f, 0.25f, 0.35f};
    private static final float[] THUMB_CLENCHED = {0.30f, 0.50f, 0.50f};

    // ---- inputs ----

    /** the mouth face's outward normal. */
    public final float[] face = vec(0, 1, 0);
    /** the direction the arm leaves the mouth in. */
    public final float[] out = vec(0, 1, 0);
    /** where the prize is. */
    public final float[] target = vec(0, 1, 8);
    /** the player's eye: what the lift presents toward. */
    public final float[] eye = vec(0, 1.6f, 8);
    /** the loom's hold point: the hand sways around this. */
    public final float[] loomPoint = vec(0, 4, 3);
    /** the lift's hold point: the hand lingers around this after the tug. */
    public final float[] liftPoint = vec(0, 5, 3);
    /** per-visitor seed for all noise and hashing. */
    public int seed;
    public float woundSize = 1f;
    /** per-wound withdraw age. */
    public float withdrawAt = WITHDRAW;

    /** age at which this delivery is over: withdraw, retreat, then the mouth closes. */
    public float end() { return withdrawAt + RETREAT + CLOSE; }
    public boolean holding;

    // ---- outputs ----

    public final float[] hand = new float[3];
    public final float[] fwd = new float[3];
    public final float[] palm = new float[3];
    public final float[] side = new float[3];
    /** where the lantern light sits. */
    public final float[] lantern = new float[3];
    public float grip, claw, splay, open, lamp;

    /** The arm's joints, from the hand end back to the root inside the mouth. */
    public int bones;
    public final float[][] joint = new float[MAX_BONES + 1][3];
    public final float[] fromWound = new float[MAX_BONES + 1];
    /** Fingers: per-finger root->tip joints, thumb last. */
    public final float[][][] finger = new float[5][5][3];
    public boolean visible;

    // working keys, rebuilt by keys() every frame.
    private float[] in;
    private float[] emerge;
    private float[] loom;
    private float[] grabHand;
    private float[] lift;
    private float[] dirH;
    private float[] rise;
    /** horizontal-ish direction from the loom point to the target. */
    private float[] approach;
    private float[] emergePalm;
    private float[] loomFwd;
    private float[] grabFwd;
    private float[] grabPalm;
    private float[] liftFwd;
    private float[] liftPalm;
    /** arm length kept available from the loom onward, so the arm does not shrink between keys. */
    private float reserve;
    /** bone length scale: grows when the arm is too long for MAX_BONES bones at unit length. */
    private float boneScale = 1f;

    private static final class Pose {
        float[] hand, fwd, palm;
        float grip, claw, splay, fold = 1f;
    }

    /** Compute this frame's pose. Call once per render frame, before drawing anything. */
    public void pose(float age) {
        // Keys are rebuilt every frame so changed inputs take effect at once. This must run before
        // outLength(), which reads reserve.
        keys();

        Pose p = new Pose();
        float outLength;
        if (age < withdrawAt) {
            before(age, p);
            outLength = outLength(age, p);
        } else {
            // Retreat: depart from exactly the pose at withdrawAt, over RETREAT ticks,
            // letting the arm length shrink as the hand goes back in.
            Pose d = new Pose();
            // The pose at withdrawAt is recomputed every frame, so the retreat always starts
            // exactly where the held pose ended.
            before(withdrawAt, d);
            float departing = outLength(withdrawAt, d);
            float u = ramp(age, withdrawAt, withdrawAt + RETREAT);
            retreat(d, u, p);
            // The length shrinks with easeIn(u) but never below what the current hand pose needs.
            outLength = Math.max(needed(p.hand, p.fwd), departing * (1f - easeIn(u)));
        }

        copy(p.hand, hand); copy(p.fwd, fwd); copy(p.palm, palm);
        copy(cross(fwd, palm), side);
        grip = p.grip; claw = p.claw; splay = p.splay;
        copy(madd(madd(hand, fwd, LANTERN_ALONG), palm, LANTERN_OUT), lantern);
        // The mouth opens at birth and closes after the retreat.
        float gone = withdrawAt + RETREAT;
        // The mouth opens over ages 0 to 10 and closes from 3 ticks before the retreat ends until
        // CLOSE ticks after it.
        open = smooth(ramp(age, 0, 10)) * (1f - smooth(ramp(age, gone - 3, gone + CLOSE)));
        // The lamp is lit only when holding: it fades in over 3 ticks from TAKE and out over the 8
        // ticks before the retreat ends.
        lamp = holding ? smooth(ramp(age, TAKE, TAKE + 3))
                * (1f - smooth(ramp(age, gone - 8, gone))) : 0f;

        arm(outLength, age);
        fingers(age);
        // The hand starts at out × -2.3, which with a unit out lies beyond the -2 cutoff and so is
        // hidden.
        visible = age < gone && dot(hand, out) > -2f;
    }

    /** Arm length needed from the mouth to the wrist of a hand at this pose (unbowed guide). */
    private float needed(float[] hand, float[] fwd) {
        float[] wrist = madd(hand, fwd, -PALM);
        return Math.max(0f, guide(wrist, fwd, 0f).length() - INSIDE);
    }
    /** Suggested loom point for a target, relative to the mouth. */
    public static float[] idealLoom(float[] out, float[] target, float[] eye, float height) {
        float reach = reach(target);
        // The lean is 30% of the horizontal reach, at most 3.2, but never less than reach - 7.
        // Example: reach 5 gives 1.5; reach 12 gives 5.
        float lean = Math.min(reach * 0.30f, 3.2f);
        lean = Math.max(lean, reach - 7.0f);
        return add(add(scale(out, 1.5f), scale(UP, level(eye) + height)),
                scale(towards(out, target), lean));
    }
    /** Suggested lift point for a target, relative to the mouth. */
    public static float[] idealLift(float[] out, float[] target, float[] eye, float height) {
        float reach = reach(target);
        // Same rule as the loom, at 32% with a floor of reach - 6.5.
        float lean = Math.min(reach * 0.32f, 3.2f);
        lean = Math.max(lean, reach - 6.5f);
        return add(add(scale(out, 1.0f), scale(UP, level(eye) + height)),
                scale(towards(out, target), lean));
    }
    /** Height offset of the player's feet, ignored unless it is large. */
    private static float level(float[] eye) {
        // 1.62 is taken as the eye height above the feet; offsets within ±3 count as level.
        float feet = eye[1] - 1.62f;
        return Math.abs(feet) > 3f ? feet : 0f;
    }
    private static float reach(float[] target) {
        return length(vec(target[0], 0f, target[2]));
    }
    private static float[] towards(float[] out, float[] target) {
        float reach = reach(target);
        // Below 0.30 of horizontal reach the direction falls back to out's horizontal part, then
        // to +x.
        return reach > 0.30f ? vec(target[0] / reach, 0f, target[2] / reach)
                : normalize(vec(out[0], 0f, out[2]), vec(1, 0, 0));
    }

    /** Build the keys. The reserve at the end depends on the loom and grab keys built before it. */
    private void keys() {
        dirH = towards(out, target);
        // On a downward-facing mouth the rise follows out instead of UP.
        rise = face[1] < -0.5f ? out.clone() : UP.clone();

        in = ArmMath.scale(out, -2.3f);
        emerge = ArmMath.madd(ArmMath.scale(out, 2.0f), rise, 0.9f);
        loom = loomPoint.clone();
        // Loom: palm facing along the approach to the target.
        approach = ArmMath.normalize(sub(target, loom), dirH);
        loomFwd = across(approach, UP);
        // Grip: palm turned down over the target, fingers across the approach.
        grabPalm = ArmMath.normalize(ArmMath.madd(ArmMath.scale(UP, -0.85f), approach, 0.35f));
        grabFwd = ArmMath.across(grabPalm, approach);
        // The hand is set back by the lantern offsets so that, at the grab pose, hand +
        // fwd·LANTERN_ALONG + palm·LANTERN_OUT lands on the target.
        grabHand = madd(madd(target, grabFwd, -LANTERN_ALONG), grabPalm, -LANTERN_OUT);
        emergePalm = across(out, dirH);
        // Lift: palm facing the player's eye.
        lift = liftPoint.clone();
        liftPalm = normalize(sub(eye, lift), dirH);
        liftFwd = across(liftPalm, UP);

        // Tension budgets: extra length beyond each key's own need, with a ceiling.
        float atLoom = needed(loom, loomFwd);
        float atGrab = needed(grabHand, grabFwd);
        // Reserve is the larger of the loom and grab needs, each with a capped surplus. Example:
        // atLoom 6 gives 6 + min(2.7, 7) = 8.7, atGrab 10 gives 10 + min(2.2, 5) = 12.2, so
        // reserve is 12.2.
        reserve = Math.max(atLoom + Math.min(atLoom * (FOLD - 1f), MOST_FOLD),
                           atGrab + Math.min(atGrab * (SLACK - 1f), MOST_SLACK));
    }

    /** Pose before withdraw: inside, emerge, loom, lunge, grab and tug, lift, linger. */
    private void before(float age, Pose o) {
        if (age < OPEN) {
            // held inside the mouth.
            set(o, in, out, emergePalm, 0.60f, 0, 0);
        } else if (age < OUT) {
            // emerge on a jerky pull.
            float u = jerky(easeOut(ramp(age, OPEN, OUT)));
            set(o, lerp(in, emerge, u), out, emergePalm, 0.60f - 0.35f * u, 0, 0.30f * u);
        } else if (age < LOOM) {
            // arc up to the loom point, turning the palm toward the target.
            float u = ramp(age, OUT, LOOM), e = easeInOut(u), s = smooth(u);
            float[] at = madd(lerp(emerge, loom, e), rise, (float) Math.sin(PI * e) * 0.7f);
            set(o, at, blend(out, loomFwd, s), blend(emergePalm, approach, s),
                    0.25f * (1f - e), s, 0.30f + 0.70f * s);
            o.fold = 1f + (FOLD - 1f) * s;
        } else if (age < LUNGE) {
            // hold at the loom point with a small drift and a slow head-cock.
            float t = age - LOOM;
            float[] sway = vec(0.12f * noise(seed + 21, t * 0.12f),
                               0.10f * noise(seed + 22, t * 0.10f),
                               0.12f * noise(seed + 23, t * 0.12f));
            float[] f = rotate(loomFwd, normalize(cross(loomFwd, approach), UP),
                               0.12f * (float) Math.sin(t * 0.30f));
            set(o, add(loom, sway), f, approach, 0, 1, 1f);
        } else if (age < GRAB) {
            // draw back a touch, then lunge at the target, turning the palm down on the way.
            float u = ramp(age, LUNGE, GRAB);
            // For the first 30% the hand draws back up to 0.12 of the way, then it eases all the
            // way to grabHand.
            float w = u < 0.30f ? -0.12f * (float) Math.sin(PI * u / 0.30f)
                    : easeInOut((u - 0.30f) / 0.70f);
            float turn = smooth(ramp(u, 0.20f, 0.85f));
            // Clamping w at 0 keeps the arc from dipping during the draw-back.
            float[] at = madd(lerp(loom, grabHand, w), rise, 0.8f * (float) Math.sin(PI * Math.max(0f, w)));
            set(o, at, blend(loomFwd, grabFwd, turn), blend(approach, grabPalm, turn), 0, 1, 1f);
        } else if (age < TUG) {
            // close the fist, then tug back and up once.
            float g = easeOut(ramp(age, GRAB, GRAB + 4));
            // A single hump between TAKE and TUG; it is zero from GRAB to TAKE, so the fist closes
            // in place.
            float tug = (float) Math.sin(PI * ramp(age, TAKE, TUG));
            float[] at = madd(madd(grabHand, approach, -0.45f * tug), rise, 0.30f * tug);
            set(o, at, grabFwd, grabPalm, g, 1f - g, 1f - 0.85f * g);
        } else if (age < LIFT) {
            // arc up to the lift point, turning the palm toward the player's eye.
            float u = easeInOut(ramp(age, TUG, LIFT));
            float s = (float) Math.sin(PI * u);
            float[] at = madd(madd(lerp(grabHand, lift, u), rise, 0.9f * s), approach, -0.6f * s);
            float t = smooth(u);
            set(o, at, blend(grabFwd, liftFwd, t), blend(grabPalm, liftPalm, t), holding ? 1f : 0.8f, 0, 0.15f);
        } else {
            // linger at the lift point until withdraw.
            float t = age - LIFT;
            float[] sway = vec(0.35f * noise(seed + 11, t * 0.05f),
                               0.22f * noise(seed + 12, t * 0.04f) + 0.10f * (float) Math.sin(t * 0.09f),
                               0.35f * noise(seed + 13, t * 0.05f));
            // one slow lean toward the target and back.
            sway = madd(sway, dirH, 1.1f * smooth(ramp(t, 8, 26)) * (1 - smooth(ramp(t, 34, 50))));
            // slow turns of the palm around the vertical, and a small wrist roll.
            float turn = 0.55f * (float) Math.sin(t * 0.06f) + 0.20f * noise(seed + 14, t * 0.03f);
            float[] p = rotate(liftPalm, UP, turn);
            float[] f = rotate(liftFwd, normalize(cross(liftFwd, p)), 0.15f * (float) Math.sin(t * 0.05f));
            // a held fist tightens and loosens slightly.
            float g = holding ? 1f - 0.12f * Math.max(0f, noise(seed + 15, t * 0.30f)) : 0.8f;
            set(o, add(lift, sway), f, p, g, 0, 0.15f);
        }
    }

    /** Retreat from the pose at withdraw: lift a little, then curve back out of sight into the mouth. */
    private void retreat(Pose from, float u, Pose o) {
        float e = easeIn(u);
        float[] lifted = madd(from.hand, rise, 0.6f);
        float[] at = ArmMath.bezier(from.hand, lifted, madd(emerge, out, 0.8f), in, e);
        // Runs 1.4 times faster than u, so the turn back toward out leads the path into the mouth.
        float s = smooth(u * 1.4f);
        set(o, at, blend(from.fwd, out, s), blend(from.palm, emergePalm, s),
                holding ? 1f : from.grip + (0.6f - from.grip) * s, from.claw * (1f - s), from.splay * (1f - s));
    }

    // ---- the arm ----

    private float outLength(float age, Pose p) {
        float needed = needed(p.hand, p.fwd);
        // Before LOOM the length is the need times fold, with the surplus capped at MOST_FOLD.
        // From LOOM on it never drops below reserve, so the arm does not shrink between keys.
        if (age < LOOM) return needed + Math.min(needed * (p.fold - 1f), MOST_FOLD);
        return Math.max(needed, reserve);
    }

    /** Direction the guide bows in: up, back from the target and to one side, kept out of the face. */
    private float[] bowDirection(float[] chord) {
        float[] side = normalize(cross(UP, dirH), vec(1, 0, 0));
        // The seed picks the bow side once, so a visitor always bows to the same side.
        float[] want = madd(madd(UP, dirH, -0.8f), side, hash(seed, 1) < 0.5f ? -0.6f : 0.6f);
        float into = dot(want, face);
        // Tilts the wanted bow until it has at least 0.3 along the face normal.
        if (into < 0.3f) want = madd(want, face, 0.3f - into);
        float[] b = across(normalize(chord, out), want);
        into = dot(b, face);
        // Checked again after across(), so the final bow keeps at least 0.1 along the face normal.
        return into < 0.1f ? normalize(madd(b, face, 0.1f - into)) : b;
    }

    private Guide guide(float[] wrist, float[] wristDir, float bow) {
        float[] origin = scale(out, -INSIDE);
        float[] chord = ArmMath.sub(wrist, origin);
        float c = length(chord);
        // Control arms follow the chord but are clamped. Example: a chord of 10 gives k1 = 3.6 and
        // k2 = 3.0; a chord of 1 gives 0.5 and 0.3.
        float k1 = Math.max(0.5f, Math.min(4.5f, c * 0.36f));
        float k2 = Math.max(0.3f, Math.min(3.5f, c * 0.30f));
        // The second control point lies k1 beyond the face along out, so the guide leaves the
        // mouth along out.
        return new Guide(origin, madd(origin, out, INSIDE + k1), madd(wrist, wristDir, -k2), wrist,
                bowDirection(chord), bow);
    }
    /** The arm's guide curve: a cubic Bezier from inside the mouth to the wrist, bowed sideways. */
    private static final class Guide {
        final float[] a, b, c, d, bowDir;
        final float bow;
        Guide(float[] a, float[] b, float[] c, float[] d, float[] bowDir, float bow) {
            this.a = a; this.b = b; this.c = c; this.d = d; this.bowDir = bowDir; this.bow = bow;
        }
        float[] at(float t) {
            float s = (float) Math.sin(PI * t);
            // The sin² envelope is zero at both ends, and so is its slope, so the bowed curve
            // still starts at the root, ends at the wrist and keeps the Bezier's end tangents.
            return madd(bezier(a, b, c, d, t), bowDir, bow * s * s);
        }
        float length() {
            float total = 0;
            float[] prev = a;
            // A 24-segment polyline, which comes out slightly short of the true curve length.
            for (int i = 1; i <= 24; i++) {
                float[] p = at(i / 24f);
                total += distance(prev, p);
                prev = p;
            }
            return total;
        }
    }

    private void arm(float outLength, float age) {
        float[] wrist = madd(hand, fwd, -PALM);
        // A wrist more than 0.45 behind the face along out means no bones are drawn.
        if (dot(wrist, out) < -0.45f) { bones = 0; return; } // the hand is still inside the mouth
        // 1) If the straight guide is shorter than the arm, bisect for the least bow that
        // makes it as long as the arm.
        float want = outLength + INSIDE;
        float bow = 0;
        // When the straight guide is already at least as long as want, the bow stays 0 and the arm
        // follows the longer guide.
        if (guide(wrist, fwd, 0).length() < want) {
            // Bisection for the least bow: hi doubles until the guide is long enough or hi reaches
            // 64, then 12 halvings narrow the bracket to hi/4096. If even hi is too short, the bow
            // ends up near hi.
            float lo = 0, hi = Math.max(1f, want * 0.5f);
            while (guide(wrist, fwd, hi).length() < want && hi < 64f) hi *= 2f;
            for (int i = 0; i < 12; i++) {
                float mid = (lo + hi) * 0.5f;
                if (guide(wrist, fwd, mid).length() < want) lo = mid; else hi = mid;
            }
            bow = (lo + hi) * 0.5f;
        }
        // 2) A small per-visitor wobble of the bow.
        bow += 0.12f * (float) Math.sin(age * 0.10f + seed);
        // The wobble can push the bow below zero, so it is clamped here.
        Guide g = guide(wrist, fwd, Math.max(0f, bow));

        // Place the joints by arc length along the sampled guide, walking back from the wrist.
        boneScale = Math.max(1f, want / 68.4f);
        int samples = 48;
        float[][] pts = new float[samples + 1][];
        float[] arc = new float[samples + 1];
        for (int i = 0; i <= samples; i++) {
            pts[i] = g.at(i / (float) samples);
            if (i > 0) arc[i] = arc[i - 1] + distance(pts[i - 1], pts[i]);
        }
        float total = arc[samples];
        float[] bowDir = g.bowDir;
        // Bone twitching is full while emerging, reduced through the loom, smallest from the lunge
        // to the lift, and partial while lingering.
        float twitchy = age < OUT ? 1f : age < LUNGE ? 0.70f : age < LIFT ? 0.25f : 0.60f;
        float[][] placed = new float[MAX_BONES + 1][];
        float[] along = new float[MAX_BONES + 1];
        int n = 0;
        float c = 0f;
        while (n <= MAX_BONES) {
            float s = total - c;
            // At n == MAX_BONES the root is placed whatever arc is left, so at most MAX_BONES + 1
            // joints are written, matching the size of joint and fromWound.
            if (s <= 0f || n == MAX_BONES) { // the root, inside the mouth
                placed[n] = g.a.clone(); along[n] = -INSIDE; n++; break;
            }
            int i = indexAt(arc, s);
            // Guards against a zero-length sample segment.
            float f = (s - arc[i]) / Math.max(1e-5f, arc[i + 1] - arc[i]);
            float[] p = lerp(pts[i], pts[i + 1], f);
            // The wrist joint (n == 0) gets no crook, so it meets the hand exactly.
            if (n > 0) {
                float[] t = normalize(ArmMath.sub(pts[i + 1], pts[i]), out);
                // The crook is perpendicular to the tangent and turned about it by a seeded angle,
                // so each joint kinks the same way every frame for a given visitor.
                float[] e = rotate(across(t, bowDir), t, hash(seed, 200 + n) * 2f * PI);
                float spasm = Math.max(0f, Math.abs(noise(seed + n * 7, age * 0.35f)) - 0.55f) * 2.2f * twitchy;
                float crook = boneLength(n) * (0.15f + 0.16f * hash(seed, 300 + n) + 0.15f * spasm);
                // Zero crook for arc positions up to 0.9 from the root, rising to full at 2.1, so
                // the first stretch past the root stays straight.
                crook *= ramp(s, 0.9f, 2.1f); // joints near the mouth stay straight
                p = madd(p, e, crook);
            }
            placed[n] = p;
            along[n] = s - INSIDE;
            n++;
            c += boneLength(n - 1);
        }
        bones = n - 1;
        // Joints were placed from the wrist back to the root; this reverses them, so joint[0] is
        // the root at -INSIDE and joint[bones] is the wrist.
        for (int k = 0; k < n; k++) {
            copy(placed[n - 1 - k], joint[k]);
            fromWound[k] = along[n - 1 - k];
        }
    }

    /** Index of the last sample whose arc length is at most s. */
    private static int indexAt(float[] arc, float s) {
        // hi stops at length - 2, so the caller's arc[i + 1] and pts[i + 1] are always valid.
        int lo = 0, hi = arc.length - 2;
        while (lo < hi) { int mid = (lo + hi + 1) >>> 1; if (arc[mid] <= s) lo = mid; else hi = mid - 1; }
        return lo;
    }

    /** per-bone length, varied by seed and scaled by boneScale. */
    private float boneLength(int n) {
        return (0.92f + 0.34f * hash(seed, 100 + n)) * boneScale;
    }

    // ---- fingers ----

    private void fingers(float age) {
        float twitchy = age < LUNGE ? 1f : age < LIFT ? 0.30f : 0.80f;
        for (int k = 0; k < 4; k++) {
            // Four finger bases spaced 0.113 apart across the hand, from -0.17 to about 0.17 along
            // side.
            float[] base = madd(madd(madd(hand, fwd, 0.297f), side, -0.17f + 0.113f * k), palm, -0.02f);
            // (k - 1.5) fans the fingers symmetrically about fwd, wider as splay grows.
            float[] dir = rotate(fwd, palm, (k - 1.5f) * (0.06f + 0.20f * splay));
            float[] axis = normalize(cross(dir, palm), side);
            float len = FINGER_SCALE[k] * (0.95f + 0.10f * hash(seed, 400 + k));
            float[] at = base;
            copy(at, finger[k][0]);
            for (int j = 0; j < 4; j++) {
                float bend = lerp3(RELAXED[j], CLAW[j], CLENCHED[j], claw, grip)
                        + 0.16f * twitchy * (1f - grip) * noise(seed * 31 + k * 5 + j, age * 0.45f);
                dir = rotate(dir, axis, bend);
                at = madd(at, dir, FINGER_BONES[j] * len);
                copy(at, finger[k][j + 1]);
            }
        }
        float[] base = madd(madd(madd(hand, fwd, -0.06f), side, 0.190f), palm, 0.03f);
        float[] open = normalize(madd(madd(scale(fwd, 0.45f), side, 0.80f), palm, 0.25f));
        float[] shut = normalize(madd(madd(scale(fwd, 0.60f), side, 0.15f), palm, 0.80f));
        float[] dir = normalize(lerp(open, shut, grip));
        float[] axis = normalize(cross(dir, normalize(madd(palm, side, -0.6f))), side);
        float[] at = base;
        copy(at, finger[4][0]);
        for (int j = 0; j < 3; j++) {
            float bend = lerp3(THUMB_RELAXED[j], THUMB_CLAW[j], THUMB_CLENCHED[j], claw, grip)
                    + 0.10f * twitchy * (1f - grip) * noise(seed * 37 + j, age * 0.40f);
            dir = rotate(dir, axis, bend);
            at = madd(at, dir, THUMB_BONES[j]);
            copy(at, finger[4][j + 1]);
        }
        copy(at, finger[4][4]); // the thumb has one joint fewer; its last slot repeats the tip
    }

    private static float lerp3(float rest, float clawed, float clenched, float claw, float grip) {
        // Claw mixes first, then grip pulls toward the clenched bend; at grip 1 the result is
        // clenched whatever the claw.
        float a = rest + (clawed - rest) * claw;
        return a + (clenched - a) * grip;
    }

    // ---- vector helpers ----

    /** Rotate unit vector a toward b by fraction t of the angle between them. */
    private static float[] blend(float[] a, float[] b, float t) {
        float angle = (float) Math.acos(Math.max(-1f, Math.min(1f, dot(a, b))));
        // Near-equal vectors return b directly.
        if (angle < 1e-4f) return b.clone();
        // The fallback axis covers opposite vectors, whose cross product is zero.
        float[] axis = normalize(cross(a, b), across(a, UP));
        return normalize(rotate(a, axis, angle * t));
    }

    private static void set(Pose o, float[] hand, float[] fwd, float[] palm, float grip, float claw, float splay) {
        o.hand = hand; o.fwd = normalize(fwd);
        // The palm is made perpendicular to fwd, so fwd, palm and side form a frame.
        o.palm = normalize(perp(palm, o.fwd), across(o.fwd, palm));
        o.grip = grip; o.claw = claw; o.splay = splay;
    }

    private static void copy(float[] from, float[] to) {
        to[0] = from[0]; to[1] = from[1]; to[2] = from[2];
    }
}
