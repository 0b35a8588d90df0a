/*
 * Builds the two model layers for one armor look: outer() adds helmet, chest, shoulder and boot
 * pieces to a base mesh made with the outer armor deformation, and inner() adds a belt clasp and
 * knee caps to one made with the inner deformation. Each piece hangs under a group that
 * LookArmorModel.group makes on the root for a part name and equipment slot. OUTER_PARTS and
 * INNER_PARTS are the matching name-path tables handed to LookArmorModel, and their last path
 * segments name cubes added in outer(). Both layers use a 64 by 64 texture, and every added cube
 * samples from row 32 or below.
 */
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

public final class CruoriteArmorMesh {
    /**
     * Paths to the cubes picked out for special handling: the two eye planes under head and the
     * two shoulder blades under body, with the second list empty. Renaming eye_right, eye_left,
     * blade_right or blade_left in outer() means changing these arrays as well.
     */
    public static final LookArmorModel.Parts OUTER_PARTS = new LookArmorModel.Parts(
            List.of(new String[]{"head", "helmet", "eye_right"}, new String[]{"head", "helmet", "eye_left"}),
            List.of(),
            List.of(new String[]{"body", "chestplate", "blade_right"}, new String[]{"body", "chestplate", "blade_left"}),
            LookArmorModel.Glow.STEADY);

    /**
     * The inner layer picks out no parts in any list and sets only the glow mode.
     */
    public static final LookArmorModel.Parts INNER_PARTS = new LookArmorModel.Parts(
            List.of(), List.of(), List.of(),
            LookArmorModel.Glow.STEADY);

    private CruoriteArmorMesh() {
    }

    public static LayerDefinition outer() {
        MeshDefinition mesh = LookArmorModel.baseMesh(LayerDefinitions.OUTER_ARMOR_DEFORMATION);
        PartDefinition root = mesh.getRoot();

        PartDefinition head = LookArmorModel.group(root, "head", EquipmentSlot.HEAD);
        // A negative CubeDeformation shrinks both faces of that axis, so the 10 by 2 brow renders
        // about 9.2 by 1.2 at full depth.
        head.addOrReplaceChild("brow_ridge", CubeListBuilder.create().texOffs(0, 44).addBox(-5.0F, -8.4F, -5.8F, 10.0F, 2.0F, 1.0F, new CubeDeformation(-0.4F, -0.4F, 0.0F)), PartPose.ZERO);
        // With zero depth and only the NORTH face built, each eye is one flat forward-facing quad;
        // the left copy mirrors its UVs and spans x 2 to 3 against the right one's -3 to -2.
        head.addOrReplaceChild("eye_right", CubeListBuilder.create().texOffs(62, 38).addBox(-3.0F, -6.4F, -5.06F, 1.0F, 1.0F, 0.0F, EnumSet.of(Direction.NORTH)), PartPose.ZERO);
        head.addOrReplaceChild("eye_left", CubeListBuilder.create().texOffs(62, 38).mirror().addBox(2.0F, -6.4F, -5.06F, 1.0F, 1.0F, 0.0F, EnumSet.of(Direction.NORTH)), PartPose.ZERO);
        // Six teeth whose origins step 1.15 apart from -3.4 to 2.35; each 1-wide box loses 0.1 per
        // side, leaving it 0.8 wide and 1.3 tall, so a 0.35 gap shows between neighbours.
        head.addOrReplaceChild("teeth", CubeListBuilder.create()
                .texOffs(32, 39).addBox(-3.4F, -4.55F, -5.6F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.1F, -0.35F, -0.1F))
                .texOffs(36, 39).addBox(-2.25F, -4.55F, -5.6F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.1F, -0.35F, -0.1F))
                .texOffs(24, 40).addBox(-1.1F, -4.55F, -5.6F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.1F, -0.35F, -0.1F))
                .texOffs(28, 40).addBox(0.05F, -4.55F, -5.6F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.1F, -0.35F, -0.1F))
                .texOffs(0, 41).addBox(1.2F, -4.55F, -5.6F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.1F, -0.35F, -0.1F))
                .texOffs(4, 41).addBox(2.35F, -4.55F, -5.6F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.1F, -0.35F, -0.1F)),
                PartPose.ZERO);
        // Crest rotations are radians about x, roughly 16.7, -8.5 and -38.7 degrees for front, mid
        // and back, with pivots stepping back from z -1.8 to 3.4.
        head.addOrReplaceChild("crest_front", CubeListBuilder.create().texOffs(56, 32).addBox(-1.0F, -3.6F, -1.0F, 2.0F, 4.0F, 2.0F, new CubeDeformation(-0.3F, -0.4F, -0.3F)), PartPose.offsetAndRotation(0.0F, -8.8F, -1.8F, 0.29146F, 0.0F, 0.0F));
        head.addOrReplaceChild("crest_mid", CubeListBuilder.create().texOffs(32, 32).addBox(-1.0F, -4.7F, -1.0F, 2.0F, 5.0F, 2.0F, new CubeDeformation(-0.1F, -0.3F, -0.1F)), PartPose.offsetAndRotation(0.0F, -8.8F, 0.9F, -0.14889F, 0.0F, 0.0F));
        head.addOrReplaceChild("crest_back", CubeListBuilder.create().texOffs(50, 38).addBox(-1.0F, -3.0F, -1.0F, 2.0F, 3.0F, 2.0F, new CubeDeformation(-0.4F, 0.0F, -0.4F)), PartPose.offsetAndRotation(0.0F, -8.6F, 3.4F, -0.67474F, 0.0F, 0.0F));

        PartDefinition body = LookArmorModel.group(root, "body", EquipmentSlot.CHEST);
        body.addOrReplaceChild("sternum", CubeListBuilder.create().texOffs(0, 32).addBox(-1.0F, 0.0F, -4.45F, 2.0F, 7.0F, 2.0F, new CubeDeformation(-0.2F, 0.0F, -0.45F)), PartPose.ZERO);
        // Each right rib spans x -4.7 to 0.3 about a pivot at x -0.7, and its left twin spans -0.3
        // to 4.7 about 0.7 with the opposite z rotation, so the pair mirror across the sternum.
        // Rows sit 2.4 apart at y 1.4, 3.8 and 6.2, and the tilt eases from 0.24435 to 0.19199 to
        // 0.13963 rad, about 14, 11 and 8 degrees.
        body.addOrReplaceChild("rib0_right", CubeListBuilder.create().texOffs(24, 43).addBox(-4.7F, -0.5F, -0.55F, 5.0F, 1.0F, 1.0F, new CubeDeformation(-0.3F, 0.0F, -0.05F)), PartPose.offsetAndRotation(-0.7F, 1.4F, -3.45F, 0.0F, 0.0F, 0.24435F));
        // Every left piece carries a deformation 0.02 larger on each axis than its right twin,
        // such as -0.28 against -0.3 here, so the halves are not exact size mirrors.
        body.addOrReplaceChild("rib0_left", CubeListBuilder.create().texOffs(24, 43).mirror().addBox(-0.3F, -0.5F, -0.55F, 5.0F, 1.0F, 1.0F, new CubeDeformation(-0.28F, 0.02F, -0.03F)), PartPose.offsetAndRotation(0.7F, 1.4F, -3.45F, 0.0F, 0.0F, -0.24435F));
        body.addOrReplaceChild("rib1_right", CubeListBuilder.create().texOffs(50, 43).addBox(-4.7F, -0.5F, -0.55F, 5.0F, 1.0F, 1.0F, new CubeDeformation(-0.3F, 0.0F, -0.05F)), PartPose.offsetAndRotation(-0.7F, 3.8F, -3.45F, 0.0F, 0.0F, 0.19199F));
        body.addOrReplaceChild("rib1_left", CubeListBuilder.create().texOffs(50, 43).mirror().addBox(-0.3F, -0.5F, -0.55F, 5.0F, 1.0F, 1.0F, new CubeDeformation(-0.28F, 0.02F, -0.03F)), PartPose.offsetAndRotation(0.7F, 3.8F, -3.45F, 0.0F, 0.0F, -0.19199F));
        body.addOrReplaceChild("rib2_right", CubeListBuilder.create().texOffs(36, 44).addBox(-4.7F, -0.5F, -0.55F, 5.0F, 1.0F, 1.0F, new CubeDeformation(-0.3F, 0.0F, -0.05F)), PartPose.offsetAndRotation(-0.7F, 6.2F, -3.45F, 0.0F, 0.0F, 0.13963F));
        body.addOrReplaceChild("rib2_left", CubeListBuilder.create().texOffs(36, 44).mirror().addBox(-0.3F, -0.5F, -0.55F, 5.0F, 1.0F, 1.0F, new CubeDeformation(-0.28F, 0.02F, -0.03F)), PartPose.offsetAndRotation(0.7F, 6.2F, -3.45F, 0.0F, 0.0F, -0.13963F));
        body.addOrReplaceChild("clavicle_right", CubeListBuilder.create().texOffs(22, 45).addBox(-4.0F, -0.5F, -0.5F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F, -0.1F, -0.1F)), PartPose.offsetAndRotation(-0.8F, -0.4F, -3.3F, 0.0F, 0.0F, -0.13963F));
        body.addOrReplaceChild("clavicle_left", CubeListBuilder.create().texOffs(22, 45).mirror().addBox(0.0F, -0.5F, -0.5F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.02F, -0.08F, -0.08F)), PartPose.offsetAndRotation(0.8F, -0.4F, -3.3F, 0.0F, 0.0F, 0.13963F));
        // The blades sit at z 3.0 on the back of the torso and are the body cubes that OUTER_PARTS
        // names.
        body.addOrReplaceChild("blade_right", CubeListBuilder.create().texOffs(40, 38).addBox(-2.0F, -2.2F, -0.1F, 4.0F, 5.0F, 1.0F, new CubeDeformation(-0.1F, 0.0F, -0.1F)), PartPose.offsetAndRotation(-2.6F, 2.6F, 3.0F, 0.0F, 0.0F, 0.27925F));
        body.addOrReplaceChild("blade_left", CubeListBuilder.create().texOffs(40, 38).mirror().addBox(-2.0F, -2.2F, -0.1F, 4.0F, 5.0F, 1.0F, new CubeDeformation(-0.08F, 0.02F, -0.08F)), PartPose.offsetAndRotation(2.6F, 2.6F, 3.0F, 0.0F, 0.0F, -0.27925F));

        PartDefinition rightArm = LookArmorModel.group(root, "right_arm", EquipmentSlot.CHEST);
        // The knob is a child of the cap, not of the arm group, so it follows any pose the cap
        // gets; with both poses ZERO it sits in plain arm space.
        PartDefinition rightCap = rightArm.addOrReplaceChild("shoulder_cap_right", CubeListBuilder.create().texOffs(8, 32).addBox(-4.8F, -4.5F, -3.0F, 6.0F, 2.0F, 6.0F, new CubeDeformation(-0.4F, -0.1F, 0.0F)), PartPose.ZERO);
        rightCap.addOrReplaceChild("shoulder_knob_right", CubeListBuilder.create().texOffs(40, 32).addBox(-3.9F, -5.8F, -2.0F, 4.0F, 2.0F, 4.0F, new CubeDeformation(-0.3F, -0.4F, 0.0F)), PartPose.ZERO);

        PartDefinition leftArm = LookArmorModel.group(root, "left_arm", EquipmentSlot.CHEST);
        PartDefinition leftCap = leftArm.addOrReplaceChild("shoulder_cap_left", CubeListBuilder.create().texOffs(8, 32).mirror().addBox(-1.2F, -4.5F, -3.0F, 6.0F, 2.0F, 6.0F, new CubeDeformation(-0.38F, -0.08F, 0.02F)), PartPose.ZERO);
        leftCap.addOrReplaceChild("shoulder_knob_left", CubeListBuilder.create().texOffs(40, 32).mirror().addBox(-0.1F, -5.8F, -2.0F, 4.0F, 2.0F, 4.0F, new CubeDeformation(-0.28F, -0.38F, 0.02F)), PartPose.ZERO);

        // Boot pieces go in leg groups keyed to FEET, while inner() keys the same leg names to
        // LEGS.
        PartDefinition rightLeg = LookArmorModel.group(root, "right_leg", EquipmentSlot.FEET);
        // Right and left toe caps share the x span -3 to 3 because each sits in its own leg group;
        // only mirror() and the deformation differ.
        rightLeg.addOrReplaceChild("toe_cap_right", CubeListBuilder.create().texOffs(8, 40).addBox(-3.0F, 10.8F, -3.9F, 6.0F, 2.0F, 2.0F, new CubeDeformation(-0.4F, 0.0F, -0.3F)), PartPose.ZERO);
        // The ankle shard turns about -0.789 rad on x and 1.043 rad on z, roughly -45 and 60
        // degrees, and the left copy flips the sign of both the z rotation and the x offset.
        rightLeg.addOrReplaceChild("ankle_shard_right", CubeListBuilder.create().texOffs(58, 38).addBox(-0.5F, -2.8F, -0.5F, 1.0F, 3.0F, 1.0F, new CubeDeformation(0.0F, -0.2F, 0.0F)), PartPose.offsetAndRotation(-2.9F, 8.0F, 0.8F, -0.78925F, 0.0F, -1.04272F));

        PartDefinition leftLeg = LookArmorModel.group(root, "left_leg", EquipmentSlot.FEET);
        leftLeg.addOrReplaceChild("toe_cap_left", CubeListBuilder.create().texOffs(8, 40).mirror().addBox(-3.0F, 10.8F, -3.9F, 6.0F, 2.0F, 2.0F, new CubeDeformation(-0.38F, 0.02F, -0.28F)), PartPose.ZERO);
        leftLeg.addOrReplaceChild("ankle_shard_left", CubeListBuilder.create().texOffs(58, 38).mirror().addBox(-0.5F, -2.8F, -0.5F, 1.0F, 3.0F, 1.0F, new CubeDeformation(0.02F, -0.18F, 0.02F)), PartPose.offsetAndRotation(2.9F, 8.0F, 0.8F, -0.78925F, 0.0F, 1.04272F));
        // The 64 by 64 size must match the sheet the texture offsets above were laid out on; every
        // offset used falls inside it.
        return LayerDefinition.create(mesh, 64, 64);
    }

    public static LayerDefinition inner() {
        MeshDefinition mesh = LookArmorModel.baseMesh(LayerDefinitions.INNER_ARMOR_DEFORMATION);
        PartDefinition root = mesh.getRoot();
        // Here the body group is keyed to LEGS rather than CHEST, so the clasp goes with the
        // leggings slot.
        PartDefinition body = LookArmorModel.group(root, "body", EquipmentSlot.LEGS);
        body.addOrReplaceChild("clasp", CubeListBuilder.create().texOffs(10, 32).addBox(-1.5F, 6.6F, -3.35F, 3.0F, 3.0F, 1.0F, new CubeDeformation(-0.1F, -0.4F, -0.15F)), PartPose.ZERO);

        PartDefinition rightLegGroup = LookArmorModel.group(root, "right_leg", EquipmentSlot.LEGS);
        // Knee caps reuse texture offset 0,32, the same as the sternum, but in a separate layer
        // definition.
        rightLegGroup.addOrReplaceChild("knee_cap_right", CubeListBuilder.create().texOffs(0, 32).addBox(-2.0F, 3.8F, -3.15F, 4.0F, 4.0F, 1.0F, new CubeDeformation(-0.4F, -0.4F, -0.05F)), PartPose.ZERO);
        PartDefinition leftLegGroup = LookArmorModel.group(root, "left_leg", EquipmentSlot.LEGS);
        leftLegGroup.addOrReplaceChild("knee_cap_left", CubeListBuilder.create().texOffs(0, 32).mirror().addBox(-2.0F, 3.8F, -3.15F, 4.0F, 4.0F, 1.0F, new CubeDeformation(-0.38F, -0.38F, -0.03F)), PartPose.ZERO);
        return LayerDefinition.create(mesh, 64, 64);
    }

}
