package com.pelnovex.binding.endoftimes.kin.client;

import com.pelnovex.binding.endoftimes.kin.PendulumEntity;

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

/**
 * Animated Pendulum: a gaunt, forward-leaning figure with a pendulum hung inside its ribbed chest,
 * a turning crest of spines behind the head and a mantle of plates down its back.
 */
public class PendulumModel extends HierarchicalModel<PendulumEntity> {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("binding", "pendulum"), "main");

    /** Idle pendulum sway: angular speed per tick, and its width in radians. */
    public static final float SWING = (float) (Math.PI / 20.0);
    /**
     * A SWING of π/20 per tick gives one full sway every 40 ticks. The width of 0.22 radians is
     * about 12.6 degrees each way.
     */
    public static final float SWING_WIDTH = 0.22f;
    /** How far the crest turns per tick of age, one full turn every 1200 ticks. */
    private static final float CREST_TURN = (float) (Math.PI / 600.0);
    /** The pendulum's tilt while it is held. */
    private static final float HELD = 0.46f;

    private final ModelPart root, body, chest, pendulum, bob, shoulders, head, crest, mantle;
    private final ModelPart rightArm, rightForearm, rightHand, leftArm, leftForearm, leftHand;
    private final ModelPart rightLeg, rightShin, leftLeg, leftShin;
    private final ModelPart[] spines = new ModelPart[12];
    private final ModelPart[] plates = new ModelPart[4];

    /**
     * Every child name here must match one made in createBodyLayer.
     */
    public PendulumModel(ModelPart root) {
        this.root = root;
        this.body = root.getChild("body");
        this.chest = body.getChild("chest");
        this.pendulum = chest.getChild("pendulum");
        this.bob = pendulum.getChild("bob");
        this.shoulders = chest.getChild("shoulders");
        this.head = shoulders.getChild("head");
        this.crest = shoulders.getChild("crest");
        this.mantle = shoulders.getChild("mantle");
        this.rightArm = shoulders.getChild("right_arm");
        this.rightForearm = rightArm.getChild("right_forearm");
        this.rightHand = rightForearm.getChild("right_hand");
        this.leftArm = shoulders.getChild("left_arm");
        this.leftForearm = leftArm.getChild("left_forearm");
        this.leftHand = leftForearm.getChild("left_hand");
        this.rightLeg = root.getChild("right_leg");
        this.rightShin = rightLeg.getChild("right_shin");
        this.leftLeg = root.getChild("left_leg");
        this.leftShin = leftLeg.getChild("left_shin");
        // The counts of 12 and 4 must match both the array sizes and the number of spine_ and
        // mantle_ children built in createBodyLayer.
        for (int i = 0; i < 12; i++) {
            spines[i] = crest.getChild("spine_" + i);
        }
        for (int i = 0; i < 4; i++) {
            plates[i] = mantle.getChild("mantle_" + i);
        }
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // legs hang from the root, not from the body
        PartDefinition rightLeg = root.addOrReplaceChild("right_leg",
                CubeListBuilder.create()
                        .texOffs(64, 0)
                        .addBox(-1.5F, -0.5F, -1.5F, 3.0F, 9.5F, 3.0F),
                PartPose.offsetAndRotation(-2.6F, 7.0F, 2.2F, -0.12F, 0.0F, -0.03F));
        // The shin pivots at 8.5, half a unit above the thigh's lower end at 9.0, so the two
        // overlap at the knee.
        rightLeg.addOrReplaceChild("right_shin",
                CubeListBuilder.create()
                        .texOffs(22, 18)
                        .addBox(-1.25F, 0.0F, -1.25F, 2.5F, 8.0F, 2.5F)
                        .texOffs(38, 40)
                        .addBox(-1.5F, 7.0F, -3.5F, 3.0F, 1.5F, 4.5F),
                PartPose.offsetAndRotation(0.0F, 8.5F, 0.0F, 0.24F, 0.0F, 0.0F));
        PartDefinition leftLeg = root.addOrReplaceChild("left_leg",
                CubeListBuilder.create()
                        .texOffs(76, 0)
                        .addBox(-1.5F, -0.5F, -1.5F, 3.0F, 9.5F, 3.0F),
                PartPose.offsetAndRotation(2.6F, 7.0F, 2.2F, -0.12F, 0.0F, 0.03F));
        leftLeg.addOrReplaceChild("left_shin",
                CubeListBuilder.create()
                        .texOffs(34, 18)
                        .addBox(-1.25F, 0.0F, -1.25F, 2.5F, 8.0F, 2.5F)
                        .texOffs(54, 40)
                        .addBox(-1.5F, 7.0F, -3.5F, 3.0F, 1.5F, 4.5F),
                PartPose.offsetAndRotation(0.0F, 8.5F, 0.0F, 0.24F, 0.0F, 0.0F));

        // body, its origin at the waist; the chest above it leans forward
        PartDefinition body = root.addOrReplaceChild("body",
                CubeListBuilder.create()
                        .texOffs(20, 30).addBox(-4.0F, -1.5F, -2.5F, 8.0F, 3.0F, 5.0F),
                PartPose.offset(0.0F, 7.0F, 2.2F));
        // Offset -1.5 seats the chest on top of the body box. The shoulders and pendulum hang at
        // -17, the top of the spine bar.
        PartDefinition chest = body.addOrReplaceChild("chest",
                CubeListBuilder.create()
                        // the spine and a plate at the front
                        .texOffs(0, 0).addBox(-1.0F, -17.0F, 1.8F, 2.0F, 16.0F, 2.0F)
                        .texOffs(32, 40).addBox(-0.75F, -16.5F, -5.3F, 1.5F, 7.0F, 1.0F)
                        // four rings of bars around the spine, narrowing toward the waist
                        .texOffs(0, 53).addBox(-5.4F, -15.5F, -4.9F, 10.8F, 1.0F, 1.0F)
                        .texOffs(46, 30).addBox(-5.4F, -15.5F, -3.9F, 1.0F, 1.0F, 6.5F)
                        .texOffs(62, 30).addBox(4.4F, -15.5F, -3.9F, 1.0F, 1.0F, 6.5F)
                        .texOffs(24, 53).addBox(-5.4F, -15.5F, 2.6F, 10.8F, 1.0F, 1.0F)
                        .texOffs(48, 53).addBox(-5.2F, -12.0F, -4.8F, 10.4F, 1.0F, 1.0F)
                        .texOffs(78, 30).addBox(-5.2F, -12.0F, -3.8F, 1.0F, 1.0F, 6.4F)
                        .texOffs(94, 30).addBox(4.2F, -12.0F, -3.8F, 1.0F, 1.0F, 6.4F)
                        .texOffs(72, 53).addBox(-5.2F, -12.0F, 2.6F, 10.4F, 1.0F, 1.0F)
                        .texOffs(96, 53).addBox(-4.8F, -8.5F, -4.6F, 9.6F, 1.0F, 1.0F)
                        .texOffs(110, 30).addBox(-4.8F, -8.5F, -3.6F, 1.0F, 1.0F, 6.2F)
                        .texOffs(0, 40).addBox(3.8F, -8.5F, -3.6F, 1.0F, 1.0F, 6.2F)
                        .texOffs(0, 55).addBox(-4.8F, -8.5F, 2.6F, 9.6F, 1.0F, 1.0F)
                        .texOffs(22, 55).addBox(-4.0F, -2.0F, -4.2F, 8.0F, 1.0F, 1.0F)
                        .texOffs(70, 40).addBox(-4.0F, -2.0F, -3.2F, 1.0F, 1.0F, 5.8F)
                        .texOffs(84, 40).addBox(3.0F, -2.0F, -3.2F, 1.0F, 1.0F, 5.8F)
                        .texOffs(40, 55).addBox(-4.0F, -2.0F, 2.6F, 8.0F, 1.0F, 1.0F),
                // leans forward
                PartPose.offsetAndRotation(0.0F, -1.5F, 0.0F, 0.14F, 0.0F, 0.0F));
        // the pendulum, hung from the top of the chest
        PartDefinition pendulum = chest.addOrReplaceChild("pendulum",
                CubeListBuilder.create()
                        .texOffs(46, 18).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 10.0F, 1.0F),
                PartPose.offset(0.0F, -17.0F, -0.2F));
        // Offset 10 puts the bob at the lower end of the 10-long rod.
        pendulum.addOrReplaceChild("bob",
                CubeListBuilder.create()
                        .texOffs(16, 40).addBox(-2.0F, 0.0F, -2.0F, 4.0F, 4.0F, 4.0F)
                        // a cap where the rod meets the bob
                        .texOffs(98, 48).addBox(-1.0F, -0.75F, -1.0F, 2.0F, 0.75F, 2.0F),
                PartPose.offset(0.0F, 10.0F, 0.0F));

        // the shoulders carry the head, crest, mantle and arms
        PartDefinition shoulders = chest.addOrReplaceChild("shoulders",
                CubeListBuilder.create()
                        .texOffs(50, 18).addBox(-6.5F, -3.5F, -4.2F, 13.0F, 3.0F, 7.0F),
                // pitched forward
                PartPose.offsetAndRotation(0.0F, -17.0F, 0.4F, 0.34F, 0.0F, 0.0F));
        // the head, set forward of the crest
        shoulders.addOrReplaceChild("head",
                CubeListBuilder.create()
                        .texOffs(0, 18).addBox(-2.5F, -6.0F, -3.2F, 5.0F, 6.0F, 5.5F)
                        // a plate across the lower face
                        .texOffs(106, 48).addBox(-1.5F, -1.0F, -3.6F, 3.0F, 1.5F, 0.5F),
                PartPose.offsetAndRotation(0.0F, -3.5F, -3.4F, -0.05F, 0.0F, 0.0F));

        // the crest behind the head: a plate with a ring of twelve spines that turns with it
        PartDefinition crest = shoulders.addOrReplaceChild("crest",
                CubeListBuilder.create().texOffs(56, 48)
                        .addBox(-2.0F, -2.0F, 0.0F, 4.0F, 4.0F, 1.0F),
                // set back and tilted
                PartPose.offsetAndRotation(0.0F, -6.8F, 0.9F, -0.6F, 0.0F, 0.0F));
        // every third spine is a long one, the rest short and slightly shrunk
        crest.addOrReplaceChild("spine_0",
                CubeListBuilder.create().texOffs(98, 40).addBox(-0.5F, -6.9F, -0.5F, 1.0F, 4.5F, 1.0F),
                PartPose.offset(0.0F, 0.0F, 0.5F));
        // The spines step around the crest by π/6 (0.5236 rad), twelve to a full turn. The long
        // ones fall at multiples of π/2.
        crest.addOrReplaceChild("spine_1",
                CubeListBuilder.create().texOffs(66, 48)
                        .addBox(-0.5F, -5.4F, -0.5F, 1.0F, 3.0F, 1.0F, new CubeDeformation(-0.1F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.5F, 0.0F, 0.0F, 0.5236F));
        crest.addOrReplaceChild("spine_2",
                CubeListBuilder.create().texOffs(70, 48)
                        .addBox(-0.5F, -5.4F, -0.5F, 1.0F, 3.0F, 1.0F, new CubeDeformation(-0.1F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.5F, 0.0F, 0.0F, 1.0472F));
        crest.addOrReplaceChild("spine_3",
                CubeListBuilder.create().texOffs(102, 40).addBox(-0.5F, -6.9F, -0.5F, 1.0F, 4.5F, 1.0F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.5F, 0.0F, 0.0F, 1.5708F));
        crest.addOrReplaceChild("spine_4",
                CubeListBuilder.create().texOffs(74, 48)
                        .addBox(-0.5F, -5.4F, -0.5F, 1.0F, 3.0F, 1.0F, new CubeDeformation(-0.1F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.5F, 0.0F, 0.0F, 2.0944F));
        crest.addOrReplaceChild("spine_5",
                CubeListBuilder.create().texOffs(78, 48)
                        .addBox(-0.5F, -5.4F, -0.5F, 1.0F, 3.0F, 1.0F, new CubeDeformation(-0.1F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.5F, 0.0F, 0.0F, 2.618F));
        crest.addOrReplaceChild("spine_6",
                CubeListBuilder.create().texOffs(106, 40).addBox(-0.5F, -6.9F, -0.5F, 1.0F, 4.5F, 1.0F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.5F, 0.0F, 0.0F, 3.1416F));
        crest.addOrReplaceChild("spine_7",
                CubeListBuilder.create().texOffs(82, 48)
                        .addBox(-0.5F, -5.4F, -0.5F, 1.0F, 3.0F, 1.0F, new CubeDeformation(-0.1F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.5F, 0.0F, 0.0F, 3.6652F));
        crest.addOrReplaceChild("spine_8",
                CubeListBuilder.create().texOffs(86, 48)
                        .addBox(-0.5F, -5.4F, -0.5F, 1.0F, 3.0F, 1.0F, new CubeDeformation(-0.1F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.5F, 0.0F, 0.0F, 4.1888F));
        crest.addOrReplaceChild("spine_9",
                CubeListBuilder.create().texOffs(110, 40).addBox(-0.5F, -6.9F, -0.5F, 1.0F, 4.5F, 1.0F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.5F, 0.0F, 0.0F, 4.7124F));
        crest.addOrReplaceChild("spine_10",
                CubeListBuilder.create().texOffs(90, 48)
                        .addBox(-0.5F, -5.4F, -0.5F, 1.0F, 3.0F, 1.0F, new CubeDeformation(-0.1F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.5F, 0.0F, 0.0F, 5.236F));
        crest.addOrReplaceChild("spine_11",
                CubeListBuilder.create().texOffs(94, 48)
                        .addBox(-0.5F, -5.4F, -0.5F, 1.0F, 3.0F, 1.0F, new CubeDeformation(-0.1F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.5F, 0.0F, 0.0F, 5.7596F));

        // the mantle is an empty parent, so the plates share one pivot behind the shoulders
        PartDefinition mantle = shoulders.addOrReplaceChild("mantle", CubeListBuilder.create(),
                PartPose.offsetAndRotation(0.0F, -3.2F, 2.9F, -0.34F, 0.0F, 0.0F));
        // four plates down the back, each with its own length and tilt
        mantle.addOrReplaceChild("mantle_0",
                CubeListBuilder.create().texOffs(48, 0).addBox(-1.5F, 0.0F, 0.0F, 3.0F, 14.0F, 0.5F),
                PartPose.offsetAndRotation(-4.6F, 0.0F, 0.0F, 0.0F, 0.0F, 0.1F));
        mantle.addOrReplaceChild("mantle_1",
                CubeListBuilder.create().texOffs(8, 0).addBox(-1.5F, 0.0F, 0.0F, 3.0F, 17.0F, 0.5F),
                PartPose.offsetAndRotation(-1.6F, 0.0F, 0.0F, 0.04F, 0.0F, 0.03F));
        mantle.addOrReplaceChild("mantle_2",
                CubeListBuilder.create().texOffs(16, 0).addBox(-1.5F, 0.0F, 0.0F, 3.0F, 16.0F, 0.5F),
                PartPose.offsetAndRotation(1.6F, 0.0F, 0.0F, 0.0F, 0.0F, -0.03F));
        mantle.addOrReplaceChild("mantle_3",
                CubeListBuilder.create().texOffs(56, 0).addBox(-1.5F, 0.0F, 0.0F, 3.0F, 13.0F, 0.5F),
                PartPose.offsetAndRotation(4.6F, 0.0F, 0.0F, 0.04F, 0.0F, -0.1F));

        // arms reach forward from the shoulders; forearms bend a little further
        PartDefinition rightArm = shoulders.addOrReplaceChild("right_arm",
                CubeListBuilder.create()
                        .texOffs(24, 0).addBox(-1.5F, -1.5F, -1.5F, 3.0F, 11.5F, 3.0F),
                PartPose.offsetAndRotation(-7.0F, -2.2F, -0.8F, -0.54F, 0.0F, 0.07F));
        // The forearm pivots at 10, the lower end of the arm box (which spans -1.5 to 10). The
        // hand sits at 9.5, the end of the forearm.
        PartDefinition rightForearm = rightArm.addOrReplaceChild("right_forearm",
                CubeListBuilder.create()
                        .texOffs(88, 0).addBox(-1.25F, 0.0F, -1.25F, 2.5F, 9.5F, 2.5F),
                PartPose.offsetAndRotation(0.0F, 10.0F, 0.0F, -0.24F, 0.0F, 0.0F));
        // each hand: a collar at the wrist, a block fist and a knob below it
        rightForearm.addOrReplaceChild("right_hand",
                CubeListBuilder.create()
                        .texOffs(0, 48).addBox(-1.75F, -0.5F, -1.75F, 3.5F, 1.0F, 3.5F)
                        .texOffs(90, 18).addBox(-2.5F, 0.5F, -2.5F, 5.0F, 5.0F, 5.0F)
                        .texOffs(32, 48).addBox(-1.5F, 5.5F, -1.5F, 3.0F, 1.5F, 3.0F),
                PartPose.offset(0.0F, 9.5F, 0.0F));

        PartDefinition leftArm = shoulders.addOrReplaceChild("left_arm",
                CubeListBuilder.create()
                        .texOffs(36, 0).addBox(-1.5F, -1.5F, -1.5F, 3.0F, 11.5F, 3.0F),
                PartPose.offsetAndRotation(7.0F, -2.2F, -0.8F, -0.54F, 0.0F, -0.07F));
        PartDefinition leftForearm = leftArm.addOrReplaceChild("left_forearm",
                CubeListBuilder.create()
                        .texOffs(100, 0).addBox(-1.25F, 0.0F, -1.25F, 2.5F, 9.5F, 2.5F),
                PartPose.offsetAndRotation(0.0F, 10.0F, 0.0F, -0.24F, 0.0F, 0.0F));
        leftForearm.addOrReplaceChild("left_hand",
                CubeListBuilder.create()
                        .texOffs(16, 48).addBox(-1.75F, -0.5F, -1.75F, 3.5F, 1.0F, 3.5F)
                        .texOffs(0, 30).addBox(-2.5F, 0.5F, -2.5F, 5.0F, 5.0F, 5.0F)
                        .texOffs(44, 48).addBox(-1.5F, 5.5F, -1.5F, 3.0F, 1.5F, 3.0F),
                PartPose.offset(0.0F, 9.5F, 0.0F));

        // Every texOffs above has to fit within this 128 × 128 texture.
        return LayerDefinition.create(mesh, 128, 128);
    }

    @Override
    public ModelPart root() {
        return root;
    }

    @Override
    public void setupAnim(PendulumEntity e, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        // ageInTicks carries the partial tick on top of tickCount, so this is the fraction of a
        // tick since the last update. It keeps the death dip and the action timing smooth between
        // ticks.
        float partial = ageInTicks - e.tickCount;
        // Dying ramps linearly from 0 to 1 over sixteen ticks of deathTime and then stays at 1.
        // For example, deathTime 8 with partial 0.5 gives 8.5 / 16 ≈ 0.53.
        float dying = e.deathTime > 0 ? Math.min(1f, (e.deathTime + partial) / 16f) : 0f;
        // The age is offset by eleven ticks per entity id, so several Pendulums sharing this model
        // don't sway, breathe or turn their crests in lockstep. For example, id 3 runs 33 ticks
        // ahead.
        pose(ageInTicks + e.getId() * 11f, limbSwing, limbSwingAmount, netHeadYaw, headPitch,
                e.action(), e.actionTime(partial), dying);
    }

    /** Poses a still echo in the middle of the keep action, with no walking or head tracking. */
    public void poseEcho(float age) {
        // Action 1 is keep, and 12 ticks in lies between the 5-tick ease-in and the ease-out at
        // 16. Both the lean and the held tilt are therefore at full strength, and the idle sway is
        // fully replaced.
        pose(age, 0f, 0f, 0f, 0f, (byte) 1, 12f, 0f);
    }

    /**
     * Poses every part from the rest pose. at is ticks into the current action, and dying runs
     * from 0 to 1. Actions are applied after walking and idle motion, and dying is applied last on
     * top of both.
     */
    public void pose(float ageInTicks, float limbSwing, float limbSwingAmount,
              float netHeadYaw, float headPitch, byte action, float at, float dying) {
        // entities share the one model, so every part is re-posed each frame, action or not
        root.getAllParts().forEach(ModelPart::resetPose);

        // walking: the legs scissor, each shin bending on its back swing
        float s = Math.min(1f, limbSwingAmount * 1.4f);
        // The leg cycle repeats every 2π / 0.6 ≈ 10.5 units of limbSwing.
        float w = limbSwing * 0.6f;
        float cycle = Mth.cos(w);
        float swing = Mth.sin(ageInTicks * SWING); // the pendulum's idle sway, also used by keep
        pendulum.zRot += swing * SWING_WIDTH;
        // the crest turns slowly with age
        crest.zRot += ageInTicks * CREST_TURN;
        // a slow breath in the chest
        chest.xRot += Mth.sin(ageInTicks * 0.045f) * 0.02f;
        // the shoulders follow a little behind the chest
        shoulders.xRot += Mth.sin(ageInTicks * 0.045f + 0.8f) * 0.025f;
        // head tracking, clamped
        head.yRot += Mth.clamp(netHeadYaw, -45f, 45f) * (float) (Math.PI / 180.0);
        // Head angles arrive in degrees, and the clamps are applied before converting to radians.
        head.xRot += Mth.clamp(headPitch, -30f, 30f) * (float) (Math.PI / 180.0);
        // The arms drift slightly against each other in time with the pendulum sway.
        rightArm.xRot += swing * 0.025f;
        leftArm.xRot -= swing * 0.025f;
        // a breath of life in the plates, out of step
        for (int i = 0; i < 4; i++) {
            plates[i].xRot += Mth.sin(ageInTicks * 0.05f + i * 1.3f) * 0.03f;
        }
        rightLeg.xRot += cycle * 0.62f * s;
        leftLeg.xRot -= cycle * 0.62f * s;
        // Only the half of the sine on each leg's back swing bends that shin. The other half is
        // cut to zero, so the shins never bend backward.
        rightShin.xRot += Math.max(0f, Mth.sin(w)) * 0.75f * s;
        leftShin.xRot += Math.max(0f, -Mth.sin(w)) * 0.75f * s;
        rightArm.xRot -= cycle * 0.32f * s;
        leftArm.xRot += cycle * 0.32f * s;
        chest.zRot += cycle * 0.035f * s;
        // Model y grows downward, so the body dips by up to 0.9 as the legs pass each other (cycle
        // 0) and is at rest height at full stride. The legs hang from the root, so they don't dip
        // with it.
        body.y += (1f - Math.abs(cycle)) * 0.9f * s;
        mantle.xRot -= 0.22f * s;

        // Action codes 1 to 6 select a move. Any other value, including 0, leaves the idle and
        // walk pose as it is.
        switch (action) {
            case 1 -> keep(at, swing);
            case 2 -> goBack(at);
            case 3 -> tollTell(at, ageInTicks);
            case 4 -> toll(at);
            case 5 -> recover(at);
            case 6 -> reel(at);
            default -> {
                // standing
            }
        }

        // dying: sink into a crouch, bow forward and let the pendulum come to rest
        if (dying > 0f) {
            float dip = 7f * dying;
            crouch(dip, 1.0f * dying, 1.2f * dying, 2.0f * dying);
            shoulders.xRot += 0.35f * dying;
            head.xRot += 0.4f * dying;
            rightArm.xRot += 0.3f * dying;
            leftArm.xRot += 0.35f * dying;
            // This must stay after the action switch, because keep, goBack and reel assign the
            // pendulum's zRot outright. At dying 1 it rests at exactly 0 whatever the action set.
            pendulum.zRot *= 1f - dying;
        }
    }

    /**
     * Keep: leans back and holds the pendulum at a fixed tilt, then eases out between ticks 16
     * and 20.
     */
    private void keep(float t, float swing) {
        // The lean eases in over the first five ticks, holds, then eases out between ticks 16 and
        // 20. For example, t 2.5 gives ease(0.5) = 0.5, and t 18 gives 0.5 again.
        float settle = ease(Math.min(1f, t / 5f)) * (1f - ease(Mth.clamp((t - 16f) / 4f, 0f, 1f)));
        chest.xRot -= 0.1f * settle;
        shoulders.xRot -= 0.22f * settle;
        head.xRot -= 0.34f * settle;
        // the arms and forearms shift with the lean
        rightArm.zRot += 0.3f * settle;
        leftArm.zRot -= 0.3f * settle;
        rightForearm.xRot -= 0.3f * settle;
        leftForearm.xRot -= 0.3f * settle;
        // the pendulum leaves its sway for the held tilt
        float hold = ease(Math.min(1f, t / 4f))
                * (1f - ease(Mth.clamp((t - 16f) / 4f, 0f, 1f)));
        // This is an assignment, not an addition. At hold 0 the lerp gives back the idle sway
        // value, so the pendulum doesn't jump when keep starts or ends.
        pendulum.zRot = Mth.lerp(hold, swing * SWING_WIDTH, HELD);
    }

    /** Go back: hunched with arms drawn in and trembling, while pendulum and crest speed up. */
    private void goBack(float t) {
        // The curl reaches full after six ticks.
        float curl = ease(Math.min(1f, t / 6f));
        // halt grows linearly to 1 at tick 30. It scales the tremor and also widens the pendulum's
        // swing from 0.22 to 0.52. The pendulum's phase grows with t squared, so its swing keeps
        // speeding up: phase 1.2 at t 10, 4.8 at t 20. The crest's extra turn also grows with t
        // squared, against its idle direction, and reaches 5.6 radians at t 20.
        float halt = Math.min(1f, t / 30f);
        // hunch and draw the arms in
        shoulders.xRot += 0.18f * curl;
        head.xRot += 0.3f * curl;
        rightArm.xRot -= 0.35f * curl;
        leftArm.xRot -= 0.35f * curl;
        rightArm.zRot -= 0.3f * curl;
        leftArm.zRot += 0.3f * curl;
        rightArm.yRot -= 0.45f * curl;
        leftArm.yRot += 0.45f * curl;
        rightForearm.xRot -= 1.35f * curl;
        leftForearm.xRot -= 1.35f * curl;
        // a fine tremor that builds over thirty ticks
        float tremor = Mth.sin(t * 2.7f) * 0.035f * halt;
        // Both arms roll with the same sign so they rock together, while the head counter-rolls at
        // twice the amount.
        chest.zRot += tremor;
        head.zRot -= tremor * 2f;
        rightArm.zRot += tremor;
        leftArm.zRot += tremor;
        // the pendulum swings ever faster and wider
        pendulum.zRot = -Mth.sin(t * t * 0.012f) * (0.22f + 0.3f * halt);
        // and the crest spins ever faster
        crest.zRot -= t * t * 0.014f;
    }

    /** The tell before the toll: arms raised overhead, shaking after a while. */
    private void tollTell(float t, float age) {
        // The arms reach full height after nine ticks.
        float rise = ease(Math.min(1f, t / 9f));
        raised(rise);
        // a faint shake in the arms from tick 10 on
        float quake = Mth.clamp((t - 10f) / 8f, 0f, 1f);
        // The shake is 0 until tick 10 and reaches full at tick 18. The left arm runs 0.6 out of
        // phase with the right so the arms don't mirror.
        rightArm.zRot += Mth.sin(t * 3.1f) * 0.05f * quake;
        leftArm.zRot -= Mth.sin(t * 3.1f + 0.6f) * 0.05f * quake;
        // and the pendulum rocking quickly
        pendulum.zRot += Mth.sin(age * 0.5f) * 0.2f * rise;
    }

    /** The strike: from raised to slammed over two ticks. */
    private void toll(float t) {
        // At t 1 this gives ease(0.5) = 0.5, so the pose is half raised and half slammed. Both
        // weights sum to 1 throughout.
        float fall = ease(Math.min(1f, t / 2f));
        raised(1f - fall);
        slammed(fall);
    }

    /** Eases out of the slammed pose over twenty ticks. */
    private void recover(float t) {
        // This starts at full slam, so it joins toll without a jump once toll has run at least two
        // ticks.
        slammed(1f - ease(Math.min(1f, t / 20f)));
    }

    /** Staggered: head and chest rolling, easing out over the last six of forty ticks. */
    private void reel(float t) {
        // Eases in over four ticks and out between ticks 34 and 40. For example, t 37 gives
        // ease(0.5) = 0.5.
        float reel = ease(Math.min(1f, t / 4f))
                * (1f - ease(Mth.clamp((t - 40f + 6f) / 6f, 0f, 1f)));
        shoulders.xRot += 0.3f * reel;
        head.xRot += 0.45f * reel;
        head.zRot += Mth.sin(t * 0.45f) * 0.3f * reel;
        chest.zRot += Mth.sin(t * 0.32f) * 0.14f * reel;
        crouch(1.5f * reel, 0.3f * reel, 0.2f * reel, 0.36f * reel);
        rightArm.xRot += 0.28f * reel;
        leftArm.xRot += 0.28f * reel;
        rightArm.zRot += Mth.sin(t * 0.32f + 1f) * 0.14f * reel;
        leftArm.zRot += Mth.sin(t * 0.32f + 1f) * 0.14f * reel;
        rightLeg.xRot -= 0.12f * reel;
        leftLeg.xRot += 0.1f * reel;
        // This blends from whatever zRot the idle sway left toward a wide, quick swing of up to
        // 0.7. At reel 1 the idle sway is gone.
        pendulum.zRot = Mth.lerp(reel, pendulum.zRot, Mth.sin(t * 0.95f) * 0.7f);
        // the crest's spines shiver
        for (int i = 0; i < 12; i++) {
            // Adding the index to the phase puts each spine out of step with its neighbours.
            spines[i].zRot += Mth.sin(t * 1.7f + i) * 0.1f * reel;
        }
    }

    /** Arms raised overhead, the upper body leaning back. */
    private void raised(float f) {
        chest.xRot -= 0.12f * f;
        shoulders.xRot -= 0.4f * f;
        head.xRot -= 0.3f * f;
        rightArm.xRot -= 2.5f * f;
        leftArm.xRot -= 2.5f * f;
        rightArm.zRot -= 0.42f * f;
        leftArm.zRot += 0.42f * f;
        rightForearm.xRot += 0.12f * f;
        leftForearm.xRot += 0.12f * f;
        // the mantle lifts with the arms
        mantle.xRot -= 0.15f * f;
    }

    /** The pose after the blow: arms driven down, the body pitched forward into a crouch. */
    private void slammed(float f) {
        chest.xRot += 0.42f * f;
        shoulders.xRot += 0.5f * f;
        head.xRot -= 0.1f * f;
        rightArm.xRot -= 0.85f * f;
        leftArm.xRot -= 0.85f * f;
        rightArm.zRot -= 0.12f * f;
        leftArm.zRot += 0.12f * f;
        rightForearm.xRot += 0.24f * f;
        leftForearm.xRot += 0.24f * f;
        crouch(4.5f * f, 1.5f * f, 0.78f * f, 1.2f * f);
        // the mantle swings out from the back
        mantle.xRot -= 0.5f * f;
    }

    /**
     * The legs hang from the root rather than the body, so drop and back must move the body and
     * both legs together or they would come apart. Positive drop lowers them. The thighs and shins
     * pitch against each other to fold the knees.
     */
    private void crouch(float drop, float back, float thigh, float shin) {
        body.y += drop;
        body.z += back;
        rightLeg.y += drop;
        leftLeg.y += drop;
        rightLeg.z += back;
        leftLeg.z += back;
        rightLeg.xRot -= thigh;
        leftLeg.xRot -= thigh;
        rightShin.xRot += shin;
        leftShin.xRot += shin;
    }

    /**
     * Smoothstep: ease(0) = 0, ease(0.5) = 0.5, ease(1) = 1, with zero slope at both ends. Every
     * caller clamps its input to 0..1 first.
     */
    private static float ease(float x) {
        return x * x * (3f - 2f * x);
    }
}
