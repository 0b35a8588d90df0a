package com.pelnovex.binding.backofsky.kin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.backofsky.kin.ChanterEntity;

import javax.annotation.Nullable;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Vector3f;

/**
 * Model of the chanter: a slim hooded figure with six pipes hanging from a
 * rack in front of its body. While playing, the arms are solved two-bone so
 * the fingers land on the pipes; the other states blend towards their own
 * poses.
 */
public class ChanterModel extends HierarchicalModel<ChanterEntity> {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("binding", "chanter"), "main");

    private static final float THIGH = -0.3F, SHIN = 0.55F;

    // ---- six pipes, low -> high ---------------------------------------------
    private static final int[] TUNE = {0, 0, 1, 0, 2, 1, 0, 3, 2, 0, 0, 4, 3, 1, 0, 5, 2, 0};
    private static final int[] HOLD = {40, 24, 18, 36, 20, 20, 44, 16, 22, 30, 24, 14,  18, 24, 40, 12, 26, 50};
    public static final float[] PIPE_SEMITONES = {0, 1, 3, 5, 6, 8};
    private static final float FINGER_TICKS = 3.0F;
    /**
     * Sum of HOLD, 478 ticks for one pass of the tune.
     */
    private static final int TUNE_LENGTH;
    static { int n = 0; for (int h : HOLD) n += h; TUNE_LENGTH = n; }

    // ---- arm geometry, in model pixels --------------------------------------
    private static final float SHOULDER_X = 6.4F, SHOULDER_Y = -14.2F, SHOULDER_Z = -0.3F;
    /**
     * Must match the forearm and hand offsets of 8 px.
     */
    private static final float UPPER = 8.0F, FORE = 8.0F;
    /**
     * In body space: PIPE_FRONT is the rack's z of -3 minus the pipe's 1-px half-depth, and HOLE_Y
     * lies 3.5 px below the rack top at -15.
     */
    private static final float HAND_X = 3.675F, HOLE_Y = -11.5F, PIPE_FRONT = -4.0F, TO_TIPS = 6.0F;
    private static final float SPLAY = 0.362F;   // finger fan spread, rad
    private static final float LIFT = 1.1F;      // how far a lifted finger rises, rad
    private static final Vector3f FINGERS = new Vector3f(0.0F, 1.0F, 0.18F).normalize();

    private final ModelPart root, body, rack, neck, head;
    private final ModelPart[] pipes = new ModelPart[6];
    private final ModelPart[] arms = new ModelPart[2];
    private final ModelPart[] forearms = new ModelPart[2];
    private final ModelPart[] hands = new ModelPart[2];
    private final ModelPart[] veils = new ModelPart[2];
    private final ModelPart[][] fingers = new ModelPart[2][3];
    private final ModelPart[] legs = new ModelPart[2];
    private final ModelPart[] shins = new ModelPart[2];
    private final ModelPart[] feet = new ModelPart[2];

    /** Solved playing poses per arm: upperArm xyz, forearm xyz, hand xyz, so
     *  they lerp against the rest pose. */
    private final float[][] playing = new float[2][9];

    /** One frame of conducted music: the lift of each pipe's finger, the
     *  {@code beat} and {@code bar} phases of the note and the phrase,
     *  {@code height} where the note sits in the recent melody (0 low .. 1
     *  high) and {@code swell} how dense it is (0 calm .. 1 dense). */
    public record Playing(float[] lift, float beat, float bar, float height, float swell) {}

    /** A music source. While one is set, an owned chanter that is playing and
     *  has a key follows it; otherwise the arms follow {@link #tune(float)}. */
    public interface Conductor { @Nullable Playing playing(ChanterEntity chanter, float partialTick); }
    @Nullable public static volatile Conductor conductor = null;
    @Nullable private Playing conducted = null;

    public ChanterModel(ModelPart root) {
        this.root = root;
        this.body = root.getChild("body");
        this.rack = body.getChild("rack");
        for (int i = 0; i < 6; i++) this.pipes[i] = rack.getChild("pipe" + i);
        this.neck = body.getChild("neck");
        this.head = neck.getChild("head");
        String[] sides = {"left", "right"};
        for (int i = 0; i < 2; i++) {
            this.arms[i] = body.getChild(sides[i] + "_arm");
            this.forearms[i] = arms[i].getChild(sides[i] + "_forearm");
            this.hands[i] = forearms[i].getChild(sides[i] + "_hand");
            for (int f = 0; f < 3; f++) this.fingers[i][f] = hands[i].getChild(sides[i] + "_finger" + f);
            this.veils[i] = body.getChild(sides[i] + "_veil");
            this.legs[i] = root.getChild(sides[i] + "_leg");
            this.shins[i] = legs[i].getChild(sides[i] + "_shin");
            this.feet[i] = shins[i].getChild(sides[i] + "_foot");
            // Solved once per model. side +1 is the left arm, and -1 mirrors x for the right.
            reach(i == 0 ? 1F : -1F, playing[i]);
        }
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        PartDefinition body = root.addOrReplaceChild("body",
                CubeListBuilder.create()
                        .texOffs(40, 22).addBox(-2.5F, -1.5F, -1.5F, 5.0F, 3.0F, 3.0F)    // pelvis
                        .texOffs(16, 0).addBox(-1.0F, -14.0F, 0.2F, 2.0F, 13.0F, 2.0F)     // spine
                        .texOffs(0, 27).addBox(-7.0F, -15.5F, -1.6F, 14.0F, 2.0F, 3.0F)    // shoulders
                        .texOffs(12, 37).addBox(-5.5F, -11.5F, -0.6F, 11.0F, 1.0F, 1.0F)   // veil T-bar
                        .texOffs(36, 37).addBox(-4.5F, -8.0F, -0.6F, 9.0F, 1.0F, 1.0F),
                PartPose.offsetAndRotation(0F, 8.0F, 0F, 0.06F, 0F, 0F));

        // Six pipes hang from the rack, longest to shortest; their tops sit in
        // a 12.25-px-wide sweep across the rack face.
        PartDefinition rack = body.addOrReplaceChild("rack",
                CubeListBuilder.create()
                        .texOffs(0, 33).addBox(-7.325F, 1.2F, -1.2F, 14.65F, 0.8F, 2.4F)   // rope lashings
                        .texOffs(36, 33).addBox(-7.325F, 6.6F, -1.2F, 9.75F, 0.8F, 2.4F),
                PartPose.offset(0F, -15F, -3F));
        final float[] LEN = {13.0F, 11.5F, 10.0F, 8.5F, 7.0F, 5.5F};
        // Pipes sit 2.45 px apart, symmetric about the body's centre line.
        final float[] X = {-6.125F, -3.675F, -1.225F, 1.225F, 3.675F, 6.125F};
        final int[] U = {24, 32, 40, 48, 32, 16};
        final int[] V = {0, 0, 0, 0, 14, 15};
        for (int i = 0; i < 6; i++) {
            rack.addOrReplaceChild("pipe" + i,
                    CubeListBuilder.create().texOffs(U[i], V[i])
                            .addBox(-1.0F, 0.0F, -1.0F, 2.0F, LEN[i], 2.0F),
                    PartPose.offset(X[i], 0F, 0F));
        }

        PartDefinition neck = body.addOrReplaceChild("neck",
                CubeListBuilder.create().texOffs(56, 21).addBox(-0.75F, -2.5F, -0.75F, 1.5F, 2.5F, 1.5F),
                PartPose.offset(0F, -15.5F, 0.4F));

        neck.addOrReplaceChild("head",
                CubeListBuilder.create()
                        .texOffs(0, 17).addBox(-3.0F, -6.5F, -1.2F, 6.0F, 5.5F, 1.0F)      // hood
                        .texOffs(28, 23).addBox(-2.0F, -1.0F, -1.2F, 4.0F, 1.2F, 1.0F)     // collar
                        .texOffs(34, 26).addBox(-0.75F, 0.2F, -1.2F, 1.5F, 0.9F, 1.0F)     // chin point
                        .texOffs(0, 37).addBox(-3.0F, -7.7F, -1.1F, 1.0F, 1.2F, 0.8F)      // stud L
                        .texOffs(4, 37).addBox(-0.5F, -8.3F, -1.1F, 1.0F, 1.8F, 0.8F)      // stud tall
                        .texOffs(8, 37).addBox(2.0F, -7.7F, -1.1F, 1.0F, 1.2F, 0.8F)       // stud R
                        .texOffs(24, 15).addBox(-1.0F, -4.5F, -0.2F, 2.0F, 3.5F, 1.2F)     // habit drape
                        .texOffs(8, 24).addBox(-2.55F, -4.9F, -1.8F, 1.6F, 1.6F, 0.7F)     // eye
                        .texOffs(8, 24).addBox(-0.8F, -5.7F, -1.8F, 1.6F, 1.6F, 0.7F)      // eye, middle
                        .texOffs(8, 24).addBox(0.95F, -4.9F, -1.8F, 1.6F, 1.6F, 0.7F),     // eye
                PartPose.offsetAndRotation(0F, -2.2F, 0F, 0.08F, 0F, 0F));

        for (int s = 0; s < 2; s++) {
            float x = s == 0 ? 6.4F : -6.4F;
            String n = s == 0 ? "left" : "right";
            PartDefinition arm = body.addOrReplaceChild(n + "_arm",
                    CubeListBuilder.create()
                            .texOffs(56, 0).addBox(-0.6F, -0.5F, -0.6F, 1.2F, 8.5F, 1.2F)  // upper arm
                            .texOffs(14, 23).addBox(-0.9F, -1.0F, -0.9F, 1.8F, 1.2F, 1.8F), // shoulder cap
                    PartPose.offset(x, -14.2F, -0.3F));
            PartDefinition forearm = arm.addOrReplaceChild(n + "_forearm",
                    CubeListBuilder.create().texOffs(56, 11).addBox(-0.55F, 0.0F, -0.55F, 1.1F, 8.0F, 1.1F)
                            .texOffs(0, 24).addBox(-0.8F, -0.3F, -0.8F, 1.6F, 0.7F, 1.6F)  // elbow band
                            .texOffs(56, 26).addBox(-0.8F, 6.9F, -0.8F, 1.6F, 0.7F, 1.6F), // wrist band
                    PartPose.offset(0F, 8.0F, 0F));
            PartDefinition hand = forearm.addOrReplaceChild(n + "_hand",
                    CubeListBuilder.create().texOffs(46, 28).addBox(-1.1F, 0.0F, -0.5F, 2.2F, 1.4F, 1.0F), // palm pad
                    PartPose.offset(0F, 8.0F, 0F));
            for (int f = 0; f < 3; f++)
                hand.addOrReplaceChild(n + "_finger" + f,
                        CubeListBuilder.create().texOffs(24, 21).addBox(-0.25F, 0.0F, -0.25F, 0.5F, 4.8F, 0.5F),
                        PartPose.offset((f - 1) * 0.75F, 1.2F, 0.0F));

            // Veil: a flat streamer hanging down the back.
            body.addOrReplaceChild(n + "_veil",
                    CubeListBuilder.create().texOffs(s * 8, 0).addBox(-1.6F, 0F, 0F, 3.2F, 17.0F, 0F),
                    PartPose.offset(s == 0 ? 4.6F : -4.6F, -15.2F, 1.5F));
        }

        for (int s = 0; s < 2; s++) {
            float x = s == 0 ? 1.9F : -1.9F;
            String n = s == 0 ? "left" : "right";
            PartDefinition leg = root.addOrReplaceChild(n + "_leg",
                    CubeListBuilder.create().texOffs(40, 12).addBox(-0.8F, 0.0F, -0.8F, 1.6F, 8.0F, 1.6F)
                            .texOffs(54, 29).addBox(-1.0F, 7.3F, -1.0F, 2.0F, 0.9F, 2.0F), // knee bolt
                    PartPose.offsetAndRotation(x, 8.0F, 0.4F, THIGH, 0F, 0F));
            PartDefinition shin = leg.addOrReplaceChild(n + "_shin",
                    CubeListBuilder.create().texOffs(48, 11).addBox(-0.7F, 0.0F, -0.7F, 1.4F, 8.3F, 1.4F),
                    PartPose.offsetAndRotation(0F, 8.0F, 0F, SHIN, 0F, 0F));
            shin.addOrReplaceChild(n + "_foot",
                    CubeListBuilder.create().texOffs(34, 28).addBox(-1.0F, -0.4F, -2.6F, 2.0F, 0.9F, 3.4F)
                            .texOffs(28, 21).addBox(-0.3F, -0.2F, -3.3F, 0.6F, 0.6F, 0.8F), // toe
                    PartPose.offsetAndRotation(0F, 8.3F, 0F, -THIGH - SHIN, 0F, 0F));
        }
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public ModelPart root() {
        return root;
    }

    // =====================================================================
    // The song
    // =====================================================================

    /** A note from {@link #tune}: which pipe rings, its pitch in semitones,
     *  and how far each pipe's finger is lifted. */
    public record Note(int pipe, float semitones, float[] lift) {}

    public static Note tune(float age) {
        // Java's % keeps the sign of the dividend, so a negative age is shifted up. For example,
        // age -10 gives phase 468 of 478.
        float phase = age % TUNE_LENGTH;
        if (phase < 0) phase += TUNE_LENGTH;
        int i = 0;
        float start = 0;
        // Linear scan for the note holding this phase. It stops at the last entry, so TUNE and
        // HOLD must keep the same length.
        while (i < TUNE.length - 1 && phase >= start + HOLD[i]) { start += HOLD[i]; i++; }
        float into = phase - start;
        int pipe = TUNE[i];
        // Wraps around, so the first note's predecessor is the last note.
        int before = TUNE[(i + TUNE.length - 1) % TUNE.length];
        float[] lift = new float[6];
        // the new pipe's finger lifts over FINGER_TICKS while the previous one closes
        float up = ease(into / FINGER_TICKS);
        lift[pipe] = up;
        // A repeated pipe skips this, so its finger drops and lifts again rather than staying up.
        if (before != pipe) lift[before] = Math.max(lift[before], 1.0F - up);
        // long notes get a grace touch on the neighbouring pipe at their midpoint
        float semitones = PIPE_SEMITONES[pipe];
        // Only holds of 36 ticks or more get the grace. For a 40-tick note, the neighbour's finger
        // rises and falls over ticks 20 to 25 and peaks at 22.5, and the pitch follows it over
        // ticks 21 to 24.
        if (HOLD[i] >= 36) {
            float g = into - HOLD[i] * 0.5F;
            if (g >= 0 && g < 5.0F) {
                // Pipe 5 has no higher neighbour, so its grace goes to pipe 4.
                int next = pipe < 5 ? pipe + 1 : pipe - 1;
                lift[next] = Math.max(lift[next], Mth.sin((float) Math.PI * g / 5.0F));
                // while the neighbour's finger is well up, the pitch moves to it too
                if (g >= 1.0F && g < 4.0F) semitones = PIPE_SEMITONES[next];
            }
        }
        return new Note(pipe, semitones, lift);
    }

    // =====================================================================
    // Reach: the two-bone solve
    // =====================================================================

    /** Solve one arm so its fingertips land on the pipes. Writes the 9 bone
     *  angles into {@code out}. */
    private static void reach(float side, float[] out) {
        Vector3f s = new Vector3f(side * SHOULDER_X, SHOULDER_Y, SHOULDER_Z);
        Vector3f tips = new Vector3f(side * HAND_X, HOLE_Y, PIPE_FRONT);
        Vector3f wrist = new Vector3f(tips).sub(new Vector3f(FINGERS).mul(TO_TIPS));
        Vector3f t = new Vector3f(wrist).sub(s);
        // Clamp the shoulder-to-wrist distance into the range two bones of UPPER and FORE can
        // span, so the triangle always exists. The 0.01 margins keep d above zero for the division
        // below and keep h from collapsing to a straight, unbendable arm.
        float d = Mth.clamp(t.length(), Math.abs(UPPER - FORE) + 0.01F, UPPER + FORE - 0.01F);
        Vector3f u = new Vector3f(t).normalize();
        Vector3f pole = new Vector3f(side * 0.8F, 0.5F, 0.35F);  // elbow back and out
        // Drop the pole's component along u so the elbow is pushed out at right angles to the
        // shoulder-wrist line. The sign of side mirrors it for each arm.
        pole.sub(new Vector3f(u).mul(pole.dot(u))).normalize();

        // Law of cosines: a is how far along u the elbow's foot lies from the shoulder, and h is
        // the elbow's offset from that line. With UPPER == FORE == 8, a is d / 2, so a 12-px reach
        // gives a = 6 and h = sqrt(64 - 36) ≈ 5.29.
        float a = (UPPER * UPPER - FORE * FORE + d * d) / (2 * d);
        float h = Mth.sqrt(Math.max(0.0F, UPPER * UPPER - a * a));
        Vector3f elbow = new Vector3f(s).add(new Vector3f(u).mul(a)).add(new Vector3f(pole).mul(h));

        Vector3f upper = new Vector3f(elbow).sub(s).normalize();
        Vector3f fore = new Vector3f(wrist).sub(elbow).normalize();

        // The bone rests pointing along +y and yRot is held at 0. Rotating +y by xRot and then
        // zRot gives (-sin z·cos x, cos z·cos x, sin x), so asin and atan2 recover both angles.
        out[0] = (float) Math.asin(Mth.clamp(upper.z, -1, 1));
        out[1] = 0F;
        out[2] = (float) Mth.atan2(-upper.x, upper.y);
        Matrix3f r1 = zyx(out[0], 0F, out[2]);
        // The forearm is a child of the upper arm, so its direction is first taken into the upper
        // arm's frame by the transposed (inverse) rotation.
        Vector3f foreLocal = new Matrix3f(r1).transpose().transform(new Vector3f(fore));
        out[3] = (float) Math.asin(Mth.clamp(foreLocal.z, -1, 1));
        out[4] = 0F;
        out[5] = (float) Mth.atan2(-foreLocal.x, foreLocal.y);

        // Turn the hand so its local y runs along FINGERS and its local x stays
        // across the palm, then read the hand angles out of the remaining rotation.
        Matrix3f r2 = new Matrix3f(r1).mul(zyx(out[3], 0F, out[5]));
        Vector3f x = new Vector3f(1, 0, 0);
        Vector3f y = new Vector3f(FINGERS);
        // want is a pure rotation only while FINGERS has no x component, so that x and y stay
        // perpendicular.
        Vector3f z = new Vector3f(x).cross(y).normalize();
        Matrix3f want = new Matrix3f().setColumn(0, x).setColumn(1, y).setColumn(2, z);
        // This leaves the hand's rotation relative to the forearm. Its angles are read as a Z·Y·X
        // product, where JOML's mCR is column C, row R.
        Matrix3f r3 = new Matrix3f(r2).transpose().mul(want);
        out[7] = (float) Math.asin(Mth.clamp(-r3.m02(), -1, 1));
        out[6] = (float) Mth.atan2(r3.m12(), r3.m22());
        out[8] = (float) Mth.atan2(r3.m01(), r3.m00());
    }

    /**
     * Same order as ModelPart's own zRot·yRot·xRot, so angles solved here render as solved.
     */
    private static Matrix3f zyx(float x, float y, float z) {
        return new Matrix3f().rotationZYX(z, y, x);
    }

    // =====================================================================
    // Poses by state
    // =====================================================================

    @Override
    public void setupAnim(ChanterEntity chanter, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        // Every part returns to its layer pose first, because body.y and the head rotations are
        // added to below and would otherwise accumulate across frames.
        root.getAllParts().forEach(ModelPart::resetPose);
        float t = chanter.stateTicks(ageInTicks - chanter.tickCount);
        // Only an owned, playing chanter with a key follows the conductor.
        Conductor c = conductor;
        // Overwritten on every frame, so conducted() only ever reports the latest setupAnim.
        conducted = (c != null && chanter.state() == 1
                && chanter.owned() && chanter.key() >= 0)
                ? c.playing(chanter, ageInTicks - chanter.tickCount) : null;
        // Offsetting age by the entity id keeps neighbouring chanters from breathing and swaying
        // in step.
        pose(chanter.state(), t, ageInTicks + chanter.getId() * 11.0F,
                limbSwing, limbSwingAmount, conducted);
        // Head tracking is added on top of look and tilt in the idle and playing states only.
        if (chanter.state() == 1 || chanter.state() == 0) {
            head.yRot += Mth.clamp(netHeadYaw, -60F, 60F) * Mth.DEG_TO_RAD * 0.7F;
            head.xRot += headPitch * Mth.DEG_TO_RAD * 0.4F;
        }
    }

    private static float ease(float s) { s = Mth.clamp(s, 0, 1); return s * s * (3 - 2 * s); }

    /** The conducted account used on the last frame; null unless this
     *  chanter followed the conductor then. */
    @Nullable
    public Playing conducted() { return conducted; }

    /** Pose without a conductor. */
    public void pose(byte state, float t, float age, float walk, float amount) {
        pose(state, t, age, walk, amount, null);
    }

    public void pose(byte state, float t, float age, float walk, float amount,
                     @Nullable Playing played) {
        amount = Mth.clamp(amount, 0, 1);
        float lean = 0.06F, sway = 0, reach = 0, spread = 0.10F, bend = -0.20F;
        float look = 0, sink = 0, play = 0, tilt = 0, claw = 0;
        float stride = 0.55F;
        float tuneAt = age;   // the default pose plays the tune slower

        switch (state) {
            case 1 -> {
                // Conducted: a nod on the beat, sway and tilt with the phrase,
                // the head following the note's height.
                if (played != null) {
                    // The nod decays with the beat: 1 at beat 0 and about 0.05 by beat 0.5. It is
                    // full only on a downbeat in the first tenth of a bar and 0.55 elsewhere.
                    float nod = (float) Math.exp(-played.beat() * 6.0F)
                            * (played.beat() < 0.5F && played.bar() < 0.10F ? 1.0F : 0.55F);
                    lean = 0.10F + 0.035F * played.swell() + 0.030F * nod;
                    sway = 0.06F * Mth.sin(played.bar() * Mth.TWO_PI);
                    look = 0.20F - 0.34F * (played.height() - 0.5F) + 0.10F * nod;
                    tilt = 0.14F * Mth.sin(played.bar() * Mth.TWO_PI + 1.2F);
                } else {
                    lean = 0.10F + 0.020F * Mth.sin(age * 0.05F);
                    sway = 0.05F * Mth.sin(age * 0.045F);
                    look = 0.15F + 0.060F * Mth.sin(age * 0.031F);
                    tilt = 0.18F * Mth.sin(age * 0.023F);
                }
                // amount = 0 stops the walk cycle in every state that sets it.
                play = 1; amount = 0;
            }
            case 2 -> {
                float k = ease(t / 20.0F);
                lean = Mth.lerp(k, 0.10F, -0.42F);   // leans back
                reach = 0.55F; spread = 1.15F; bend = -0.35F;
                look = Mth.lerp(k, 0.15F, -0.60F);
                sway = 0.03F * Mth.sin(t * 2.3F) * k;
                play = 1.0F - k;       // hands leave the pipes
                amount = 0;
            }
            case 3 -> {
                float go = ease(t / 3.0F);
                float back = ease((t - 5.0F) / 9.0F);
                // Nested lerp: go reaches the strike in 3 ticks from the values state 2 ends on,
                // then back returns toward rest over ticks 5 to 14. The starting values must match
                // state 2's end, or the pose jumps.
                lean = Mth.lerp(back, Mth.lerp(go, -0.42F, 0.45F), 0.10F);
                reach = Mth.lerp(back, Mth.lerp(go, 0.55F, -1.35F), -0.30F);
                spread = Mth.lerp(back, Mth.lerp(go, 1.15F, 0.35F), 0.10F);
                bend = Mth.lerp(back, Mth.lerp(go, -0.35F, -0.10F), -0.40F);
                look = Mth.lerp(back, Mth.lerp(go, -0.60F, 0.30F), 0.10F);
                amount = 0;
            }
            case 4 -> {
                lean = 0.28F + 0.08F * Mth.sin(t * 0.35F);
                sway = 0.20F * Mth.sin(t * 0.27F);
                reach = 0.15F; spread = 0.05F; bend = -0.05F;
                look = 0.45F; tilt = 0.40F * Mth.sin(t * 0.21F + 1.0F);
                sink = 1.0F;
                amount = 0;
            }
            case 5 -> {
                float k = ease(t / 30.0F);
                lean = Mth.lerp(k, 0.10F, 0.70F);
                reach = 0.40F; spread = 0.10F;
                look = Mth.lerp(k, 0.15F, 0.90F);
                tilt = 0.35F * k;
                sink = 9.0F * k;
                play = 1.0F - k;
                amount = 0;
            }
            case 6 -> {
                lean = 0.46F + 0.05F * Mth.sin(walk * 1.2F) * amount;  // hunched walk
                reach = -0.75F + 0.12F * Mth.cos(walk * 0.6F) * amount;
                spread = 0.42F; bend = -0.55F;
                look = -0.18F;
                sway = 0.08F * Mth.sin(walk * 0.6F) * amount;
                claw = 0.5F; stride = 0.80F;
            }
            case 7 -> {
                // both hands open and raised
                float k = ease(t / 18.0F);
                lean = Mth.lerp(k, 0.20F, -0.38F);
                reach = Mth.lerp(k, 0.0F, 1.10F); spread = Mth.lerp(k, 0.30F, 1.35F);
                bend = -0.25F;
                look = Mth.lerp(k, 0.10F, -0.95F);
                claw = k;
                sway = 0.02F * Mth.sin(t * 2.7F) * k;
                amount = 0;
            }
            case 8 -> {
                // a quick thrust forward, then the arms settle back
                float go = ease(t / 2.5F);
                float back = ease((t - 6.0F) / 6.0F);
                float shake = 0.06F * Mth.sin(t * 3.1F) * (1.0F - back);
                lean = Mth.lerp(back, Mth.lerp(go, -0.38F, 0.40F), 0.30F) + shake;
                reach = Mth.lerp(back, Mth.lerp(go, 1.10F, -0.50F), -0.40F);
                spread = Mth.lerp(back, Mth.lerp(go, 1.35F, 1.10F), 0.40F);
                bend = -0.15F;
                look = Mth.lerp(back, Mth.lerp(go, -0.95F, 0.25F), 0.0F) + shake;
                claw = 1.0F - back;
                amount = 0;
            }
            case 9 -> {
                float k = ease(t / 20.0F);
                lean = Mth.lerp(k, 0.30F, 0.50F);
                reach = Mth.lerp(k, -0.20F, 0.75F);
                spread = Mth.lerp(k, 0.40F, 1.25F);
                bend = Mth.lerp(k, -0.50F, -1.05F);
                look = -0.25F;
                sink = 2.2F * k;
                claw = 0.4F + 0.6F * k;
                sway = 0.03F * Mth.sin(t * 0.9F) * k;
                amount = 0;
            }
            case 10 -> {
                // hands held out, palms flat
                float k = ease(t / 3.0F);
                lean = Mth.lerp(k, 0.55F, 0.05F) + 0.04F * Mth.sin(walk * 0.6F) * amount;
                reach = Mth.lerp(k, 0.90F, 1.30F); spread = Mth.lerp(k, 1.10F, 0.18F);
                bend = -0.45F;
                look = 0.15F;
                claw = -0.8F;
                sink = 0.8F;
                stride = 0.45F;
            }
            default -> {
                lean = 0.12F;
                reach = -0.20F + 0.1F * Mth.cos(walk * 0.6F) * amount;
                spread = 0.20F; bend = -0.90F;
                look = 0.10F;
                sway = 0.06F * Mth.sin(walk * 0.6F) * amount;
                // The tune runs at 0.3 speed in the default pose. For example, age 100 reads the
                // tune at 30.
                play = 0.85F; tuneAt = age * 0.3F;
            }
        }

        Note note = tune(tuneAt);
        float[] lifts = played != null ? played.lift() : note.lift();
        float breath = Mth.sin(age * 0.07F);

        body.xRot = lean; body.zRot = sway;
        body.y += sink - 0.2F * breath;     // breathing
        // Cancels 60% of the lean so the head stays near upright and look alone turns it.
        neck.xRot = -lean * 0.6F;           // keeps the head upright, look turns it
        head.xRot = look; head.zRot = tilt;
        float swell = state == 2 ? 0.08F * ease(t / 20.0F)
                : state == 7 ? 0.12F * ease(t / 18.0F) : 0.0F;
        // The rack grows 1.5 times as much in depth as in width.
        rack.xScale = 1.0F + swell; rack.zScale = 1.0F + swell * 1.5F;   // rack swells wider and deeper

        for (int i = 0; i < 2; i++) {
            float side = i == 0 ? 1F : -1F;
            float[] fold = playing[i];

            // play blends the free pose (0) into the solved playing pose (1). Arm angles are
            // relative to the body, so lean is subtracted to keep reach measured from the
            // vertical.
            arms[i].xRot = Mth.lerp(play, reach - lean, fold[0]);
            arms[i].yRot = Mth.lerp(play, 0.0F, fold[1]);
            arms[i].zRot = Mth.lerp(play, -side * spread, fold[2]);
            forearms[i].xRot = Mth.lerp(play, bend, fold[3]);
            forearms[i].yRot = Mth.lerp(play, 0.0F, fold[4]);
            forearms[i].zRot = Mth.lerp(play, 0.0F, fold[5]);
            hands[i].xRot = Mth.lerp(play, -0.2F, fold[6]);
            hands[i].yRot = Mth.lerp(play, 0.0F, fold[7]);
            hands[i].zRot = Mth.lerp(play, 0.0F, fold[8]);

            // Fingers fan out by zRot; a lifted finger rises by negative xRot.
            for (int f = 0; f < 3; f++) {
                // Left hand (i == 0) takes pipes 3..5. HAND_X of ±3.675 centres each hand on pipe
                // 1 or pipe 4.
                float lift = lifts[i == 1 ? f : (3 + f)];   // right hand plays pipes 0..2
                // (1 - f) gives +1, 0 and -1, so the middle finger stays straight and the outer
                // two fan symmetrically.
                fingers[i][f].zRot = (1 - f) * SPLAY * Mth.lerp(play, 0.4F, 1.0F)
                        * (1.0F + 2.2F * Math.max(0, claw));   // claws spread wide
                // A positive claw curls the fingers, and a negative one bends them back flat. Only
                // one term is ever non-zero.
                fingers[i][f].xRot = -LIFT * lift * play + (1.0F - play) * 0.25F
                        - 0.55F * Math.max(0, claw)             // curl
                        + 1.1F * Math.max(0, -claw);            // splay flat
            }

            // veils: always a breeze, counter the lean, thrown out in state 3
            veils[i].xRot = -lean + 0.08F + 0.05F * Mth.sin(age * 0.06F + i * 1.7F)
                    + (state == 3 ? 0.30F : 0.0F);
            veils[i].zRot = -sway + side * 0.03F * Mth.sin(age * 0.05F + i);

            float wave = Mth.cos(walk * 0.6F + (i == 0 ? 0F : (float) Math.PI)) * amount;
            legs[i].xRot = THIGH + wave * stride;
            shins[i].xRot = SHIN + Math.max(0F, -wave) * 0.4F;
            // The foot cancels thigh and shin so it stays level with the ground.
            feet[i].xRot = -(legs[i].xRot + shins[i].xRot);
            // Above 0.5 the folded legs replace the walk swing entirely. That happens in state 4,
            // in state 10, and late in states 5 and 9.
            if (sink > 0.5F) {
                // sinking: fold the legs down
                legs[i].xRot = THIGH - 0.06F * sink;
                shins[i].xRot = SHIN + 0.1F * sink;
                feet[i].xRot = -(legs[i].xRot + shins[i].xRot);
            }
        }
    }

    /**
     * Pipe glow (0..1) per state, written into {@code out} for the six pipes.
     * While playing, the lit pipes follow the tune.
     */
    public static void glowOf(byte state, float t, float age, float[] out) {
        glowOf(state, t, age, null, out);
    }

    /** As {@link #glowOf}, but while conducted the pipes follow the
     *  account's own lifts instead of the tune. */
    public static void glowOf(byte state, float t, float age, @Nullable Playing played, float[] out) {
        Note note = tune(age);
        // States 4 and 5 fall to the default and stay dark.
        for (int i = 0; i < 6; i++) out[i] = switch (state) {
            case 0 -> 0.12F;
            case 1 -> played != null
                    ? 0.22F + 0.78F * played.lift()[i] * (0.55F + 0.45F * played.swell())
                    : 0.30F + 0.70F * note.lift()[i] + 0.06F * Mth.sin(age * 0.2F + i);
            case 2 -> 0.35F + 0.65F * ease(t / 20.0F);
            case 3 -> 1.0F - ease(t / 14.0F);
            case 6, 9, 10 -> 0.08F;
            case 7 -> 0.30F + 0.70F * ease(t / 18.0F) + 0.08F * Mth.sin(t * 2f + i);
            case 8 -> 1.0F - ease(t / 12.0F);
            default -> 0F;
        };
    }

    /** Render the six pipes at full brightness, each tinted by its glow;
     *  pipes at or below 0.01 glow are skipped. */
    public void renderPipes(PoseStack pose, VertexConsumer buffer, float[] glow) {
        pose.pushPose();
        // Replays the parent transforms so the pipes land where the main model draws them. Each
        // pipe applies its own offset inside render.
        root.translateAndRotate(pose);
        body.translateAndRotate(pose);
        rack.translateAndRotate(pose);
        for (int i = 0; i < 6; i++) {
            float g = Mth.clamp(glow[i], 0F, 1F);
            // Pipes this dark are not drawn.
            if (g <= 0.01F) continue;
            // 15728880 packs full block and sky light, so the glow ignores world lighting.
            pipes[i].render(pose, buffer, 15728880,
                    OverlayTexture.NO_OVERLAY,
                    FastColor.ARGB32.colorFromFloat(1F, g, g, g));
        }
        pose.popPose();
    }
}
