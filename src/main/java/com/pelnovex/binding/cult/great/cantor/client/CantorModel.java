/*
 * Poses a jointed humanoid model from an entity's state each frame. prepareMobModel copies
 * entity-derived values (stance blend, listen tilt, action id and time, verse count, hurt and
 * death progress) into one shared Pose. setupAnim then adds age, limb swing and head angles and
 * calls apply. apply resets every part and layers additive offsets in a fixed order: stance and
 * head look, walking, the numbered action, hurt, death, secondary drift and throat swell, with the
 * lure line last because it reads the finished staff chain. Most timing comes from rise envelopes
 * over action time in ticks.
 */
package com.pelnovex.binding.cult.great.cantor.client;

import com.pelnovex.binding.cult.great.cantor.CantorEntity;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The Cantor: a bearded, staff-carrying figure with a swelling throat and a
 * lure hanging from the staff.
 */
public class CantorModel extends HierarchicalModel<CantorEntity> {

    /**
     * Layer key with namespace "binding", path "cantor" and layer name "main"; the baked part tree
     * passed to the constructor must contain every child name looked up below.
     */
    public static final ModelLayerLocation LAYER =
        new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("binding", "cantor"), "main");

    private final ModelPart root;
    private final ModelPart body, belly, hump, neck, head, jaw, throat, eyeRight, eyeLeft;
    private final ModelPart skirt;
    private final ModelPart rightLeg, rightShin, rightFoot, leftLeg, leftShin, leftFoot;
    private final ModelPart rightArm, rightForearm, rightHand;
    private final ModelPart leftArm, leftForearm, leftHand;
    private final ModelPart staff, staffCrook, staffHook, lureLine, lure;
    /**
     * Found by name search rather than fixed paths, so these two stay null when the tree lacks
     * them; drift and hangLure check for null before touching them.
     */
    @Nullable
    private final ModelPart wrapTail, lureFin;
    /**
     * Each array holds the parts named stem0, stem1 and so on, in index order, and may be empty.
     */
    private final ModelPart[] rags, fish, kelp, fingers;
    /**
     * One array per beard chain, ordered from root segment to tip; each chain holds at least one
     * segment, so chain[0] is always present for lash, lift and drift.
     */
    private final ModelPart[][] beard;

    public CantorModel(ModelPart root) {
        // Must be assigned before any find or numbered call, because getAnyDescendantWithName
        // searches the tree returned by root().
        this.root = root;
        body = root.getChild("body");
        skirt = root.getChild("skirt");
        belly = body.getChild("belly");
        hump = body.getChild("hump");
        neck = body.getChild("neck");
        head = neck.getChild("head");
        jaw = head.getChild("jaw");
        throat = jaw.getChild("throat");
        eyeRight = head.getChild("eye_right");
        eyeLeft = head.getChild("eye_left");
        rightLeg = root.getChild("right_leg");
        rightShin = rightLeg.getChild("right_shin");
        rightFoot = rightShin.getChild("right_foot");
        leftLeg = root.getChild("left_leg");
        leftShin = leftLeg.getChild("left_shin");
        leftFoot = leftShin.getChild("left_foot");
        rightArm = body.getChild("right_arm");
        rightForearm = rightArm.getChild("right_forearm");
        rightHand = rightForearm.getChild("right_hand");
        leftArm = body.getChild("left_arm");
        leftForearm = leftArm.getChild("left_forearm");
        leftHand = leftForearm.getChild("left_hand");
        staff = rightHand.getChild("staff");
        staffCrook = staff.getChild("staff_crook");
        staffHook = staffCrook.getChild("staff_hook");
        lureLine = staffHook.getChild("lure_line");
        lure = lureLine.getChild("lure");
        wrapTail = find("wrap_tail");
        lureFin = find("lure_fin");
        rags = numbered("rag");
        fish = numbered("fish");
        kelp = numbered("kelp");
        fingers = numbered("finger");
        // Beard chains are named beard{chain}_{segment}, collected until a chain has no segment 0.
        List<ModelPart[]> chains = new ArrayList<>();
        // The outer loop stops at the first chain index with no segment 0. For example, beard0_0,
        // beard0_1 and beard1_0 give two chains of lengths 2 and 1.
        for (int i = 0; getAnyDescendantWithName("beard" + i + "_0").isPresent(); i++) {
            List<ModelPart> chain = new ArrayList<>();
            // The inner loop stops at the first missing segment, so a gap cuts the chain there.
            for (int k = 0; getAnyDescendantWithName("beard" + i + "_" + k).isPresent(); k++) {
                chain.add(getAnyDescendantWithName("beard" + i + "_" + k).get());
            }
            chains.add(chain.toArray(new ModelPart[0]));
        }
        beard = chains.toArray(new ModelPart[0][]);
    }

    /** Optional part lookup; null when the model has no such part. */
    @Nullable
    private ModelPart find(String name) {
        return getAnyDescendantWithName(name).orElse(null);
    }

    /** Every {stem}0, {stem}1… part in order, stopping at the first gap. */
    private ModelPart[] numbered(String stem) {
        List<ModelPart> parts = new ArrayList<>();
        // Stops at the first gap: rag0, rag1 and rag3 yield only two parts.
        for (int i = 0; getAnyDescendantWithName(stem + i).isPresent(); i++) {
            parts.add(getAnyDescendantWithName(stem + i).get());
        }
        return parts.toArray(new ModelPart[0]);
    }

    @Override
    public ModelPart root() {
        return root;
    }

    public ModelPart throat() {
        return throat;
    }

    public ModelPart lure() {
        return lure;
    }

    /**
     * Builds a new two-element array, right eye first, on every call.
     */
    public ModelPart[] eyes() {
        return new ModelPart[] {eyeRight, eyeLeft};
    }

    /**
     * Everything the pose needs, gathered in one place so posing can be
     * driven directly through {@link #apply(Pose)}.
     */
    public static final class Pose {
        public float t, walk, amount, headYaw, headPitch;
        /**
         * Defaults describe a roaming, idle, living figure: roam 1 means full roaming stance, and
         * death -1 marks "not dying" for apply.
         */
        public float roam = 1;
        public float listen, actionTime, hurt;
        public byte action;
        /**
         * Verse count for action 2; prepareMobModel clamps it to at least 1.
         */
        public int verses = 3;
        public float death = -1;
    }

    /**
     * Single instance shared between prepareMobModel and setupAnim, so the entity-derived fields
     * hold whatever the last prepareMobModel call wrote.
     */
    private final Pose pose = new Pose();

    @Override
    public void prepareMobModel(CantorEntity entity, float limbSwing, float limbSwingAmount, float partialTick) {
        super.prepareMobModel(entity, limbSwing, limbSwingAmount, partialTick);
        Pose p = pose;
        p.roam = entity.roamPose(partialTick);
        p.listen = entity.listenPose(partialTick);
        p.action = entity.action();
        p.actionTime = entity.actionTime(partialTick);
        p.verses = Math.max(1, entity.verses());
        // Hurt fraction falls toward 0 as hurtTime counts down. With hurtTime 10, hurtDuration 10
        // and partialTick 0.5, it is (10 - 0.5) / 10 = 0.95; the divisor is at least 1, so a zero
        // duration cannot divide by zero.
        p.hurt = entity.hurtTime > 0 ? (entity.hurtTime - partialTick) / Math.max(1.0F, entity.hurtDuration) : 0;
        // Death progress in interpolated ticks, or -1 when deathTime is 0, which apply treats as
        // alive.
        p.death = entity.deathTime > 0 ? entity.deathTime + partialTick : -1;
    }

    @Override
    public void setupAnim(CantorEntity entity, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        Pose p = pose;
        p.t = ageInTicks;
        p.walk = limbSwing;
        // Capped at 1 so a fast walk cannot push strides and bobs past their full amplitude.
        p.amount = Math.min(1, limbSwingAmount);
        p.headYaw = netHeadYaw;
        p.headPitch = headPitch;
        apply(p);
    }

    /** Smoothstep from 0 at t0 to 1 at t1. */
    private static float rise(float a, float t0, float t1) {
        // Clamped linear progress, then the smoothstep curve 3x² - 2x³. For rise(7, 4, 10), x =
        // 0.5, giving 0.25 × (3 - 1) = 0.5. Every caller passes t1 > t0.
        float x = Mth.clamp((a - t0) / (t1 - t0), 0, 1);
        return x * x * (3 - 2 * x);
    }

    /**
     * Throat inflation for the given action at action time a; a small idle
     * pulse when no swelling action is playing.
     */
    public static float swell(byte action, float a, int verses, float t) {
        // Returns a 0-to-1 throat swell, with actions 1, 2, 3, 4 and 7 using their own envelopes.
        // Any other action id, including 0, gets the idle pulse of 0.01 to 0.11.
        return switch (action) {
            case 1 -> 0.85F * rise(a, 4, 10) * (1 - rise(a, 24, 36));
            case 2 -> {
                // Verses begin at tick 28 and last 50 ticks each, so 3 verses end at tick 178 and
                // deflate over ticks 178 to 194.
                float end = 28 + verses * 50;
                float fill = rise(a, 2, 28) * (1 - rise(a, end, end + 16));
                // Before the first verse and after the last, the throat holds at 60% of the fill
                // envelope without pulsing.
                if (a < 28 || a >= end) {
                    yield 0.6F * fill;
                }
                float at = (a - 28) % 50;
                // A Gaussian pulse peaking 12 ticks into each verse. At a = 40 with 3 verses, at =
                // 12, pulse = 1 and fill = 1, so swell = 1.0; nine ticks either side it drops to
                // about exp(-81/80) ≈ 0.36.
                float pulse = (float) Math.exp(-(at - 12) * (at - 12) / 80F);
                yield fill * (0.6F + 0.4F * pulse);
            }
            case 3 -> 0.5F * (1 - rise(a, 0, 30)) * (0.8F + 0.2F * Mth.sin(a * 1.7F));
            case 4 -> 0.4F * rise(a, 22, 26) * (1 - rise(a, 32, 40));
            case 7 -> 0.45F * rise(a, 2, 16) * (1 - rise(a, 21, 24));
            default -> 0.06F + 0.05F * Mth.sin(t * 0.05F);
        };
    }

    /**
     * Poses every part from scratch: idle stance, head tracking, walking,
     * the current action, hurt and death, then secondary motion.
     */
    public void apply(Pose p) {
        // Every offset below is added with += to the rest pose, so without this reset the
        // rotations would pile up frame after frame.
        root.getAllParts().forEach(ModelPart::resetPose);

        float t = p.t;
        float a = p.actionTime;
        // Stance blend: roam 1 gives the roaming lean and hunt 1 the hunting lean. For example,
        // body pitch gets +0.08 when roaming and -0.10 when hunting.
        float hunt = 1 - p.roam;

        // Breathing, and a stance that blends between roaming and hunting.
        float breath = Mth.sin(t * 0.07F);
        body.xRot += breath * 0.015F + p.roam * 0.08F - hunt * 0.10F;
        neck.xRot += p.roam * 0.12F - hunt * 0.08F;
        head.xRot += -p.roam * 0.10F + hunt * 0.06F;
        belly.xScale = belly.zScale = 1 + 0.025F * breath;
        hump.xRot += breath * 0.01F;

        // Head look, split between neck and head, plus the listening tilt.
        neck.yRot += p.headYaw * Mth.DEG_TO_RAD * 0.35F;
        head.yRot += p.headYaw * Mth.DEG_TO_RAD * 0.45F;
        head.xRot += p.headPitch * Mth.DEG_TO_RAD * 0.40F;
        head.zRot += p.listen * (0.38F + 0.06F * Mth.sin(t * 0.05F));
        jaw.xRot += 0.04F * Mth.sin(t * 0.05F) * p.roam;

        // Walking runs before the action so that actions layer on top of the stride.
        walk(p);

        switch (p.action) {
            case 1 -> start(a);
            case 2 -> hymn(a, p.verses, t);
            case 3 -> choke(a, t);
            case 4 -> call(a);
            case 5 -> lure(a, t);
            case 6 -> arms(a, t);
            case 7 -> fall(a, t);
            case 8 -> lash(a);
            default -> {
            }
        }

        // A recoil scaled by the hurt fraction, fading out as hurtTime counts down.
        if (p.hurt > 0) {
            body.xRot -= 0.10F * p.hurt;
            head.xRot -= 0.25F * p.hurt;
            jaw.xRot += 0.30F * p.hurt;
        }
        // Death is applied after the action, so it layers over whatever action pose is still
        // active.
        if (p.death >= 0) {
            die(p.death);
        }

        drift(p, t);

        // Throat inflation for the current action.
        float swell = swell(p.action, a, p.verses, t);
        // Full swell scales the throat to 1.42 in x, 1.30 in y and 1.52 in z.
        float s = 1 + 0.42F * swell;
        throat.xScale = s;
        throat.yScale = 1 + 0.30F * swell;
        throat.zScale = s + 0.10F * swell;

        // Must stay last: it reads the final staff-chain rotations from every step above.
        hangLure(t);
    }

    /**
     * Walking: alternating strides with knee and foot bend, a rolling bob
     * of body and skirt, and the staff swung against the stride.
     */
    private void walk(Pose p) {
        float amount = p.amount;
        // Below 1% swing amount, walking adds nothing at all.
        if (amount < 0.01F) {
            return;
        }
        // Halving the limb swing slows the gait. stride leads the roll and bob by a quarter cycle,
        // and the abs(sin) bob peaks twice per stride cycle.
        float w = p.walk * 0.5F;
        float stride = Mth.cos(w) * amount;
        rightLeg.xRot += stride * 0.5F;
        leftLeg.xRot -= stride * 0.5F;
        // Each shin bends only while its leg is on the trailing half of the stride: the right shin
        // when stride is negative, the left when it is positive.
        rightShin.xRot += Math.max(0, -stride) * 0.55F;
        leftShin.xRot += Math.max(0, stride) * 0.55F;
        rightFoot.xRot -= Math.max(0, -stride) * 0.3F;
        leftFoot.xRot -= Math.max(0, stride) * 0.3F;
        float roll = Mth.sin(w) * amount;
        body.zRot += roll * 0.07F;
        body.y += Math.abs(Mth.sin(w)) * amount * 0.9F;
        skirt.zRot += roll * 0.05F;
        skirt.y += Math.abs(Mth.sin(w)) * amount * 0.6F;
        head.zRot -= roll * 0.05F;
        // The right arm and its staff swing against the right leg, while the left arm swings with
        // it.
        rightArm.xRot -= stride * 0.16F;
        staff.xRot += stride * 0.12F;
        leftArm.xRot += stride * 0.3F;
        leftForearm.xRot -= Math.max(0, stride) * 0.2F;
    }

    // Action 1: stand straight, raise the arms and cry out.
    private void start(float a) {
        // k ramps the pose in over ticks 2 to 12 and out over 26 to 36; the cry jaw opening sits
        // inside it, from 6 to 10 until 22 to 30.
        float k = rise(a, 2, 12) * (1 - rise(a, 26, 36));
        float cry = rise(a, 6, 10) * (1 - rise(a, 22, 30));
        straighten(k);
        head.xRot -= 0.35F * k;
        jaw.xRot += 0.75F * cry;
        rightArm.xRot -= 1.2F * k;
        staff.xRot += 0.9F * k;
        leftArm.xRot -= 0.9F * k;
        leftArm.zRot += 1.0F * k;
        leftForearm.xRot += 0.2F * k;
        spreadFingers(k);
        lift(0.45F * k);
        body.zRot += Mth.sin(a * 1.9F) * 0.03F * cry;
    }

    /** Upright stance shared by several actions, weighted by k. */
    private void straighten(float k) {
        // Weight k runs from 0 to 1, and callers pass fractions of it for a partial straightening.
        // Lifting the legs and folding the shins roughly cancel, so the feet stay under the
        // straightened body.
        body.xRot -= 0.66F * k;
        neck.xRot -= 0.25F * k;
        head.xRot += 0.30F * k;
        rightLeg.xRot += 0.30F * k;
        leftLeg.xRot += 0.30F * k;
        rightShin.xRot -= 0.50F * k;
        leftShin.xRot -= 0.50F * k;
        rightFoot.xRot += 0.20F * k;
        leftFoot.xRot += 0.20F * k;
        rightArm.xRot += 0.35F * k;
        leftArm.xRot += 0.35F * k;
    }

    // Action 2: stand, raise the left arm and sway through each 50-tick verse.
    private void hymn(float a, int verses, float t) {
        float end = 28 + verses * 50;
        // Fades in over ticks 0 to 20 and out after the last verse, matching the end used by
        // swell.
        float k = rise(a, 0, 20) * (1 - rise(a, end, end + 16));
        straighten(0.5F * k);
        neck.xRot -= 0.15F * k;
        head.xRot -= 0.45F * k;
        jaw.xRot += 0.35F * k;
        rightArm.xRot += 0.20F * k;
        rightArm.zRot -= 0.15F * k;
        staff.xRot -= 0.30F * k;
        leftArm.xRot -= 1.9F * k;
        leftArm.zRot += 0.25F * k;
        leftForearm.xRot += 0.25F * k;
        spreadFingers(k);
        lift(0.70F * k);
        // A per-verse sway. Since 0.126 × 50 ≈ 6.3, about one full sine period, each 50-tick verse
        // gets one sway cycle, and the jaw pulse matches the throat pulse peaking 12 ticks in.
        if (a >= 28 && a < end) {
            float into = a - 28;
            float at = into % 50;
            float pulse = (float) Math.exp(-(at - 12) * (at - 12) / 80F);
            jaw.xRot += 0.25F * pulse;
            body.zRot += Mth.sin(into * 0.126F) * 0.05F;
            head.zRot += Mth.sin(into * 0.126F + 1.1F) * 0.09F;
            head.xRot -= 0.08F * pulse;
            leftArm.xRot += Mth.sin(into * 0.126F) * 0.28F;
            leftArm.zRot += Mth.cos(into * 0.126F) * 0.12F;
            leftForearm.xRot += Mth.cos(into * 0.126F) * 0.22F;
        }
    }

    // Action 3: doubled over and shaking, left hand at the throat.
    private void choke(float a, float t) {
        // Held from tick 6 to 38, then released by tick 50; the shakes use fast sines of action
        // time, scaled by k.
        float k = rise(a, 0, 6) * (1 - rise(a, 38, 50));
        body.xRot += 0.30F * k;
        body.zRot += Mth.sin(a * 2.3F) * 0.04F * k;
        neck.xRot += 0.20F * k;
        head.xRot += 0.15F * k;
        head.zRot += Mth.sin(a * 1.3F) * 0.12F * k;
        jaw.xRot += (0.45F + 0.15F * Mth.sin(a * 1.9F)) * k;
        leftArm.xRot -= 1.15F * k;
        leftArm.yRot -= 0.5F * k;
        leftArm.zRot -= 0.2F * k;
        leftForearm.xRot -= 0.95F * k;
        rightArm.xRot += 0.15F * k;
    }

    // Action 4: three staff strikes, then arms out and a shout.
    private void call(float a) {
        float k = rise(a, 0, 6) * (1 - rise(a, 34, 40));
        neck.xRot += 0.30F * k;
        head.xRot += 0.25F * k;
        // Strikes land at ticks 8, 16 and 24. For the first strike, the arm lifts over ticks 2 to
        // 6 and drops over 7 to 8, and the body jolts over 8 to 9, settling by 12.
        for (int i = 0; i < 3; i++) {
            float at = 8 + i * 8;
            float up = rise(a, at - 6, at - 2) * (1 - rise(a, at - 1, at));
            float jolt = rise(a, at, at + 1) * (1 - rise(a, at + 1, at + 4));
            rightArm.xRot -= 0.5F * up;
            staff.xRot += 0.35F * up;
            body.y += 1.2F * jolt;
            body.xRot += 0.05F * jolt;
        }
        // Arms-out and shout start at tick 22, after the last strike, and still fade out with k.
        float out = rise(a, 22, 28) * k;
        leftArm.zRot += 0.7F * out;
        leftArm.xRot += 0.25F * out;
        rightArm.zRot -= 0.25F * out;
        jaw.xRot += 0.50F * out;
        head.xRot -= 0.35F * out;
        neck.xRot -= 0.15F * out;
        spreadFingers(out);
    }

    // Action 5: hold the staff out and sway the lure, fingers beckoning.
    private void lure(float a, float t) {
        float end = 70;
        // Unlike the other actions, the lure length is fixed at 70 ticks, with a 10-tick fade.
        float k = rise(a, 0, 16) * (1 - rise(a, end, end + 10));
        straighten(0.3F * k);
        rightArm.xRot -= 2.0F * k;
        rightArm.zRot -= 0.1F * k;
        rightForearm.xRot += 0.55F * k;
        staff.xRot += 1.35F * k;
        head.xRot -= 0.2F * k;
        jaw.xRot += 0.15F * k;
        if (a >= 20) {
            // The phase is scaled by k, so during the fade-out the sway slows along with its
            // weight instead of jumping.
            float d = (a - 20) * k;
            staff.zRot += Mth.sin(d * 0.21F) * 0.22F;
            staff.xRot += Mth.cos(d * 0.105F) * 0.1F;
            rightArm.zRot += Mth.sin(d * 0.21F + 0.5F) * 0.08F;
            leftArm.xRot -= 0.55F * k;
            // Finger curl oscillates between 0 and 1, bending every finger together.
            float curl = 0.5F + 0.5F * Mth.sin(d * 0.3F);
            for (ModelPart f : fingers) {
                f.xRot -= 0.9F * curl * k;
            }
        }
    }

    // Action 6: crouch forward and heave.
    private void arms(float a, float t) {
        // Heaving begins at tick 20, while the crouch is held, with one sine cycle about every
        // 12.6 ticks.
        float k = rise(a, 1, 8) * (1 - rise(a, 40, 50));
        body.xRot += 0.40F * k;
        body.y += 3.0F * k;
        rightLeg.xRot -= 0.35F * k;
        leftLeg.xRot -= 0.35F * k;
        rightShin.xRot += 0.50F * k;
        leftShin.xRot += 0.50F * k;
        leftArm.xRot += 0.10F * k;
        leftForearm.xRot += 0.35F * k;
        neck.xRot -= 0.20F * k;
        head.xRot -= 0.25F * k;
        jaw.xRot += 0.30F * k;
        if (a >= 20) {
            float heave = Mth.sin((a - 20) * 0.5F) * k;
            body.y -= 0.6F * heave;
            leftArm.xRot -= 0.08F * heave;
        }
    }

    // Action 7: rise with arms high, then drop to the ground and shudder.
    private void fall(float a, float t) {
        float up = rise(a, 0, 16) * (1 - rise(a, 20, 24));
        // Both terms share rise(a, 20, 24), so between ticks 16 and 48 up + down = 1 and the rise
        // hands over smoothly into the fall.
        float down = rise(a, 20, 24) * (1 - rise(a, 48, 62));
        straighten(up);
        body.xRot -= 0.12F * up;
        head.xRot -= 0.2F * up;
        jaw.xRot += 0.5F * up;
        rightArm.xRot -= 2.2F * up;
        leftArm.xRot -= 2.3F * up;
        leftArm.zRot += 0.2F * up;
        staff.xRot += 1.3F * up;
        spreadFingers(up);
        lift(0.4F * up);
        body.xRot += 0.88F * down;
        body.y += 9.0F * down;
        skirt.y += 7.0F * down;
        skirt.xRot += 0.4F * down;
        rightLeg.xRot -= 1.0F * down;
        leftLeg.xRot -= 1.0F * down;
        rightShin.xRot += 1.6F * down;
        leftShin.xRot += 1.6F * down;
        rightFoot.xRot -= 0.5F * down;
        leftFoot.xRot -= 0.5F * down;
        neck.xRot -= 0.3F * down;
        head.xRot -= 0.45F * down;
        rightArm.xRot -= 0.9F * down;
        leftArm.xRot -= 1.0F * down;
        leftArm.zRot += 0.25F * down;
        rightForearm.xRot += 0.5F * down;
        leftForearm.xRot += 0.5F * down;
        staff.xRot += 0.55F * down;
        // Shudders only while lying down, between ticks 24 and 48.
        if (a > 24 && a < 48) {
            body.y -= 0.5F * Mth.sin((a - 24) * 0.4F) * down;
        }
    }

    // Action 8: rear the head back, then whip it and the beard forward.
    private void lash(float a) {
        // Rears back until tick 12, then snaps out of the rear pose over ticks 16 to 18 while the
        // whip peaks at 19 to 20 and fades by 28.
        float k = rise(a, 0, 12) * (1 - rise(a, 16, 18));
        float whip = rise(a, 16, 19) * (1 - rise(a, 20, 28));
        neck.xRot -= 0.35F * k;
        head.xRot -= 0.30F * k;
        jaw.xRot += 0.45F * k;
        neck.xRot += 0.45F * whip;
        head.xRot += 0.25F * whip;
        jaw.xRot += 0.20F * whip;
        for (int i = 0; i < beard.length; i++) {
            ModelPart[] chain = beard[i];
            // Side comes from the root segment's rest x after the reset: chains at negative x
            // splay one way and all others, including x = 0, splay the other way.
            float side = chain[0].x < 0 ? -1 : 1;
            chain[0].xRot -= 1.3F * k;
            chain[0].zRot += side * 0.45F * k;
            chain[0].xRot += 1.1F * whip;
            for (int s = 1; s < chain.length; s++) {
                chain[s].xRot -= 0.55F * k;
                chain[s].xRot += 0.35F * whip;
            }
        }
    }

    private void die(float d) {
        // Knee drop and forward fold overlap between ticks 18 and 22; rise clamps at 1, so the
        // final slumped pose holds for as long as death time keeps growing.
        float knees = rise(d, 0, 22);
        float over = rise(d, 18, 42);
        body.y += 8.0F * knees;
        skirt.y += 7.0F * knees;
        rightLeg.xRot -= 1.1F * knees;
        leftLeg.xRot -= 1.1F * knees;
        rightShin.xRot += 1.9F * knees;
        leftShin.xRot += 1.9F * knees;
        body.xRot += 0.8F * over;
        body.y += 2.0F * over;
        neck.xRot -= 0.2F * over;
        head.xRot -= 0.3F * over;
        jaw.xRot += 0.5F * knees;
        rightArm.xRot -= 0.6F * over;
        leftArm.xRot -= 0.7F * over;
        staff.xRot += 1.2F * over;
    }

    private void spreadFingers(float k) {
        for (int i = 0; i < fingers.length; i++) {
            // With four fingers, the fan offsets are -1.5, -0.5, 0.5 and 1.5 times 0.18k, spread
            // symmetrically around the middle.
            fingers[i].zRot += (i - 1.5F) * 0.18F * k;
            fingers[i].xRot += 0.20F * k;
        }
    }

    /**
     * The same lift as lash's rear pose but gentler: the root segment pitches and splays by side,
     * and later segments curl with it.
     */
    private void lift(float k) {
        for (int i = 0; i < beard.length; i++) {
            ModelPart[] chain = beard[i];
            float side = chain[0].x < 0 ? -1 : 1;
            chain[0].xRot -= 0.5F * k;
            chain[0].zRot += side * 0.25F * k;
            for (int s = 1; s < chain.length; s++) {
                chain[s].xRot -= 0.25F * k;
            }
        }
    }

    /**
     * Secondary motion on its own clock: the beard drifting, the rags and
     * fish swinging with each step, the kelp swaying, and the eyes pulsing.
     */
    private void drift(Pose p, float t) {
        for (int i = 0; i < beard.length; i++) {
            ModelPart[] chain = beard[i];
            for (int s = 0; s < chain.length; s++) {
                // Amplitude grows with segment index (s + 1) and the phase shifts per chain and
                // per segment. Child segments also inherit their parents' rotation, so the motion
                // ripples toward the tip.
                float wave = Mth.sin(t * 0.09F + i * 0.7F + s * 0.6F) * 0.06F * (s + 1);
                chain[s].xRot += wave;
                chain[s].zRot += Mth.sin(t * 0.07F + i * 1.3F + s * 0.4F) * 0.05F * (s + 1);
            }
        }
        for (int i = 0; i < rags.length; i++) {
            // Idle sway plus a walking term in step with the stride phase, which vanishes when the
            // swing amount is 0.
            rags[i].xRot += Mth.sin(t * 0.08F + i * 0.9F) * 0.06F
                + p.amount * 0.08F * Mth.sin(p.walk * 0.5F + i);
        }
        for (int i = 0; i < fish.length; i++) {
            fish[i].zRot += Mth.sin(t * 0.10F + i * 2.0F) * 0.08F
                + p.amount * 0.20F * Mth.sin(p.walk * 0.5F + i * 1.7F);
        }
        for (int i = 0; i < kelp.length; i++) {
            kelp[i].xRot += Mth.sin(t * 0.06F + i * 1.1F) * 0.08F;
            kelp[i].zRot += Mth.sin(t * 0.05F + i * 0.8F) * 0.06F;
        }
        if (wrapTail != null) {
            wrapTail.xRot += Mth.sin(t * 0.07F) * 0.08F;
        }
        // Only x scale pulses, between 0.96 and 1.04; both eyes share the value.
        eyeRight.xScale = eyeLeft.xScale = 1 + 0.04F * Mth.sin(t * 0.11F);
    }

    /** Counter-rotates the lure line against the staff chain so it hangs down, with a slow swing. */
    private void hangLure(float t) {
        // Sums pitch down the chain from body to staff hook; the root and the chain's offsets are
        // not included.
        float pitch = body.xRot + rightArm.xRot + rightForearm.xRot
            + rightHand.xRot + staff.xRot + staffCrook.xRot + staffHook.xRot;
        float roll = body.zRot + rightArm.zRot + rightForearm.zRot + staff.zRot;
        // Assigned rather than added, so the line's own pitch and roll cancel the summed chain
        // angle and keep it near vertical, plus a small independent swing.
        lureLine.xRot = -pitch + Mth.sin(t * 0.08F) * 0.10F;
        lureLine.zRot = -roll + Mth.sin(t * 0.06F + 1) * 0.08F;
        // The lure spins steadily with age at 0.02 radians per tick.
        lure.yRot += t * 0.02F;
        if (lureFin != null) {
            lureFin.xRot += Mth.sin(t * 0.2F) * 0.15F;
        }
    }
}
