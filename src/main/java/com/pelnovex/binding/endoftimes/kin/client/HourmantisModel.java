/*
 * Builds and animates a mantis-shaped model. createBodyLayer defines a tree of parts on a 128x64
 * texture: a body carrying a three-segment abdomen with wing cases, a neck with a head and two
 * bladed arms, and four legs of three segments each. The constructor then looks up those same
 * parts by name. Every frame, setupAnim works out a death progress and hands off to pose. pose
 * resets every part, then stacks idle sway, head look and a walk gait, then at most one action
 * offset chosen by a byte code, and finally a death slump, all added onto one another.
 */
package com.pelnovex.binding.endoftimes.kin.client;

import com.pelnovex.binding.endoftimes.kin.HourmantisEntity;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public class HourmantisModel extends HierarchicalModel<HourmantisEntity> {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("binding", "hourmantis"), "main");

    /**
     * LEGS, SIDE and GAIT share one index. SIDE is -1 for right legs and 1 for left legs, so a
     * single formula gives mirrored rotations. GAIT puts right-mid and left-rear half a cycle (π)
     * away from the other two, so diagonal pairs of legs move together.
     */
    private static final String[] LEGS = {"right_mid_leg", "left_mid_leg", "right_leg", "left_leg"};
    private static final float[] SIDE = {-1f, 1f, -1f, 1f};
    private static final float[] GAIT = {(float) Math.PI, 0f, 0f, (float) Math.PI};

    private final ModelPart root, body, abdomen, abdomenMid, abdomenTip;
    private final ModelPart rightWing, leftWing, neck, head, jaw, rightFeeler, leftFeeler;
    private final ModelPart rightArm, rightBlade, leftArm, leftBlade;
    /**
     * These arrays use the LEGS indexing and are filled once in the constructor.
     */
    private final ModelPart[] hips = new ModelPart[4];
    private final ModelPart[] thighs = new ModelPart[4];
    private final ModelPart[] shins = new ModelPart[4];

    /**
     * Walks the same hierarchy that createBodyLayer builds, so a part renamed in one place must be
     * renamed in the other, or the getChild lookup fails.
     */
    public HourmantisModel(ModelPart root) {
        this.root = root;
        this.body = root.getChild("body");
        this.abdomen = body.getChild("abdomen");
        this.abdomenMid = abdomen.getChild("abdomen_mid");
        this.abdomenTip = abdomenMid.getChild("abdomen_tip");
        this.rightWing = abdomen.getChild("right_wing_case");
        this.leftWing = abdomen.getChild("left_wing_case");
        this.neck = body.getChild("neck");
        this.head = neck.getChild("head");
        this.jaw = head.getChild("jaw");
        this.rightFeeler = head.getChild("right_feeler");
        this.leftFeeler = head.getChild("left_feeler");
        this.rightArm = neck.getChild("right_arm");
        this.rightBlade = rightArm.getChild("right_blade");
        this.leftArm = neck.getChild("left_arm");
        this.leftBlade = leftArm.getChild("left_blade");
        for (int i = 0; i < 4; i++) {
            hips[i] = body.getChild(LEGS[i]);
            // Child names are the leg name plus a suffix, matching buildLeg, e.g. "right_leg"
            // gives "right_leg_thigh" and "right_leg_shin".
            thighs[i] = hips[i].getChild(LEGS[i] + "_thigh");
            shins[i] = thighs[i].getChild(LEGS[i] + "_shin");
        }
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // Coordinates are in model units, and the body pivot sits 12 units down from the root.
        // Every other part hangs off this body.
        PartDefinition body = root.addOrReplaceChild("body",
                CubeListBuilder.create()
                        .texOffs(100, 17).addBox(-2.5f, -2f, -2.5f, 5f, 4f, 5f),
                PartPose.offset(0f, 12f, 0f));

        PartDefinition abdomen = body.addOrReplaceChild("abdomen",
                CubeListBuilder.create()
                        .texOffs(12, 17).addBox(-3f, -2.5f, 0f, 6f, 5f, 6f),
                PartPose.offsetAndRotation(0f, -0.5f, 2.5f, 0.14f, 0f, 0f));

        PartDefinition mid = abdomen.addOrReplaceChild("abdomen_mid",
                CubeListBuilder.create()
                        .texOffs(58, 17).addBox(-2.5f, -2f, 0f, 5f, 4f, 6f),
                PartPose.offsetAndRotation(0f, 0.3f, 5.6f, 0.06f, 0f, 0f));
        mid.addOrReplaceChild("abdomen_tip",
                CubeListBuilder.create()
                        .texOffs(0, 30).addBox(-1.5f, -1.5f, 0f, 3f, 3f, 5f),
                PartPose.offsetAndRotation(0f, 0.3f, 5.6f, -0.45f, 0f, 0f));

        abdomen.addOrReplaceChild("right_wing_case",
                CubeListBuilder.create()
                        .texOffs(32, 0).addBox(-3.2f, -0.5f, 0f, 3.2f, 1f, 13f),
                PartPose.offsetAndRotation(0f, -2.6f, -0.8f, 0.07f, 0.05f, 0.16f));
        abdomen.addOrReplaceChild("left_wing_case",
                CubeListBuilder.create()
                        .texOffs(66, 0).addBox(0f, -0.5f, 0f, 3.2f, 1f, 13f),
                PartPose.offsetAndRotation(0f, -2.6f, -0.8f, 0.07f, -0.05f, -0.16f));

        PartDefinition neck = body.addOrReplaceChild("neck",
                CubeListBuilder.create()
                        .texOffs(0, 17).addBox(-1.5f, -10f, -1.5f, 3f, 10f, 3f),
                PartPose.offsetAndRotation(0f, -1.5f, -1.5f, 0.3f, 0f, 0f));

        PartDefinition head = neck.addOrReplaceChild("head",
                CubeListBuilder.create()
                        .texOffs(114, 30).addBox(-2.5f, -9f, -1.5f, 5f, 1f, 2f)
                        .texOffs(78, 30).addBox(-3.5f, -8f, -1.5f, 7f, 1f, 2f)
                        .texOffs(16, 30).addBox(-4.5f, -7f, -1.5f, 9f, 5f, 2f)
                        .texOffs(96, 30).addBox(-3.5f, -2f, -1.5f, 7f, 1f, 2f)
                        .texOffs(0, 38).addBox(-2.5f, -1f, -1.5f, 5f, 1f, 2f)
                        .texOffs(38, 30).addBox(-1.5f, -6f, -2.5f, 3f, 3f, 1f)
                        .texOffs(16, 43).addBox(-0.5f, -9f, -2f, 1f, 1f, 0.5f)
                        .texOffs(20, 43).addBox(3.5f, -5f, -2f, 1f, 1f, 0.5f)
                        .texOffs(24, 43).addBox(-0.5f, -1f, -2f, 1f, 1f, 0.5f)
                        .texOffs(28, 43).addBox(-4.5f, -5f, -2f, 1f, 1f, 0.5f),
                PartPose.offsetAndRotation(0f, -10f, 0f, -0.3f, 0f, 0f));

        head.addOrReplaceChild("jaw", CubeListBuilder.create()
                .texOffs(14, 38).addBox(-1.5f, 0f, -0.5f, 1f, 2f, 1f)
                .texOffs(18, 38).addBox(0.5f, 0f, -0.5f, 1f, 2f, 1f),
                PartPose.offsetAndRotation(0f, -0.5f, -1f, 0.3f, 0f, 0f));

        head.addOrReplaceChild("right_feeler",
                CubeListBuilder.create()
                        .texOffs(120, 17).addBox(-0.5f, -8f, -0.5f, 1f, 8f, 1f, new CubeDeformation(-0.25f)),
                PartPose.offsetAndRotation(-1.5f, -8.5f, 0f, -1.25f, 0.3f, -0.35f));
        head.addOrReplaceChild("left_feeler",
                CubeListBuilder.create()
                        .texOffs(124, 17).addBox(-0.5f, -8f, -0.5f, 1f, 8f, 1f, new CubeDeformation(-0.25f)),
                PartPose.offsetAndRotation(1.5f, -8.5f, 0f, -1.25f, -0.3f, 0.35f));

        PartDefinition rightArm = neck.addOrReplaceChild("right_arm",
                CubeListBuilder.create()
                        .texOffs(36, 17).addBox(-1f, -1f, -9f, 2f, 2f, 9f),
                PartPose.offsetAndRotation(-1.7f, -7.2f, -0.4f, -0.85f, 0.1f, -0.08f));
        rightArm.addOrReplaceChild("right_blade",
                CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-0.5f, -0.5f, -15f, 1f, 2f, 15f)
                        .texOffs(32, 43).addBox(-0.5f, -0.5f, -1f, 1f, 1f, 1f),
                PartPose.offsetAndRotation(0f, 0f, -8.5f, 2.85f, 0f, 0f));

        PartDefinition leftArm = neck.addOrReplaceChild("left_arm",
                CubeListBuilder.create()
                        .texOffs(80, 17).addBox(-1f, -1f, -8f, 2f, 2f, 8f),
                PartPose.offsetAndRotation(1.7f, -7.2f, -0.4f, -0.85f, -0.1f, 0.08f));
        leftArm.addOrReplaceChild("left_blade",
                CubeListBuilder.create()
                        .texOffs(100, 0).addBox(-0.5f, -0.5f, -11f, 1f, 2f, 11f)
                        .texOffs(36, 43).addBox(-0.5f, -0.5f, -1f, 1f, 1f, 1f),
                PartPose.offsetAndRotation(0f, 0f, -7.5f, 2.85f, 0f, 0f));

        // Mid legs attach ahead of the body centre (z -1.5) and rear legs behind it (z 2.5). The
        // opposite yaw signs splay each pair outward.
        buildLeg(body, "right_mid_leg", -2.3f, 1f, -1.5f, 0f, -0.5f, 0f, false, 72, 41, 22, 38, 46);
        buildLeg(body, "left_mid_leg", 2.3f, 1f, -1.5f, 0f, 0.5f, 0f, true, 88, 41, 58, 38, 54);
        buildLeg(body, "right_leg", -2.3f, 1f, 2.5f, 0f, 0.62f, 0f, false, 104, 41, 0, 41, 62);
        buildLeg(body, "left_leg", 2.3f, 1f, 2.5f, 0f, -0.62f, 0f, true, 0, 43, 36, 41, 70);

        // The 128x64 size must match the pixel layout of the skin and glow textures that the
        // texOffs values index into.
        return LayerDefinition.create(mesh, 128, 64);
    }

    /** Hip, thigh and shin (with a foot knob); left legs mirror the right ones along x. */
    private static void buildLeg(PartDefinition body, String name, float x, float y, float z,
                                 float pitch, float yaw, float roll, boolean left,
                                 int thighU, int thighV, int shinU, int shinV, int footU) {
        // The hip holds no cubes and serves only as a pivot. The gait yaws the hip, while lift and
        // death fold the thigh's roll, so the two motions stay independent.
        PartDefinition hip = body.addOrReplaceChild(name, CubeListBuilder.create(),
                PartPose.offsetAndRotation(x, y, z, pitch, yaw, roll));
        // The thigh box runs from the pivot to x -7 on the right or to +7 on the left, and is
        // rolled ±0.75 rad, so both sides point outward.
        PartDefinition thigh = hip.addOrReplaceChild(name + "_thigh",
                CubeListBuilder.create().texOffs(thighU, thighV).addBox(left ? 0f : -7f, -0.5f, -0.5f, 7f, 1f, 1f),
                PartPose.offsetAndRotation(0f, 0f, 0f, 0f, 0f, left ? -0.75f : 0.75f));
        // The shin is pivoted at the thigh's far end (±7) and folded by ±1.95 rad. Its 17-unit box
        // ends in a foot knob placed at 16.5 to 18 from the shin pivot.
        thigh.addOrReplaceChild(name + "_shin",
                CubeListBuilder.create()
                        .texOffs(shinU, shinV).addBox(left ? 0f : -17f, -0.5f, -0.5f, 17f, 1f, 1f, new CubeDeformation(-0.1f))
                        .texOffs(footU, 30).addBox(left ? 16.5f : -18f, -1f, -1f, 1.5f, 2f, 2f, new CubeDeformation(-0.25f)),
                PartPose.offsetAndRotation(left ? 7f : -7f, 0f, 0f, 0f, 0f, left ? 1.95f : -1.95f));
    }

    @Override
    public ModelPart root() {
        return root;
    }

    @Override
    public void setupAnim(HourmantisEntity mantis, float limbSwing, float limbSwingAmount,
                          float age, float netHeadYaw, float headPitch) {
        // age is the tick count plus the partial tick, so subtracting tickCount leaves the
        // fraction of the current tick.
        float partial = age - mantis.tickCount;
        float dying = 0f;
        if (mantis.deathTime > 0) {
            // Ramps from 0 to 1 over 12 ticks. For example, deathTime 6 with partial 0.5 gives
            // 6.5/12 ≈ 0.54; from deathTime 12 onward it stays at 1.
            dying = Math.min(1f, (mantis.deathTime + partial) / 12f);
        }

        // Offsetting age by id*7 puts each mantis at a different point in its idle cycles.
        pose(age + mantis.getId() * 7f, limbSwing, limbSwingAmount,
                netHeadYaw, headPitch,
                mantis.action(), mantis.actionTime(partial), dying);
    }

    public void pose(float age, float walk, float walkAmount, float headYaw, float headPitch,
                     byte action, float t, float dying) {
        // Every later line adds to the rotations, so without this reset the offsets would pile up
        // from one frame to the next.
        root.getAllParts().forEach(ModelPart::resetPose);

        // amount is capped at 1, so any walkAmount of about 0.77 or more gives a full stride.
        float amount = Math.min(1f, walkAmount * 1.3f);
        float step = walk * 1.25f;

        // Idle sway uses small amplitudes at unrelated frequencies. The three abdomen segments lag
        // by 0.6 rad each, so the motion travels toward the tip.
        body.zRot += Mth.sin(age * 0.047f) * 0.035f;
        body.xRot += Mth.sin(age * 0.031f) * 0.02f;
        abdomen.xRot += Mth.sin(age * 0.06f) * 0.035f;
        abdomenMid.xRot += Mth.sin(age * 0.06f - 0.6f) * 0.03f;
        abdomenTip.xRot += Mth.sin(age * 0.06f - 1.2f) * 0.04f;
        neck.xRot += Mth.sin(age * 0.039f + 0.7f) * 0.025f;

        // Head yaw arrives in degrees, is clamped to ±60 and is converted to radians. For example,
        // 90 becomes 60, which is about 1.047 rad.
        head.yRot += Mth.clamp(headYaw, -60f, 60f) * (Mth.PI / 180f);
        head.xRot += Mth.clamp(headPitch, -40f, 40f) * (Mth.PI / 180f);
        head.zRot += Mth.sin(age * 0.028f) * 0.14f;
        jaw.xRot += Mth.sin(age * 0.21f) * 0.06f;

        rightFeeler.xRot += Mth.sin(age * 0.09f) * 0.12f;
        leftFeeler.xRot += Mth.sin(age * 0.09f + 1.9f) * 0.12f;
        rightFeeler.zRot += Mth.sin(age * 0.07f + 0.4f) * 0.08f;
        leftFeeler.zRot -= Mth.sin(age * 0.07f + 2.2f) * 0.08f;

        rightArm.xRot += Mth.sin(age * 0.08f) * 0.03f;
        leftArm.xRot += Mth.sin(age * 0.08f + 1.3f) * 0.03f;
        rightBlade.xRot += Mth.sin(age * 0.11f + 0.5f) * 0.04f;
        leftBlade.xRot += Mth.sin(age * 0.11f + 2.0f) * 0.04f;

        for (int i = 0; i < 4; i++) {
            float side = SIDE[i];
            float phase = step + GAIT[i];
            // The leg lifts only while sin(phase) is negative. For example, phase 3π/2 gives a
            // lift of 0.5*amount, and any phase in 0..π gives 0.
            float lift = Math.max(0f, -Mth.sin(phase)) * 0.5f * amount;

            // The hip yaw swings by up to ±0.42*amount. SIDE mirrors it, so the left and right
            // legs swing in opposite directions.
            hips[i].yRot += side * Mth.cos(phase) * 0.42f * amount;
            thighs[i].zRot -= side * lift;
            thighs[i].zRot -= side * Mth.sin(age * 0.13f + i * 1.7f) * 0.02f;
        }
        // |sin| peaks twice per stride cycle, so the body bobs by up to 0.5 units on each step.
        body.y += Math.abs(Mth.sin(step)) * 0.5f * amount;

        // Action codes 1 to 5 each select one overlay. Any other value leaves the walk and idle
        // pose unchanged.
        switch (action) {
            case 1 -> reckon(t);
            case 2 -> strike(t);
            case 3 -> recover(t);
            case 4 -> crouch(t);
            case 5 -> pounce(t);
            default -> {
            }
        }

        // The death slump is applied after the action, so it adds to whatever pose the action
        // produced, scaled by dying.
        if (dying > 0f) {
            for (int i = 0; i < 4; i++) {
                thighs[i].zRot -= SIDE[i] * 0.7f * dying;
                shins[i].zRot += SIDE[i] * 0.9f * dying;
            }
            rightArm.xRot += 0.9f * dying;
            leftArm.xRot += 0.8f * dying;
            neck.xRot += 0.4f * dying;
            head.xRot += 0.5f * dying;
        }
    }

    /** Raises the blades and twitches the head side to side at a quickening rate. */
    private void reckon(float t) {
        // The blend eases in over the first 6 ticks of the action.
        float blend = ease(Math.min(1f, t / 6f));
        raised(blend);
        // The count grows quadratically, so the head flips side more and more often. For example,
        // t=6 gives 8 and t=12 gives 20, which is 12 flips in the second six ticks against 8 in
        // the first.
        int ticks = (int) (t + t * t / 18f);
        head.zRot += (ticks % 2 == 0 ? 0.08f : -0.08f) * blend;
        rightFeeler.xRot += 0.5f * blend;
        leftFeeler.xRot += 0.5f * blend;
    }

    /**
     * This is the blades-up pose shared by reckon, which fades it in, and strike, which fades it
     * out.
     */
    private void raised(float blend) {
        body.xRot -= 0.14f * blend;
        neck.xRot -= 0.18f * blend;
        rightArm.xRot -= 0.6f * blend;
        leftArm.xRot -= 0.55f * blend;
        rightArm.zRot -= 0.42f * blend;
        leftArm.zRot += 0.42f * blend;
        rightBlade.xRot -= 2.05f * blend;
        leftBlade.xRot -= 1.95f * blend;
    }

    private void strike(float t) {
        float blend = ease(Math.min(1f, t / 2.5f));
        // Passing 1-blend fades the raised pose out while the strike pose fades in over 2.5 ticks.
        // At t=0 this matches reckon's pose once reckon has reached full blend at t≥6, leaving
        // aside reckon's head twitch and feeler offsets.
        raised(1f - blend);
        body.xRot += 0.22f * blend;
        neck.xRot += 0.25f * blend;
        rightArm.xRot += 0.95f * blend;
        leftArm.xRot += 0.9f * blend;
        rightBlade.xRot -= 2.45f * blend;
        leftBlade.xRot -= 2.35f * blend;
    }

    private void recover(float t) {
        // Starts at the full strike offsets and fades them to 0 over 14 ticks, adding a head dip
        // that fades out too. At t=0 the only difference from the end of a strike is that dip.
        float blend = 1f - ease(Math.min(1f, t / 14f));
        body.xRot += 0.22f * blend;
        neck.xRot += 0.25f * blend;
        rightArm.xRot += 0.95f * blend;
        leftArm.xRot += 0.9f * blend;
        rightBlade.xRot -= 2.45f * blend;
        leftBlade.xRot -= 2.35f * blend;
        head.xRot += 0.2f * blend;
    }

    private void crouch(float t) {
        float blend = ease(Math.min(1f, t / 5f));
        // Adding to y lowers the body while the legs fold under it and the wing cases open.
        body.y += 2.6f * blend;
        for (int i = 0; i < 4; i++) {
            thighs[i].zRot -= SIDE[i] * 0.30f * blend;
            shins[i].zRot -= SIDE[i] * 0.25f * blend;
        }
        rightWing.zRot -= 0.5f * blend;
        leftWing.zRot += 0.5f * blend;
        rightWing.xRot -= 0.35f * blend;
        leftWing.xRot -= 0.35f * blend;
        rightArm.xRot -= 0.45f * blend;
        leftArm.xRot -= 0.45f * blend;
        // The head rolls through a full 2π turn over 10 ticks and then holds, where it lines up
        // with its starting orientation.
        head.zRot += (float) Math.PI * 2f * Math.min(1f, t / 10f);
    }

    private void pounce(float t) {
        // The blend eases in over 3 ticks. It pitches the body, opens the wing cases wider than
        // crouch does and swings the hips inward.
        float blend = ease(Math.min(1f, t / 3f));
        body.xRot += 0.30f * blend;
        rightWing.zRot -= 0.85f * blend;
        leftWing.zRot += 0.85f * blend;
        rightWing.xRot -= 0.55f * blend;
        leftWing.xRot -= 0.55f * blend;
        rightArm.xRot += 0.6f * blend;
        leftArm.xRot += 0.55f * blend;
        rightBlade.xRot -= 2.2f * blend;
        leftBlade.xRot -= 2.1f * blend;
        for (int i = 0; i < 4; i++) {
            hips[i].yRot -= SIDE[i] * 0.30f * blend;
            thighs[i].zRot += SIDE[i] * 0.25f * blend;
        }
    }

    /**
     * Smoothstep: it maps 0 to 0, 0.5 to 0.5 and 1 to 1 with zero slope at both ends. Callers cap
     * the input at 1.
     */
    private static float ease(float x) {
        return x * x * (3f - 2f * x);
    }
}
