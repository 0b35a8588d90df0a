/*
 * Builds the cube meshes for one armor look. outer() adds tapered spikes, lenses, pauldrons and
 * ankle pieces over the head, body, arms and feet. inner() adds hip and knee spikes to the legs,
 * using the smaller inner-armor deformation. Each method starts from LookArmorModel.baseMesh,
 * opens limb groups with LookArmorModel.group tagged by an EquipmentSlot, hangs cubes under those
 * groups and bakes them into a 64×64 LayerDefinition. OUTER_PARTS and INNER_PARTS pair each layer
 * with lists of part-name paths and a Glow value, and the OUTER_PARTS paths end in names that
 * outer() builds.
 */
package com.pelnovex.binding.armorlook.client;

import java.util.List;

import net.minecraft.client.model.geom.LayerDefinitions;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.EquipmentSlot;

/**
 * Every member is static and no state is kept between calls, so outer() and inner() can be called
 * in any order.
 */
public final class IchoriteArmorMesh {
    /**
     * Each String[] is a chain of part names from a top-level group downward, such as body →
     * chestplate → heart_shard → heart_shard_point. The final names (lens_right, heart_shard,
     * spine0_point and so on) are built in outer(), so renaming a part there leaves its path
     * naming a part that is no longer created. A tip piece is listed as its own entry next to its
     * parent, and the second list is empty.
     */
    public static final LookArmorModel.Parts OUTER_PARTS = new LookArmorModel.Parts(
            List.of(
                    new String[] { "head", "helmet", "lens_right" },
                    new String[] { "head", "helmet", "lens_left" },
                    new String[] { "body", "chestplate", "heart_shard" },
                    new String[] { "body", "chestplate", "heart_shard", "heart_shard_point" }
            ),
            List.of(),
            List.of(
                    new String[] { "body", "chestplate", "spine0" },
                    new String[] { "body", "chestplate", "spine0", "spine0_point" },
                    new String[] { "body", "chestplate", "spine1" },
                    new String[] { "body", "chestplate", "spine2" }
            ),
            LookArmorModel.Glow.HUNGER
    );

    /**
     * The inner layer lists no paths in any of the three lists, only the same HUNGER glow, so none
     * of the hip or knee parts from inner() appear here.
     */
    public static final LookArmorModel.Parts INNER_PARTS = new LookArmorModel.Parts(
            List.of(), List.of(), List.of(), LookArmorModel.Glow.HUNGER
    );

    private IchoriteArmorMesh() {
    }

    /**
     * Every spike with a tip follows one rule: after its CubeDeformation, the parent box ends at
     * local y=0 on its pivot, and the tip child is offset up by the deformed height, so the tip
     * sits on the shrunken top whatever rotation the parent has. For crown_great, the box spans y
     * -4.8..0.2, and a y deformation of -0.2 turns that into -4.6..0.0, so crown_great_point sits
     * at y -4.6. Changing a box height or deformation without moving its tip leaves a gap.
     */
    public static LayerDefinition outer() {
        // Uses the vanilla outer-armor deformation, where inner() passes the inner one.
        MeshDefinition root = LookArmorModel.baseMesh(LayerDefinitions.OUTER_ARMOR_DEFORMATION);
        PartDefinition pose = root.getRoot();
        // addOrReplaceChild swaps out any child with the same name, so names under one group must
        // stay unique or a later cube silently replaces an earlier one.
        PartDefinition head = LookArmorModel.group(pose, "head", EquipmentSlot.HEAD);
        // The lenses mirror each other: the right one spans x -3.9..-0.9 and the left 0.9..3.9,
        // with the same texOffs and mirror() flipping the UVs on the left. The left deformation is
        // 0.02 larger on every axis (-0.28 against -0.3, and so on), and every left-side twin in
        // this file repeats that offset.
        head.addOrReplaceChild(
                "lens_right",
                CubeListBuilder.create()
                        .texOffs(40, 45)
                        .addBox(-3.9000F, -5.8000F, -5.7000F, 3, 2, 1, new CubeDeformation(-0.3000F, -0.4000F, -0.2000F)),
                PartPose.ZERO
        );
        head.addOrReplaceChild(
                "lens_left",
                CubeListBuilder.create()
                        .texOffs(40, 45).mirror()
                        .addBox(0.9000F, -5.8000F, -5.7000F, 3, 2, 1, new CubeDeformation(-0.2800F, -0.3800F, -0.1800F)),
                PartPose.ZERO
        );
        // The returned PartDefinition is kept only to hang the tip on. PartPose rotations are in
        // radians, here about -0.095 on x and -0.291 on z, and the child inherits them.
        PartDefinition crown_great = head.addOrReplaceChild(
                "crown_great",
                CubeListBuilder.create()
                        .texOffs(28, 32)
                        .addBox(-1.0000F, -4.8000F, -1.0000F, 2, 5, 2, new CubeDeformation(-0.1000F, -0.2000F, -0.1000F)),
                PartPose.offsetAndRotation(-2.2000F, -8.8000F, -0.6000F, -0.09549F, 0.0000F, -0.29146F)
        );
        // The tip box spans y -1.594..0.406, and a -0.406 deformation turns that into -1.188..0.0,
        // so its base lands at the parent's deformed top. PartPose.offset with no rotation keeps
        // it on the parent's axis.
        crown_great.addOrReplaceChild(
                "crown_great_point",
                CubeListBuilder.create()
                        .texOffs(60, 36)
                        .addBox(-0.5000F, -1.5940F, -0.5000F, 1, 2, 1, new CubeDeformation(-0.0050F, -0.4060F, -0.0050F)),
                PartPose.offset(0.0000F, -4.6000F, 0.0000F)
        );
        // The box spans -3.7..0.3, and shrinking it by 0.3 gives -3.4..0.0, which matches the -3.4
        // tip offset.
        PartDefinition crown_second = head.addOrReplaceChild(
                "crown_second",
                CubeListBuilder.create()
                        .texOffs(52, 32)
                        .addBox(-1.0000F, -3.7000F, -1.0000F, 2, 4, 2, new CubeDeformation(-0.3000F, -0.3000F, -0.3000F)),
                PartPose.offsetAndRotation(-0.4000F, -8.8000F, 1.8000F, -0.33629F, 0.0000F, 0.04996F)
        );
        // The 1×1×1 tip spans -0.962..0.038, and a -0.038 deformation gives -0.924..0.0.
        // heart_second_point, spine0_point, the shoulder_second tips and the hip tips share this
        // same box.
        crown_second.addOrReplaceChild(
                "crown_second_point",
                CubeListBuilder.create()
                        .texOffs(24, 41)
                        .addBox(-0.5000F, -0.9620F, -0.5000F, 1, 1, 1, new CubeDeformation(-0.1150F, -0.0380F, -0.1150F)),
                PartPose.offset(0.0000F, -3.4000F, 0.0000F)
        );
        // crown_third has no tip, so the returned definition is not kept.
        head.addOrReplaceChild(
                "crown_third",
                CubeListBuilder.create()
                        .texOffs(8, 41)
                        .addBox(-1.0000F, -2.7000F, -1.0000F, 2, 3, 2, new CubeDeformation(-0.4000F, -0.3000F, -0.4000F)),
                PartPose.offsetAndRotation(2.0000F, -8.8000F, -1.2000F, 0.14064F, 0.0000F, 0.33667F)
        );
        // The body is tagged CHEST, and both arm groups below use the same slot.
        PartDefinition body = LookArmorModel.group(pose, "body", EquipmentSlot.CHEST);
        // The box spans -4.8..0.2, and a -0.2 deformation gives -4.6..0.0, matching the tip offset
        // of -4.6.
        PartDefinition heart_shard = body.addOrReplaceChild(
                "heart_shard",
                CubeListBuilder.create()
                        .texOffs(36, 32)
                        .addBox(-1.0000F, -4.8000F, -1.0000F, 2, 5, 2, new CubeDeformation(0.0000F, -0.2000F, 0.0000F)),
                PartPose.offsetAndRotation(2.0000F, 3.8000F, -2.6000F, 0.53984F, 0.0000F, 0.51239F)
        );
        // In y, -1.66..0.34 shrunk by 0.34 gives -1.32..0.0. In x and z, the 2-wide box loses 0.45
        // per side, leaving a 1.1-wide tip.
        heart_shard.addOrReplaceChild(
                "heart_shard_point",
                CubeListBuilder.create()
                        .texOffs(32, 45)
                        .addBox(-1.0000F, -1.6600F, -1.0000F, 2, 2, 2, new CubeDeformation(-0.4500F, -0.3400F, -0.4500F)),
                PartPose.offset(0.0000F, -4.6000F, 0.0000F)
        );
        // The box spans -3.6..0.4, and shrinking it by 0.4 gives -3.2..0.0, hence the -3.2 tip
        // offset.
        PartDefinition heart_second = body.addOrReplaceChild(
                "heart_second",
                CubeListBuilder.create()
                        .texOffs(52, 38)
                        .addBox(-1.0000F, -3.6000F, -1.0000F, 2, 4, 2, new CubeDeformation(-0.3000F, -0.4000F, -0.3000F)),
                PartPose.offsetAndRotation(0.6000F, 5.6000F, -2.8000F, 0.76579F, 0.0000F, -0.2783F)
        );
        heart_second.addOrReplaceChild(
                "heart_second_point",
                CubeListBuilder.create()
                        .texOffs(60, 42)
                        .addBox(-0.5000F, -0.9620F, -0.5000F, 1, 1, 1, new CubeDeformation(-0.1150F, -0.0380F, -0.1150F)),
                PartPose.offset(0.0000F, -3.2000F, 0.0000F)
        );
        // Of the three heart spikes, heart_third has the largest z rotation (about 1.05 against
        // 0.51 and -0.28) and has no tip.
        body.addOrReplaceChild(
                "heart_third",
                CubeListBuilder.create()
                        .texOffs(16, 41)
                        .addBox(-1.0000F, -2.8000F, -1.0000F, 2, 3, 2, new CubeDeformation(-0.4000F, -0.2000F, -0.4000F)),
                PartPose.offsetAndRotation(3.6000F, 6.2000F, -2.8000F, 0.63978F, 0.0000F, 1.05165F)
        );
        // All three back spikes share an x rotation of -0.9273 rad, about 53 degrees, and the
        // position x 0, z 3, stepping down in y through 1.0, 4.4 and 7.6. They stay parallel only
        // while the angles match. Only spine0 has a tip, offset -4 because its box spans -4..0
        // with no y deformation.
        PartDefinition spine0 = body.addOrReplaceChild(
                "spine0",
                CubeListBuilder.create()
                        .texOffs(28, 39)
                        .addBox(-1.0000F, -4.0000F, -1.0000F, 2, 4, 2, new CubeDeformation(-0.3000F, 0.0000F, -0.3000F)),
                PartPose.offsetAndRotation(0.0000F, 1.0000F, 3.0000F, -0.9273F, 0.0000F, 0.0000F)
        );
        spine0.addOrReplaceChild(
                "spine0_point",
                CubeListBuilder.create()
                        .texOffs(24, 43)
                        .addBox(-0.5000F, -0.9620F, -0.5000F, 1, 1, 1, new CubeDeformation(-0.1150F, -0.0380F, -0.1150F)),
                PartPose.offset(0.0000F, -4.0000F, 0.0000F)
        );
        body.addOrReplaceChild(
                "spine1",
                CubeListBuilder.create()
                        .texOffs(36, 39)
                        .addBox(-1.0000F, -3.6000F, -1.0000F, 2, 4, 2, new CubeDeformation(-0.4000F, -0.4000F, -0.4000F)),
                PartPose.offsetAndRotation(0.0000F, 4.4000F, 3.0000F, -0.9273F, 0.0000F, 0.0000F)
        );
        // The 1×3×1 box spans -2.7..0.3, and shrinking it by 0.3 in y gives -2.4..0.0, making it
        // narrower than spine0 and spine1.
        body.addOrReplaceChild(
                "spine2",
                CubeListBuilder.create()
                        .texOffs(60, 32)
                        .addBox(-0.5000F, -2.7000F, -0.5000F, 1, 3, 1, new CubeDeformation(0.0000F, -0.3000F, 0.0000F)),
                PartPose.offsetAndRotation(0.0000F, 7.6000F, 3.0000F, -0.9273F, 0.0000F, 0.0000F)
        );
        // The 7×2×7 pauldron sits at PartPose.ZERO and spans x -5..2 in arm space. pauldron_left
        // spans -2..5, so the two mirror about x 0.
        PartDefinition right_arm = LookArmorModel.group(pose, "right_arm", EquipmentSlot.CHEST);
        right_arm.addOrReplaceChild(
                "pauldron_right",
                CubeListBuilder.create()
                        .texOffs(0, 32)
                        .addBox(-5.0000F, -4.1000F, -3.5000F, 7, 2, 7, new CubeDeformation(-0.4000F, -0.3000F, -0.1000F)),
                PartPose.ZERO
        );
        // The box spans -4.7..0.3, and a -0.3 deformation gives -4.4..0.0, matching the -4.4 tip
        // offset. The z rotation of -0.46365 is negated on the left twin.
        PartDefinition shoulder_great_right = right_arm.addOrReplaceChild(
                "shoulder_great_right",
                CubeListBuilder.create()
                        .texOffs(44, 32)
                        .addBox(-1.0000F, -4.7000F, -1.0000F, 2, 5, 2, new CubeDeformation(-0.1000F, -0.3000F, -0.1000F)),
                PartPose.offsetAndRotation(-2.2000F, -3.8000F, -0.4000F, 0.0000F, 0.0000F, -0.46365F)
        );
        shoulder_great_right.addOrReplaceChild(
                "shoulder_great_right_point",
                CubeListBuilder.create()
                        .texOffs(60, 39)
                        .addBox(-0.5000F, -1.5940F, -0.5000F, 1, 2, 1, new CubeDeformation(-0.0050F, -0.4060F, -0.0050F)),
                PartPose.offset(0.0000F, -4.4000F, 0.0000F)
        );
        // The box spans -3.6..0.4, and shrinking it by 0.4 puts the top at -3.2, where its tip
        // sits.
        PartDefinition shoulder_second_right = right_arm.addOrReplaceChild(
                "shoulder_second_right",
                CubeListBuilder.create()
                        .texOffs(44, 39)
                        .addBox(-1.0000F, -3.6000F, -1.0000F, 2, 4, 2, new CubeDeformation(-0.3000F, -0.4000F, -0.3000F)),
                PartPose.offsetAndRotation(-3.4000F, -3.6000F, 2.0000F, -0.40935F, 0.0000F, -0.86217F)
        );
        shoulder_second_right.addOrReplaceChild(
                "shoulder_second_right_point",
                CubeListBuilder.create()
                        .texOffs(60, 44)
                        .addBox(-0.5000F, -0.9620F, -0.5000F, 1, 1, 1, new CubeDeformation(-0.1150F, -0.0380F, -0.1150F)),
                PartPose.offset(0.0000F, -3.2000F, 0.0000F)
        );
        right_arm.addOrReplaceChild(
                "shoulder_third_right",
                CubeListBuilder.create()
                        .texOffs(52, 44)
                        .addBox(-1.0000F, -2.7000F, -1.0000F, 2, 3, 2, new CubeDeformation(-0.4000F, -0.3000F, -0.4000F)),
                PartPose.offsetAndRotation(-0.6000F, -3.8000F, 1.8000F, -0.46365F, 0.0000F, 0.0000F)
        );
        // The forearm box spans -3..0 with no y deformation. The left twin keeps the y, z and x
        // rotation but negates the x offset (-4 to 4) and the z rotation (-1.19 to 1.19).
        right_arm.addOrReplaceChild(
                "forearm_right",
                CubeListBuilder.create()
                        .texOffs(24, 45)
                        .addBox(-1.0000F, -3.0000F, -1.0000F, 2, 3, 2, new CubeDeformation(-0.4000F, 0.0000F, -0.4000F)),
                PartPose.offsetAndRotation(-4.0000F, 7.2000F, 1.0000F, -1.00607F, 0.0000F, -1.19029F)
        );
        // Each left-arm twin reuses its right twin's texOffs with mirror(), negates the x offset
        // and z rotation, keeps everything else, and adds the extra 0.02 deformation.
        PartDefinition left_arm = LookArmorModel.group(pose, "left_arm", EquipmentSlot.CHEST);
        left_arm.addOrReplaceChild(
                "pauldron_left",
                CubeListBuilder.create()
                        .texOffs(0, 32).mirror()
                        .addBox(-2.0000F, -4.1000F, -3.5000F, 7, 2, 7, new CubeDeformation(-0.3800F, -0.2800F, -0.0800F)),
                PartPose.ZERO
        );
        PartDefinition shoulder_great_left = left_arm.addOrReplaceChild(
                "shoulder_great_left",
                CubeListBuilder.create()
                        .texOffs(44, 32).mirror()
                        .addBox(-1.0000F, -4.7000F, -1.0000F, 2, 5, 2, new CubeDeformation(-0.0800F, -0.2800F, -0.0800F)),
                PartPose.offsetAndRotation(2.2000F, -3.8000F, -0.4000F, 0.0000F, 0.0000F, 0.46365F)
        );
        // The left tip deforms to y -1.208..0.02 and its parent to -4.42..0.02. With the shared
        // -4.4 offset, the two overlap by 0.04 instead of meeting exactly.
        shoulder_great_left.addOrReplaceChild(
                "shoulder_great_left_point",
                CubeListBuilder.create()
                        .texOffs(60, 39).mirror()
                        .addBox(-0.5000F, -1.5940F, -0.5000F, 1, 2, 1, new CubeDeformation(0.0150F, -0.3860F, 0.0150F)),
                PartPose.offset(0.0000F, -4.4000F, 0.0000F)
        );
        PartDefinition shoulder_second_left = left_arm.addOrReplaceChild(
                "shoulder_second_left",
                CubeListBuilder.create()
                        .texOffs(44, 39).mirror()
                        .addBox(-1.0000F, -3.6000F, -1.0000F, 2, 4, 2, new CubeDeformation(-0.2800F, -0.3800F, -0.2800F)),
                PartPose.offsetAndRotation(3.4000F, -3.6000F, 2.0000F, -0.40935F, 0.0000F, 0.86217F)
        );
        shoulder_second_left.addOrReplaceChild(
                "shoulder_second_left_point",
                CubeListBuilder.create()
                        .texOffs(60, 44).mirror()
                        .addBox(-0.5000F, -0.9620F, -0.5000F, 1, 1, 1, new CubeDeformation(-0.0950F, -0.0180F, -0.0950F)),
                PartPose.offset(0.0000F, -3.2000F, 0.0000F)
        );
        left_arm.addOrReplaceChild(
                "shoulder_third_left",
                CubeListBuilder.create()
                        .texOffs(52, 44).mirror()
                        .addBox(-1.0000F, -2.7000F, -1.0000F, 2, 3, 2, new CubeDeformation(-0.3800F, -0.2800F, -0.3800F)),
                PartPose.offsetAndRotation(0.6000F, -3.8000F, 1.8000F, -0.46365F, 0.0000F, 0.0000F)
        );
        // The 0.02 y deformation stretches the box to -3.02..0.02.
        left_arm.addOrReplaceChild(
                "forearm_left",
                CubeListBuilder.create()
                        .texOffs(24, 45).mirror()
                        .addBox(-1.0000F, -3.0000F, -1.0000F, 2, 3, 2, new CubeDeformation(-0.3800F, 0.0200F, -0.3800F)),
                PartPose.offsetAndRotation(4.0000F, 7.2000F, 1.0000F, -1.00607F, 0.0000F, 1.19029F)
        );
        // In this layer the leg groups are tagged FEET, while inner() opens the same group names
        // tagged LEGS. Each leg gets one ankle spike with no tip.
        PartDefinition right_leg = LookArmorModel.group(pose, "right_leg", EquipmentSlot.FEET);
        right_leg.addOrReplaceChild(
                "ankle_right",
                CubeListBuilder.create()
                        .texOffs(0, 41)
                        .addBox(-1.0000F, -3.6000F, -1.0000F, 2, 4, 2, new CubeDeformation(-0.4000F, -0.4000F, -0.4000F)),
                PartPose.offsetAndRotation(-2.9000F, 8.2000F, 1.0000F, -0.94096F, 0.0000F, -1.03038F)
        );
        PartDefinition left_leg = LookArmorModel.group(pose, "left_leg", EquipmentSlot.FEET);
        left_leg.addOrReplaceChild(
                "ankle_left",
                CubeListBuilder.create()
                        .texOffs(0, 41).mirror()
                        .addBox(-1.0000F, -3.6000F, -1.0000F, 2, 4, 2, new CubeDeformation(-0.3800F, -0.3800F, -0.3800F)),
                PartPose.offsetAndRotation(2.9000F, 8.2000F, 1.0000F, -0.94096F, 0.0000F, 1.03038F)
        );
        // Every texOffs in this file falls in columns 0–60 and rows 32–45 of this 64×64 sheet.
        return LayerDefinition.create(root, 64, 64);
    }

    /**
     * Gives each leg a hip spike with a tip and a knee spike, following the same flush-tip rule as
     * outer().
     */
    public static LayerDefinition inner() {
        // The inner-armor deformation replaces the outer one used in outer().
        MeshDefinition root = LookArmorModel.baseMesh(LayerDefinitions.INNER_ARMOR_DEFORMATION);
        PartDefinition pose = root.getRoot();
        // LEGS here, against FEET for the ankles in outer().
        PartDefinition right_leg = LookArmorModel.group(pose, "right_leg", EquipmentSlot.LEGS);
        // The box spans -3..0 with no y deformation, so the tip offset is -3. The z rotation of
        // about -1.15 rad tilts it sideways, and hip_left negates it.
        PartDefinition hip_right = right_leg.addOrReplaceChild(
                "hip_right",
                CubeListBuilder.create()
                        .texOffs(0, 32)
                        .addBox(-1.0000F, -3.0000F, -1.0000F, 2, 3, 2, new CubeDeformation(-0.3000F, 0.0000F, -0.3000F)),
                PartPose.offsetAndRotation(-2.4000F, 0.8000F, 0.2000F, -0.10119F, 0.0000F, -1.15257F)
        );
        hip_right.addOrReplaceChild(
                "hip_right_point",
                CubeListBuilder.create()
                        .texOffs(16, 32)
                        .addBox(-0.5000F, -0.9620F, -0.5000F, 1, 1, 1, new CubeDeformation(-0.1150F, -0.0380F, -0.1150F)),
                PartPose.offset(0.0000F, -3.0000F, 0.0000F)
        );
        // Both knees share an x rotation of 1.03907 and have no z rotation, so the left twin only
        // flips the x offset (-0.4 to 0.4).
        right_leg.addOrReplaceChild(
                "knee_right",
                CubeListBuilder.create()
                        .texOffs(8, 32)
                        .addBox(-1.0000F, -2.6000F, -1.0000F, 2, 3, 2, new CubeDeformation(-0.4000F, -0.4000F, -0.4000F)),
                PartPose.offsetAndRotation(-0.4000F, 5.2000F, -2.4000F, 1.03907F, 0.0000F, 0.0000F)
        );
        PartDefinition left_leg = LookArmorModel.group(pose, "left_leg", EquipmentSlot.LEGS);
        // The left hip mirrors the right's texOffs, x offset and z rotation, and its 0.02 larger
        // deformation makes the box span y -3.02..0.02.
        PartDefinition hip_left = left_leg.addOrReplaceChild(
                "hip_left",
                CubeListBuilder.create()
                        .texOffs(0, 32).mirror()
                        .addBox(-1.0000F, -3.0000F, -1.0000F, 2, 3, 2, new CubeDeformation(-0.2800F, 0.0200F, -0.2800F)),
                PartPose.offsetAndRotation(2.4000F, 0.8000F, 0.2000F, -0.10119F, 0.0000F, 1.15257F)
        );
        hip_left.addOrReplaceChild(
                "hip_left_point",
                CubeListBuilder.create()
                        .texOffs(16, 32).mirror()
                        .addBox(-0.5000F, -0.9620F, -0.5000F, 1, 1, 1, new CubeDeformation(-0.0950F, -0.0180F, -0.0950F)),
                PartPose.offset(0.0000F, -3.0000F, 0.0000F)
        );
        // Only the x offset sign, mirror() and the deformation differ from knee_right.
        left_leg.addOrReplaceChild(
                "knee_left",
                CubeListBuilder.create()
                        .texOffs(8, 32).mirror()
                        .addBox(-1.0000F, -2.6000F, -1.0000F, 2, 3, 2, new CubeDeformation(-0.3800F, -0.3800F, -0.3800F)),
                PartPose.offsetAndRotation(0.4000F, 5.2000F, -2.4000F, 1.03907F, 0.0000F, 0.0000F)
        );
        return LayerDefinition.create(root, 64, 64);
    }
}
