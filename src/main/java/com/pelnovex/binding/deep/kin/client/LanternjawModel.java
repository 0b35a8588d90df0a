/*
 * Builds and animates the lanternjaw's client-side mesh. createBodyLayer defines the part tree
 * that the constructor looks up by name, so the two must agree. Each frame, setupAnim resets every
 * part and passes the entity's state, ticks into that state and interpolated timers to the static
 * poseOf. It then hands the resulting Pose to apply. glowOf runs a parallel per-state calculation
 * for the emissive layer, using the same id-shifted age and dying time so light and motion stay in
 * step. poseOf and glowOf use no model instance, so they can be called without one.
 */
package com.pelnovex.binding.deep.kin.client;

import com.pelnovex.binding.deep.kin.LanternjawEntity;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** The lanternjaw: a body carrying a skull and a jaw, with a three-segment lure stalk ending
 *  in a globe. The per-state poses are computed in {@link #poseOf} and applied by {@link #apply}. */
public class LanternjawModel extends HierarchicalModel<LanternjawEntity> {
    /**
     * The renderer bakes its root part from this key, so the same key must map to
     * createBodyLayer's definition.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("binding", "lanternjaw"), "main");

    /** How far the body is sunk while buried, in model units. */
    public static final float BURY = 17.5f;
    /** How far the body is sunk while fully hidden, in model units. */
    public static final float HIDE = 54f;

    /** Offsets and rotations applied on top of the rest pose. */
    public record Pose(float sunk, float skull, float jaw, float lureBase, float lureMid,
                       float lureTip, float lureYaw, float fin, float roll) {}

    /**
     * Whole part tree: root() returns it for drawing, and setupAnim uses it to reset every part.
     */
    private final ModelPart root;
    /**
     * Direct handles to the posed parts, looked up once so each frame avoids name searches; the
     * globe gets no handle because it only follows the lure tip.
     */
    private final ModelPart body, skull, jaw, lureBase, lureMid, lureTip, leftFin, rightFin;

    public LanternjawModel(ModelPart root) {
        this.root = root;
        // Each name must match one given in createBodyLayer and be looked up through the same
        // parent as there: skull and jaw under body, lure segments chained under skull, fins under
        // skull.
        this.body = root.getChild("body");
        this.skull = body.getChild("skull");
        this.jaw = body.getChild("jaw");
        this.lureBase = skull.getChild("lure_base");
        this.lureMid = lureBase.getChild("lure_mid");
        this.lureTip = lureMid.getChild("lure_tip");
        this.leftFin = skull.getChild("left_fin");
        this.rightFin = skull.getChild("right_fin");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // The body pivot sits at y 24, the ground line for entity models; since model y grows
        // downward, a positive Pose.sunk pushes the whole creature below that line.
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(0, 30).addBox(-7f, -7f, 0f, 14f, 16f, 14f)
                .texOffs(64, 89).addBox(-9f, -12f, -1f, 18f, 6f, 7f)
                .texOffs(88, 50).addBox(-0.5f, -12f, 3f, 1f, 4f, 12f),
                PartPose.offset(0f, 24f, 0f));

        // Skull and jaw share the pivot (0, -6, 1) on the body, so x-rotations of opposite sign on
        // the two open the mouth about one hinge.
        PartDefinition skull = body.addOrReplaceChild("skull", CubeListBuilder.create()
                .texOffs(0, 60).addBox(-12f, -9f, -20f, 24f, 9f, 20f)
                .texOffs(0, 89).addBox(-10f, -11f, -17f, 20f, 2f, 12f)
                .texOffs(64, 102).addBox(-8f, -11f, -5f, 16f, 2f, 5f)
                .texOffs(56, 30).addBox(-11f, -10f, -9f, 3f, 1f, 3f)
                .texOffs(78, 30).addBox(7.5f, -10f, -12f, 3f, 1f, 2f)
                .texOffs(118, 28).addBox(-12.5f, -6f, -15f, 1f, 2f, 3f)
                .texOffs(68, 30).addBox(11.5f, -5f, -6f, 1f, 2f, 2f)
                // upper teeth along the front edge
                .texOffs(74, 30).addBox(-10.5f, 0f, -19.5f, 1f, 3f, 1f)
                .texOffs(120, 33).addBox(-7.9f, 0f, -19.5f, 1f, 4f, 1f)
                .texOffs(74, 30).addBox(-5.3f, 0f, -19.5f, 1f, 3f, 1f)
                .texOffs(120, 33).addBox(-2.7f, 0f, -19.5f, 1f, 4f, 1f)
                .texOffs(74, 30).addBox(-0.1f, 0f, -19.5f, 1f, 3f, 1f)
                .texOffs(120, 33).addBox(2.5f, 0f, -19.5f, 1f, 4f, 1f)
                .texOffs(74, 30).addBox(5.1f, 0f, -19.5f, 1f, 3f, 1f)
                .texOffs(120, 33).addBox(7.7f, 0f, -19.5f, 1f, 4f, 1f)
                .texOffs(74, 30).addBox(10.3f, 0f, -19.5f, 1f, 3f, 1f)
                // upper teeth along the sides
                .texOffs(74, 30).addBox(-11.5f, 0f, -17f, 1f, 3f, 1f)
                .texOffs(74, 30).addBox(10.5f, 0f, -17f, 1f, 3f, 1f)
                .texOffs(74, 30).addBox(-11.5f, 0f, -14f, 1f, 3f, 1f)
                .texOffs(74, 30).addBox(10.5f, 0f, -14f, 1f, 3f, 1f)
                .texOffs(74, 30).addBox(-11.5f, 0f, -11f, 1f, 3f, 1f)
                .texOffs(74, 30).addBox(10.5f, 0f, -11f, 1f, 3f, 1f)
                .texOffs(74, 30).addBox(-11.5f, 0f, -8f, 1f, 3f, 1f)
                .texOffs(74, 30).addBox(10.5f, 0f, -8f, 1f, 3f, 1f)
                .texOffs(74, 30).addBox(-11.5f, 0f, -5f, 1f, 3f, 1f)
                .texOffs(74, 30).addBox(10.5f, 0f, -5f, 1f, 3f, 1f)
                .texOffs(122, 21).addBox(-11f, -14f, -15.5f, 1f, 5f, 1f)
                .texOffs(124, 33).addBox(-6.5f, -13f, -19f, 1f, 4f, 1f)
                .texOffs(124, 33).addBox(5f, -13f, -19f, 1f, 4f, 1f)
                .texOffs(122, 21).addBox(10f, -14f, -14.5f, 1f, 5f, 1f)
                .texOffs(124, 33).addBox(10f, -13f, -6.5f, 1f, 4f, 1f)
                .texOffs(124, 33).addBox(-11f, -13f, -7.5f, 1f, 4f, 1f),
                PartPose.offset(0f, -6f, 1f));

        // The fins mirror each other in offset and rest rotation, and apply moves them in opposite
        // z directions so they flare symmetrically.
        skull.addOrReplaceChild("left_fin", CubeListBuilder.create()
                .texOffs(98, 0).addBox(-0.5f, -4f, -1f, 1f, 8f, 9f),
                PartPose.offsetAndRotation(12f, -6f, -9f, 0f, 0.35f, -0.55f));
        skull.addOrReplaceChild("right_fin", CubeListBuilder.create()
                .texOffs(98, 17).addBox(-0.5f, -4f, -1f, 1f, 8f, 9f),
                PartPose.offsetAndRotation(-12f, -6f, -9f, 0f, -0.35f, 0.55f));

        // the lure stalk: three segments, each hanging off the end of the previous one,
        // with the globe at the tip
        PartDefinition lureBase = skull.addOrReplaceChild("lure_base",
                CubeListBuilder.create().texOffs(118, 0).addBox(-0.5f, -12f, -0.5f, 1f, 12f, 1f),
                PartPose.offsetAndRotation(0f, -11f, -12f, -0.1f, 0f, 0f));
        // Each segment's offset equals the previous box's height (12, 11, then 8 for the globe),
        // so it pivots at the previous tip and x-rotations compound along the stalk.
        PartDefinition lureMid = lureBase.addOrReplaceChild("lure_mid",
                CubeListBuilder.create().texOffs(122, 0).addBox(-0.5f, -11f, -0.5f, 1f, 11f, 1f),
                PartPose.offsetAndRotation(0f, -12f, 0f, 0.45f, 0f, 0f));
        PartDefinition lureTip = lureMid.addOrReplaceChild("lure_tip",
                CubeListBuilder.create().texOffs(122, 12).addBox(-0.5f, -8f, -0.5f, 1f, 8f, 1f),
                PartPose.offsetAndRotation(0f, -11f, 0f, 0.9f, 0f, 0f));
        lureTip.addOrReplaceChild("globe", CubeListBuilder.create()
                .texOffs(88, 30).addBox(-1f, -1f, -1f, 2f, 1f, 2f)
                .texOffs(56, 50).addBox(-2f, -5f, -2f, 4f, 4f, 4f),
                PartPose.offset(0f, -8f, 0f));

        body.addOrReplaceChild("jaw", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-13f, 0f, -23f, 26f, 7f, 23f)
                .texOffs(56, 34).addBox(-9f, 7f, -20f, 18f, 2f, 14f)
                // lower teeth along the front edge
                .texOffs(118, 22).addBox(-11.5f, -5f, -22.5f, 1f, 5f, 1f)
                .texOffs(118, 22).addBox(-8.95f, -5f, -22.5f, 1f, 5f, 1f)
                .texOffs(118, 22).addBox(-3.85f, -5f, -22.5f, 1f, 5f, 1f)
                .texOffs(118, 22).addBox(-1.3f, -5f, -22.5f, 1f, 5f, 1f)
                .texOffs(118, 22).addBox(1.25f, -5f, -22.5f, 1f, 5f, 1f)
                .texOffs(118, 22).addBox(3.8f, -5f, -22.5f, 1f, 5f, 1f)
                .texOffs(118, 22).addBox(8.9f, -5f, -22.5f, 1f, 5f, 1f)
                .texOffs(118, 22).addBox(11.45f, -5f, -22.5f, 1f, 5f, 1f)
                // fangs and lower teeth along the sides
                .texOffs(118, 13).addBox(-7.5f, -8f, -22.4f, 1f, 8f, 1f)
                .texOffs(120, 38).addBox(-13f, -4f, -19.5f, 1f, 4f, 1f)
                .texOffs(120, 38).addBox(-13f, -4f, -16.3f, 1f, 4f, 1f)
                .texOffs(120, 38).addBox(-13f, -4f, -13.1f, 1f, 4f, 1f)
                .texOffs(120, 38).addBox(-13f, -4f, -9.9f, 1f, 4f, 1f)
                .texOffs(120, 38).addBox(-13f, -4f, -6.7f, 1f, 4f, 1f)
                .texOffs(118, 13).addBox(6.5f, -8f, -22.4f, 1f, 8f, 1f)
                .texOffs(120, 38).addBox(12f, -4f, -19.5f, 1f, 4f, 1f)
                .texOffs(120, 38).addBox(12f, -4f, -16.3f, 1f, 4f, 1f)
                .texOffs(120, 38).addBox(12f, -4f, -13.1f, 1f, 4f, 1f)
                .texOffs(120, 38).addBox(12f, -4f, -9.9f, 1f, 4f, 1f)
                .texOffs(120, 38).addBox(12f, -4f, -6.7f, 1f, 4f, 1f),
                PartPose.offsetAndRotation(0f, -6f, 1f, -0.06f, 0f, 0f));

        // Every texOffs above must fit inside this 128 by 128 texture.
        return LayerDefinition.create(mesh, 128, 128);
    }

    @Override
    public ModelPart root() {
        return root;
    }

    @Override
    public void setupAnim(LanternjawEntity entity, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        // The reset must come first: apply adds onto body.y, jaw.xRot and the fin z-rotations, so
        // without it those offsets would pile up frame after frame.
        root.getAllParts().forEach(ModelPart::resetPose);
        // ageInTicks already includes the partial tick, so subtracting the whole tick count
        // recovers the fraction, e.g. 105.4 - 105 = 0.4.
        float partialTick = ageInTicks - entity.tickCount;
        // Adding the entity id to age phase-shifts the sine-driven sway and trembles so neighbours
        // don't move in lockstep. twitchAnim counts down, so the fraction is subtracted, while
        // deathTime counts up, so it is added.
        apply(poseOf(entity.state(), entity.stateTicks(partialTick), entity.tenseLength(),
                ageInTicks + entity.getId(),
                entity.twitchAnim > 0 ? entity.twitchAnim - partialTick : 0f,
                entity.deathTime > 0 ? entity.deathTime + partialTick : 0f,
                limbSwing, limbSwingAmount));
    }

    /** Applies a pose to the freshly reset parts. */
    public void apply(Pose pose) {
        // Additive fields keep their rest values as a base; the others are assigned outright and
        // replace the rest pose, so lureBase loses its -0.1 rest pitch, for example.
        body.y += pose.sunk();
        body.zRot = pose.roll();
        skull.xRot = pose.skull();
        jaw.xRot += pose.jaw();
        lureBase.xRot = pose.lureBase();
        lureBase.yRot = pose.lureYaw();
        lureMid.xRot = pose.lureMid();
        lureTip.xRot = pose.lureTip();
        // Subtracting on the left and adding on the right widens both rest angles (-0.55 and 0.55)
        // by the same amount.
        leftFin.zRot -= pose.fin();
        rightFin.zRot += pose.fin();
    }

    /** Smoothstep over [0, 1]. */
    private static float ease(float s) {
        // Clamping lets callers pass an unbounded time ratio, and the result holds at 1 past the
        // end. Example: s = 0.25 gives 0.0625 × 2.5 = 0.15625.
        s = Mth.clamp(s, 0f, 1f);
        return s * s * (3f - 2f * s);
    }

    // lure x-rotations: {base, mid, tip}
    private static final float[] FISHING = {-0.02f, 0.28f, 0.72f};
    /**
     * SWEPT and DROOP serve only as lerp endpoints or as the source of a clone, so the constants
     * themselves are never modified.
     */
    private static final float[] SWEPT = {-0.5f, 0.5f, 0.9f};
    private static final float[] DROOP = {0.55f, 0.6f, 0.85f};

    /**
     * Computes the pose for a state. {@code t} is ticks into the current state; {@code twitch}
     * the remaining twitch ticks; {@code dying} ticks since death (0 while alive).
     */
    public static Pose poseOf(byte state, float t, int tenseLength, float age, float twitch,
                              float dying, float walk, float walkAmount) {
        // A slow idle sway of up to ±0.12 rad serves as the lure yaw in every state, and 0.4 of it
        // is added to the base pitch after the switch.
        float sway = Mth.sin(age * 0.05f) * 0.12f;
        float skull = 0f, jawOpen = 0f, fin = 0f;
        // The clone keeps the += edits below from changing the shared FISHING constant for later
        // calls.
        float[] lure = FISHING.clone();
        float sunk;                     // offset added to body.y
        // Any state not listed, including 0, falls to default: buried at BURY, with an optional
        // twitch.
        switch (state) {
            case 1 -> {
                // tensing: rises a little and trembles as the tension builds
                float k = Mth.clamp(t / tenseLength, 0f, 1f);
                // k runs from 0 to 1 over tenseLength ticks. With tenseLength 20 and t 10, k is
                // 0.5, so the body rises 0.8 from BURY to 16.7, plus a tremble of up to ±0.175.
                sunk = BURY - 1.6f * k + Mth.sin(age * 2.6f) * 0.35f * k;
                lure[0] += 0.4f * k;
                lure[1] += 0.25f * k;
                lure[2] += 0.3f * k;
            }
            case 2 -> {
                // lunge up with the mouth open, snap shut, then settle
                if (t < 5f) {
                    // Phase from 0 to 5 ticks: an eased rise from BURY to -3, i.e. 3 units above
                    // rest height. At t 2.5, s is 0.5 and sunk is 7.25.
                    float s = ease(t / 5f);
                    sunk = Mth.lerp(s, BURY, -3f);
                    skull = -0.65f * s;
                    jawOpen = 0.85f * s;
                    fin = 0.5f * s;
                } else if (t < 7f) {
                    // Phase from 5 to 7 ticks: the jaw swings just past closed to -0.04, the skull
                    // tips to 0.08 and the body drops to 0.6.
                    float s = ease((t - 5f) / 2f);
                    sunk = Mth.lerp(s, -3f, 0.6f);
                    skull = Mth.lerp(s, -0.65f, 0.08f);
                    jawOpen = Mth.lerp(s, 0.85f, -0.04f);
                    fin = 0.5f;
                } else {
                    // Phase from 7 ticks, finishing at t 10, with jawOpen left at 0 and the fins
                    // folding back. Past 10 ticks ease holds at 1, so every offset rests at zero.
                    float s = ease((t - 5f - 2f) / 3f);
                    sunk = Mth.lerp(s, 0.6f, 0f);
                    skull = Mth.lerp(s, 0.08f, 0f);
                    fin = 0.5f * (1f - s);
                }
                // The lure runs on its own timer: it sweeps during the first 5 ticks and, because
                // ease clamps, stays fully SWEPT afterwards.
                float s = ease(t / 5f);
                for (int i = 0; i < 3; i++) lure[i] = Mth.lerp(s, FISHING[i], SWEPT[i]);
            }
            case 3 -> {
                // surfaced and breathing
                float breath = 0.5f + 0.5f * Mth.sin(t * 0.33f);
                sunk = 0f;
                // breath cycles between 0 and 1 with a period of about 19 ticks (2π / 0.33), so
                // the jaw opens between 0.16 and 0.32.
                jawOpen = 0.16f + 0.16f * breath;
                skull = -0.06f * breath;
                fin = 0.25f * breath;
                float s = ease(t / 8f);
                // The lure droops from SWEPT to DROOP over 8 ticks; adding i to the phase makes
                // the small wobble ripple along the stalk.
                for (int i = 0; i < 3; i++) lure[i] = Mth.lerp(s, SWEPT[i], DROOP[i]) + Mth.sin(age * 0.2f + i) * 0.04f;
            }
            case 4 -> {
                // sinking out of sight
                float s = ease(t / 16f);
                // Over 16 ticks the body sinks from the surface to HIDE while the jaw closes and
                // the lure returns to SWEPT.
                sunk = Mth.lerp(s, 0f, HIDE);
                jawOpen = 0.2f * (1f - s);
                for (int i = 0; i < 3; i++) lure[i] = Mth.lerp(s, DROOP[i], SWEPT[i]);
            }
            // Fully hidden, with the lure left at FISHING plus sway.
            case 5 -> sunk = HIDE;
            case 6 -> {
                // rising from hidden back to buried
                float s = ease(t / 14f);
                // The body rises back to BURY over 14 ticks, the same span over which glowOf
                // brightens state 6.
                sunk = Mth.lerp(s, HIDE, BURY);
            }
            case 7 -> {
                // walking: bobs with the stride
                sunk = -Math.abs(Mth.sin(walk * 0.6f)) * 1.2f * walkAmount;
                // The jaw idles between 0.03 and 0.13, independent of the stride.
                jawOpen = 0.08f + 0.05f * Mth.sin(age * 0.12f);
                // The stride frequency is 0.6 on the limb swing. Because the bob above uses abs,
                // the body lifts twice per sine period, up to 1.2 units at a walkAmount of 1.
                skull = -0.08f * walkAmount * Mth.sin(walk * 0.6f);
                // Cloned because lure[0] is still adjusted by the sway after the switch.
                lure = SWEPT.clone();
            }
            default -> {
                sunk = BURY;
                if (twitch > 0) {
                    // twitch counts down toward 0, so this sine rises and then falls. For example,
                    // twitch 6 gives sin(π/2) = 1, the peak lift of the base and dip of the tip.
                    float s = Mth.sin((12f - twitch) / 12f * Mth.PI);
                    lure[0] += 0.25f * s;
                    lure[2] -= 0.2f * s;
                }
            }
        }

        lure[0] += sway * 0.4f;

        // dying blends the state pose towards a rolled-over, gaping one
        float roll = 0f;
        if (dying > 0f) {
            // The blend is complete after 10 dying ticks; 5 ticks gives d = 0.5.
            float d = ease(dying / 10f);
            // Math.min caps the start at BURY, so a creature dying while hidden or sinking begins
            // the blend from buried height, then settles at 1.
            sunk = Mth.lerp(d, Math.min(sunk, BURY), 1f);
            skull = Mth.lerp(d, skull, -0.15f);
            jawOpen = Mth.lerp(d, jawOpen, 0.55f);
            roll = 0.4f * d;
            lure[0] = Mth.lerp(d, lure[0], 1.2f);
            lure[1] = Mth.lerp(d, lure[1], 0.9f);
        }

        return new Pose(sunk, skull, jawOpen, lure[0], lure[1], lure[2], sway, fin, roll);
    }

    /** Brightness of the glow layer for a state, faded out while dying. */
    public static float glowOf(byte state, float t, int tenseLength, float age, float dying) {
        // Uses the same state numbers as poseOf, with default covering any other value.
        float g = switch (state) {
            case 1 -> {
                float k = Mth.clamp(t / tenseLength, 0f, 1f);
                // The glow breathes between 0.3 and 0.75, and full tension (k = 1) halves it.
                float breathe = 0.3f + 0.45f * (0.5f + 0.5f * Mth.sin(age * 0.9f));
                yield breathe * (1f - 0.5f * k);
            }
            case 2 -> 0.45f;
            case 3, 4 -> 0.3f;
            case 5 -> 0f;
            // Ramps from 0 to 1 over the 14-tick rise.
            case 6 -> Mth.clamp(t / 14f, 0f, 1f);
            case 7 -> 0.7f;
            default -> 0.85f + 0.15f * Mth.sin(age * 0.1f);
        };
        // Fades linearly to 0 at 12 dying ticks, a little after the 10-tick pose blend; Math.max
        // keeps it from going negative.
        if (dying > 0f) g *= Math.max(0f, 1f - dying / 12f);
        return g;
    }

    /**
     * Feeds glowOf the same inputs setupAnim feeds poseOf (id-shifted age, interpolated
     * deathTime), so glow pulses match the model's motion.
     */
    public static float glowOf(LanternjawEntity entity, float partialTick, float ageInTicks) {
        return glowOf(entity.state(), entity.stateTicks(partialTick), entity.tenseLength(),
                ageInTicks + entity.getId(),
                entity.deathTime > 0 ? entity.deathTime + partialTick : 0f);
    }
}
