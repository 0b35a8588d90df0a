package com.pelnovex.binding.cult.client;

import com.pelnovex.binding.cult.Cult;
import com.pelnovex.binding.cult.CultistEntity;
import com.pelnovex.binding.cult.PriestEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Humanoid model shared by all cultist layers.
 *
 * <p>Besides the fixed body parts, the model looks up optional parts by a
 * naming convention ({@code staff}, {@code cape}, {@code eye0}, {@code globe0},
 * {@code dangle0}, {@code tentacle0}, {@code tentacle0_1}, …) and animates
 * whichever ones the baked layer contains, so one model serves every layout.
 * Walk gait, bob and idle sway are tuned per {@link Cult}.
 */
public class CultistModel extends HierarchicalModel<CultistEntity> {
    /** One model layer per cult for each humanoid type, so they bake independently. */
    public static final ModelLayerLocation WATCHFUL_ACOLYTE = layer("watchful_acolyte");
    public static final ModelLayerLocation WATCHFUL_PRIEST = layer("watchful_priest");
    public static final ModelLayerLocation DROWNED_ACOLYTE = layer("drowned_acolyte");
    public static final ModelLayerLocation DROWNED_PRIEST = layer("drowned_priest");
    public static final ModelLayerLocation FLESH_WED_ACOLYTE = layer("flesh_wed_acolyte");
    public static final ModelLayerLocation FLESH_WED_PRIEST = layer("flesh_wed_priest");

    /** Length of one blink cycle (ticks). */
    private static final float BLINK_PERIOD = 90f;

    private final ModelPart root;
    /**
     * These children are required: getChild fails construction if the baked layer lacks one,
     * unlike the optional parts found below.
     */
    private final ModelPart body, head, skirt;
    private final ModelPart rightArm, leftArm, rightLeg, leftLeg;
    @Nullable
    private final ModelPart staff;
    @Nullable
    private final ModelPart cape;

    /**
     * Arrays are empty when the layer has no such parts, and their loops then do nothing.
     */
    private final ModelPart[] eyes;          // blink in staggered turns
    private final ModelPart[] globes;        // orbit the body
    private final ModelPart[] dangles;       // idle sway + walk flutter
    private final List<ModelPart[]> tentacles = new ArrayList<>();  // segment chains that curl

    private final Cult cult;
    /**
     * Selects the priest attack pose and skips the acolyte combat stance, independent of the
     * entity's class.
     */
    private final boolean priest;
    /** Movement intensity + gait tuning, scaled per cult from {@link #cult}. */
    private final float gait;        // leg swing amplitude
    private final float armSwing;    // walk arm-swing amplitude
    private final float sway;        // body side-sway while idle/walking
    private final float rock;        // body nod (forward lean) while idle/walking
    private final float bob;         // vertical bounce while walking
    /** Raises the arms and staff, eased by the priest's cast pose. */
    private float cast;
    /** Arms raised overhead in a chant, eased by the cultist's chant pose. */
    private float chant;

    public CultistModel(ModelPart root, Cult cult, boolean priest) {
        this.root = root;
        this.cult = cult;
        this.priest = priest;
        this.body = root.getChild("body");
        this.head = body.getChild("head");
        this.skirt = root.getChild("skirt");
        this.rightArm = body.getChild("right_arm");
        this.leftArm = body.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");

        // Null when the layer has no such part; every use checks for null.
        this.staff = find("staff").orElse(null);
        this.cape = find("cape").orElse(null);

        this.eyes = numbered("eye");
        this.globes = numbered("globe");
        this.dangles = numbered("dangle");

        // Tentacles form chains: tentacle0, tentacle0_1, tentacle0_2, then tentacle1 …
        for (int i = 0; find("tentacle" + i).isPresent(); i++) {
            // A chain's base is unsuffixed and its segments start at _1. A gap in the numbering
            // ends the chain, and a gap in base indices ends the list.
            List<ModelPart> chain = new ArrayList<>();
            chain.add(find("tentacle" + i).get());
            for (int k = 1; find("tentacle" + i + "_" + k).isPresent(); k++) {
                chain.add(find("tentacle" + i + "_" + k).get());
            }
            this.tentacles.add(chain.toArray(new ModelPart[0]));
        }

        // Gait character — per-cult feel, all relative to the stride swing.
        switch (cult) {
            // Stately and deliberate: short leg stride, barely any arm swing,
            // sway or bob.
            case WATCHFUL -> {
                this.gait = 0.42f; this.armSwing = 0.30f;
                this.sway = 0.025f; this.rock = 0.012f; this.bob = 0.30f;
            }
            // Wader heaviness: a strong bob, heavy arm swing, and a pronounced
            // rocking lean so it reads as walking submerged.
            case DROWNED -> {
                this.gait = 0.85f; this.armSwing = 0.55f;
                this.sway = 0.030f; this.rock = 0.050f; this.bob = 0.90f;
            }
            // Loose and striding: full leg and arm swing and the widest side sway.
            default -> {
                this.gait = 1.00f; this.armSwing = 0.75f;
                this.sway = 0.045f; this.rock = 0.020f; this.bob = 0.60f;
            }
        }
    }

    private static ModelLayerLocation layer(String name) {
        return new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("binding", name), "main");
    }

    private Optional<ModelPart> find(String name) {
        return this.getAnyDescendantWithName(name);
    }

    /** Collects a numbered run of parts ({@code eye0}, {@code eye1}, … until a gap). */
    private ModelPart[] numbered(String prefix) {
        List<ModelPart> parts = new ArrayList<>();
        // Stops at the first gap: eye0 and eye2 without eye1 yields only eye0.
        for (int i = 0; find(prefix + i).isPresent(); i++) {
            parts.add(find(prefix + i).get());
        }
        return parts.toArray(new ModelPart[0]);
    }

    @Override
    public ModelPart root() {
        return this.root;
    }

    @Override
    public void prepareMobModel(CultistEntity cultist, float limbSwing, float limbSwingAmount, float partialTick) {
        super.prepareMobModel(cultist, limbSwing, limbSwingAmount, partialTick);
        // Priests ease their cast pose in client-side; acolytes never cast.
        this.cast = cultist instanceof PriestEntity priestEntity
                ? priestEntity.castPose(partialTick) : 0.0f;
        // The eased poses are stored here because setupAnim receives no partialTick.
        this.chant = cultist.chantPose(partialTick);
    }

    @Override
    public void setupAnim(CultistEntity cultist, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        // Everything below adds onto the current pose, so without this reset the rotations would
        // pile up from frame to frame.
        this.root.getAllParts().forEach(ModelPart::resetPose);

        final float t = ageInTicks;
        final float amount = Math.min(1f, limbSwingAmount);

        // ---- Walk cycle + look --------------------------------------------
        final float w = limbSwing * 0.6662f;
        // Legs run pi out of phase. Each arm matches the opposite leg's phase, so arms
        // counter-swing the legs.
        final float pi = (float) Math.PI;
        this.head.xRot += headPitch * Mth.DEG_TO_RAD;
        this.head.yRot += netHeadYaw * Mth.DEG_TO_RAD;
        // The peak swing is 1.4 rad scaled by gait; for WATCHFUL that is 1.4 * 0.42 = 0.588 rad.
        this.rightLeg.xRot += Mth.cos(w) * 1.4f * amount * this.gait;
        this.leftLeg.xRot += Mth.cos(w + pi) * 1.4f * amount * this.gait;
        this.rightArm.xRot += Mth.cos(w + pi) * amount * this.armSwing;
        this.leftArm.xRot += Mth.cos(w) * amount * this.armSwing;
        this.skirt.xRot += Mth.cos(w) * 0.05f * amount * this.gait;
        this.skirt.zRot += Mth.sin(w) * 0.03f * amount;

        // Vertical bob (all cults) + per-cult gait character. The body bobs in
        // time with the stride; the skirt follows more softly.
        float lift = Math.abs(Mth.cos(w)) * amount * this.bob;
        // lift uses |cos(w)|, so it peaks twice per stride cycle, once per step.
        this.body.y += lift;
        this.skirt.y += lift * 0.6f;
        switch (this.cult) {
            case DROWNED -> {
                // Underwater-wader lurch: lean into the walk, heave side to side,
                // and dip the head as if straining against a current.
                this.body.xRot += 0.06f * amount;
                this.body.zRot += Mth.sin(w) * 0.12f * amount;
                this.head.xRot -= 0.06f * amount * Math.abs(Mth.cos(w));
                this.head.zRot -= Mth.sin(w) * 0.08f * amount;
            }
            case FLESH_WED -> {
                // A forward lean and a twist of the body with each step.
                this.body.xRot += 0.05f * amount;
                this.body.yRot += Mth.sin(w) * 0.10f * amount;
            }
            default -> {
                // A gentle turn into the stride.
                this.body.yRot += Mth.sin(w) * 0.04f * amount;
            }
        }

        // ---- Idle sway ----------------------------------------------------
        // A few out-of-phase low-frequency rocks shared by every cult.
        this.body.xRot += Mth.sin(t * 0.07f) * this.rock;
        this.body.zRot += Mth.sin(t * 0.045f) * this.sway;
        this.head.xRot += Mth.sin(t * 0.07f + 1.3f) * this.rock * 0.8f;
        this.head.zRot += Mth.sin(t * 0.045f + 1.0f) * this.sway * 1.2f;
        // Idle arms drift slightly apart and back in slow, mirrored cycles.
        this.rightArm.xRot += Mth.sin(t * 0.067f) * 0.03f;
        this.rightArm.zRot += Mth.cos(t * 0.090f) * 0.03f + 0.03f;
        this.leftArm.xRot -= Mth.sin(t * 0.067f) * 0.03f;
        this.leftArm.zRot -= Mth.cos(t * 0.090f) * 0.03f + 0.03f;

        // Rises from 0 at the start of the swing to 1 at attackTime 0.5, then back to 0.
        final float blow = this.attackTime > 0 ? Mth.sin(this.attackTime * pi) : 0f;

        // ---- Body lean (applied BEFORE the arms so they can compensate) ----
        this.body.xRot += blow * (this.priest ? 0.15f : 0.22f);   // heft into the swing
        // aim reads body.xRot, so every body lean must be set before any arm is aimed.
        this.body.xRot -= 0.12f * this.cast;                 // lean back while channelling
        this.body.xRot -= 0.05f * this.chant;                // open the chest while chanting

        // Acolytes twist their body into the swing; priests don't.
        if (!this.priest) {
            this.body.yRot -= blow * 0.25f;
        }

        // ---- Combat pose (acolytes) ---------------------------------------
        // While aggressive, acolytes raise both arms to a ready stance, aimed
        // through {@link #aim} so the body lean is compensated.
        if (!this.priest && cultist.isAggressive()) {
            // At full readiness aim sets each arm so that arm plus body equals the given angle.
            float ready = 1.0f;
            aim(this.rightArm, -1.25f + Mth.cos(t * 0.09f) * 0.08f, ready);
            aim(this.leftArm, -0.55f + Mth.sin(t * 0.12f) * 0.10f, ready);
        }

        // ---- Attack: the main arm swings -----------------------------------
        // Priests lift the right arm with the blow; acolytes swing it through
        // with a late follow-through and a touch of the off arm.
        if (this.attackTime > 0f) {
            // The eased time makes this sine peak near attackTime 0.29, where 1 - 0.71² ≈ 0.5.
            // blow peaks at 0.5.
            float late = Mth.sin((1f - (1f - this.attackTime) * (1f - this.attackTime)) * pi);
            if (this.priest) {
                this.rightArm.xRot -= blow * 1.3f;
            } else {
                this.rightArm.xRot += -late * 1.2f + blow * 2.0f;
                this.rightArm.zRot += blow * 0.2f;
                this.leftArm.xRot += blow * 0.4f;
            }
        }

        // ---- Priest casting (eases in/out via `cast`) ---------------------
        // The left arm goes up high, the right arm comes forward, and both
        // tremble with the channel. Acolytes (cast == 0) never deviate.
        if (this.cast > 0f) {
            // The cast block runs after the attack block, and the chant block after it, so a chant
            // overrides the cast arm angles by its own weight.
            float tremble = Mth.sin(t * 1.7f) * 0.04f;
            aim(this.leftArm, -2.75f + tremble, this.cast);    // raised high
            aim(this.rightArm, -1.35f - tremble, this.cast);   // held forward
            this.leftArm.zRot += 0.35f * this.cast;
            this.rightArm.zRot += 0.10f * this.cast;
            this.head.xRot -= 0.30f * this.cast;               // head tilts up
        }

        // ---- Chanting (eases in/out via `chant`) --------------------------
        // Both arms raised overhead and spread, gently swaying in the prayer.
        if (this.chant > 0f) {
            float swing = Mth.sin(t * 0.11f);
            aim(this.rightArm, -2.75f + swing * 0.10f, this.chant);
            aim(this.leftArm, -2.75f + swing * 0.10f, this.chant);
            this.rightArm.zRot -= 0.50f * this.chant;          // carry out to the sides
            this.leftArm.zRot += 0.50f * this.chant;
            this.body.zRot += swing * 0.07f * this.chant;      // sway in the supplication
            this.head.xRot -= 0.35f * this.chant;              // gaze up
            this.head.zRot += swing * 0.05f * this.chant;
        }

        // ---- Staff --------------------------------------------------------
        // Cancel the body's and arm's tilt so the staff stays near upright,
        // tipping forward while casting and back while chanting.
        if (this.staff != null) {
            // Assigned rather than added, discarding the reset pose. Subtracting the body and
            // right-arm tilts cancels them; at rest this leaves 0.04 rad.
            this.staff.xRot = 0.04f + 0.55f * this.cast - 0.15f * this.chant - this.body.xRot - this.rightArm.xRot;
        }

        // ---- Eyes blink in staggered turns ---------------------------------
        // Each eye is hidden for the first 4 ticks of its own cycle; the cycles
        // are offset evenly across the eyes.
        for (int i = 0; i < this.eyes.length; i++) {
            // With 3 eyes the cycles are offset by 0, 30 and 60 ticks. Each eye is hidden for 4 of
            // every 90 ticks. The division only runs when there is at least one eye.
            float phase = (t + i * BLINK_PERIOD / this.eyes.length) % BLINK_PERIOD;
            this.eyes[i].visible = phase >= 4f;
        }

        // ---- Globes orbit the trunk ----------------------------------------
        // Each circles at its own speed and phase, bobbing up and down and
        // spinning as it goes.
        for (int i = 0; i < this.globes.length; i++) {
            // Globe i orbits 1 + 0.3i times as fast as the first, with a 2.1 rad phase offset per
            // globe.
            float a = t * 0.055f * (1f + 0.3f * i) + i * 2.1f;
            // For example, globe 2 orbits at 7.5 - 1.2 = 6.3.
            float radius = 7.5f - i * 0.6f;                      // later globes orbit tighter
            // Positions are assigned, not added, so the baked offsets of globe parts are replaced.
            this.globes[i].x = Mth.cos(a) * radius;
            this.globes[i].y = -5f + Mth.sin(t * 0.05f + i * 1.7f) * 1.8f;
            this.globes[i].z = 0.5f + Mth.sin(a) * radius;
            this.globes[i].yRot = t * 0.12f * (1f + i * 0.4f);
            this.globes[i].xRot = t * 0.07f;
        }

        // ---- Tentacles curl and uncurl ------------------------------------
        // Each chain's segments bend a little more the farther from the base,
        // in out-of-phase waves so the chains writhe independently.
        for (int i = 0; i < this.tentacles.size(); i++) {
            // Amplitude grows by segment: 0.10 rad at the base, 0.24 at k = 2. The phase lags 0.7
            // rad per segment, so the wave travels outward.
            ModelPart[] chain = this.tentacles.get(i);
            for (int k = 0; k < chain.length; k++) {
                chain[k].xRot += Mth.sin(t * 0.08f + i * 1.3f - k * 0.7f) * (0.10f + 0.07f * k)
                        + (k == 0 ? amount * 0.15f : 0f);    // base keeps a slight flare while walking
                chain[k].zRot += Mth.sin(t * 0.06f + i * 0.9f - k * 0.5f) * (0.07f + 0.04f * k);
            }
        }

        // ---- Dangles drift / flutter ----------------------------------------
        for (int i = 0; i < this.dangles.length; i++) {
            // Each dangle has its own phase, so neighbours don't swing in step.
            this.dangles[i].xRot += Mth.sin(t * 0.09f + i * 1.1f) * 0.10f
                    + Mth.cos(w) * 0.2f * amount;                // flutter with the stride
            this.dangles[i].zRot += Mth.sin(t * 0.07f + i * 2.3f) * 0.12f;
        }

        // ---- Cape ---------------------------------------------------------
        if (this.cape != null) {
            // Trail behind while the cultist moves, plus a slow breathe when
            // still and a raise for the casting pose.
            this.cape.xRot += 0.30f * amount + Mth.sin(t * 0.05f) * 0.02f + 0.10f * this.cast;
        }
    }

    /** Eases an arm toward a {@code world}-space angle, compensating for body lean. */
    private void aim(ModelPart arm, float world, float k) {
        // k runs 0..1. At 0 the arm is untouched; at 1 arm plus body equals world. Example: world
        // -2.75, body 0.1, arm 0, k 0.5 gives arm -1.425.
        arm.xRot += (world - this.body.xRot - arm.xRot) * k;
    }
}
