/*
 * Builds the two armour layers for the sigilite look. outer() adds helmet, chest, arm and boot
 * pieces, and inner() adds leggings pieces. Each starts from LookArmorModel.baseMesh and hangs its
 * pieces under the groups that LookArmorModel.group makes for a body part and equipment slot.
 * OUTER_PARTS names, as paths of part names, the heart gem's light and glint children added in
 * outer(), so renaming those children means editing the paths too.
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

/** The sigilite armour shape: a gem set in the brow with a crest over the helm, a gem over
 *  the heart, stepped pauldrons with gems, cuffs at the wrists, a belt with a buckle gem,
 *  and bands at the ankles. */
public final class SigiliteArmorMesh {

    /** The heart light and the glint are the lit parts; the glint also turns. */
    public static final LookArmorModel.Parts OUTER_PARTS = new LookArmorModel.Parts(
            List.of(new String[] {"body", "chestplate", "heart_gem", "heart_light"},
                    new String[] {"body", "chestplate", "heart_gem", "glint"}),
            List.of(new LookArmorModel.Motion(
                    new String[] {"body", "chestplate", "heart_gem", "glint"},
                    LookArmorModel.Kind.GLINT, 1.0F, 4.22F)),
            List.of(), LookArmorModel.Glow.STEADY);

    /**
     * The leggings layer gives all three lists empty, so none of its parts is named here.
     */
    public static final LookArmorModel.Parts INNER_PARTS = new LookArmorModel.Parts(
            List.of(), List.of(), List.of(), LookArmorModel.Glow.STEADY);

    private SigiliteArmorMesh() {}

    /**
     * Pieces are ordered by group, and each child takes the pose of the part it is added to.
     */
    public static LayerDefinition outer() {
        // The base mesh takes the outer-layer inflation, but the pieces below pass their own
        // CubeDeformation to addBox.
        MeshDefinition mesh = LookArmorModel.baseMesh(LayerDefinitions.OUTER_ARMOR_DEFORMATION);
        PartDefinition root = mesh.getRoot();

        // The brow: a lozenge gem in its setting, with the crest running over the helm.
        PartDefinition head = LookArmorModel.group(root, "head", EquipmentSlot.HEAD);
        // A 0.7854 rad (45°) roll about Z turns the square box into a lozenge. Shrinking by 0.40
        // on each side leaves the 4-wide setting 3.2 wide.
        head.addOrReplaceChild("brow_gem_setting", CubeListBuilder.create().texOffs(48, 38)
                        .addBox(-2F, -2F, -0.75F, 4, 4, 1, new CubeDeformation(-0.40F, -0.40F, -0.25F)),
                PartPose.offsetAndRotation(0F, -6.6F, -5.0F, 0F, 0F, 0.7854F));
        // At z -5.5 the gem sits 0.5 in front of its setting. Its 3-wide box shrinks to 2.2.
        head.addOrReplaceChild("brow_gem", CubeListBuilder.create().texOffs(10, 42)
                        .addBox(-1.5F, -1.5F, -0.85F, 3, 3, 1, new CubeDeformation(-0.40F, -0.40F, -0.15F)),
                PartPose.offsetAndRotation(0F, -6.6F, -5.5F, 0F, 0F, 0.7854F));
        // The crest runs 9 long, from z -4.2 to 4.8. The -0.05 y shrink gives it a height from
        // -9.9 to -9.0.
        head.addOrReplaceChild("crest", CubeListBuilder.create().texOffs(0, 32)
                        .addBox(-0.5F, -9.95F, -4.2F, 1, 1, 9, new CubeDeformation(0F, -0.05F, 0F)),
                PartPose.ZERO);

        // The heart gem in its setting on the breast.
        PartDefinition body = LookArmorModel.group(root, "body", EquipmentSlot.CHEST);
        // The setting is centred 4.4 below the neck. The gem is centred at the same point but 0.6
        // further forward, at z -3.6.
        body.addOrReplaceChild("heart_gem_setting", CubeListBuilder.create().texOffs(48, 32)
                        .addBox(-2.5F, -2.5F, -0.80F, 5, 5, 1, new CubeDeformation(0F, 0F, -0.20F)),
                PartPose.offsetAndRotation(0F, 4.4F, -3.0F, 0F, 0F, 0.7854F));
        // The gem is kept in a variable so the light and glint become its children and share its
        // 45° roll. The glint's own -0.7854 roll cancels it, so the glint shows square-on. At z
        // -0.95 the glint face lies in front of the light at -0.85.
        PartDefinition heartGem = body.addOrReplaceChild("heart_gem",
                CubeListBuilder.create().texOffs(0, 42)
                        .addBox(-2F, -2F, -0.90F, 4, 4, 1, new CubeDeformation(-0.20F, -0.20F, -0.10F)),
                PartPose.offsetAndRotation(0F, 4.4F, -3.6F, 0F, 0F, 0.7854F));
        // The light is a single front face, a child of the gem so it follows it.
        heartGem.addOrReplaceChild("heart_light",
                CubeListBuilder.create().texOffs(60, 35)
                        .addBox(-1F, -1F, -0.85F, 2, 2, 0, EnumSet.of(Direction.NORTH)),
                PartPose.ZERO);
        // A second front face on the gem, turned against it, offset towards one corner.
        heartGem.addOrReplaceChild("glint",
                CubeListBuilder.create().texOffs(60, 32)
                        .addBox(-1.5F, -1.5F, -0.95F, 3, 3, 0, EnumSet.of(Direction.NORTH)),
                PartPose.offsetAndRotation(-1.3F, -1.3F, 0F, 0F, 0F, -0.7854F));

        // Stepped pauldrons with gems on the shoulders, and cuffs where the sleeve ends.
        PartDefinition rightArm = LookArmorModel.group(root, "right_arm", EquipmentSlot.CHEST);
        // The step and the gem are children with zero or plain offsets, so they move with the
        // pauldron.
        PartDefinition pr = rightArm.addOrReplaceChild("pauldron_right", CubeListBuilder.create().texOffs(20, 32)
                        .addBox(-5F, -4.05F, -3.5F, 7, 2, 7, new CubeDeformation(-0.4F, -0.35F, -0.1F)),
                PartPose.ZERO);
        // With the -0.35 y shrink the pauldron spans y -3.7 to -2.4. The step, spanning -4.6 to
        // -3.6, sits on top of it.
        pr.addOrReplaceChild("pauldron_step_right", CubeListBuilder.create().texOffs(28, 50)
                        .addBox(-4.6F, -4.6F, -3.0F, 5, 1, 6, new CubeDeformation(-0.3F, 0F, -0.4F)),
                PartPose.ZERO);
        // A 45° yaw shows the 2 by 2 gem as a diamond from above. With the 0.1 shrink it spans y
        // -5.5 to -4.7, just over the step.
        pr.addOrReplaceChild("pauldron_gem_right", CubeListBuilder.create().texOffs(48, 43)
                        .addBox(-1F, -0.7F, -1F, 2, 1, 2, new CubeDeformation(-0.3F, -0.1F, -0.3F)),
                PartPose.offsetAndRotation(-2.1F, -4.9F, 0F, 0F, 0.7854F, 0F));
        // The 2-high cuff, shrunk by 0.4, spans y 8.8 to 10.0.
        rightArm.addOrReplaceChild("cuff_right", CubeListBuilder.create().texOffs(20, 41)
                        .addBox(-4.5F, 8.4F, -3.5F, 7, 2, 7, new CubeDeformation(-0.2F, -0.4F, -0.2F)),
                PartPose.ZERO);

        PartDefinition leftArm = LookArmorModel.group(root, "left_arm", EquipmentSlot.CHEST);
        // The left side mirrors the right. The x ranges flip (-2..5 against -5..2), the texture is
        // mirrored, and the gem offset and yaw change sign. Each deformation is 0.02 smaller in
        // size than its right-hand match.
        PartDefinition pl = leftArm.addOrReplaceChild("pauldron_left", CubeListBuilder.create().texOffs(20, 32).mirror()
                        .addBox(-2F, -4.05F, -3.5F, 7, 2, 7, new CubeDeformation(-0.38F, -0.33F, -0.08F)),
                PartPose.ZERO);
        pl.addOrReplaceChild("pauldron_step_left", CubeListBuilder.create().texOffs(28, 50).mirror()
                        .addBox(-0.4F, -4.6F, -3.0F, 5, 1, 6, new CubeDeformation(-0.28F, 0.02F, -0.38F)),
                PartPose.ZERO);
        pl.addOrReplaceChild("pauldron_gem_left", CubeListBuilder.create().texOffs(48, 43).mirror()
                        .addBox(-1F, -0.7F, -1F, 2, 1, 2, new CubeDeformation(-0.28F, -0.08F, -0.28F)),
                PartPose.offsetAndRotation(2.1F, -4.9F, 0F, 0F, -0.7854F, 0F));
        leftArm.addOrReplaceChild("cuff_left", CubeListBuilder.create().texOffs(20, 41).mirror()
                        .addBox(-2.5F, 8.4F, -3.5F, 7, 2, 7, new CubeDeformation(-0.18F, -0.38F, -0.18F)),
                PartPose.ZERO);

        // Bands at the ankles over the boot tops.
        PartDefinition rightLeg = LookArmorModel.group(root, "right_leg", EquipmentSlot.FEET);
        // The band spans y 6.4 to 7.4 and belongs to the feet slot, not the legs.
        rightLeg.addOrReplaceChild("ankle_cuff_right", CubeListBuilder.create().texOffs(0, 50)
                        .addBox(-3.5F, 6.4F, -3.5F, 7, 1, 7, new CubeDeformation(-0.30F, 0F, -0.30F)),
                PartPose.ZERO);
        PartDefinition leftLeg = LookArmorModel.group(root, "left_leg", EquipmentSlot.FEET);
        // The same box as the right band is used with a mirrored texture.
        leftLeg.addOrReplaceChild("ankle_cuff_left", CubeListBuilder.create().texOffs(0, 50).mirror()
                        .addBox(-3.5F, 6.4F, -3.5F, 7, 1, 7, new CubeDeformation(-0.28F, 0.02F, -0.28F)),
                PartPose.ZERO);

        // Every texOffs here has v of 32 or more, so the added pieces use only the lower half of
        // the 64 by 64 sheet.
        return LayerDefinition.create(mesh, 64, 64);
    }

    public static LayerDefinition inner() {
        // The leggings layer uses the smaller inner inflation.
        MeshDefinition mesh = LookArmorModel.baseMesh(LayerDefinitions.INNER_ARMOR_DEFORMATION);
        PartDefinition root = mesh.getRoot();

        // Leggings: a belt with a gem set at the buckle.
        PartDefinition body = LookArmorModel.group(root, "body", EquipmentSlot.LEGS);
        // With the -0.3 y shrink the belt spans y 7.4 to 8.8, so a buckle centred at y 8.1 lands
        // in its middle.
        body.addOrReplaceChild("belt", CubeListBuilder.create().texOffs(0, 32)
                        .addBox(-5F, 7.1F, -3.0F, 10, 2, 6, new CubeDeformation(-0.2F, -0.3F, -0.2F)),
                PartPose.ZERO);
        // The setting takes the same 45° lozenge roll as the brow setting.
        body.addOrReplaceChild("buckle_gem_setting", CubeListBuilder.create().texOffs(32, 32)
                        .addBox(-1.5F, -1.5F, -0.7F, 3, 3, 1, new CubeDeformation(-0.30F, -0.30F, -0.30F)),
                PartPose.offsetAndRotation(0F, 8.1F, -2.8F, 0F, 0F, 0.7854F));
        // At z -3.2 the gem is 0.4 in front of its setting, at the same height.
        body.addOrReplaceChild("buckle_gem", CubeListBuilder.create().texOffs(40, 32)
                        .addBox(-1F, -1F, -0.75F, 2, 2, 1, new CubeDeformation(-0.20F, -0.20F, -0.25F)),
                PartPose.offsetAndRotation(0F, 8.1F, -3.2F, 0F, 0F, 0.7854F));

        return LayerDefinition.create(mesh, 64, 64);
    }
}
