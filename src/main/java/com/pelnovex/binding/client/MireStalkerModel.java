/*
 * Builds and animates a hunched two-legged model whose body and legs hang from the root, with the
 * head, jaw, arms and two jointed feelers nested under the body. createBodyLayer defines the cubes
 * and rest poses, and the constructor looks up the same part names, so a rename must be made in
 * both. Each frame setupAnim resets every part to its rest pose and then adds offsets driven by
 * walking, the entity's listenAnim countdown, its aggression, its id and the inherited attackTime
 * swing progress.
 */
package com.pelnovex.binding.client;

import com.pelnovex.binding.entity.MireStalkerEntity;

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

public class MireStalkerModel extends HierarchicalModel<MireStalkerEntity> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("binding", "mire_stalker"), "main");

    /** The signature pose: chest pitched forward, with the arms pitched back by the same amount. */
    private static final float HUNCH = 0.42F;

    private final ModelPart root;
    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart jaw;
    private final ModelPart rightArm;
    private final ModelPart leftArm;
    private final ModelPart rightLeg;
    private final ModelPart leftLeg;
    /**
     * Shins and feeler tips are children of the leg and feeler parts, so their rotations stack on
     * top of their parent's.
     */
    private final ModelPart rightShin;
    private final ModelPart leftShin;
    private final ModelPart rightFeeler;
    private final ModelPart leftFeeler;
    private final ModelPart rightFeelerTip;
    private final ModelPart leftFeelerTip;

    /**
     * Lookups chain through parents: head is found under body, and each tip and shin under its own
     * feeler or leg, mirroring the tree built in createBodyLayer.
     */
    public MireStalkerModel(ModelPart root) {
        this.root = root;
        this.body = root.getChild("body");
        this.head = body.getChild("head");
        this.jaw = head.getChild("jaw");
        this.rightFeeler = head.getChild("right_feeler");
        this.leftFeeler = head.getChild("left_feeler");
        this.rightFeelerTip = rightFeeler.getChild("tip");
        this.leftFeelerTip = leftFeeler.getChild("tip");
        this.rightArm = body.getChild("right_arm");
        this.leftArm = body.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
        this.rightShin = rightLeg.getChild("shin");
        this.leftShin = leftLeg.getChild("shin");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // pivots where the hips sit; the hunched torso cubes extend up from here.
        PartDefinition body = root.addOrReplaceChild("body",
                CubeListBuilder.create()
                        .texOffs(26, 0).addBox(-4.0F, -13.0F, -2.0F, 8.0F, 13.0F, 4.0F)
                        .texOffs(18, 28).addBox(-0.5F, -12.0F, 2.0F, 1.0F, 11.0F, 1.0F),
                PartPose.offsetAndRotation(0.0F, 5.0F, 0.0F, HUNCH, 0.0F, 0.0F));

        // head on top of the hunched chest.
        PartDefinition head = body.addOrReplaceChild("head",
                CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-3.0F, -8.0F, -5.0F, 6.0F, 8.0F, 7.0F),
                PartPose.offsetAndRotation(0.0F, -13.0F, -0.5F, -0.26999998F, 0.0F, 0.0F));
        // The pivot sits at the back of the head and the box extends forward from it, so xRot
        // hinges the jaw there.
        head.addOrReplaceChild("jaw",
                CubeListBuilder.create().texOffs(22, 28).addBox(-2.5F, 0.0F, -5.0F, 5.0F, 2.0F, 5.0F),
                PartPose.offset(0.0F, -0.5F, 1.0F));
        // the two feelers on top of the head, each with a thinner tip.
        for (int side : new int[] {-1, 1}) {
            // side -1 builds the right feeler and 1 the left; the x offset and zRot both carry the
            // sign, so the pair is mirror-symmetric.
            PartDefinition feeler = head.addOrReplaceChild(side < 0 ? "right_feeler" : "left_feeler",
                    CubeListBuilder.create().texOffs(0, 28).addBox(-1.0F, 0.0F, -1.0F, 2.0F, 7.0F, 2.0F),
                    PartPose.offsetAndRotation(side * 1.8F, -7.0F, 1.5F, 0.25F, 0.0F, side * 0.3F));
            // The 7-unit offset equals the feeler cube's height, so the tip starts where the
            // feeler ends.
            feeler.addOrReplaceChild("tip",
                    CubeListBuilder.create().texOffs(8, 28).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 6.0F, 1.0F),
                    PartPose.offsetAndRotation(0.0F, 7.0F, 0.0F, 0.25F, 0.0F, 0.0F));
        }

        // long dangling arms, one per shoulder, each with a flat plate at the end.
        for (int side : new int[] {-1, 1}) {
            // mirror(side > 0) flips the texture on the left arm so both arms share one texture
            // region.
            CubeListBuilder arm = CubeListBuilder.create().mirror(side > 0)
                    .texOffs(50, 0).addBox(-1.5F, -1.0F, -1.5F, 3.0F, 18.0F, 3.0F)
                    .texOffs(12, 28).addBox(-1.5F, 16.5F, -0.5F, 3.0F, 5.0F, 0.0F);
            // The -HUNCH pitch cancels the body's forward pitch, so at rest the arms hang straight
            // down rather than tilting with the chest.
            body.addOrReplaceChild(side < 0 ? "right_arm" : "left_arm", arm,
                    PartPose.offsetAndRotation(side * 5.5F, -11.5F, 0.0F, -HUNCH, 0.0F, side * 0.08F));
        }

        for (int side : new int[] {-1, 1}) {
            CubeListBuilder thigh = CubeListBuilder.create().mirror(side > 0)
                    .texOffs(0, 15).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 10.0F, 3.0F);
            // legs hang from the hips, each shin bent at the knee.
            PartDefinition leg = root.addOrReplaceChild(side < 0 ? "right_leg" : "left_leg", thigh,
                    PartPose.offsetAndRotation(side * 2.5F, 5.0F, 0.0F, -0.35F, 0.0F, 0.0F));
            CubeListBuilder shin = CubeListBuilder.create().mirror(side > 0)
                    .texOffs(12, 15).addBox(-1.0F, 0.0F, -1.0F, 2.0F, 9.0F, 2.0F)
                    .texOffs(42, 28).addBox(-1.5F, 9.0F, -3.0F, 3.0F, 1.0F, 4.0F);
            // The 10-unit offset equals the thigh length, so the knee sits at the thigh's end;
            // -0.35 at the hip plus 0.55 at the knee gives the bent rest stance.
            leg.addOrReplaceChild("shin", shin, PartPose.offsetAndRotation(0.0F, 10.0F, 0.0F, 0.55F, 0.0F, 0.0F));
        }

        // Texture offsets above assume a 64 by 64 texture.
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public ModelPart root() {
        return root;
    }

    @Override
    public void setupAnim(MireStalkerEntity stalker, float limbSwing, float limbSwingAmount,
            float ageInTicks, float netHeadYaw, float headPitch) {
        // Everything below adds to the current rotation, so without this reset the offsets would
        // pile up frame after frame.
        root.getAllParts().forEach(ModelPart::resetPose);

        float walk = limbSwing * 0.6662F;
        // As listenAnim counts from 12 to 0 this rises from 0 to 1 and back; the fractional part
        // of ageInTicks smooths it between ticks. At listenAnim 6 with no fraction, sin(6 / 12 *
        // PI) = 1, the full cock.
        float listen = stalker.listenAnim > 0
                ? Mth.sin((12 - stalker.listenAnim + (ageInTicks - (int) ageInTicks)) / 12.0F * Mth.PI)
                : 0.0F;
        boolean hunting = stalker.isAggressive();

        // the loping planted-and-swing knee cycle: upper leg swings opposite, shin folds on each swing beat.
        rightLeg.xRot += Mth.cos(walk) * 0.9F * limbSwingAmount;
        leftLeg.xRot += Mth.cos(walk + Mth.PI) * 0.9F * limbSwingAmount;
        // Clamping at zero makes each shin fold only during its own half of the stride and stay at
        // rest pitch otherwise.
        rightShin.xRot += Math.max(0.0F, Mth.sin(walk)) * 0.8F * limbSwingAmount;
        leftShin.xRot += Math.max(0.0F, Mth.sin(walk + Mth.PI)) * 0.8F * limbSwingAmount;

        // the hunched body breathes slowly and leans further forward when hunting.
        body.xRot += Mth.sin(ageInTicks * 0.06F) * 0.03F + (hunting ? 0.12F : 0.0F);
        // Assigned rather than added, since the body's rest zRot is zero anyway.
        body.zRot = Mth.cos(walk) * 0.05F * limbSwingAmount; // hips rolling with the stride

        // the head follows the look direction and cocks to one side while listening.
        head.yRot = netHeadYaw * Mth.DEG_TO_RAD * 0.8F;
        head.xRot += headPitch * Mth.DEG_TO_RAD * 0.5F;
        // Id parity picks which way each individual tilts its head, so neighbours don't all listen
        // the same way.
        head.zRot = listen * 0.4F * (stalker.getId() % 2 == 0 ? 1.0F : -1.0F);

        // arms: swing with the stride, raised while hunting, swiping on an attack.
        float dangle = Mth.sin(ageInTicks * 0.05F) * 0.05F;
        rightArm.xRot += Mth.cos(walk + Mth.PI) * 0.6F * limbSwingAmount + dangle;
        leftArm.xRot += Mth.cos(walk) * 0.6F * limbSwingAmount - dangle;
        if (hunting) {
            rightArm.xRot -= 0.55F;
            leftArm.xRot -= 0.55F;
        }
        // attackTime runs from 0 to 1 over a swing; sin(attackTime * PI) peaks at 0.5, so the
        // swipe goes out and returns within one attack.
        if (attackTime > 0.0F) {
            float strike = Mth.sin(attackTime * Mth.PI);
            rightArm.xRot -= strike * 1.5F;
            leftArm.xRot -= strike * 1.2F;
            rightArm.zRot += strike * 0.3F;
            leftArm.zRot -= strike * 0.3F;
        }

        // the jaw: idle chatter, opened wider when hunting, listening or striking.
        jaw.xRot = 0.08F + Mth.sin(ageInTicks * 0.09F) * 0.04F
                + (hunting ? 0.35F : 0.0F)
                + listen * 0.25F
                + (attackTime > 0.0F ? Mth.sin(attackTime * Mth.PI) * 0.6F : 0.0F);

        // the feelers: slow independent sway, raised while listening or hunting; the tips quiver
        // while listening.
        float sway = ageInTicks * 0.07F;
        rightFeeler.xRot += Mth.sin(sway) * 0.08F + listen * 1.1F + (hunting ? 0.35F : 0.0F);
        leftFeeler.xRot += Mth.sin(sway + 1.3F) * 0.08F + listen * 1.1F + (hunting ? 0.35F : 0.0F);
        rightFeeler.zRot += Mth.cos(sway * 0.8F) * 0.06F - listen * 0.3F;
        // The left feeler uses -= on the whole expression, so its sway is mirrored and the listen
        // term becomes +0.3, tilting the two feelers apart.
        leftFeeler.zRot -= Mth.cos(sway * 0.8F + 0.7F) * 0.06F - listen * 0.3F;
        // The fast 1.7 and 1.9 rates give a quiver only while listen is non-zero; the differing
        // rates keep the two tips out of step.
        rightFeelerTip.xRot += Mth.sin(sway + 0.9F) * 0.2F + listen * Mth.sin(ageInTicks * 1.7F) * 0.3F;
        leftFeelerTip.xRot += Mth.sin(sway + 2.1F) * 0.2F + listen * Mth.sin(ageInTicks * 1.9F) * 0.3F;
    }
}
