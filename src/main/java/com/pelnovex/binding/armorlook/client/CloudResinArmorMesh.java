package com.pelnovex.binding.armorlook.client;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.client.model.geom.LayerDefinitions;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EquipmentSlot;

/**
 * Builds the Cloud Resin themed outer/inner armour meshes.
 *
 * <p>The helmet carries a stacked cloud plume and a small sun on the brow, the
 * chestplate a matching sun at the front and two slim wings on the back, the arms
 * cloud puffs at the shoulders and wrists, and the boots an ankle cloud ring with a
 * small wing at each heel.
 */
public final class CloudResinArmorMesh {

    /**
     * Outer part rules: the two sun cores, the wing and heel-wing motions, and the
     * back wings listed separately.
     */
    public static final LookArmorModel.Parts OUTER_PARTS = new LookArmorModel.Parts(
            List.of(
                    new String[]{"head", "helmet", "brow_sun_core"},           // sun core on the brow
                    new String[]{"body", "chestplate", "sun_core"}             // sun core on the chest, mirroring the brow
            ),
            List.of(
                    // back wings spread in opposite directions
                    new LookArmorModel.Motion(new String[]{"body", "chestplate", "wing_right"}, LookArmorModel.Kind.SPREAD,  1.00f, 1.16f),
                    new LookArmorModel.Motion(new String[]{"body", "chestplate", "wing_left"},  LookArmorModel.Kind.SPREAD, -1.00f, 2.46f),
                    // heel wings flutter in opposite directions
                    new LookArmorModel.Motion(new String[]{"right_leg", "boots", "heel_wing_right"}, LookArmorModel.Kind.FLUTTER,  1.00f, 2.61f),
                    new LookArmorModel.Motion(new String[]{"left_leg",  "boots", "heel_wing_left"},  LookArmorModel.Kind.FLUTTER, -1.00f, 3.91f)
            ),
            List.of(
                    new String[]{"body", "chestplate", "wing_right"},
                    new String[]{"body", "chestplate", "wing_left"}
            ),
            LookArmorModel.Glow.STEADY
    );

    /** The inner layer has no special parts. */
    public static final LookArmorModel.Parts INNER_PARTS = new LookArmorModel.Parts(List.of(), List.of(), List.of(), LookArmorModel.Glow.STEADY);

    private CloudResinArmorMesh() {}

    /**
     * The string paths in OUTER_PARTS name children built here, so renaming a child means changing
     * it there too.
     */
    public static LayerDefinition outer() {
        // The outer deformation inflates the base cubes more than the inner one, so this layer
        // sits over the leggings layer.
        MeshDefinition mesh = LookArmorModel.baseMesh(LayerDefinitions.OUTER_ARMOR_DEFORMATION);
        PartDefinition root = mesh.getRoot();

        // HEAD: cloud plume stacked front to back - a front bank, a taller mid plume,
        // a back bank and a tail puff.
        PartDefinition head = LookArmorModel.group(root, "head", EquipmentSlot.HEAD);
        // A negative CubeDeformation shrinks each side by that amount. This 5x3x4 box with (-0.30,
        // -0.40, -0.10) renders 4.4 x 2.2 x 3.8, while its UVs still use the 5x3x4 size.
        head.addOrReplaceChild("plume_front", CubeListBuilder.create()
                .texOffs(40, 50).addBox(-2.5f, -11.2f, -4.5f, 5.0f, 3.0f, 4.0f, new CubeDeformation(-0.30f, -0.40f, -0.10f)), PartPose.ZERO);
        head.addOrReplaceChild("plume_mid", CubeListBuilder.create()
                .texOffs(0, 42).addBox(-3.0f, -12.6f, -1.6f, 6.0f, 4.0f, 5.0f, new CubeDeformation(-0.20f, -0.20f, -0.20f)), PartPose.ZERO);
        head.addOrReplaceChild("plume_back", CubeListBuilder.create()
                .texOffs(0, 51).addBox(-2.5f, -11.4f, 2.7f, 5.0f, 3.0f, 4.0f, new CubeDeformation(-0.30f, 0.00f, -0.10f)), PartPose.ZERO);
        head.addOrReplaceChild("plume_tail", CubeListBuilder.create()
                .texOffs(0, 58).addBox(-2.0f, -10.1f, 5.5f, 4.0f, 3.0f, 3.0f, new CubeDeformation(-0.40f, -0.30f, -0.30f)), PartPose.ZERO);
        // BROW: two sun plates in front of the face, the second turned 45 degrees so
        // their corners form the rays.
        head.addOrReplaceChild("brow_sun", CubeListBuilder.create()
                .texOffs(56, 39).addBox(-1.5f, -1.5f, -0.75f, 3.0f, 3.0f, 1.0f, new CubeDeformation(-0.20f, -0.20f, -0.25f)),
                PartPose.offset(0.0f, -7.0f, -5.0f));
        // 0.7854 rad is 45 degrees. The front faces sit at z -0.50 (plate), -0.40 (points) and
        // -0.55 (core). Each layer is offset from the next, and the zero-depth core faces north
        // alone, in front of both.
        head.addOrReplaceChild("brow_sun_points", CubeListBuilder.create()
                .texOffs(56, 43).addBox(-1.5f, -1.5f, -0.70f, 3.0f, 3.0f, 1.0f, new CubeDeformation(-0.20f, -0.20f, -0.30f)),
                PartPose.offsetAndRotation(0.0f, -7.0f, -5.0f, 0.0f, 0.0f, 0.7854f));
        // ...with a flat, front-facing core in front of both plates
        head.addOrReplaceChild("brow_sun_core", CubeListBuilder.create()
                .texOffs(63, 32).addBox(-0.5f, -0.5f, -0.55f, 1.0f, 1.0f, 0.0f, EnumSet.of(Direction.NORTH)),
                PartPose.offset(0.0f, -7.0f, -5.0f));

        // BODY: a larger sun on the chest, built the same way as the brow sun
        PartDefinition body = LookArmorModel.group(root, "body", EquipmentSlot.CHEST);
        // This is the brow sun scaled from 3x3 to 4x4. Its front faces sit at z -0.60, -0.50 and
        // -0.65, in the same order as on the brow.
        body.addOrReplaceChild("sun", CubeListBuilder.create()
                .texOffs(14, 59).addBox(-2.0f, -2.0f, -0.8f, 4.0f, 4.0f, 1.0f, new CubeDeformation(-0.20f, -0.20f, -0.20f)),
                PartPose.offset(0.0f, 4.2f, -3.0f));
        body.addOrReplaceChild("sun_points", CubeListBuilder.create()
                .texOffs(24, 59).addBox(-2.0f, -2.0f, -0.75f, 4.0f, 4.0f, 1.0f, new CubeDeformation(-0.20f, -0.20f, -0.25f)),
                PartPose.offsetAndRotation(0.0f, 4.2f, -3.0f, 0.0f, 0.0f, 0.7854f));
        // The name sun_core is listed in OUTER_PARTS.
        body.addOrReplaceChild("sun_core", CubeListBuilder.create()
                .texOffs(61, 32).addBox(-1.0f, -1.0f, -0.65f, 2.0f, 2.0f, 0.0f, EnumSet.of(Direction.NORTH)),
                PartPose.offset(0.0f, 4.2f, -3.0f));

        // WINGS: two flat sheets on the back, hinged near the spine and tilted outward
        // in opposite directions; the left one mirrors the right.
        body.addOrReplaceChild("wing_right", CubeListBuilder.create()
                .texOffs(51, 32).addBox(-5.0f, 0.0f, 0.0f, 5.0f, 7.0f, 0.0f, EnumSet.of(Direction.SOUTH)),
                PartPose.offsetAndRotation(-0.40f, 0.20f, 3.25f, 0.0f, 0.0f, -0.31416f));
        // The left wing mirrors the right: the box spans 0..5 instead of -5..0, and the x offset
        // and the 0.31416 rad (18 degree) tilt are negated. mirror() flips the shared UV region.
        // Only the SOUTH face exists, so the wings show from behind.
        body.addOrReplaceChild("wing_left", CubeListBuilder.create()
                .texOffs(51, 32).mirror().addBox(0.0f, 0.0f, 0.0f, 5.0f, 7.0f, 0.0f, EnumSet.of(Direction.SOUTH)),
                PartPose.offsetAndRotation(0.40f, 0.20f, 3.25f, 0.0f, 0.0f, 0.31416f));

        // RIGHT ARM: a shoulder cloud with smaller puffs on top, below and in front
        PartDefinition rightArm = LookArmorModel.group(root, "right_arm", EquipmentSlot.CHEST);
        // The smaller puffs are children of puff_right and follow its pose. With PartPose.ZERO
        // their boxes are still given in arm space.
        PartDefinition rightPuff = rightArm.addOrReplaceChild("puff_right", CubeListBuilder.create()
                .texOffs(0, 32).addBox(-5.2f, -4.8f, -3.5f, 7.0f, 3.0f, 7.0f, new CubeDeformation(-0.30f, -0.40f, -0.10f)), PartPose.ZERO);
        rightPuff.addOrReplaceChild("puff_top_right", CubeListBuilder.create()
                .texOffs(40, 57).addBox(-3.8f, -6.1f, -2.6f, 4.0f, 2.0f, 5.0f, new CubeDeformation(0.00f, -0.10f, -0.30f)), PartPose.ZERO);
        rightPuff.addOrReplaceChild("puff_low_right", CubeListBuilder.create()
                .texOffs(22, 50).addBox(-6.0f, -3.5f, -3.0f, 3.0f, 3.0f, 6.0f, new CubeDeformation(-0.40f, -0.30f, -0.40f)), PartPose.ZERO);
        rightPuff.addOrReplaceChild("puff_front_right", CubeListBuilder.create()
                .texOffs(32, 0).addBox(-4.8f, -3.7f, -4.4f, 4.0f, 2.0f, 2.0f, new CubeDeformation(-0.40f, -0.10f, -0.10f)), PartPose.ZERO);
        // cloud ring around the wrist
        rightArm.addOrReplaceChild("wrist_cloud_right", CubeListBuilder.create()
                .texOffs(28, 32).addBox(-4.5f, 8.3f, -3.5f, 7.0f, 2.0f, 7.0f, new CubeDeformation(-0.10f, -0.10f, -0.10f)), PartPose.ZERO);

        // LEFT ARM: same puffs mirrored, with slightly different inflation
        PartDefinition leftArm = LookArmorModel.group(root, "left_arm", EquipmentSlot.CHEST);
        // The boxes mirror the right arm around x = 0, so -5.2..1.8 becomes -1.8..5.2. Every
        // deformation here is 0.02 larger than its right-side match, e.g. -0.30 becomes -0.28.
        PartDefinition leftPuff = leftArm.addOrReplaceChild("puff_left", CubeListBuilder.create()
                .texOffs(0, 32).mirror().addBox(-1.8f, -4.8f, -3.5f, 7.0f, 3.0f, 7.0f, new CubeDeformation(-0.28f, -0.38f, -0.08f)), PartPose.ZERO);
        leftPuff.addOrReplaceChild("puff_top_left", CubeListBuilder.create()
                .texOffs(40, 57).mirror().addBox(-0.2f, -6.1f, -2.6f, 4.0f, 2.0f, 5.0f, new CubeDeformation(0.02f, -0.08f, -0.28f)), PartPose.ZERO);
        leftPuff.addOrReplaceChild("puff_low_left", CubeListBuilder.create()
                .texOffs(22, 50).mirror().addBox(3.0f, -3.5f, -3.0f, 3.0f, 3.0f, 6.0f, new CubeDeformation(-0.38f, -0.28f, -0.38f)), PartPose.ZERO);
        leftPuff.addOrReplaceChild("puff_front_left", CubeListBuilder.create()
                .texOffs(32, 0).mirror().addBox(0.8f, -3.7f, -4.4f, 4.0f, 2.0f, 2.0f, new CubeDeformation(-0.38f, -0.08f, -0.08f)), PartPose.ZERO);
        // The wrist ring spans -2.5..4.5, mirroring the right ring's -4.5..2.5.
        leftArm.addOrReplaceChild("wrist_cloud_left", CubeListBuilder.create()
                .texOffs(28, 32).mirror().addBox(-2.5f, 8.3f, -3.5f, 7.0f, 2.0f, 7.0f, new CubeDeformation(-0.08f, -0.08f, -0.08f)), PartPose.ZERO);

        // RIGHT LEG: an ankle cloud ring
        PartDefinition rightLeg = LookArmorModel.group(root, "right_leg", EquipmentSlot.FEET);
        // The ring spans y 5.7..7.7 in leg space and is 7x7 around the 4-wide leg.
        rightLeg.addOrReplaceChild("ankle_cloud_right", CubeListBuilder.create()
                .texOffs(28, 41).addBox(-3.5f, 5.7f, -3.5f, 7.0f, 2.0f, 7.0f, new CubeDeformation(-0.10f, -0.10f, -0.10f)), PartPose.ZERO);
        // HEEL WING: a single-face sheet on the outer side of the heel, tilted back and
        // angled outward
        rightLeg.addOrReplaceChild("heel_wing_right", CubeListBuilder.create()
                .texOffs(22, 38).addBox(0.0f, -3.0f, 0.0f, 0.0f, 4.0f, 4.0f, EnumSet.of(Direction.WEST)),
                PartPose.offsetAndRotation(-2.95f, 9.2f, 0.80f, 0.38397f, -0.24435f, 0.0f));

        // LEFT LEG: the mirror of the right leg
        PartDefinition leftLeg = LookArmorModel.group(root, "left_leg", EquipmentSlot.FEET);
        // The box is the same as the right ankle ring, since it is centred on the leg. Only
        // mirror() and the 0.02 looser inflation differ.
        leftLeg.addOrReplaceChild("ankle_cloud_left", CubeListBuilder.create()
                .texOffs(28, 41).mirror().addBox(-3.5f, 5.7f, -3.5f, 7.0f, 2.0f, 7.0f, new CubeDeformation(-0.08f, -0.08f, -0.08f)), PartPose.ZERO);
        // The x offset and the 0.24435 rad (about 14 degree) outward yaw are negated from the
        // right heel wing. The 0.38397 rad (about 22 degree) back tilt is kept.
        leftLeg.addOrReplaceChild("heel_wing_left", CubeListBuilder.create()
                .texOffs(22, 38).mirror().addBox(0.0f, -3.0f, 0.0f, 0.0f, 4.0f, 4.0f, EnumSet.of(Direction.WEST)),
                PartPose.offsetAndRotation(2.95f, 9.2f, 0.80f, 0.38397f, 0.24435f, 0.0f));

        // Every texOffs region must fit 64x64. A w x h x d box takes 2*(d+w) by d+h, so the 7x3x7
        // puff at (0,32) ends at (28,42), where the wrist ring at (28,32) begins.
        return LayerDefinition.create(mesh, 64, 64);
    }

    /**
     * Inner set: a cloud sash around the hips and a cloud puff on the outer side of
     * each leg top.
     */
    public static LayerDefinition inner() {
        // The inner deformation is smaller than the outer one, keeping this layer under the outer
        // armour.
        MeshDefinition mesh = LookArmorModel.baseMesh(LayerDefinitions.INNER_ARMOR_DEFORMATION);
        PartDefinition root = mesh.getRoot();

        // cloud sash around the hips
        PartDefinition body = LookArmorModel.group(root, "body", EquipmentSlot.LEGS);
        // The sash spans x -5.5..5.5, wider than the body, and sits at y 6.9..8.9 around the hips.
        body.addOrReplaceChild("sash_cloud", CubeListBuilder.create()
                .texOffs(0, 32).addBox(-5.5f, 6.9f, -3.5f, 11.0f, 2.0f, 7.0f, new CubeDeformation(-0.20f, -0.10f, -0.20f)), PartPose.ZERO);

        // HIP PUFFS: one on the outer side of each leg
        PartDefinition rightLeg = LookArmorModel.group(root, "right_leg", EquipmentSlot.LEGS);
        rightLeg.addOrReplaceChild("hip_puff_right", CubeListBuilder.create()
                .texOffs(36, 32).addBox(-3.4f, -0.4f, -2.5f, 2.0f, 3.0f, 5.0f, new CubeDeformation(-0.10f, 0.00f, -0.10f)), PartPose.ZERO);

        PartDefinition leftLeg = LookArmorModel.group(root, "left_leg", EquipmentSlot.LEGS);
        // The box spans x 1.4..3.4, mirroring the right puff's -3.4..-1.4. The inflation is again
        // 0.02 larger per axis.
        leftLeg.addOrReplaceChild("hip_puff_left", CubeListBuilder.create()
                .texOffs(36, 32).mirror().addBox(1.4f, -0.4f, -2.5f, 2.0f, 3.0f, 5.0f, new CubeDeformation(-0.08f, 0.02f, -0.08f)), PartPose.ZERO);

        // This layer uses the same 64x64 texture size as the outer layer.
        return LayerDefinition.create(mesh, 64, 64);
    }
}
