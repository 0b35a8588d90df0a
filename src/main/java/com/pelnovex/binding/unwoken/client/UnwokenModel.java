/*
 * Poses one humanoid body for three ranks, and optional bones are switched on by name. The
 * renderer calls prepareMobModel first, which copies sleep, wake-up, kneel and face-up state into
 * the single reused Pose. For priests and bellwardens it also copies the cast, act or follow
 * values. setupAnim then adds timing and head angles and calls apply. apply resets every part and
 * adds posture, gait, head, arms, wings and robe motion. Kneel, face-up, crook and belfry
 * overrides come last. Later steps read body.xRot and the arm rotations written by earlier ones,
 * so the order of the steps matters.
 */
package com.pelnovex.binding.unwoken.client;

import com.pelnovex.binding.unwoken.UnwokenBellwardenEntity;
import com.pelnovex.binding.unwoken.UnwokenEntity;
import com.pelnovex.binding.unwoken.UnwokenPriestEntity;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The Unwoken — one model, three ranks. The acolyte is the base body; the
 * priest adds a crook and lantern; the bellwarden carries a mallet and a
 * belfry on his back. Optional parts are looked up by name, so each rank's
 * layer only needs the bones it actually has.
 */
public class UnwokenModel extends HierarchicalModel<UnwokenEntity> {

    /**
     * Each rank has its own layer location in the "binding" namespace, built by layer() with the
     * "main" layer name.
     */
    public static final ModelLayerLocation ACOLYTE =
            layer("unwoken_acolyte");
    public static final ModelLayerLocation PRIEST =
            layer("unwoken_priest");
    public static final ModelLayerLocation BELLWARDEN =
            layer("unwoken_bellwarden");

    /**
     * The rank given to the constructor sets the stoop, the arm layout and the wing raise. It also
     * decides whether crook() or belfry() runs. prepareMobModel instead tests the entity's class,
     * so the two must agree for cast or act values to show.
     */
    public enum Rank { ACOLYTE, PRIEST, BELLWARDEN }

    private final Rank rank;
    private final ModelPart root;
    /**
     * The required parts are fetched with getChild, so any layer built for this model must define
     * body, head, skirt, both arms and both legs.
     */
    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart skirt;
    private final ModelPart rightArm;
    private final ModelPart leftArm;
    private final ModelPart rightLeg;
    private final ModelPart leftLeg;

    // Optional pieces — looked up by name, present only on some ranks' layers.
    @Nullable private final ModelPart wingRight;
    @Nullable private final ModelPart wingLeft;
    @Nullable private final ModelPart panelFront;
    @Nullable private final ModelPart panelBack;
    @Nullable private final ModelPart panelRight;
    @Nullable private final ModelPart panelLeft;
    @Nullable private final ModelPart rightHand;
    @Nullable private final ModelPart leftHand;
    @Nullable private final ModelPart needle;
    @Nullable private final ModelPart crook;
    @Nullable private final ModelPart hook;
    @Nullable private final ModelPart lantern;
    @Nullable private final ModelPart mallet;
    @Nullable private final ModelPart frame;

    // Numbered bone groups — prefix0..n, as many as the layer defines.
    private final ModelPart[] fingersRight;
    private final ModelPart[] fingersLeft;
    private final ModelPart[] bells;
    private final ModelPart[] belfry;

    /** Everything we couple to the entity, in one place. */
    public static final class Pose {
        public float t;
        public float walk;
        public float amount;
        public float headYaw;
        public float headPitch;
        /** 1 asleep, 0 awake. */
        public float sleep = 1f;
        /** <0 inactive; {@code <1} snap and hold; {@code >=1} release. */
        public float start = -1f;
        public float cast;
        public byte castKind;
        public float act;
        public float actTime;
        public byte actKind;
        /**
         * A negative value means no follow-through. belfry() only reacts while it lies in [0, 14).
         */
        public float follow = -1f;
        public byte followKind;
        public boolean kneeling;
        public float faceUp;
        public float attack;
    }

    private final Pose pose = new Pose();

    public UnwokenModel(ModelPart root, Rank rank) {
        // root must be assigned before find and numbered run, because getAnyDescendantWithName
        // searches under root().
        this.root = root;
        this.rank = rank;
        this.body = root.getChild("body");
        this.head = body.getChild("head");
        this.skirt = root.getChild("skirt");
        this.rightArm = body.getChild("right_arm");
        this.leftArm = body.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");

        this.wingRight = find("wing_right");
        this.wingLeft = find("wing_left");
        this.panelFront = find("panel_front");
        this.panelBack = find("panel_back");
        this.panelRight = find("panel_right");
        this.panelLeft = find("panel_left");
        this.rightHand = find("right_hand");
        this.leftHand = find("left_hand");
        this.needle = find("needle");
        this.crook = find("crook");
        this.hook = find("crook_hook");
        this.lantern = find("lantern");
        this.mallet = find("mallet");
        this.frame = find("frame");

        this.fingersRight = numbered("fingerr");
        this.fingersLeft = numbered("fingerl");
        var bellParts = new ArrayList<ModelPart>();
        // Bells from all six prefixes go into one flat array in this prefix order. robe() uses
        // each bell's index as a phase offset, so changing the order changes how the bells swing.
        for (String prefix : new String[]{"bellf", "bellr", "belll", "bellb", "cuffbellr", "cuffbelll"}) {
            bellParts.addAll(List.of(numbered(prefix)));
        }
        this.bells = bellParts.toArray(new ModelPart[0]);
        this.belfry = numbered("belfry");
    }

    private static ModelLayerLocation layer(String name) {
        return new ModelLayerLocation(
                ResourceLocation.fromNamespaceAndPath("binding", name), "main");
    }

    @Nullable
    private ModelPart find(String name) {
        // Absent bones become null. Every method that uses an optional part checks for null first.
        return getAnyDescendantWithName(name).orElse(null);
    }

    private ModelPart[] numbered(String name) {
        var list = new ArrayList<ModelPart>();
        int i = 0;
        // Each index is looked up twice, once to test and once to fetch.
        while (getAnyDescendantWithName(name + i).isPresent()) {
            list.add(getAnyDescendantWithName(name + i).get());
            i++;
        }
        return list.toArray(new ModelPart[0]);
    }

    @Override
    public ModelPart root() {
        return root;
    }

    public Rank rank() {
        return rank;
    }

    @Override
    public void prepareMobModel(UnwokenEntity entity, float limbSwing,
                                float limbSwingAmount, float partialTick) {
        super.prepareMobModel(entity, limbSwing, limbSwingAmount, partialTick);
        Pose p = pose;
        p.sleep = entity.sleepPose(partialTick);
        p.start = entity.startPose(partialTick);
        p.kneeling = entity.isKneeling();
        p.faceUp = entity.faceUpPose(partialTick);
        // The model and its Pose are reused between entities, so rank-specific fields are reset
        // here. Otherwise an acolyte could inherit a priest's cast. actTime and followKind are
        // left alone, but they are only read when actKind is non-zero or follow is at least zero.
        p.cast = 0f;
        p.castKind = 0;
        p.act = 0f;
        p.actKind = 0;
        p.follow = -1f;
        if (entity instanceof UnwokenPriestEntity priest) {
            p.cast = priest.castPose(partialTick);
            p.castKind = priest.castKindSeen();
        } else if (entity instanceof UnwokenBellwardenEntity warden) {
            p.act = warden.actPose(partialTick);
            p.actKind = warden.act();
            p.actTime = warden.actTime(partialTick);
            p.follow = warden.followTime(partialTick);
            p.followKind = warden.followKind();
        }
    }

    @Override
    public void setupAnim(UnwokenEntity entity, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        Pose p = pose;
        // The clock is offset by the entity id so neighbours do not twitch in step. Id 100 gives
        // 100 % 97 = 3, which is 9.3 ticks ahead.
        p.t = ageInTicks + (entity.getId() % 97) * 3.1f;
        p.walk = limbSwing;
        p.amount = limbSwingAmount;
        p.headYaw = netHeadYaw;
        p.headPitch = headPitch;
        // attackTime is the model's own swing progress, which is 0 when the entity is not
        // attacking.
        p.attack = this.attackTime;
        apply(p);
    }

    public void apply(Pose p) {
        // Every later step adds to rotations with +=, so all parts must first return to their
        // default pose. Without this, rotations would pile up frame after frame. The legs are made
        // visible again because kneel() hides them.
        root.getAllParts().forEach(ModelPart::resetPose);
        rightLeg.visible = true;
        leftLeg.visible = true;

        float t = p.t;
        // limbSwingAmount can go above 1, so it is capped so walk motions never exceed their full
        // size.
        float amount = Math.min(1f, p.amount);
        float w = p.walk * 0.6662f;
        float pi = (float) Math.PI;
        // sleep and awake always sum to 1. Each pose value is a linear blend of its asleep and
        // awake targets.
        float sleep = Mth.clamp(p.sleep, 0f, 1f);
        float awake = 1f - sleep;
        boolean warden = rank == Rank.BELLWARDEN;
        boolean priest = rank == Rank.PRIEST;

        // --- Springing upright: one clean snap of the shoulders and head.
        float snap;
        float hold;
        float after;
        // Before start reaches 1, snap rises to full over the first 0.16 units and hold is 1.
        // After that, snap fades over 1.5 units while after rises. For example, start 0.08 gives
        // snap = smooth(0.5) = 0.5. Start 1.75 gives (0.75 / 1.5) = 0.5, so snap and after are
        // both 0.5.
        if (p.start >= 0f) {
            snap = p.start < 1f
                    ? smooth(Mth.clamp(p.start / 0.16f, 0f, 1f))
                    : 1f - smooth(Mth.clamp((p.start - 1f) / 1.5f, 0f, 1f));
            hold = p.start < 1f ? 1f : 0f;
            after = p.start >= 1f ? smooth(Mth.clamp((p.start - 1f) / 1.5f, 0f, 1f)) : 0f;
        } else {
            snap = 0f;
            hold = 0f;
            after = 0f;
        }
        // The tremble only runs while hold is 1, so it stops the moment release begins.
        float tremble = hold * snap * (Mth.sin(t * 2.7f) * 0.035f + Mth.sin(t * 4.1f + 1f) * 0.02f);

        // --- Posture: stooped when asleep, leaning into the walk when awake.
        float stoop = warden ? 0.42f : priest ? 0.20f : 0.30f;
        // An acolyte leans 0.30 asleep. Awake at full stride it leans 0.06 + 0.14 = 0.20, and a
        // bellwarden leans a fixed 0.30. A snap then pulls the body upright by up to 0.38, or 0.25
        // for the bellwarden.
        float lean = sleep * stoop + awake * (warden ? 0.30f : 0.06f + 0.14f * amount);
        lean -= snap * (warden ? 0.25f : 0.38f);
        body.xRot += lean + tremble;
        // Sleepwalkers sway more. A sleeping acolyte at full stride swings 0.06 × 2.3 = 0.138
        // radians.
        float stepSway = Mth.sin(w) * (warden ? 0.09f : 0.06f) * amount
                * (1f + sleep * (warden ? 0.8f : 1.3f));
        body.zRot += stepSway + sleep * Mth.sin(t * 0.037f) * 0.045f;
        float lift = Math.abs(Mth.cos(w)) * amount * (sleep * 0.35f + awake * (warden ? 0.8f : 1.1f));
        body.y += lift;
        skirt.y += lift * 0.6f;

        // --- Gait: a shuffle when asleep, a full stride when awake.
        float gait = sleep * 0.26f + awake * (warden ? 0.8f : 1.05f);
        rightLeg.xRot += Mth.cos(w) * 1.3f * amount * gait;
        leftLeg.xRot += Mth.cos(w + pi) * 1.3f * amount * gait;

        // --- Head: lolls sideways when asleep, twitches in jerks when awake.
        float loll = Mth.sin(t * 0.013f + 0.6f) * 0.24f + 0.12f;
        float twitchYaw = 0f;
        float twitchRoll = 0f;
        if (awake > 0f) {
            // Head jerks come every 17 ticks. In the first sixth of each beat, about 2.8 ticks,
            // the head snaps from the previous random target to the new one, then holds. At t =
            // 34, k = 2, so it moves from hash(1) to hash(2).
            float beat = t / 17f;
            float k = (float) Math.floor(beat);
            float f = beat - k;
            float snapTo = smooth(Mth.clamp(f * 6f, 0f, 1f));
            // Subtracting 0.5 centres the hash, so the roll stays within ±0.21 and the yaw within
            // ±0.15.
            twitchRoll = Mth.lerp(snapTo, hash(k - 1f) - 0.5f, hash(k) - 0.5f) * 0.42f;
            twitchYaw = Mth.lerp(snapTo, hash(k + 7f) - 0.5f, hash(k + 8f) - 0.5f) * 0.30f;
        }
        // 0.017453292 is pi/180 and turns degrees into radians. While asleep, the head only
        // follows 35% of the look yaw.
        head.xRot += p.headPitch * 0.017453292f * awake
                + sleep * (0.16f + Mth.sin(t * 0.05f) * 0.04f) - snap * 0.28f;
        head.yRot += p.headYaw * 0.017453292f * (0.35f + 0.65f * awake) + awake * twitchYaw;
        head.zRot += sleep * (loll + Mth.sin(w - 0.7f) * 0.07f * amount)
                + awake * twitchRoll * (1f - after * 0.4f) + tremble * 1.5f;
        if (warden) head.xRot += sleep * 0.10f;

        // arms() reads the lean already written to body.xRot. The overrides below then replace arm
        // and head angles, so they must stay after it.
        arms(p, t, w, amount, sleep, awake, snap, tremble);
        wings(t, amount, sleep, awake, snap, hold, tremble);
        robe(t, w, amount, sleep, snap);

        if (p.kneeling) kneel(t, sleep);
        if (p.faceUp > 0f) faceUp(t, p.faceUp);
        if (priest) crook(p, t, sleep);
        if (warden) belfry(p, t, w, amount, sleep);
    }

    private void arms(Pose p, float t, float w, float amount, float sleep, float awake,
                      float snap, float tremble) {
        boolean warden = rank == Rank.BELLWARDEN;
        boolean priest = rank == Rank.PRIEST;
        // The body pitch is captured once so the outstretched arms can cancel it. The sleeping
        // arms then stay level at about -HALF_PI in world terms, whatever the lean.
        float bodyX = body.xRot;
        float driftR = Mth.sin(t * 0.047f) * 0.05f + Mth.cos(w) * 0.05f * amount;
        float driftL = Mth.sin(t * 0.043f + 1.7f) * 0.05f + Mth.cos(w + (float) Math.PI) * 0.05f * amount;

        // Asleep: arms held straight out in front, level regardless of the lean.
        float outR = -Mth.HALF_PI - bodyX + driftR;
        float outL = -Mth.HALF_PI - bodyX + driftL;
        // Awake: arms half raised, twitching in jerks.
        float beat = t / 11f;
        float k = (float) Math.floor(beat);
        float f = smooth(Mth.clamp((beat - k) * 5f, 0f, 1f));
        float twitchR = Mth.lerp(f, hash(k + 3f), hash(k + 4f)) * 0.30f;
        float twitchL = Mth.lerp(f, hash(k + 11f), hash(k + 12f)) * 0.35f;
        float wakeR = -1.15f - bodyX * 0.5f + twitchR + Mth.cos(p.walk * 0.6662f + (float) Math.PI) * 0.35f * amount;
        float wakeL = -0.75f - bodyX * 0.5f + twitchL + Mth.cos(p.walk * 0.6662f) * 0.40f * amount;

        // The priest keeps the crook arm low.
        if (priest) {
            wakeR = -0.45f + twitchR * 0.4f;
            outR = -0.40f - bodyX * 0.6f + driftR * 0.5f;
        } else if (warden) {
            // The mallet arm is up while the left still trails.
            outR = -2.55f - bodyX + Mth.sin(t * 0.05f) * 0.04f;
            wakeR = -0.95f - bodyX + twitchR * 0.3f;
            outL = -1.3f - bodyX + driftL;
            wakeL = -0.55f + Mth.cos(p.walk * 0.6662f) * 0.5f * amount + twitchL * 0.5f;
        }

        // The asleep and awake targets for each arm are blended by sleep, as with the body.
        float rx = sleep * outR + awake * wakeR;
        float lx = sleep * outL + awake * wakeL;
        float rz = sleep * 0.04f + awake * (0.10f + twitchR * 0.3f);
        float lz = -sleep * 0.04f - awake * (0.12f + twitchL * 0.3f);
        if (warden) rz += 0.22f; // the mallet arm stands away from the body.

        // The snap upright: both arms flung out and down.
        if (snap > 0f) {
            // The bellwarden's right arm lerps to its own value, so only his left arm is flung out
            // by the snap.
            rx = Mth.lerp(snap, rx, warden ? rx : 0.55f);
            lx = Mth.lerp(snap, lx, 0.55f);
            rz = Mth.lerp(snap, rz, warden ? rz : 0.75f);
            lz = Mth.lerp(snap, lz, -0.75f);
        }
        rightArm.xRot += rx + tremble;
        rightArm.zRot += rz;
        leftArm.xRot += lx - tremble;
        leftArm.zRot += lz;

        // Attack swings — over whatever pose is left, like any humanoid's.
        if (p.attack > 0f) {
            // blow peaks at attack 0.5. late rises earlier, peaking where 1 - (1 - a)² = 0.5,
            // which is about a = 0.29. The right arm therefore lifts first, then strikes.
            float blow = Mth.sin(p.attack * (float) Math.PI);
            float late = Mth.sin((1f - (1f - p.attack) * (1f - p.attack)) * (float) Math.PI);
            rightArm.xRot += -late * 0.9f + blow * 1.4f;
            body.yRot -= blow * 0.3f;
            leftArm.xRot += blow * 0.3f;
        }

        // Fingers: curled when asleep, splayed when awake, opened by the snap.
        for (int i = 0; i < fingersRight.length; i++) {
            float sway = Mth.sin(t * 0.06f + i * 1.3f) * 0.08f;
            fingersRight[i].xRot += sleep * (1.15f + sway) + awake * (0.35f + i * 0.12f) + snap * -0.6f;
            fingersRight[i].zRot += awake * (i - 1) * 0.25f;
        }
        for (int i = 0; i < fingersLeft.length; i++) {
            float sway = Mth.sin(t * 0.065f + i * 1.1f + 2f) * 0.08f;
            fingersLeft[i].xRot += sleep * (1.15f + sway) + awake * (0.30f + i * 0.15f) + snap * -0.6f;
            fingersLeft[i].zRot -= awake * (i - 1) * 0.30f;
        }

        // Needle: hangs from the hand when asleep, levelled when awake.
        if (needle != null) {
            // The needle's rotation is assigned, not added. It cancels the arm and body pitch so
            // it hangs down from the hand while asleep.
            float hang = -rightArm.xRot - body.xRot;
            needle.xRot = sleep * (hang + 0.25f + Mth.sin(t * 0.07f) * 0.08f) + awake * -1.35f;
            needle.zRot = sleep * 0.10f;
        }
    }

    private void wings(float t, float amount, float sleep, float awake, float snap,
                       float hold, float tremble) {
        // Wings need both bones. If either is missing, no wing motion runs.
        if (wingRight == null || wingLeft == null) return;
        boolean warden = rank == Rank.BELLWARDEN;
        // Awake wings open to 0.42, and a snap can open them fully. A fully awake acolyte raises
        // each wing by 0.42 × 2.05 ≈ 0.86.
        float open = Math.max(snap, awake * 0.42f);
        float raise = open * (warden ? 1.25f : rank == Rank.PRIEST ? 1.35f : 2.05f);
        float flutter = Mth.sin(t * 0.09f) * 0.03f * sleep + Mth.cos(t * 0.21f) * 0.05f * awake
                + tremble * 2f;
        wingRight.zRot += raise + flutter;
        wingLeft.zRot -= raise + flutter;
        wingRight.xRot += sleep * (0.05f + 0.05f * amount) + open * 0.30f;
        wingLeft.xRot += sleep * (0.05f + 0.05f * amount) + open * 0.30f;
        wingRight.yRot += open * 0.35f;
        wingLeft.yRot -= open * 0.35f;
    }

    private void robe(float t, float w, float amount, float sleep, float snap) {
        float swing = Mth.cos(w) * amount;
        // Each robe panel is optional and is skipped when its layer lacks it.
        if (panelFront != null)
            panelFront.xRot += -0.05f * amount - Math.abs(swing) * 0.12f + Mth.sin(t * 0.05f) * 0.015f - snap * 0.12f;
        if (panelBack != null)
            panelBack.xRot += 0.08f * amount + Math.abs(swing) * 0.08f + snap * 0.10f;
        if (panelRight != null)
            panelRight.zRot += swing * 0.06f + 0.03f * amount + snap * 0.15f;
        if (panelLeft != null)
            panelLeft.zRot += swing * 0.06f - 0.03f * amount - snap * 0.15f;
        // Bells swing with the walk and go still during the snap.
        float still = 1f - snap;
        // Bells swing at twice the walk frequency. Each one is offset by its index, so the bells
        // never swing in unison.
        for (int i = 0; i < bells.length; i++) {
            ModelPart bell = bells[i];
            bell.xRot += still * (Mth.sin(w * 2f + i * 0.9f) * 0.55f * amount + Mth.sin(t * 0.11f + i) * 0.08f);
            bell.zRot += still * (Mth.cos(w * 2f + i * 1.7f) * 0.35f * amount + Mth.sin(t * 0.09f + i * 2.1f) * 0.06f);
        }
    }

    private void kneel(float t, float sleep) {
        float drop = 7f;
        // Kneeling drops the body and skirt 7 units and squashes the skirt to hide the missing
        // legs. The legs become visible again at the next apply.
        body.y += drop;
        skirt.y += drop;
        skirt.yScale = 0.5f;
        skirt.xScale = 1.12f;
        skirt.zScale = 1.18f;
        rightLeg.visible = false;
        leftLeg.visible = false;
        if (panelFront != null) panelFront.xRot -= 0.25f;
        if (panelBack != null) panelBack.xRot += 0.3f;
        if (panelRight != null) panelRight.zRot += 0.2f;
        if (panelLeft != null) panelLeft.zRot -= 0.2f;
        head.xRot += 0.25f * sleep;
    }

    private void faceUp(float t, float k) {
        // k blends from 0, the normal pose, to 1, where the head looks up at -0.95 and any head
        // roll is gone.
        body.xRot -= 0.25f * k;
        head.xRot = Mth.lerp(k, head.xRot, -0.95f + Mth.sin(t * 0.07f) * 0.05f);
        head.zRot *= (1f - k);
        if (rank != Rank.BELLWARDEN) { // the bellwarden keeps his arms as they are.
            float sway = Mth.sin(t * 0.09f) * 0.08f;
            // The arm targets subtract body.xRot, so the raised arms keep the same world angle
            // while the body leans back.
            rightArm.xRot = Mth.lerp(k, rightArm.xRot, -2.4f + sway - body.xRot);
            leftArm.xRot = Mth.lerp(k, leftArm.xRot, -2.4f - sway - body.xRot);
            rightArm.zRot = Mth.lerp(k, rightArm.zRot, 0.45f);
            leftArm.zRot = Mth.lerp(k, leftArm.zRot, -0.45f);
        }
    }

    private void crook(Pose p, float t, float sleep) {
        if (crook == null) return;
        // Kind 1 raises the crook and kind 2 hexes. Any other kind leaves the arms unchanged, but
        // the crook is still kept upright.
        float cast = Mth.clamp(p.cast, 0f, 1f);
        boolean raise = p.castKind == 1;
        boolean hex = p.castKind == 2;
        // Raise lifts both arms and the crook overhead; hex points the crook
        // forward with the body bent over it.
        float shake = Mth.sin(t * 1.9f) * 0.03f * cast;
        if (raise && cast > 0f) {
            rightArm.xRot = Mth.lerp(cast, rightArm.xRot, -2.75f - body.xRot + shake);
            rightArm.zRot = Mth.lerp(cast, rightArm.zRot, 0.12f);
            leftArm.xRot = Mth.lerp(cast, leftArm.xRot, -2.2f - body.xRot - shake);
            leftArm.zRot = Mth.lerp(cast, leftArm.zRot, -0.5f);
            head.xRot = Mth.lerp(cast, head.xRot, -0.45f);
            body.xRot -= 0.1f * cast;
        } else if (hex && cast > 0f) {
            rightArm.xRot = Mth.lerp(cast, rightArm.xRot, -1.45f - body.xRot + shake * 2f);
            leftArm.xRot = Mth.lerp(cast, leftArm.xRot, -0.2f);
            leftArm.zRot = Mth.lerp(cast, leftArm.zRot, -0.35f);
            head.xRot = Mth.lerp(cast, head.xRot, 0.18f + shake * 2f);
            body.xRot += 0.12f * cast;
        }
        // The crook stays upright whatever the arm does.
        float upright = -body.xRot - rightArm.xRot;
        crook.xRot = upright + (hex ? cast * 1.45f : 0f) + Mth.sin(t * 0.05f) * 0.03f * sleep;
        crook.zRot = -rightArm.zRot * 0.8f;
        if (lantern != null) {
            // The lantern cancels the combined pitch of body, arm and crook, so it hangs plumb,
            // then sways with time and the walk.
            float world = body.xRot + rightArm.xRot + crook.xRot;
            lantern.xRot = -world + Mth.sin(t * 0.08f) * 0.12f + Mth.cos(p.walk * 0.6662f) * 0.15f * p.amount;
            lantern.zRot = -rightArm.zRot - crook.zRot + Mth.sin(t * 0.063f + 1f) * 0.1f;
        }
    }

    private void belfry(Pose p, float t, float w, float amount, float sleep) {
        float act = Mth.clamp(p.act, 0f, 1f);
        float awake = 1f - sleep;
        float strike = 0f;
        float answer = 0f;
        // The mallet value is an angle measured without the body and arm pitch. It is converted to
        // a local rotation only at the end, after every override has moved the arm.
        float mallet = sleep * 2.4f + awake * (3.68f + Mth.sin(t * 0.08f) * 0.05f);

        if (frame != null) {
            frame.zRot += Mth.sin(w * 0.5f) * 0.035f * amount;
            frame.xRot += Math.abs(Mth.cos(w)) * 0.03f * amount;
        }

        // Act 1 ramps in over 20 ticks of actTime, and act 2 over 30 ticks. Each is scaled by the
        // clamped act blend.
        if (p.actKind == 1) { // both arms raised, mallet overhead.
            float up = smooth(Mth.clamp(p.actTime / 20f, 0f, 1f)) * act;
            rightArm.xRot = Mth.lerp(up, rightArm.xRot, -3.0f - body.xRot);
            leftArm.xRot = Mth.lerp(up, leftArm.xRot, -2.75f - body.xRot);
            leftArm.zRot = Mth.lerp(up, leftArm.zRot, -0.35f);
            mallet = Mth.lerp(up, mallet, 2.55f);
            body.xRot -= 0.30f * up;
            head.xRot -= 0.20f * up;
        } else if (p.actKind == 2) { // mallet arm stretched high, body leaning back.
            float up = smooth(Mth.clamp(p.actTime / 30f, 0f, 1f)) * act;
            rightArm.xRot = Mth.lerp(up, rightArm.xRot, -3.35f - body.xRot);
            rightArm.zRot = Mth.lerp(up, rightArm.zRot, -0.05f);
            leftArm.xRot = Mth.lerp(up, leftArm.xRot, -1.0f);
            mallet = Mth.lerp(up, mallet, 1.95f);
            body.xRot -= 0.42f * up;
            head.xRot -= 0.50f * up;
        } else if (p.actKind == 3) { // repeated ringing, one pull per 70-tick cycle.
            // In each 70-tick cycle, the first 80% raises the arm and the last 20% drops it. At
            // actTime 63, cycle = 0.9 and up = 1 - smooth(0.5) = 0.5.
            float cycle = (p.actTime % 70f) / 70f;
            float up = cycle < 0.80f ? smooth(cycle / 0.80f) : 1f - smooth((cycle - 0.80f) / 0.20f);
            rightArm.xRot = Mth.lerp(act, rightArm.xRot, -3.20f - body.xRot - 0.15f * up);
            mallet = Mth.lerp(act, mallet, 2.64f - 0.64f * up);
            body.xRot -= (0.2f + 0.2f * up) * act;
            head.xRot = Mth.lerp(act, head.xRot, -0.70f);
            // The first bell is struck at the start of each cycle; the others answer midway.
            strike = cycle < 0.15f ? act * (1f - cycle / 0.15f) : 0f;
            answer = cycle >= 0.5f && cycle < 0.7f ? act * (1f - (cycle - 0.5f) / 0.2f) : 0f;
        }

        // Follow-through after an act, fading out over 14 ticks.
        if (p.follow >= 0f && p.follow < 14f) {
            // hit fades over 14 ticks while the downswing finishes in 3. At follow 7, hit = 0.5
            // and down = 1, so the pose is halfway back from the full downswing.
            float hit = 1f - smooth(p.follow / 14f);
            float down = smooth(Mth.clamp(p.follow / 3f, 0f, 1f));
            if (p.followKind == 1) { // the mallet brought down from overhead
                rightArm.xRot = Mth.lerp(hit, rightArm.xRot,
                        Mth.lerp(down, -3.0f, -0.55f) - body.xRot * 0.3f);
                leftArm.xRot = Mth.lerp(hit, leftArm.xRot, Mth.lerp(down, -2.75f, -0.75f));
                mallet = Mth.lerp(hit, mallet, Mth.lerp(down, 2.55f, 5.23f));
                body.xRot += 0.35f * hit * down;
            } else if (p.followKind == 2) { // the belfry struck
                rightArm.xRot = Mth.lerp(hit, rightArm.xRot, -3.2f - body.xRot);
                mallet = Mth.lerp(hit, mallet, 2.64f);
                body.xRot -= 0.5f * hit;
                // The follow-through rings the first belfry bell even when no ringing act is
                // active.
                strike = Math.max(strike, hit);
            }
        }

        // The body and arm pitch are subtracted so the mallet reaches the intended world angle.
        if (this.mallet != null) this.mallet.xRot = mallet - body.xRot - rightArm.xRot;

        // The belfry's bells swing against the frame's tilt; the first is
        // the smaller swing.
        for (int i = 0; i < belfry.length; i++) {
            ModelPart bell = belfry[i];
            float size = i == 0 ? 0.6f : 1.0f;
            bell.xRot += (Mth.sin(t * 0.10f + i * 1.3f) * 0.05f + Mth.sin(w + i) * 0.22f * amount) * size
                    - frame(0f);
            bell.zRot += (Mth.cos(t * 0.08f + i * 2.2f) * 0.05f + Mth.cos(w + i * 0.7f) * 0.18f * amount) * size;
        }
        // A strike shakes bell 0 in pitch and the rest sideways. An answer only moves bells from
        // index 1 up.
        if (strike > 0f && belfry.length > 0) {
            belfry[0].xRot += Mth.sin(t * 0.90f) * 0.45f * strike;
            for (int i = 1; i < belfry.length; i++) {
                belfry[i].zRot += Mth.sin(t * 1.1f + i) * 0.3f * strike;
            }
        }
        if (answer > 0f) {
            for (int i = 1; i < belfry.length; i++) {
                belfry[i].xRot += Mth.sin(t * 1.30f + i * 0.8f) * 0.35f * answer;
            }
        }
    }

    private float frame(float extra) {
        // Returns the combined pitch of the body and frame plus extra. It returns just extra when
        // the layer has no frame.
        return (frame == null ? 0f : body.xRot + frame.xRot) + extra;
    }

    private static float smooth(float x) {
        // Smoothstep: it maps 0 to 0 and 1 to 1 with flat ends, so smooth(0.25) = 0.15625 and
        // smooth(0.5) = 0.5. Callers clamp the input to [0, 1].
        return x * x * (3f - 2f * x);
    }

    /** Deterministic hash noise in [0,1]. */
    private static float hash(float k) {
        // Callers pass whole numbers from floor, so the int cast drops nothing. The int
        // multiplications wrap on overflow. The result keeps the low 16 bits divided by 65535, and
        // the same k always gives the same value.
        int n = (int) k * 374761393 + 668265263;
        n = (n ^ (n >>> 13)) * 1274126177;
        return ((n ^ (n >>> 16)) & 0xffff) / 65535f;
    }
}
