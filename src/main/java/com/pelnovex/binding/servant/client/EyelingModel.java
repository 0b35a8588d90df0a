/*
 * Defines and animates the Eyeling model. createBodyLayer builds a part tree: a body holding the
 * head, with its lids and a three-segment nerve, plus two wings each with a tip. The constructor
 * looks those parts up by the same names, so a renamed part must change in both places.
 * prepareMobModel stores the partial tick that setupAnim later passes to the entity's blinkAmount
 * and flap. setupAnim resets every part each frame, then layers the hover, head turn, blink, wing
 * beat and nerve sway on top.
 */
package com.pelnovex.binding.servant.client;

import com.pelnovex.binding.servant.EyelingEntity;

import java.util.EnumSet;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The Eyeling: a floating eye with blinking lids, a trailing nerve
 * and two jointed wings.
 */
public class EyelingModel extends HierarchicalModel<EyelingEntity> {
    /**
     * EyelingRenderer bakes this layer, so createBodyLayer's definition must be registered under
     * this location.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("binding", "eyeling"), "main");

    private final ModelPart root;
    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart upperLid;
    private final ModelPart lowerLid;
    private final ModelPart nerve;
    private final ModelPart nerve2;
    private final ModelPart nerve3;
    private final ModelPart rightWing;
    private final ModelPart rightWingTip;
    private final ModelPart leftWing;
    private final ModelPart leftWingTip;
    /**
     * Set in prepareMobModel and read in setupAnim. The renderer calls prepareMobModel first, so
     * the value belongs to the current frame.
     */
    private float partialTick;

    /**
     * Each name here must match a part added in createBodyLayer, at the same nesting level.
     */
    public EyelingModel(ModelPart root) {
        this.root = root;
        this.body = root.getChild("body");
        this.head = body.getChild("head");
        this.upperLid = head.getChild("upper_lid");
        this.lowerLid = head.getChild("lower_lid");
        this.nerve = head.getChild("nerve");
        this.nerve2 = nerve.getChild("nerve2");
        this.nerve3 = nerve2.getChild("nerve3");
        this.rightWing = body.getChild("right_wing");
        this.rightWingTip = rightWing.getChild("right_wing_tip");
        this.leftWing = body.getChild("left_wing");
        this.leftWingTip = leftWing.getChild("left_wing_tip");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // The body has no cubes of its own. Its pivot, 20 pixels down, anchors everything else and
        // is the point setupAnim moves for the hover.
        PartDefinition body = root.addOrReplaceChild("body",
                CubeListBuilder.create(), PartPose.offset(0f, 20f, 0f));

        // The head sits on the body's pivot: a 5-pixel cube centred there, with smaller plates
        // sticking out from each face.
        PartDefinition head = body.addOrReplaceChild("head",
                CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-2.5f, -2.5f, -2.5f, 5f, 5f, 5f)
                        .texOffs(54, 0).addBox(-1.5f, -1.5f, -3.5f, 3f, 3f, 1f)
                        .texOffs(52, 9).addBox(-1.5f, -1.5f, 2.5f, 3f, 3f, 1f)
                        .texOffs(20, 0).addBox(-3.5f, -1.5f, -1.5f, 1f, 3f, 3f)
                        .texOffs(28, 0).addBox(2.5f, -1.5f, -1.5f, 1f, 3f, 3f)
                        .texOffs(52, 13).addBox(-1.5f, -3.5f, 0.5f, 3f, 1f, 2f)
                        .texOffs(52, 5).addBox(-1.5f, 2.5f, -1.5f, 3f, 1f, 3f)
                        .texOffs(36, 0).addBox(-2.5f, -3.5f, -3.5f, 5f, 1f, 4f),
                PartPose.ZERO);

        // eyelid planes in front of the eye; shown and squashed by the
        // blink in setupAnim
        head.addOrReplaceChild("upper_lid", CubeListBuilder.create()
                        .texOffs(0, 14).addBox(-2.5f, 0f, 0f, 5f, 3f, 0f, EnumSet.of(Direction.NORTH)),
                PartPose.offset(0f, -2.5f, -3.6f));
        // Both lids sit at z -3.6, just in front of the front plate at -3.5. They are zero-depth
        // boxes showing only their north face. The upper lid hangs down from y -2.5 and the lower
        // one rises from y 2.5, so scaling closes them toward the middle.
        head.addOrReplaceChild("lower_lid", CubeListBuilder.create()
                        .texOffs(32, 14).addBox(-2.5f, -2f, 0f, 5f, 2f, 0f, EnumSet.of(Direction.NORTH)),
                PartPose.offset(0f, 2.5f, -3.6f));

        // the nerve trailing from the back of the head, in three
        // tapering segments with a flat fin at the end
        PartDefinition nerve = head.addOrReplaceChild("nerve",
                CubeListBuilder.create()
                        .texOffs(16, 11).addBox(-0.5f, -0.5f, 0f, 1f, 1f, 3f),
                PartPose.offsetAndRotation(0f, 0.5f, 3.5f, -0.55f, 0f, 0f));
        // Each segment starts 3 pixels along z, the length of its parent's box, so the segments
        // chain end to end. The base tilts add up: -0.55, -0.3 and -0.2. The negative
        // deformations, -0.12 and -0.22, shrink later segments to make the taper.
        PartDefinition nerve2 = nerve.addOrReplaceChild("nerve2",
                CubeListBuilder.create()
                        .texOffs(24, 11).addBox(-0.5f, -0.5f, 0f, 1f, 1f, 3f, new CubeDeformation(-0.12f)),
                PartPose.offsetAndRotation(0f, 0f, 3f, -0.3f, 0f, 0f));
        nerve2.addOrReplaceChild("nerve3",
                CubeListBuilder.create()
                        .texOffs(10, 14).addBox(-0.5f, -0.5f, 0f, 1f, 1f, 2f, new CubeDeformation(-0.22f))
                        .texOffs(42, 14).addBox(-1.5f, 0f, 2f, 3f, 0f, 2f, EnumSet.of(Direction.DOWN)),
                PartPose.offsetAndRotation(0f, 0f, 3f, -0.2f, 0f, 0f));

        // each wing: a bone with a membrane plane, plus a jointed tip
        PartDefinition rightWing = body.addOrReplaceChild("right_wing",
                CubeListBuilder.create()
                        .texOffs(16, 15).addBox(-4f, -0.5f, -0.5f, 4f, 1f, 1f)
                        .texOffs(0, 10).addBox(-4f, 0f, -0.5f, 4f, 0f, 4f, EnumSet.of(Direction.DOWN)),
                PartPose.offset(-3f, -1f, 0.5f));
        // Offset -4 puts the tip at the far end of the 4-pixel right bone, so the two bend at a
        // joint.
        rightWing.addOrReplaceChild("right_wing_tip",
                CubeListBuilder.create()
                        .texOffs(36, 16).addBox(-3f, -0.5f, -0.5f, 3f, 1f, 1f)
                        .texOffs(36, 5).addBox(-3f, 0f, -0.5f, 3f, 0f, 5f, EnumSet.of(Direction.DOWN)),
                PartPose.offset(-4f, 0f, 0f));
        // Mirrors the right wing along positive x. setupAnim also negates its angles.
        PartDefinition leftWing = body.addOrReplaceChild("left_wing",
                CubeListBuilder.create()
                        .texOffs(26, 16).addBox(0f, -0.5f, -0.5f, 4f, 1f, 1f)
                        .texOffs(36, 10).addBox(0f, 0f, -0.5f, 4f, 0f, 4f, EnumSet.of(Direction.DOWN)),
                PartPose.offset(3f, -1f, 0.5f));
        leftWing.addOrReplaceChild("left_wing_tip",
                CubeListBuilder.create()
                        .texOffs(44, 16).addBox(0f, -0.5f, -0.5f, 3f, 1f, 1f)
                        .texOffs(20, 6).addBox(0f, 0f, -0.5f, 3f, 0f, 5f, EnumSet.of(Direction.DOWN)),
                PartPose.offset(4f, 0f, 0f));

        // The UV offsets above assume a 64 by 32 texture.
        return LayerDefinition.create(mesh, 64, 32);
    }

    @Override
    public ModelPart root() {
        return root;
    }

    @Override
    public void prepareMobModel(EyelingEntity entity, float swing, float swingAmount, float partialTicks) {
        this.partialTick = partialTicks;
    }

    @Override
    public void setupAnim(EyelingEntity entity, float swing, float swingAmount, float tick,
                          float netHeadYaw, float headPitch) {
        // start every frame from the default pose
        root.getAllParts().forEach(ModelPart::resetPose);

        // The reset runs first, so this adds to the rest position instead of piling up. The period
        // is 2π/0.16, about 39 ticks, and the swing is 0.6 pixel either way.
        body.y += Mth.sin(tick * 0.16f) * 0.6f; // the hover

        // Yaw and pitch arrive in degrees. Model rotations use radians.
        head.yRot = netHeadYaw * Mth.DEG_TO_RAD;
        head.xRot = headPitch * Mth.DEG_TO_RAD;

        float blink = entity.blinkAmount(partialTick);
        // At zero the lids are hidden entirely. Otherwise yScale stretches each lid from its
        // pivot: a blink of 0.5 makes the upper lid 1.5 pixels tall and the lower 1 pixel.
        upperLid.visible = blink > 0f;
        lowerLid.visible = blink > 0f;
        upperLid.yScale = blink;
        lowerLid.yScale = blink;

        // wing beat: the tips lag the inner wing, and the wings sweep
        // forward and back with the stroke
        float flap = entity.flap(partialTick);
        // The inner wing swings between -0.6 and 1.1 radians. The tip runs 0.9 radians behind it.
        // At flap = π/2: root 1.1, next ≈ 0.1 + 0.62 × 0.6 ≈ 0.47, yaw 0.
        float root = 0.25f + Mth.sin(flap) * 0.85f;
        float next = 0.1f + Mth.sin(flap - 0.9f) * 0.6f;
        float yaw = Mth.cos(flap) * 0.25f;
        rightWing.zRot = root;
        rightWingTip.zRot = next;
        rightWing.yRot = yaw;
        // The left side uses the same angles negated, so both wings beat as a mirror pair.
        leftWing.zRot = -root;
        leftWingTip.zRot = -next;
        leftWing.yRot = -yaw;

        // the nerve sways, each segment a bit later than the one
        // before, and streams back with movement
        float pull = Math.min(1f, swingAmount) * 0.7f;
        // xRot uses += so the sway adds to the rest tilt that resetPose restored. swingAmount is
        // capped at 1, so pull is at most 0.7. At 0.5 it adds 0.35 to the first segment, 0.14 to
        // the second and nothing to the third. Each later segment's phase lags by 0.6 (pitch) and
        // 0.8 (yaw), and its sway grows.
        nerve.xRot += Mth.sin(tick * 0.13f) * 0.12f + pull;
        nerve.yRot = Mth.sin(tick * 0.09f) * 0.3f;
        nerve2.xRot += Mth.sin(tick * 0.13f - 0.6f) * 0.15f + pull * 0.4f;
        nerve2.yRot = Mth.sin(tick * 0.09f - 0.8f) * 0.35f;
        nerve3.xRot += Mth.sin(tick * 0.13f - 1.2f) * 0.2f;
        nerve3.yRot = Mth.sin(tick * 0.09f - 1.6f) * 0.4f;
    }
}
