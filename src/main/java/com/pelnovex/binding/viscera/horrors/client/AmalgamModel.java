/*
 * Defines the Amalgam's part tree and poses it each frame from the entity's state. createBodyLayer
 * builds the mesh, and the constructor looks up parts by the names given there, so the two must
 * stay in step. setupAnim first restores every part's baked pose, because each later step adds to
 * or multiplies the current values. It then layers breathing, gait heave, idle sway, an
 * action-specific pose, IK for the two grabbing arms (via reach), finger curl and a death slump.
 * The smooth helper eases most action envelopes.
 */
package com.pelnovex.binding.viscera.horrors.client;

import com.pelnovex.binding.viscera.horrors.AmalgamEntity;
import com.pelnovex.binding.viscera.horrors.AmalgamMotion;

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
import net.minecraft.world.phys.Vec3;

/**
 * The Amalgam: a heaped body with extra heads, small sprouted arms, drag arms, legs, eyes and two
 * large grabbing arms whose pose is solved by two-segment IK toward the entity's grip point.
 */
public class AmalgamModel extends HierarchicalModel<AmalgamEntity> {

    /**
     * Key for this model's layer; the part tree baked from createBodyLayer under this key is what
     * the constructor expects to receive.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("binding", "amalgam"), "main");

    /**
     * Baked root, returned from root() so HierarchicalModel can render and reset the whole tree
     * from it.
     */
    private final ModelPart root;
    private final ModelPart mass;
    private final ModelPart face;
    private final ModelPart maw;
    private final ModelPart rightHead;
    private final ModelPart leftHead;
    private final ModelPart topBody;
    private final ModelPart topHead;
    private final ModelPart topRightArm;
    private final ModelPart topLeftArm;
    private final ModelPart topRightFore;
    private final ModelPart topLeftFore;
    private final ModelPart rightDragArm;
    private final ModelPart leftDragArm;
    private final ModelPart rightDragFore;
    private final ModelPart leftDragFore;
    private final ModelPart rightLeg;
    private final ModelPart leftLeg;
    private final ModelPart rightFoot;
    private final ModelPart leftFoot;
    private final ModelPart rightGrab;
    private final ModelPart leftGrab;
    private final ModelPart rightGrabFore;
    private final ModelPart leftGrabFore;
    private final ModelPart rightGrabThumb;
    private final ModelPart leftGrabThumb;
    /**
     * Fingers 0 to 3 of each grab hand, ordered from x = -2.25 to x = 2.25 by their offsets in
     * createBodyLayer.
     */
    private final ModelPart[] rightGrabFingers = new ModelPart[4];
    private final ModelPart[] leftGrabFingers = new ModelPart[4];
    /**
     * Three fingers for each of the four small hands, filled so that hand a owns indices a*3 to
     * a*3+2.
     */
    private final ModelPart[] smallFingers = new ModelPart[12];
    /**
     * Length 5 matches eye0 to eye4 in createBodyLayer; both the lookup loop and the animation
     * loop run off eyes.length.
     */
    private final ModelPart[] eyes = new ModelPart[5];

    /**
     * Every name and nesting level used here must match createBodyLayer. A name looked up under
     * the wrong parent, or one that was never added, makes construction fail.
     */
    public AmalgamModel(ModelPart root) {
        this.root = root;
        this.mass = root.getChild("mass");
        this.face = mass.getChild("face");
        this.maw = face.getChild("maw");
        // The torso stubs are only passed through; just their heads are animated, so no field
        // keeps the bodies.
        this.rightHead = mass.getChild("right_body").getChild("right_head");
        this.leftHead = mass.getChild("left_body").getChild("left_head");
        this.topBody = mass.getChild("top_body");
        this.topHead = topBody.getChild("top_head");
        this.topRightArm = topBody.getChild("top_right_arm");
        this.topLeftArm = topBody.getChild("top_left_arm");
        this.topRightFore = topRightArm.getChild("top_right_fore");
        this.topLeftFore = topLeftArm.getChild("top_left_fore");
        this.rightDragArm = mass.getChild("right_drag_arm");
        this.leftDragArm = mass.getChild("left_drag_arm");
        this.rightDragFore = rightDragArm.getChild("right_drag_fore");
        this.leftDragFore = leftDragArm.getChild("left_drag_fore");
        this.rightLeg = mass.getChild("right_leg");
        this.leftLeg = mass.getChild("left_leg");
        // Calves are skipped the same way. Only the thighs and feet get their own motion.
        this.rightFoot = rightLeg.getChild("right_calf").getChild("right_foot");
        this.leftFoot = leftLeg.getChild("left_calf").getChild("left_foot");
        // The grab arms are read from root, not mass, because createBodyLayer attaches them there.
        this.rightGrab = root.getChild("right_grab_arm");
        this.leftGrab = root.getChild("left_grab_arm");
        this.rightGrabFore = rightGrab.getChild("right_grab_fore");
        this.leftGrabFore = leftGrab.getChild("left_grab_fore");
        // Hands stay local; only their fingers and thumbs are moved later.
        ModelPart rightHand = rightGrabFore.getChild("right_grab_hand");
        ModelPart leftHand = leftGrabFore.getChild("left_grab_hand");
        this.rightGrabThumb = rightHand.getChild("right_grab_thumb");
        this.leftGrabThumb = leftHand.getChild("left_grab_thumb");
        for (int i = 0; i < 4; i++) {
            rightGrabFingers[i] = rightHand.getChild("right_grab_finger" + i);
            leftGrabFingers[i] = leftHand.getChild("left_grab_finger" + i);
        }
        // Parallel arrays: prefix a names the hand under forearm a. For example, left_drag is a =
        // 3, so its finger2 lands at 3*3+2 = 11, the last slot.
        String[] armPrefix = {"top_right", "top_left", "right_drag", "left_drag"};
        ModelPart[] arms = {topRightFore, topLeftFore, rightDragFore, leftDragFore};
        for (int a = 0; a < 4; a++) {
            ModelPart hand = arms[a].getChild(armPrefix[a] + "_hand");
            for (int i = 0; i < 3; i++) {
                smallFingers[a * 3 + i] = hand.getChild(armPrefix[a] + "_finger" + i);
            }
        }
        for (int i = 0; i < eyes.length; i++) {
            eyes[i] = mass.getChild("eye" + i);
        }
    }

    /**
     * Box coordinates and offsets are in model units, relative to the parent's pivot. The texOffs
     * values index into the 256 by 128 texture declared at the end.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // The main heap; most parts hang off it.
        PartDefinition mass = root.addOrReplaceChild("mass", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-16.0F, -11.0F, -14.0F, 32.0F, 11.0F, 28.0F)
                .texOffs(88, 39).addBox(-19.0F, -8.0F, -9.0F, 4.0F, 8.0F, 17.0F)
                .texOffs(0, 39).addBox(15.0F, -9.0F, -11.0F, 4.0F, 9.0F, 20.0F)
                .texOffs(148, 88).addBox(-12.0F, -7.0F, 13.0F, 25.0F, 7.0F, 4.0F)
                .texOffs(162, 39).addBox(9.0F, -17.0F, -2.0F, 9.0F, 9.0F, 12.0F),
                PartPose.offset(0.0F, 24.0F, 2.0F));
        // heap_mid and heap_top are never looked up, so they only follow mass and keep their baked
        // tilt.
        PartDefinition heapMid = mass.addOrReplaceChild("heap_mid", CubeListBuilder.create()
                .texOffs(120, 0).addBox(-13.0F, -8.0F, -11.0F, 26.0F, 8.0F, 22.0F)
                .texOffs(8, 102).addBox(-9.0F, -10.0F, 6.0F, 12.0F, 2.0F, 7.0F),
                PartPose.offsetAndRotation(-1.0F, -11.0F, 0.0F, 0.06F, 0.22F, -0.05F));
        heapMid.addOrReplaceChild("heap_top", CubeListBuilder.create()
                .texOffs(0, 68).addBox(-8.0F, -6.0F, -7.0F, 16.0F, 6.0F, 14.0F),
                PartPose.offsetAndRotation(1.0F, -8.0F, 1.0F, -0.08F, -0.4F, 0.07F));

        // The front face with its hinged jaw underneath.
        PartDefinition face = mass.addOrReplaceChild("face", CubeListBuilder.create()
                .texOffs(124, 68).addBox(-7.0F, -9.0F, -5.0F, 14.0F, 10.0F, 8.0F),
                PartPose.offsetAndRotation(0.0F, -12.0F, -14.0F, 0.12F, 0.0F, 0.0F));
        // The jaw box starts at y = 0 below its pivot, so a positive xRot swings it open downward;
        // setupAnim adds the gape here.
        face.addOrReplaceChild("maw", CubeListBuilder.create()
                .texOffs(206, 88).addBox(-6.5F, 0.0F, -6.0F, 13.0F, 4.0F, 7.0F),
                PartPose.offsetAndRotation(0.0F, 1.0F, 1.0F, 0.2F, 0.0F, 0.0F));

        // Torso stubs, each with its own head.
        PartDefinition rightBody = mass.addOrReplaceChild("right_body", CubeListBuilder.create()
                .texOffs(60, 68).addBox(-5.0F, -13.0F, -3.0F, 10.0F, 13.0F, 6.0F),
                PartPose.offsetAndRotation(-14.0F, -8.0F, 4.0F, 0.95F, -0.55F, -0.45F));
        // The head sits at y = -13, the top end of the 13-tall torso box, so it turns about the
        // neck.
        rightBody.addOrReplaceChild("right_head", CubeListBuilder.create()
                .texOffs(0, 88).addBox(-3.5F, -7.0F, -3.5F, 7.0F, 7.0F, 7.0F),
                PartPose.offsetAndRotation(0.0F, -13.0F, 0.0F, -0.55F, 0.3F, 0.2F));

        PartDefinition leftBody = mass.addOrReplaceChild("left_body", CubeListBuilder.create()
                .texOffs(92, 68).addBox(-5.0F, -13.0F, -3.0F, 10.0F, 13.0F, 6.0F),
                PartPose.offsetAndRotation(14.0F, -8.0F, 4.0F, 0.95F, 0.55F, 0.45F));
        leftBody.addOrReplaceChild("left_head", CubeListBuilder.create()
                .texOffs(28, 88).addBox(-3.5F, -7.0F, -3.5F, 7.0F, 7.0F, 7.0F),
                PartPose.offsetAndRotation(0.0F, -13.0F, 0.0F, -0.55F, -0.3F, -0.2F));

        // Mounted 22 units above the mass origin, on top of the heap; the top head and the two
        // small arms hang off it.
        PartDefinition topBody = mass.addOrReplaceChild("top_body", CubeListBuilder.create()
                .texOffs(168, 68).addBox(-4.5F, -12.0F, -2.5F, 9.0F, 12.0F, 5.0F),
                PartPose.offsetAndRotation(2.0F, -22.0F, 3.0F, -0.3F, 0.35F, 0.12F));
        topBody.addOrReplaceChild("top_head", CubeListBuilder.create()
                .texOffs(56, 88).addBox(-3.5F, -7.0F, -3.5F, 7.0F, 7.0F, 7.0F),
                PartPose.offsetAndRotation(0.0F, -12.0F, 0.0F, -0.75F, 0.0F, 0.1F));

        // Small arms sprouting from the top torso, each with a plate hand and three fingers.
        PartDefinition topRightArm = topBody.addOrReplaceChild("top_right_arm", CubeListBuilder.create()
                .texOffs(132, 88).addBox(-1.0F, -1.0F, -1.0F, 2.0F, 10.0F, 2.0F),
                PartPose.offsetAndRotation(-5.0F, -11.0F, 0.0F, -2.5F, 0.0F, 0.35F));
        // Each joint offset equals the length of the segment before it. The arm box runs from y =
        // -1 to 9, so the forearm pivots at y = 9 and the hand at 9 below that.
        PartDefinition topRightFore = topRightArm.addOrReplaceChild("top_right_fore", CubeListBuilder.create()
                .texOffs(246, 88).addBox(-1.0F, 0.0F, -1.0F, 2.0F, 9.0F, 2.0F),
                PartPose.offsetAndRotation(0.0F, 9.0F, 0.0F, -0.4F, 0.0F, 0.0F));
        PartDefinition topRightHand = topRightFore.addOrReplaceChild("top_right_hand", CubeListBuilder.create()
                .texOffs(162, 102).addBox(-2.0F, 0.0F, -1.0F, 4.0F, 4.0F, 2.0F),
                PartPose.offset(0.0F, 9.0F, 0.0F));
        // The three fingers are spread across the 4-wide plate at x = -1.2, 0 and 1.2, and start
        // at y = 4, the plate's lower edge.
        topRightHand.addOrReplaceChild("top_right_finger0", CubeListBuilder.create()
                .texOffs(210, 102).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 5.0F, 1.0F), PartPose.offset(-1.2F, 4.0F, 0.0F));
        topRightHand.addOrReplaceChild("top_right_finger1", CubeListBuilder.create()
                .texOffs(214, 102).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 5.0F, 1.0F), PartPose.offset(0.0F, 4.0F, 0.0F));
        topRightHand.addOrReplaceChild("top_right_finger2", CubeListBuilder.create()
                .texOffs(218, 102).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 5.0F, 1.0F), PartPose.offset(1.2F, 4.0F, 0.0F));

        PartDefinition topLeftArm = topBody.addOrReplaceChild("top_left_arm", CubeListBuilder.create()
                .texOffs(140, 88).addBox(-1.0F, -1.0F, -1.0F, 2.0F, 10.0F, 2.0F),
                PartPose.offsetAndRotation(5.0F, -11.0F, 0.0F, -2.5F, 0.0F, -0.35F));
        PartDefinition topLeftFore = topLeftArm.addOrReplaceChild("top_left_fore", CubeListBuilder.create()
                .texOffs(0, 102).addBox(-1.0F, 0.0F, -1.0F, 2.0F, 9.0F, 2.0F),
                PartPose.offsetAndRotation(0.0F, 9.0F, 0.0F, -0.4F, 0.0F, 0.0F));
        PartDefinition topLeftHand = topLeftFore.addOrReplaceChild("top_left_hand", CubeListBuilder.create()
                .texOffs(174, 102).addBox(-2.0F, 0.0F, -1.0F, 4.0F, 4.0F, 2.0F),
                PartPose.offset(0.0F, 9.0F, 0.0F));
        topLeftHand.addOrReplaceChild("top_left_finger0", CubeListBuilder.create()
                .texOffs(222, 102).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 5.0F, 1.0F), PartPose.offset(-1.2F, 4.0F, 0.0F));
        topLeftHand.addOrReplaceChild("top_left_finger1", CubeListBuilder.create()
                .texOffs(226, 102).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 5.0F, 1.0F), PartPose.offset(0.0F, 4.0F, 0.0F));
        topLeftHand.addOrReplaceChild("top_left_finger2", CubeListBuilder.create()
                .texOffs(230, 102).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 5.0F, 1.0F), PartPose.offset(1.2F, 4.0F, 0.0F));

        // Rear legs and the two forward drag arms.
        PartDefinition rightLeg = mass.addOrReplaceChild("right_leg", CubeListBuilder.create()
                .texOffs(196, 68).addBox(-2.0F, 0.0F, -2.0F, 4.0F, 13.0F, 4.0F),
                PartPose.offsetAndRotation(-5.0F, -4.0F, 13.0F, 1.35F, -0.25F, 0.0F));
        PartDefinition rightCalf = rightLeg.addOrReplaceChild("right_calf", CubeListBuilder.create()
                .texOffs(228, 68).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 12.0F, 3.0F),
                PartPose.offsetAndRotation(0.0F, 12.0F, 0.0F, 0.15F, 0.0F, -0.1F));
        rightCalf.addOrReplaceChild("right_foot", CubeListBuilder.create()
                .texOffs(114, 102).addBox(-1.5F, 0.0F, -3.0F, 3.0F, 2.0F, 5.0F),
                PartPose.offsetAndRotation(0.0F, 12.0F, 0.0F, -1.2F, 0.0F, 0.0F));
        PartDefinition leftLeg = mass.addOrReplaceChild("left_leg", CubeListBuilder.create()
                .texOffs(212, 68).addBox(-2.0F, 0.0F, -2.0F, 4.0F, 13.0F, 4.0F),
                PartPose.offsetAndRotation(5.0F, -4.0F, 13.0F, 1.35F, 0.25F, 0.0F));
        PartDefinition leftCalf = leftLeg.addOrReplaceChild("left_calf", CubeListBuilder.create()
                .texOffs(240, 68).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 12.0F, 3.0F),
                PartPose.offsetAndRotation(0.0F, 12.0F, 0.0F, 0.15F, 0.0F, 0.1F));
        leftCalf.addOrReplaceChild("left_foot", CubeListBuilder.create()
                .texOffs(130, 102).addBox(-1.5F, 0.0F, -3.0F, 3.0F, 2.0F, 5.0F),
                PartPose.offsetAndRotation(0.0F, 12.0F, 0.0F, -1.2F, 0.0F, 0.0F));
        // The drag arms start at the front corners, z = -11, and are pitched forward by the -1.25
        // xRot.
        PartDefinition rightDragArm = mass.addOrReplaceChild("right_drag_arm", CubeListBuilder.create()
                .texOffs(84, 88).addBox(-1.5F, -1.0F, -1.5F, 3.0F, 11.0F, 3.0F),
                PartPose.offsetAndRotation(-11.0F, -12.0F, -11.0F, -1.25F, -0.45F, 0.2F));
        PartDefinition rightDragFore = rightDragArm.addOrReplaceChild("right_drag_fore", CubeListBuilder.create()
                .texOffs(108, 88).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 10.0F, 3.0F),
                PartPose.offsetAndRotation(0.0F, 10.0F, 0.0F, 0.55F, 0.0F, 0.0F));
        PartDefinition rightDragHand = rightDragFore.addOrReplaceChild("right_drag_hand", CubeListBuilder.create()
                .texOffs(186, 102).addBox(-2.0F, 0.0F, -1.0F, 4.0F, 4.0F, 2.0F),
                PartPose.offset(0.0F, 10.0F, 0.0F));
        rightDragHand.addOrReplaceChild("right_drag_finger0", CubeListBuilder.create()
                .texOffs(234, 102).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 5.0F, 1.0F), PartPose.offset(-1.2F, 4.0F, 0.0F));
        rightDragHand.addOrReplaceChild("right_drag_finger1", CubeListBuilder.create()
                .texOffs(238, 102).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 5.0F, 1.0F), PartPose.offset(0.0F, 4.0F, 0.0F));
        rightDragHand.addOrReplaceChild("right_drag_finger2", CubeListBuilder.create()
                .texOffs(242, 102).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 5.0F, 1.0F), PartPose.offset(1.2F, 4.0F, 0.0F));

        PartDefinition leftDragArm = mass.addOrReplaceChild("left_drag_arm", CubeListBuilder.create()
                .texOffs(96, 88).addBox(-1.5F, -1.0F, -1.5F, 3.0F, 11.0F, 3.0F),
                PartPose.offsetAndRotation(11.0F, -12.0F, -11.0F, -1.25F, 0.45F, -0.2F));
        PartDefinition leftDragFore = leftDragArm.addOrReplaceChild("left_drag_fore", CubeListBuilder.create()
                .texOffs(120, 88).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 10.0F, 3.0F),
                PartPose.offsetAndRotation(0.0F, 10.0F, 0.0F, 0.55F, 0.0F, 0.0F));
        PartDefinition leftDragHand = leftDragFore.addOrReplaceChild("left_drag_hand", CubeListBuilder.create()
                .texOffs(198, 102).addBox(-2.0F, 0.0F, -1.0F, 4.0F, 4.0F, 2.0F),
                PartPose.offset(0.0F, 10.0F, 0.0F));
        leftDragHand.addOrReplaceChild("left_drag_finger0", CubeListBuilder.create()
                .texOffs(246, 102).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 5.0F, 1.0F), PartPose.offset(-1.2F, 4.0F, 0.0F));
        leftDragHand.addOrReplaceChild("left_drag_finger1", CubeListBuilder.create()
                .texOffs(250, 102).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 5.0F, 1.0F), PartPose.offset(0.0F, 4.0F, 0.0F));
        leftDragHand.addOrReplaceChild("left_drag_finger2", CubeListBuilder.create()
                .texOffs(0, 113).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 5.0F, 1.0F), PartPose.offset(1.2F, 4.0F, 0.0F));

        // Eyes scattered over the heap.
        mass.addOrReplaceChild("eye0", CubeListBuilder.create().texOffs(4, 113).addBox(-1.0F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F),
                PartPose.offset(-6.0F, -20.0F, -11.0F));
        mass.addOrReplaceChild("eye1", CubeListBuilder.create().texOffs(12, 113).addBox(-1.0F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F),
                PartPose.offset(7.0F, -14.0F, -12.0F));
        mass.addOrReplaceChild("eye2", CubeListBuilder.create().texOffs(20, 113).addBox(-1.0F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F),
                PartPose.offset(-12.0F, -14.0F, 5.0F));
        mass.addOrReplaceChild("eye3", CubeListBuilder.create().texOffs(28, 113).addBox(-1.0F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F),
                PartPose.offset(4.0F, -24.0F, -5.0F));
        mass.addOrReplaceChild("eye4", CubeListBuilder.create().texOffs(36, 113).addBox(-1.0F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F),
                PartPose.offset(15.0F, -12.0F, 8.0F));

        // The two grabbing arms hang off the root, not the heap, so the IK solve is not
        // affected by the heap's own animation.
        PartDefinition rightGrabArm = root.addOrReplaceChild("right_grab_arm", CubeListBuilder.create()
                .texOffs(48, 39).addBox(-2.5F, -2.0F, -2.5F, 5.0F, 22.0F, 5.0F),
                PartPose.offsetAndRotation(-13.0F, -3.0F, -9.0F, -0.6F, 0.0F, 0.0F));
        // The hand pivots at y = 21, the end of this 21-long forearm box.
        PartDefinition rightGrabFore = rightGrabArm.addOrReplaceChild("right_grab_fore", CubeListBuilder.create()
                .texOffs(130, 39).addBox(-2.0F, 0.0F, -2.0F, 4.0F, 21.0F, 4.0F),
                PartPose.offsetAndRotation(0.0F, 20.0F, 0.0F, 1.1F, 0.0F, 0.0F));
        // Hand: a knuckle slab with four fingers and an opposed thumb.
        PartDefinition rightGrabHand = rightGrabFore.addOrReplaceChild("right_grab_hand", CubeListBuilder.create()
                .texOffs(46, 102).addBox(-3.0F, 0.0F, -2.0F, 6.0F, 5.0F, 3.0F),
                PartPose.offset(0.0F, 21.0F, 0.0F));
        // The four fingers sit along the front face (z = -1) of the 6-wide knuckle slab, 1.5 units
        // apart.
        rightGrabHand.addOrReplaceChild("right_grab_finger0", CubeListBuilder.create()
                .texOffs(82, 102).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 7.0F, 1.0F), PartPose.offset(-2.25F, 5.0F, -1.0F));
        rightGrabHand.addOrReplaceChild("right_grab_finger1", CubeListBuilder.create()
                .texOffs(86, 102).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 7.0F, 1.0F), PartPose.offset(-0.75F, 5.0F, -1.0F));
        rightGrabHand.addOrReplaceChild("right_grab_finger2", CubeListBuilder.create()
                .texOffs(90, 102).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 7.0F, 1.0F), PartPose.offset(0.75F, 5.0F, -1.0F));
        rightGrabHand.addOrReplaceChild("right_grab_finger3", CubeListBuilder.create()
                .texOffs(94, 102).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 7.0F, 1.0F), PartPose.offset(2.25F, 5.0F, -1.0F));
        // The thumb is placed on the front edge (z = -2) and pre-tilted by -0.6, so curling it
        // with the fingers closes it against them.
        rightGrabHand.addOrReplaceChild("right_grab_thumb", CubeListBuilder.create()
                .texOffs(146, 102).addBox(-1.0F, 0.0F, -1.0F, 2.0F, 5.0F, 2.0F),
                PartPose.offsetAndRotation(0.0F, 2.0F, -2.0F, -0.6F, 0.0F, 0.0F));

        PartDefinition leftGrabArm = root.addOrReplaceChild("left_grab_arm", CubeListBuilder.create()
                .texOffs(68, 39).addBox(-2.5F, -2.0F, -2.5F, 5.0F, 22.0F, 5.0F),
                PartPose.offsetAndRotation(13.0F, -3.0F, -9.0F, -0.6F, 0.0F, 0.0F));
        PartDefinition leftGrabFore = leftGrabArm.addOrReplaceChild("left_grab_fore", CubeListBuilder.create()
                .texOffs(146, 39).addBox(-2.0F, 0.0F, -2.0F, 4.0F, 21.0F, 4.0F),
                PartPose.offsetAndRotation(0.0F, 20.0F, 0.0F, 1.1F, 0.0F, 0.0F));
        PartDefinition leftGrabHand = leftGrabFore.addOrReplaceChild("left_grab_hand", CubeListBuilder.create()
                .texOffs(64, 102).addBox(-3.0F, 0.0F, -2.0F, 6.0F, 5.0F, 3.0F),
                PartPose.offset(0.0F, 21.0F, 0.0F));
        leftGrabHand.addOrReplaceChild("left_grab_finger0", CubeListBuilder.create()
                .texOffs(98, 102).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 7.0F, 1.0F), PartPose.offset(-2.25F, 5.0F, -1.0F));
        leftGrabHand.addOrReplaceChild("left_grab_finger1", CubeListBuilder.create()
                .texOffs(102, 102).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 7.0F, 1.0F), PartPose.offset(-0.75F, 5.0F, -1.0F));
        leftGrabHand.addOrReplaceChild("left_grab_finger2", CubeListBuilder.create()
                .texOffs(106, 102).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 7.0F, 1.0F), PartPose.offset(0.75F, 5.0F, -1.0F));
        leftGrabHand.addOrReplaceChild("left_grab_finger3", CubeListBuilder.create()
                .texOffs(110, 102).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 7.0F, 1.0F), PartPose.offset(2.25F, 5.0F, -1.0F));
        leftGrabHand.addOrReplaceChild("left_grab_thumb", CubeListBuilder.create()
                .texOffs(154, 102).addBox(-1.0F, 0.0F, -1.0F, 2.0F, 5.0F, 2.0F),
                PartPose.offsetAndRotation(0.0F, 2.0F, -2.0F, -0.6F, 0.0F, 0.0F));

        // The texture size must cover every texOffs used above.
        return LayerDefinition.create(mesh, 256, 128);
    }

    @Override
    public ModelPart root() {
        return root;
    }

    @Override
    public void setupAnim(AmalgamEntity amalgam, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        // Restores each part's baked offset, rotation and scale. Everything below uses +=, -= or
        // *=, so without this the changes would pile up from frame to frame.
        root.getAllParts().forEach(ModelPart::resetPose);

        // The fraction of the current tick. For example, ageInTicks 100.25 with tickCount 100
        // gives 0.25, which is passed to the entity's interpolating getters.
        float partialTick = ageInTicks - amalgam.tickCount;
        // Per-entity phase offset so several Amalgams don't move in sync.
        float t = ageInTicks + amalgam.getId() * 13.0F;
        // Scales all gait motion into [0, 1]. For example, limbSwingAmount 0.5 gives 0.8, and
        // anything from 0.625 up gives 1.
        float gait = Math.min(1.0F, limbSwingAmount * 1.6F);
        // One haul cycle spans 2π/0.45, about 14 units of limbSwing. The drag arms and body heave
        // all key off this value.
        float haul = Mth.sin(limbSwing * 0.45F);
        int action = amalgam.action();
        float at = amalgam.actionTime(partialTick);

        // --- Breathing and the mending pulse ---
        float breath = Mth.sin(t * 0.06F);
        // The mending pulse comes from the entity and is also reused by action 6 to widen the
        // gape.
        float throb = amalgam.mendPulse(partialTick);
        // These are added to the reset scale. At the peak of breath with no pulse, the heap grows
        // by 0.012 in x and z and by 0.022 in y.
        mass.xScale += breath * 0.012F + throb * 0.025F;
        mass.zScale += breath * 0.012F + throb * 0.025F;
        mass.yScale += breath * 0.022F + throb * 0.04F;

        // --- Body heave while hauling itself along ---
        mass.z -= haul * 1.3F * gait;
        // abs() makes the heap dip twice per haul cycle, once for each stroke. The roll below uses
        // half the frequency, so it tips once every two strokes.
        mass.y -= Math.abs(haul) * 0.5F * gait;
        mass.zRot += Mth.sin(limbSwing * 0.225F) * 0.035F * gait;

        // Resting jaw opening of 0.07 to 0.23 rad. Actions add to it, and it is only applied to
        // the maw after the switch.
        float gape = 0.15F + Mth.sin(t * 0.07F) * 0.08F;

        // --- Head swivels, each on its own clock ---
        rightHead.zRot += Mth.sin(t * 0.05F) * 0.12F;
        rightHead.xRot += Mth.sin(t * 0.037F + 2.0F) * 0.08F;
        leftHead.xRot += Mth.sin(t * 0.043F + 1.0F) * 0.12F;
        topHead.xRot += Mth.sin(t * 0.09F) * 0.1F;

        // --- Sprouted arms idle, fingers flex ---
        topRightArm.xRot += Mth.sin(t * 0.08F) * 0.25F;
        topRightArm.zRot += Mth.cos(t * 0.061F) * 0.2F;
        topLeftArm.xRot += Mth.sin(t * 0.071F + 1.7F) * 0.25F;
        topLeftArm.zRot += Mth.cos(t * 0.055F + 0.6F) * 0.2F;
        topRightFore.xRot += Mth.sin(t * 0.11F + 0.5F) * 0.3F;
        topLeftFore.xRot += Mth.sin(t * 0.097F + 2.2F) * 0.3F;
        for (int i = 0; i < smallFingers.length; i++) {
            // The curl runs from 0.05 to 0.55 rad, and the i*1.7 phase offsets each finger from
            // its neighbours.
            smallFingers[i].xRot -= 0.3F + Mth.sin(t * 0.13F + i * 1.7F) * 0.25F;
        }

        // --- Drag arms swing opposite each other with the gait ---
        rightDragArm.xRot += haul * 0.5F * gait + Mth.sin(t * 0.05F) * 0.08F;
        leftDragArm.xRot -= haul * 0.5F * gait - Mth.sin(t * 0.046F + 1.0F) * 0.08F;
        // Only the positive part of cos is used, so each forearm bends during its own half of the
        // cycle: the right while cos > 0, the left while cos < 0.
        rightDragFore.xRot += Math.max(0.0F, Mth.cos(limbSwing * 0.45F)) * 0.4F * gait;
        leftDragFore.xRot += Math.max(0.0F, -Mth.cos(limbSwing * 0.45F)) * 0.4F * gait;

        // --- Legs sway; feet occasionally twitch ---
        rightLeg.xRot += Mth.sin(t * 0.07F) * 0.05F;
        leftLeg.xRot += Mth.sin(t * 0.063F + 2.0F) * 0.05F;
        // Non-zero only while sin exceeds 0.8, giving brief kicks of at most (1 - 0.8) * 1.5 = 0.3
        // rad.
        rightFoot.xRot += Math.max(0.0F, Mth.sin(t * 0.21F) - 0.8F) * 1.5F;
        leftFoot.xRot += Math.max(0.0F, Mth.sin(t * 0.19F + 1.0F) - 0.8F) * 1.5F;

        // --- Eyes follow the look direction ---
        for (int i = 0; i < eyes.length; i++) {
            // Assigned rather than added, so each eye's rotation comes only from the look and its
            // wobble. Yaw in degrees is converted to radians and capped: 90° becomes 1.571, which
            // is clamped to 0.9.
            eyes[i].yRot = Mth.clamp(netHeadYaw * ((float) Math.PI / 180F), -0.9F, 0.9F)
                    + Mth.sin(t * 0.03F + i) * 0.1F;
            eyes[i].xRot = headPitch * ((float) Math.PI / 180F) * 0.8F;
        }

        // --- Actions. closed/leftClosed are the finger curl of the right/left grab hands. ---
        float closed = 0.35F;
        float leftClosed = 0.35F;
        switch (action) {
            case 1 -> {
                // Rise over at 0 to 8, hold to 44, then ease down to 0 by 54. The shake runs only
                // during the hold. Negative closed spreads both hands while rearing.
                float rear = at < 8.0F ? smooth(at / 8.0F) : at < 44.0F ? 1.0F : 1.0F - smooth((at - 44.0F) / 10.0F);
                float shake = at > 8.0F && at < 44.0F ? Mth.sin(t * 2.7F) * 0.03F : 0.0F;
                mass.xRot -= rear * 0.18F;
                mass.zRot += shake;
                gape += rear * 0.95F;
                topHead.xRot -= rear * 0.4F;
                rightHead.xRot -= rear * 0.5F;
                leftHead.xRot -= rear * 0.5F;
                topRightArm.zRot -= rear * 0.5F;
                topLeftArm.zRot += rear * 0.5F;
                closed = -0.3F * rear;
                leftClosed = closed;
            }
            // Only the right hand changes here. It opens (-0.25) before 14. If holding, it then
            // clamps (1.25) until 61 and after that opens slightly (-0.2). If not holding after
            // 14, it keeps the default 0.35.
            case 2 -> {
                boolean holding = amalgam.isHolding();
                if (at < 14.0F) {
                    closed = -0.25F;
                } else if (holding && at < 61.0F) {
                    closed = 1.25F;
                    if (at > 24.0F && at < 48.0F) {
                        // at - 28 + 4 equals at - 24, so the chew eases in from 24 to 38; at 31
                        // the ratio is 0.5 and smooth gives 0.5. It then falls linearly to 0 by 41
                        // and stays 0 until 48.
                        float chew = at < 38.0F ? smooth((at - 28.0F + 4.0F) / 14.0F)
                                : Math.max(0.0F, 1.0F - (at - 38.0F) / 3.0F);
                        gape += chew * 1.1F;
                        face.xRot -= chew * 0.15F;
                    }
                } else if (holding) {
                    closed = -0.2F;
                }
            }
            case 3 -> {
                // A wind-up to -0.4 over 14, a linear snap to 1.0 by 18, then an ease back to 0 by
                // 34. Only the forward part opens the jaw, and both hands clamp hard throughout.
                float lunge = at < 14.0F ? -0.4F * smooth(at / 14.0F)
                        : at < 18.0F ? Mth.lerp((at - 14.0F) / 4.0F, -0.4F, 1.0F)
                        : 1.0F - smooth((at - 18.0F) / 16.0F);
                mass.xRot += lunge * 0.12F;
                mass.z -= lunge * 1.5F;
                gape += Math.max(0.0F, lunge) * 0.5F;
                closed = 1.5F;
                leftClosed = closed;
            }
            case 4, 5 -> {
                boolean left = action == 5;
                // The envelope goes 0 to 1 by 6, swings to -1 by 10, then eases back to 0 by 20.
                // The side picks the twist direction, only the negative half opens the jaw, and
                // only that side's hand spreads.
                float wind = at < 6.0F ? smooth(at / 6.0F)
                        : at < 10.0F ? 1.0F - 2.0F * smooth((at - 6.0F) / 4.0F)
                        : smooth((at - 10.0F) / 10.0F) - 1.0F;
                mass.yRot += (left ? 1.0F : -1.0F) * wind * 0.14F;
                gape += Math.max(0.0F, -wind) * 0.45F;
                if (left) {
                    leftClosed = -0.2F;
                } else {
                    closed = -0.2F;
                }
            }
            case 6 -> {
                // Reaches full hunch after 10 units of actionTime, then holds. Both hands close to
                // 1.1, and the jaw widens more while the mending pulse is high.
                float hunch = smooth(at / 10.0F);
                mass.xRot += hunch * 0.08F;
                topBody.xRot += hunch * 0.5F;
                topRightArm.xRot += hunch * 1.2F;
                topLeftArm.xRot += hunch * 1.1F;
                rightHead.xRot += hunch * 0.3F;
                leftHead.xRot += hunch * 0.3F;
                gape += hunch * (0.2F + throb * 0.5F);
                closed = 1.1F;
                leftClosed = 1.1F;
            }
            // Any other action value leaves only the idle and gait motion.
            default -> {
            }
        }
        // Applied last so every action's contribution is included.
        maw.xRot += gape;

        // --- Grabbing arms: solved toward the entity's grip points ---
        reach(rightGrab, rightGrabFore, false, amalgam.grip(false, partialTick, limbSwing, gait));
        reach(leftGrab, leftGrabFore, true, amalgam.grip(true, partialTick, limbSwing, gait));
        for (int i = 0; i < 4; i++) {
            // Adds a small per-finger wobble around the chosen curl, on slightly different clocks
            // for each hand.
            rightGrabFingers[i].xRot -= closed + Mth.sin(t * 0.17F + i) * 0.05F;
            leftGrabFingers[i].xRot -= leftClosed + Mth.sin(t * 0.15F + i * 1.3F) * 0.05F;
        }
        // The thumb follows at 60% of the curl, so a spread hand (negative closed) also opens the
        // thumb.
        rightGrabThumb.xRot -= closed * 0.6F;
        leftGrabThumb.xRot -= leftClosed * 0.6F;

        // --- Death: the heap slumps and spreads, limbs sagging after it ---
        if (amalgam.deathTime > 0) {
            // Reaches full slump after 40 ticks. For example, deathTime 20 gives 0.5, and
            // smooth(0.5) = 0.5, so the heap is at 85% height.
            float death = smooth(Math.min(1.0F, (amalgam.deathTime + partialTick) / 40.0F));
            mass.yScale *= 1.0F - 0.3F * death;
            mass.xScale *= 1.0F + 0.1F * death;
            mass.zScale *= 1.0F + 0.1F * death;
            maw.xRot += 0.6F * death;
            topBody.xRot += 0.9F * death;
            topRightArm.xRot += 1.6F * death;
            topLeftArm.xRot += 1.4F * death;
        }
    }

    // Two-segment IK: yaw the upper arm toward the grip point, then pitch it and bend the
    // forearm so the chain reaches it (law of cosines).
    private static void reach(ModelPart arm, ModelPart fore, boolean left, Vec3 grip) {
        // The arm's own pivot comes from AmalgamMotion, and all offsets below are taken from there
        // to the grip.
        Vec3 shoulder = AmalgamMotion.shoulder(left);
        double dx = grip.x - shoulder.x;
        double dy = grip.y - shoulder.y;
        double dz = grip.z - shoulder.z;
        // Horizontal distance to the target. Together with dy it reduces the problem to two
        // dimensions in the plane the yaw below selects.
        double f = Math.sqrt(dx * dx + dz * dz);
        // Upper and lower segment lengths.
        double l1 = 20.0, l2 = 27.0;
        double r = Math.sqrt(f * f + dy * dy);
        // The upper bound keeps the target just inside full extension (46.99), and the lower bound
        // keeps 2*l1*r away from zero in the beta division.
        r = Mth.clamp(r, 0.001, l1 + l2 - 0.01);
        // The angle of the target from the +y axis within the swing plane.
        double alpha = Math.atan2(f, dy);
        // By the law of cosines, beta is the shoulder's interior angle and gamma the elbow's. With
        // r = 27, both formulas give 400/1080 ≈ 0.370, so both angles are about 1.19 rad.
        double beta = Math.acos(Mth.clamp((l1 * l1 + r * r - l2 * l2) / (2 * l1 * r), -1.0, 1.0));
        double gamma = Math.acos(Mth.clamp((l1 * l1 + l2 * l2 - r * r) / (2 * l1 * l2), -1.0, 1.0));
        arm.yRot = (float) Math.atan2(-dx, -dz);
        arm.xRot = (float) -(alpha + beta);
        arm.zRot = 0.0F;
        // A straight arm has gamma = π, giving a bend of 0. In the r = 27 example, the forearm
        // bends π - 1.19 ≈ 1.95 rad.
        fore.xRot = (float) (Math.PI - gamma);
        fore.yRot = 0.0F;
        fore.zRot = 0.0F;
    }

    // Smoothstep over [0, 1].
    private static float smooth(float v) {
        v = Mth.clamp(v, 0.0F, 1.0F);
        return v * v * (3.0F - 2.0F * v);
    }
}
