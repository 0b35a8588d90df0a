/*
 * Defines and animates the skinless creature's model: a hunched, long-armed figure whose legs hang
 * from the root while the upper body hangs from a separate body part, with eyeball trophies held
 * in the middle fingers. The renderer bakes LAYER and builds the model; each frame setupAnim
 * rebuilds the pose from the rest pose in layers: a walk cycle, idle motion, head look, attack, a
 * frozen "caught" pose, death slump, and finally trophy orientation. When the entity is frozen,
 * swing, amount and time come from values the entity holds instead of the live ones, and the
 * attack layer is skipped. Child part names in the constructor must match those created in
 * createBodyLayer.
 */
package com.pelnovex.binding.viscera.horrors.client;

import com.pelnovex.binding.viscera.horrors.SkinlessEntity;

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

import org.joml.Matrix3f;
import org.joml.Vector3f;

public class SkinlessModel extends HierarchicalModel<SkinlessEntity> {
    /**
     * Key the renderer passes to bakeLayer; it must resolve to the definition built by
     * createBodyLayer.
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("binding", "skinless"), "main");

    /**
     * Fixed eye angles as {x, y, z} radians relative to the model root; stareAhead reads aim[0] as
     * x and aim[2] as z.
     */
    private static final float[] LEFT_STARE = {-0.30F, 0.25F, 0.0F};
    private static final float[] RIGHT_STARE = {-0.20F, -0.3F, 0.15F};

    private final ModelPart root;
    private final ModelPart body;
    private final ModelPart torso;
    private final ModelPart neck;
    private final ModelPart head;
    private final ModelPart jaw;
    private final ModelPart rightArm;
    private final ModelPart leftArm;
    private final ModelPart rightForearm;
    private final ModelPart leftForearm;
    private final ModelPart rightHand;
    private final ModelPart leftHand;
    private final ModelPart rightThumb;
    private final ModelPart leftThumb;
    private final ModelPart rightTrophy;
    private final ModelPart leftTrophy;
    /**
     * Index 0 sits at x = -1, index 1 at the centre and index 2 at x = +1 on the hand; only index
     * 1 carries a trophy.
     */
    private final ModelPart[] rightFingers = new ModelPart[3];
    private final ModelPart[] leftFingers = new ModelPart[3];
    private final ModelPart rightLeg;
    private final ModelPart leftLeg;
    private final ModelPart rightShin;
    private final ModelPart leftShin;
    private final ModelPart rightFoot;
    private final ModelPart leftFoot;

    /**
     * Walks the hierarchy top-down, so each lookup goes through its real parent; renaming a part
     * in createBodyLayer requires the same change here.
     */
    public SkinlessModel(ModelPart root) {
        this.root = root;
        this.body = root.getChild("body");
        this.torso = body.getChild("torso");
        this.neck = torso.getChild("neck");
        this.head = neck.getChild("head");
        this.jaw = head.getChild("jaw");
        this.rightArm = torso.getChild("right_arm");
        this.leftArm = torso.getChild("left_arm");
        this.rightForearm = rightArm.getChild("right_forearm");
        this.leftForearm = leftArm.getChild("left_forearm");
        this.rightHand = rightForearm.getChild("right_hand");
        this.leftHand = leftForearm.getChild("left_hand");
        this.rightThumb = rightHand.getChild("right_thumb");
        this.leftThumb = leftHand.getChild("left_thumb");
        for (int k = 0; k < 3; k++) {
            rightFingers[k] = rightHand.getChild("right_finger" + k);
            leftFingers[k] = leftHand.getChild("left_finger" + k);
        }
        this.rightTrophy = rightFingers[1].getChild("right_trophy");
        this.leftTrophy = leftFingers[1].getChild("left_trophy");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
        this.rightShin = rightLeg.getChild("right_shin");
        this.leftShin = leftLeg.getChild("left_shin");
        this.rightFoot = rightShin.getChild("right_foot");
        this.leftFoot = leftShin.getChild("left_foot");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // Legs are added to the root rather than to body, so torso lean and its child rotations
        // never carry the legs with them.
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(16, 26).addBox(-3.0F, -3.0F, -1.5F, 6.0F, 4.0F, 3.0F),
                PartPose.offset(0.0F, 2.0F, 0.0F));

        // The 0.32 rad forward lean is partly undone by the neck (-0.12) and head (-0.24), so the
        // face tilts back toward level.
        PartDefinition torso = body.addOrReplaceChild("torso", CubeListBuilder.create()
                .texOffs(0, 26).addBox(-2.5F, -6.0F, -1.5F, 5.0F, 6.0F, 3.0F)
                .texOffs(32, 14).addBox(-3.5F, -13.0F, -2.0F, 7.0F, 7.0F, 4.0F)
                .texOffs(54, 14).addBox(-0.5F, -12.0F, 2.0F, 1.0F, 10.0F, 1.0F),
                PartPose.offsetAndRotation(0.0F, -2.0F, 0.0F, 0.32F, 0.0F, 0.0F));

        PartDefinition neck = torso.addOrReplaceChild("neck", CubeListBuilder.create()
                .texOffs(0, 41).addBox(-1.0F, -4.0F, -1.0F, 2.0F, 4.0F, 2.0F),
                PartPose.offsetAndRotation(0.0F, -13.0F, -0.5F, -0.12F, 0.0F, 0.0F));

        PartDefinition head = neck.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(8, 14).addBox(-3.0F, -7.0F, -4.0F, 6.0F, 5.0F, 6.0F)
                .texOffs(0, 35).addBox(-2.5F, -2.0F, -4.5F, 5.0F, 2.0F, 4.0F)
                .texOffs(32, 41).addBox(-2.5F, -5.0F, -4.5F, 2.0F, 1.0F, 1.0F)
                .texOffs(38, 41).addBox(0.5F, -5.0F, -4.5F, 2.0F, 1.0F, 1.0F),
                PartPose.offsetAndRotation(0.0F, -4.0F, -0.5F, -0.24F, 0.0F, 0.0F));

        head.addOrReplaceChild("jaw", CubeListBuilder.create()
                .texOffs(18, 35).addBox(-2.5F, 0.0F, -5.0F, 5.0F, 2.0F, 4.0F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.5F, 0.12F, 0.0F, 0.0F));

        PartDefinition rightArm = torso.addOrReplaceChild("right_arm", CubeListBuilder.create()
                .texOffs(24, 0).addBox(-1.0F, -1.0F, -1.0F, 2.0F, 12.0F, 2.0F),
                PartPose.offsetAndRotation(-4.5F, -12.0F, 0.0F, -0.32F, 0.0F, 0.06F));
        PartDefinition rightForearm = rightArm.addOrReplaceChild("right_forearm", CubeListBuilder.create()
                .texOffs(32, 0).addBox(-1.0F, 0.0F, -1.0F, 2.0F, 12.0F, 2.0F),
                PartPose.offsetAndRotation(0.0F, 11.0F, 0.0F, -0.1F, 0.0F, 0.0F));

        PartDefinition rightHand = rightForearm.addOrReplaceChild("right_hand", CubeListBuilder.create()
                .texOffs(16, 41).addBox(-1.5F, 0.0F, -0.5F, 3.0F, 3.0F, 1.0F),
                PartPose.offset(0.0F, 12.0F, 0.0F));
        rightHand.addOrReplaceChild("right_finger0", CubeListBuilder.create()
                .texOffs(34, 26).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 6.0F, 1.0F),
                PartPose.offset(-1.0F, 3.0F, 0.0F));
        PartDefinition rightFinger1 = rightHand.addOrReplaceChild("right_finger1", CubeListBuilder.create()
                .texOffs(38, 26).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 6.0F, 1.0F),
                PartPose.offset(0.0F, 3.0F, 0.0F));
        // The negative deformation shrinks the 3x3x3 cube by 0.45 on every side, drawing it 2.1
        // units wide while keeping the same texture area.
        rightFinger1.addOrReplaceChild("right_trophy", CubeListBuilder.create()
                .texOffs(0, 48).addBox(-1.5F, -1.5F, -1.5F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-0.45F))
                .texOffs(24, 48).addBox(-0.5F, 0.85F, 0.55F, 1.0F, 2.0F, 1.0F),
                PartPose.offset(0.0F, 4.3F, 0.0F));
        rightHand.addOrReplaceChild("right_finger2", CubeListBuilder.create()
                .texOffs(42, 26).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 6.0F, 1.0F),
                PartPose.offset(1.0F, 3.0F, 0.0F));
        rightHand.addOrReplaceChild("right_thumb", CubeListBuilder.create()
                .texOffs(8, 41).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 4.0F, 1.0F),
                PartPose.offsetAndRotation(1.5F, 1.0F, -0.2F, -0.35F, 0.0F, -0.45F));

        PartDefinition leftArm = torso.addOrReplaceChild("left_arm", CubeListBuilder.create()
                .texOffs(40, 0).addBox(-1.0F, -1.0F, -1.0F, 2.0F, 12.0F, 2.0F),
                PartPose.offsetAndRotation(4.5F, -12.0F, 0.0F, -0.32F, 0.0F, -0.06F));
        PartDefinition leftForearm = leftArm.addOrReplaceChild("left_forearm", CubeListBuilder.create()
                .texOffs(48, 0).addBox(-1.0F, 0.0F, -1.0F, 2.0F, 12.0F, 2.0F),
                PartPose.offsetAndRotation(0.0F, 11.0F, 0.0F, -0.1F, 0.0F, 0.0F));

        PartDefinition leftHand = leftForearm.addOrReplaceChild("left_hand", CubeListBuilder.create()
                .texOffs(24, 41).addBox(-1.5F, 0.0F, -0.5F, 3.0F, 3.0F, 1.0F),
                PartPose.offset(0.0F, 12.0F, 0.0F));
        leftHand.addOrReplaceChild("left_finger0", CubeListBuilder.create()
                .texOffs(46, 26).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 6.0F, 1.0F),
                PartPose.offset(-1.0F, 3.0F, 0.0F));
        PartDefinition leftFinger1 = leftHand.addOrReplaceChild("left_finger1", CubeListBuilder.create()
                .texOffs(50, 26).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 6.0F, 1.0F),
                PartPose.offset(0.0F, 3.0F, 0.0F));
        leftFinger1.addOrReplaceChild("left_trophy", CubeListBuilder.create()
                .texOffs(12, 48).addBox(-1.5F, -1.5F, -1.5F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-0.45F))
                .texOffs(28, 48).addBox(-0.5F, 0.85F, 0.55F, 1.0F, 2.0F, 1.0F),
                PartPose.offset(0.0F, 4.3F, 0.0F));
        leftHand.addOrReplaceChild("left_finger2", CubeListBuilder.create()
                .texOffs(54, 26).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 6.0F, 1.0F),
                PartPose.offset(1.0F, 3.0F, 0.0F));
        leftHand.addOrReplaceChild("left_thumb", CubeListBuilder.create()
                .texOffs(12, 41).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 4.0F, 1.0F),
                PartPose.offsetAndRotation(-1.5F, 1.0F, -0.2F, -0.35F, 0.0F, 0.45F));

        PartDefinition rightLeg = root.addOrReplaceChild("right_leg", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 11.0F, 3.0F),
                PartPose.offsetAndRotation(-1.8F, 2.0F, 0.0F, -0.12F, 0.0F, 0.0F));
        PartDefinition rightShin = rightLeg.addOrReplaceChild("right_shin", CubeListBuilder.create()
                .texOffs(56, 0).addBox(-1.0F, 0.0F, -1.0F, 2.0F, 10.0F, 2.0F),
                PartPose.offsetAndRotation(0.0F, 11.0F, 0.0F, 0.22F, 0.0F, 0.0F));
        rightShin.addOrReplaceChild("right_foot", CubeListBuilder.create()
                .texOffs(36, 35).addBox(-1.0F, 0.0F, -4.0F, 2.0F, 1.0F, 5.0F),
                PartPose.offsetAndRotation(0.0F, 10.0F, 0.0F, -0.1F, 0.0F, 0.0F));

        PartDefinition leftLeg = root.addOrReplaceChild("left_leg", CubeListBuilder.create()
                .texOffs(12, 0).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 11.0F, 3.0F),
                PartPose.offsetAndRotation(1.8F, 2.0F, 0.0F, -0.12F, 0.0F, 0.0F));
        PartDefinition leftShin = leftLeg.addOrReplaceChild("left_shin", CubeListBuilder.create()
                .texOffs(0, 14).addBox(-1.0F, 0.0F, -1.0F, 2.0F, 10.0F, 2.0F),
                PartPose.offsetAndRotation(0.0F, 11.0F, 0.0F, 0.22F, 0.0F, 0.0F));
        leftShin.addOrReplaceChild("left_foot", CubeListBuilder.create()
                .texOffs(50, 35).addBox(-1.0F, 0.0F, -4.0F, 2.0F, 1.0F, 5.0F),
                PartPose.offsetAndRotation(0.0F, 10.0F, 0.0F, -0.1F, 0.0F, 0.0F));

        // Every texOffs above must fit inside this 64x64 texture.
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public ModelPart root() {
        return root;
    }

    @Override
    public void setupAnim(SkinlessEntity skinless, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Restores every part to its layer-definition pose, so the += and -= offsets below start
        // from rest each frame and never pile up between frames.
        root.getAllParts().forEach(ModelPart::resetPose);
        boolean frozen = skinless.isFrozen();
        float swing = limbSwing;
        float amount = limbSwingAmount;
        float time;
        if (frozen) {
            swing = skinless.heldSwing();
            amount = skinless.heldAmount();
            time = skinless.heldTime();
        } else {
            // Only the live path reports what it draws back to the entity through drawnAs; the
            // frozen branch replays the entity's held values instead.
            time = skinless.animTime(ageInTicks - skinless.tickCount);
            skinless.drawnAs(swing, amount, time);
        }
        // Clamps only the upper end, so every amount-scaled offset below is at most its
        // coefficient.
        amount = Math.min(1.0F, amount);

        // Legs run half a turn apart; at w = 0 with amount 1 the right leg swings +1.0 rad and the
        // left leg -1.0 rad.
        float w = swing * 0.55F;
        rightLeg.xRot += Mth.cos(w) * 1.0F * amount;
        leftLeg.xRot += Mth.cos(w + Mth.PI) * 1.0F * amount;
        // The max(0, …) means shins and feet only bend one way, and only in the half-cycle where
        // the sine is positive, 0.4 rad ahead of the thigh.
        rightShin.xRot += Math.max(0.0F, Mth.sin(w + 0.4F)) * 1.3F * amount;
        leftShin.xRot += Math.max(0.0F, Mth.sin(w + Mth.PI + 0.4F)) * 1.3F * amount;
        rightFoot.xRot -= Math.max(0.0F, Mth.sin(w + 0.4F)) * 0.4F * amount;
        leftFoot.xRot -= Math.max(0.0F, Mth.sin(w + Mth.PI + 0.4F)) * 0.4F * amount;

        // Lean grows with amount, so a moving creature hunches further than its rest pose. Arms
        // swing opposite to the leg on the same side.
        torso.xRot += 0.24F * amount;
        torso.zRot += Mth.cos(w) * 0.07F * amount;
        neck.xRot -= 0.12F * amount;
        head.xRot -= 0.12F * amount;
        rightArm.xRot += Mth.cos(w + Mth.PI) * 0.8F * amount;
        leftArm.xRot += Mth.cos(w) * 0.8F * amount;
        rightForearm.xRot -= 0.3F * amount;
        leftForearm.xRot -= 0.3F * amount;

        // These terms depend only on time, so the creature breathes, mouths and twitches its
        // fingers even when standing still.
        torso.xRot += Mth.sin(time * 0.07F) * 0.015F;
        // The second term is zero unless sin(time * 0.37) exceeds 0.93, which gives a brief jaw
        // snap of at most 0.07 * 1.2 = 0.084 rad once per cycle.
        jaw.xRot += Mth.sin(time * 0.11F) * 0.03F + Math.max(0.0F, Mth.sin(time * 0.37F) - 0.93F) * 1.2F;
        for (int k = 0; k < 3; k++) {
            rightFingers[k].xRot -= 0.12F + Mth.sin(time * 0.13F + k * 1.1F) * 0.08F;
            leftFingers[k].xRot -= 0.12F + Mth.sin(time * 0.12F + k * 1.3F + 2.0F) * 0.08F;
        }

        // Yaw is split 0.7 to the head and 0.3 to the neck, so together they turn the full
        // netHeadYaw. Pitch reaches the head at 60 %.
        head.yRot += netHeadYaw * Mth.DEG_TO_RAD * 0.7F;
        neck.yRot += netHeadYaw * Mth.DEG_TO_RAD * 0.3F;
        head.xRot += headPitch * Mth.DEG_TO_RAD * 0.6F;

        // attackTime is the inherited swing progress from 0 to 1. rip peaks at 0.5. late peaks
        // near 0.385 and returns to zero from about 0.77 on, because the min caps its input at 1.
        // At attackTime 0.5, rip = 1 and late is about 0.89.
        if (!frozen && attackTime > 0.0F) {
            float rip = Mth.sin(attackTime * Mth.PI);
            float late = Mth.sin(Math.min(1.0F, attackTime * 1.3F) * Mth.PI);
            rightArm.xRot -= rip * 1.9F;
            leftArm.xRot -= late * 1.5F;
            rightArm.zRot -= rip * 0.3F;
            leftArm.zRot += late * 0.3F;
            jaw.xRot += rip * 0.9F;
            torso.xRot += rip * 0.25F;
        }

        // Runs after the walk and idle layers, so most of the caught offsets add to them. Pose 4
        // assigns the leg angles outright, which discards the walk swing.
        if (frozen) {
            caught(skinless.caughtPose(), skinless.caughtVariant());
        }
        if (skinless.deathTime > 0) {
            // ageInTicks - tickCount supplies the partial tick, so d ramps smoothly from 0 to 1
            // over 12 ticks; with deathTime 6 and partial 0.5, d is about 0.54.
            float d = Math.min(1.0F, (skinless.deathTime + ageInTicks - skinless.tickCount) / 12.0F);
            rightArm.xRot -= d * 1.2F;
            leftArm.xRot -= d * 1.4F;
            jaw.xRot += d * 0.7F;
        }

        // Visibility is set on every frame, so a trophy hides again when the count drops; a count
        // of zero or less hides both.
        int eyes = skinless.eyesHeld();
        leftTrophy.visible = eyes >= 1;
        rightTrophy.visible = eyes >= 2;
        if (eyes >= 1) {
            // Runs last, so the chain rotations it reads already hold every offset applied above.
            stareAhead(leftTrophy, LEFT_STARE, body, torso, leftArm, leftForearm, leftHand, leftFingers[1]);
        }
        if (eyes >= 2) {
            stareAhead(rightTrophy, RIGHT_STARE, body, torso, rightArm, rightForearm, rightHand, rightFingers[1]);
        }
    }

    // Composes the rotations of the parent chain, inverts them and applies the fixed stare angles,
    // so the eye keeps the same orientation relative to the model root however the arm is posed.
    private static void stareAhead(ModelPart part, float[] aim, ModelPart... chain) {
        Matrix3f m = new Matrix3f();
        // The chain is ordered parent first, and each rotateZYX post-multiplies, which matches how
        // nested parts compose their rotations; reordering the chain gives a different matrix.
        for (ModelPart p : chain) {
            m.rotateZYX(p.zRot, p.yRot, p.xRot);
        }
        // For a pure rotation matrix the transpose is the inverse, so this cancels the chain
        // before the aim rotation is applied on top.
        m.transpose().rotateZYX(aim[2], aim[1], aim[0]);
        Vector3f a = m.getEulerAnglesZYX(new Vector3f());
        part.setRotation(a.x, a.y, a.z);
    }

    private void caught(int pose, int variant) {
        // Bit 0 of variant picks the head-tilt direction and bit 1 picks which arm reaches. For
        // example, 6 (binary 110) tilts +1 with the left arm reaching.
        float tilt = (variant & 1) == 0 ? 1.0F : -1.0F;
        boolean leftReaches = (variant & 2) != 0;
        ModelPart reach = leftReaches ? leftArm : rightArm;
        ModelPart other = leftReaches ? rightArm : leftArm;
        ModelPart reachFore = leftReaches ? leftForearm : rightForearm;
        // Pose 0 and any value outside 1 to 4 fall through to default and add nothing in the
        // switch.
        switch (pose) {
            case 1 -> {
                torso.xRot -= 0.12F;
                neck.xRot += 0.06F;
                head.zRot += tilt * 0.42F;
                jaw.xRot += 0.12F;
                curl(0.30F, 0.0F);
                // Only variant 6 in pose 1 adds this overhead reach; the reverse curl opens the
                // fingers again and fans them wide.
                if (variant == 6) {
                    reach.xRot -= 2.9F;
                    reach.zRot += (leftReaches ? -1 : 1) * 0.15F;
                    curl(-0.2F, 0.3F);
                }
            }
            case 2 -> {
                torso.xRot += 0.32F;
                neck.xRot -= 0.25F;
                head.xRot -= 0.12F;
                head.zRot += tilt * 0.25F;
                reach.xRot -= 1.25F;
                reachFore.xRot -= 0.3F;
                other.xRot += 0.3F;
                jaw.xRot += 0.3F;
                curl(0.2F, 0.25F);
            }
            case 3 -> {
                torso.xRot += 0.20F;
                neck.xRot -= 0.22F;
                head.xRot -= 0.16F;
                head.zRot += tilt * 0.20F;
                // Pose 3 ignores the reach choice and raises both arms, the right slightly higher
                // than the left.
                rightArm.xRot -= 1.55F;
                leftArm.xRot -= 1.45F;
                rightArm.zRot -= 0.12F;
                leftArm.zRot += 0.12F;
                rightForearm.xRot -= 0.35F;
                leftForearm.xRot -= 0.35F;
                jaw.xRot += 0.60F;
                curl(0.5F, 0.30F);
            }
            case 4 -> {
                torso.xRot += 0.55F;
                neck.xRot -= 0.35F;
                head.xRot -= 0.45F;
                rightArm.xRot -= 1.3F;
                leftArm.xRot -= 1.3F;
                rightArm.zRot -= 0.9F;
                leftArm.zRot += 0.9F;
                rightForearm.xRot -= 0.7F;
                leftForearm.xRot -= 0.7F;
                jaw.xRot += 0.95F;
                curl(0.9F, 0.15F);
                rightLeg.xRot = -0.9F;
                rightShin.xRot = 1.0F;
                leftLeg.xRot = 0.45F;
                leftShin.xRot = 0.35F;
            }
            default -> {
            }
        }
        // Variant 7 (tilt -1) throws the head far to the side for any non-zero pose, including
        // values that had no effect in the switch.
        if (variant == 7 && pose != 0) {
            head.zRot += tilt * 1.2F;
        }
    }

    /**
     * Middle fingers (k = 1) get no fan, so only the outer two spread, by -spread and +spread.
     * Right and left take opposite z signs so the hands mirror each other.
     */
    private void curl(float curl, float spread) {
        for (int k = 0; k < 3; k++) {
            float fan = (k - 1) * spread;
            rightFingers[k].xRot -= curl;
            leftFingers[k].xRot -= curl;
            rightFingers[k].zRot -= fan;
            leftFingers[k].zRot += fan;
        }
        // Thumbs curl at 60 % of the finger curl and do not fan.
        rightThumb.xRot -= curl * 0.6F;
        leftThumb.xRot -= curl * 0.6F;
    }
}
